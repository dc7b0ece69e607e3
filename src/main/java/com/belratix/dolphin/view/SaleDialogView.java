package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.SaleNotice;

/** Announces a sale in the store; "Shop" opens the favor point offers. */
public class SaleDialogView extends MessageDialogView {

    /**
     * Built from the notice alone: a fixed title, the notice text, and one "Shop" button bound to
     * the "showOffers" action.
     */
    public SaleDialogView(Context context, SaleNotice notice) {
        super(context);
        label(R.id.title_label, "Sale!");
        label(R.id.description_label, notice.text);
        setButton("Shop", 0);
        action = "showOffers";
    }
}
