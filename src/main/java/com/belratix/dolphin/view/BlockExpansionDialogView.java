/*
 * Builds the dialog that offers one block expansion, looked up by id in the game data, with a coin
 * price and, only when the expansion has a favor price above zero, a second favor-point button.
 * Both buttons go through buy, which asks PurchaseManager whether the player can pay and only then
 * closes the dialog and asks BoardManager to start the expansion. A null result from the board
 * shows a separate failure message.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.Expansion;
import com.belratix.dolphin.utilities.PurchaseManager;
import com.belratix.dolphin.utilities.PurchaseManager.CurrencyType;
import com.belratix.dolphin.utilities.PurchaseManager.PurchaseType;

/** Offers the next block of land for coins or, when it has a favor price, for favor points. */
public class BlockExpansionDialogView extends MessageDialogView {

    /**
     * Kept so buy can pass it to the purchase check and to BoardManager.
     */
    protected int expansionId;
    protected Expansion expansion;

    public BlockExpansionDialogView(Context context) {
        super(context);
    }

    /**
     * The only setup path: the constructor leaves the expansion unset, so build the dialog through
     * this method.
     */
    public static BlockExpansionDialogView getViewWithBlockExpansion(Context context, int expansionId) {
        BlockExpansionDialogView view = new BlockExpansionDialogView(context);
        view.setExpansion(expansionId);
        return view;
    }

    protected void setExpansion(int expansionId) {
        this.expansionId = expansionId;
        // Expansions are keyed by the id as text, so id 7 is read from the key "7".
        expansion = (Expansion) GameContext.instance().expansions.get(String.valueOf(expansionId));
        label(R.id.title_label, "Expand Your Restaurant");
        // The group line is added only when groupSize is above 1, so a group size of 1 shows just
        // the building time.
        label(R.id.description_label, "Building takes " + StringUtil.stringWithTimeFormat(expansion.maturity)
                + (expansion.groupSize > 1 ? "\nNeeds a group of " + expansion.groupSize : ""));
        setButton(StringUtil.stringWithAmount((long) expansion.cost) + " coins", 0);
        if (expansion.favorCost > 0) {
            button(R.id.second_button, StringUtil.stringWithAmount(expansion.favorCost) + " favor points", () -> buy(true));
        }
    }

    /**
     * The main button always pays in coins.
     */
    @Override
    public void mainButtonClicked() {
        buy(false);
    }

    /** Starts the expansion; PurchaseManager shows what is missing when the player cannot pay. */
    protected void buy(boolean withFavor) {
        // Favor purchases send favorCost with FAVORPOINTS and coin purchases send cost with CASH.
        // Nothing else happens when the check fails.
        if (PurchaseManager.instance().checkIfUserCanAfford(PurchaseType.BUY_BLOCK_EXPANSION,
                withFavor ? expansion.favorCost : (long) expansion.cost,
                withFavor ? CurrencyType.FAVORPOINTS : CurrencyType.CASH, expansionId)) {
            // The dialog is closed before the board is changed, so a failure message that follows
            // stands on its own.
            dismiss();
            if (BoardManager.instance().addExpansion(expansionId, withFavor) == null) {
                MessageDialogView.getViewWithFailureMessage(getContext(), "This expansion can't be started yet.").show();
            }
        }
    }
}
