/*
 * Builds the dialog for the reward of visiting a neighbour: the neighbour's avatar thumbnail as
 * the header, a thank-you line with the name, and the coins and XP gained, each formatted with
 * StringUtil.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/** The reward for visiting a neighbour, with the neighbour's avatar and name. */
public class NeighborVisitBonusView extends MessageDialogView {

    /**
     * With cash 250 and experience 10, the offer labels show "+" before each formatted amount,
     * with " coins" and " XP" after it.
     */
    public NeighborVisitBonusView(Context context, String name, int cash, int experience, String avatar) {
        super(context);
        setHeaderImage(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
        label(R.id.title_label, "Visit Bonus");
        label(R.id.description_label, "Thanks for visiting " + name + "!");
        label(R.id.offer_title_label, "+" + StringUtil.stringWithAmount(cash) + " coins");
        label(R.id.offer_description_label, "+" + StringUtil.stringWithAmount(experience) + " XP");
    }
}
