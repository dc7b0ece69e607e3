/*
 * Builds the block expansion offer for an expansion that also costs permits: it sets the
 * expansion, then replaces the offer description with the permit cost and how many permits the
 * player holds.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;

/** The block expansion offer for a block that also uses up expansion permits. */
public class PermitExpansionConfirmDialogView extends BlockExpansionDialogView {

    public PermitExpansionConfirmDialogView(Context context) {
        super(context);
    }

    public static PermitExpansionConfirmDialogView getViewWithBlockExpansion(Context context, int expansionId) {
        PermitExpansionConfirmDialogView view = new PermitExpansionConfirmDialogView(context);
        view.setExpansion(expansionId);
        // Counts permits in storage under the permit item id from the app constants. For example,
        // numPermits 3 with 1 owned reads "Uses 3 permits (you have 1)".
        int owned = BoardManager.instance().numberOfItemsInStorage(GameContext.instance().appConstants.expansionPermitId);
        view.label(R.id.offer_description_label, "Uses " + view.expansion.numPermits + " permits (you have " + owned + ")");
        return view;
    }
}
