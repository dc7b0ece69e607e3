package com.belratix.base.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.AnnouncementNotice;
import com.belratix.dolphin.utilities.PurchaseManager;

/**
 * An announcement from the server. Its main button performs the notice's action; a pack offer
 * ("StormApi:buyPack:<itemId>") is bought through PurchaseManager.
 */
public class AnnouncementDialogView extends MessageDialogView {

    public AnnouncementDialogView(Context context, AnnouncementNotice notice) {
        super(context);
        // The superclass has already loaded the layout; an empty button text keeps "OK".
        label(R.id.description_label, notice.text());
        setButton(notice.buttonText, drawableForFile(notice.buttonImage));
        action = notice.action;
    }

    @Override
    protected void performAction(String action) {
        if (action.startsWith("StormApi:buyPack:")) {
            // The text after the prefix must be a decimal number: "StormApi:buyPack:12" buys pack
            // 12; anything else makes valueOf throw.
            PurchaseManager.instance().buyPack(Integer.valueOf(action.substring("StormApi:buyPack:".length())));
        } else {
            super.performAction(action);
        }
    }
}
