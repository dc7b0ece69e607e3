package com.belratix.base.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.RootAppBase;
import com.belratix.base.util.ViewUtil;

/** Shows a connection error; it has no close button, only "Try Again", which logs in again. */
public class ConnectionErrorDialogView extends DialogView {

    public ConnectionErrorDialogView(Context context, String message) {
        super(context);
        load(R.layout.message_dialog_view);
        label(R.id.title_label, "Connection Error");
        label(R.id.description_label, message);
        button(R.id.main_button, "Try Again", () -> tryAgain());
    }

    public void tryAgain() {
        // Hidden without dismiss(), so no delegate hears of a close; the login that follows takes
        // over.
        ViewUtil.hideOverlay(this);
        RootAppBase.instance().login();
    }
}
