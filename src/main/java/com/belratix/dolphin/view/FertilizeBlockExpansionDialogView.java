/*
 * Builds the dialog that finishes a block under construction at once for favor points. The factory
 * reads the player's expansion from the board, stores its id and its fertilize cost, and fills the
 * labels and the button. The main button charges that cost through PurchaseManager before asking
 * BoardManager to finish the block.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.UserExpansion;
import com.belratix.dolphin.utilities.PurchaseManager;
import com.belratix.dolphin.utilities.PurchaseManager.CurrencyType;
import com.belratix.dolphin.utilities.PurchaseManager.PurchaseType;

/** Offers to finish the block under construction at once for favor points. */
public class FertilizeBlockExpansionDialogView extends MessageDialogView {

    protected int expansionId;
    /**
     * The fertilize cost in favor points, set by the factory and read by both the button label and
     * the purchase check.
     */
    protected int cost;

    public FertilizeBlockExpansionDialogView(Context context) {
        super(context);
    }

    /** The boolean argument of the callers (always true) is not used. */
    public static FertilizeBlockExpansionDialogView getViewWithId(Context context, int expansionId, boolean unused) {
        FertilizeBlockExpansionDialogView view = new FertilizeBlockExpansionDialogView(context);
        // The factory sets the fields directly because the constructor takes only a Context.
        UserExpansion userExpansion = GameContext.instance().board.userExpansion(expansionId);
        view.expansionId = expansionId;
        view.cost = userExpansion.expansion().fertilizeCost;
        view.label(R.id.title_label, "Under Construction");
        // The time left is formatted once when the dialog is built and does not count down while
        // it is open.
        view.label(R.id.description_label, "Time left: " + StringUtil.stringWithTimeFormat(userExpansion.secondsToMaturity()));
        view.setButton("Finish now: " + StringUtil.stringWithAmount(view.cost) + " favor points", 0);
        return view;
    }

    /**
     * The dialog closes and the block is finished only after the check passes. Otherwise
     * PurchaseManager deals with the shortfall.
     */
    @Override
    public void mainButtonClicked() {
        if (PurchaseManager.instance().checkIfUserCanAfford(PurchaseType.COMPLETE_EXPANSION, cost,
                CurrencyType.FAVORPOINTS, expansionId)) {
            dismiss();
            BoardManager.instance().fertilizeExpansion(expansionId);
        }
    }
}
