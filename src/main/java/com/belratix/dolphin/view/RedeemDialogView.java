package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.MessageDialogView;

/**
 * A message dialog that also shows an offer (offerTitle, offerDescription); its main button takes
 * the offer through the dictionary's action, e.g. "StormApi:buyCash:<favors>".
 */
public class RedeemDialogView extends MessageDialogView {

    public RedeemDialogView(Context context) {
        super(context);
    }

    /**
     * Fills the view through the overridden init, so the offer labels are set after the base
     * dialog's own fields.
     */
    public static RedeemDialogView getView(Context context, StormHashMap dict) {
        RedeemDialogView view = new RedeemDialogView(context);
        view.init(dict);
        return view;
    }

    @Override
    public void init(StormHashMap dict) {
        // The base fields go first; the offer title and description come from their own keys.
        super.init(dict);
        label(R.id.offer_title_label, dict.getString("offerTitle"));
        label(R.id.offer_description_label, dict.getString("offerDescription"));
    }
}
