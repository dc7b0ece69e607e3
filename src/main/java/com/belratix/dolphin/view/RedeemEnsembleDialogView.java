/*
 * Builds a success dialog for a redeemed ensemble, listing each reward as its own line, with favor
 * points, coins and experience shown only when positive.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.Ensemble;

/** Tells the player a collection was handed in and lists the rewards it gave. */
public class RedeemEnsembleDialogView extends MessageDialogView {

    public RedeemEnsembleDialogView(Context context, Ensemble ensemble) {
        super(context);
        setHeaderImage(R.drawable.header_success);
        label(R.id.title_label, "Collection Complete!");
        label(R.id.description_label, "You redeemed " + ensemble.name + "!");
        StringBuilder rewards = new StringBuilder();
        if (ensemble.rewardFp > 0) {
            rewards.append("+").append(StringUtil.stringWithAmount(ensemble.rewardFp)).append(" ")
                    .append(context.getString(R.string.favor_points)).append("\n");
        }
        if (ensemble.rewardCash > 0) {
            rewards.append("+").append(StringUtil.stringWithAmount(ensemble.rewardCash)).append(" Coins\n");
        }
        if (ensemble.rewardExperience > 0) {
            rewards.append("+").append(StringUtil.stringWithAmount(ensemble.rewardExperience)).append(" Experience\n");
        }
        // An item id of 0 or less, or one that loads no item, adds no line.
        Item item = ensemble.rewardItemId > 0 ? Item.loadById(ensemble.rewardItemId) : null;
        if (item != null) {
            rewards.append(item.name).append(" (in your storage)\n");
        }
        // trim drops the last newline; with no rewards the label gets an empty string.
        label(R.id.offer_description_label, rewards.toString().trim());
    }

    /**
     * Same result as calling the constructor.
     */
    public static RedeemEnsembleDialogView view(Context context, Ensemble ensemble) {
        return new RedeemEnsembleDialogView(context, ensemble);
    }
}
