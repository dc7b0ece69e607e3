package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.GiftSaleNotice;

/** Announces a sale on gifts; "Send Gifts" opens the gift page. */
public class GiftSaleDialogView extends MessageDialogView {

    public GiftSaleDialogView(Context context, GiftSaleNotice notice) {
        super(context);
        label(R.id.title_label, "Gift Sale!");
        label(R.id.description_label, notice.text);
        setButton("Send Gifts", 0);
        // This is the action name for the main button. The trailing colon is part of the name.
        action = "sendGift:";
    }
}
