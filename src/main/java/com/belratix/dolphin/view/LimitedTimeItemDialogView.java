/*
 * Builds a dialog for an item sold until its notice expires, showing the item's name, price and
 * remaining time, with a "Buy" button. The button hands the item id to DialogManager.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.LimitedTimeItemNotice;
import com.belratix.dolphin.utilities.DialogManager;

/** Offers an item that is sold only until the notice expires; "Buy" buys it. */
public class LimitedTimeItemDialogView extends MessageDialogView {

    /**
     * Stored because the click handler has no other link to the notice.
     */
    protected int itemId;

    public LimitedTimeItemDialogView(Context context, LimitedTimeItemNotice notice) {
        super(context);
        itemId = notice.itemId;
        Item item = Item.loadById(itemId);
        label(R.id.title_label, "Limited Time Only!");
        label(R.id.description_label, notice.details);
        // When the item cannot be loaded, the offer labels stay unset but the "Buy" button is
        // still shown.
        if (item != null) {
            label(R.id.offer_title_label, item.name);
            // The favor price wins whenever it is above zero. Otherwise the coin price is shown.
            label(R.id.offer_description_label, (item.favorCost > 0
                    ? StringUtil.stringWithAmount(item.favorCost) + " favor points"
                    : StringUtil.stringWithAmount(item.cost) + " coins")
                    + "\nTime left: " + StringUtil.stringWithTimeFormat(notice.expiredTime - GameContext.instance().now()));
        }
        setButton("Buy", 0);
    }

    @Override
    public void mainButtonClicked() {
        super.mainButtonClicked();
        DialogManager.instance().buyItem(itemId);
    }
}
