/*
 * Fills the welcome-back dialog with what was earned while away: a coin line every time, and an XP
 * line only when experience is positive.
 */
package com.belratix.app.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;

/** What the restaurant earned while the player was away. */
public class WelcomeBackView extends MessageDialogView {

    public WelcomeBackView(Context context, int cash, int experience) {
        super(context);
        label(R.id.title_label, "Welcome Back!");
        label(R.id.description_label, "Your customers kept eating while you were away.");
        label(R.id.offer_title_label, "+" + StringUtil.stringWithAmount(cash) + " coins");
        // When experience is zero or negative, null is passed instead of "+0 XP".
        label(R.id.offer_description_label, experience > 0 ? "+" + StringUtil.stringWithAmount(experience) + " XP" : null);
    }
}
