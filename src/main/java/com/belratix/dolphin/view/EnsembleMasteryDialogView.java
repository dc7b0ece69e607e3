/*
 * Builds a dialog with the mastery icon and a line naming the completed mastery level taken from
 * the given EnsembleMastery.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.EnsembleMastery;

/** Tells the player a collection mastery level was completed (the level gainMasteryForEnsemble returned). */
public class EnsembleMasteryDialogView extends MessageDialogView {

    public EnsembleMasteryDialogView(Context context, EnsembleMastery mastery) {
        super(context);
        setHeaderImage(R.drawable.mastery_icon);
        label(R.id.title_label, "Collection Mastery");
        label(R.id.description_label, "Mastery level " + mastery.masteryLevel + " complete!");
    }

    /**
     * Same as calling the constructor.
     */
    public static EnsembleMasteryDialogView view(Context context, EnsembleMastery mastery) {
        return new EnsembleMasteryDialogView(context, mastery);
    }
}
