package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.base.StormHashMap;
import com.belratix.base.view.MessageDialogView;

/** The result of opening a crate, shown from the server's dialog dictionary. */
public class CrateResultView extends MessageDialogView {

    public CrateResultView(Context context) {
        super(context);
    }

    /**
     * All content comes from dict through init; this class sets nothing of its own.
     */
    public static CrateResultView getView(Context context, StormHashMap dict) {
        CrateResultView view = new CrateResultView(context);
        view.init(dict);
        return view;
    }
}
