/*
 * Builds the dialog that offers the next board size. The coin item is required and sets the size
 * text and the main button. The favor item is optional and, when it loads, adds a second button.
 * Each button closes the dialog and passes its own item id to DialogManager.buyItem.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.utilities.DialogManager;

/** Offers the next board size: its coin item, and its favor item when there is one. */
public class OnBoardExpansionDialogView extends MessageDialogView {

    /**
     * Only the coin item id is kept. The favor item id lives in the second button's handler.
     */
    protected int cashItemId;

    public OnBoardExpansionDialogView(Context context) {
        super(context);
    }

    public static OnBoardExpansionDialogView viewWithExpansion(Context context, int cashItemId, final int gemsItemId) {
        OnBoardExpansionDialogView view = new OnBoardExpansionDialogView(context);
        Item cashItem = Item.loadById(cashItemId);
        Item gemsItem = Item.loadById(gemsItemId);
        view.cashItemId = cashItemId;
        view.label(R.id.title_label, "Expand Your Restaurant");
        // Reward values of 12 and 10 read "New size: 12 x 10".
        view.label(R.id.description_label, "New size: " + cashItem.rewardValue + " x " + cashItem.rewardValue2);
        view.setButton(StringUtil.stringWithAmount(cashItem.cost) + " coins", 0);
        // With no favor item, only the coin button is offered.
        if (gemsItem != null) {
            view.button(R.id.second_button, StringUtil.stringWithAmount(gemsItem.favorCost) + " favor points", () -> {
                view.dismiss();
                DialogManager.instance().buyItem(gemsItemId);
            });
        }
        return view;
    }

    @Override
    public void mainButtonClicked() {
        dismiss();
        DialogManager.instance().buyItem(cashItemId);
    }
}
