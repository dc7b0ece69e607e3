package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.LoginInfo;

/** The daily bonus the player got at login: the total, and the base part of it. */
public class DailyBonusView extends MessageDialogView {

    public DailyBonusView(Context context, LoginInfo loginInfo) {
        super(context);
        label(R.id.title_label, "Daily Bonus");
        label(R.id.description_label, "Thanks for coming back today!");
        // bonusCash is the whole bonus.
        label(R.id.offer_title_label, "+" + StringUtil.stringWithAmount(loginInfo.bonusCash) + " coins");
        // baseBonusCash is shown as the part of the total that is the base bonus.
        label(R.id.offer_description_label, "Base bonus: " + StringUtil.stringWithAmount(loginInfo.baseBonusCash) + " coins");
        setButton("Collect", 0);
    }
}
