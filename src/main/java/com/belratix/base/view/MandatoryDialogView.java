package com.belratix.base.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.MandatoryNotice;

/**
 * A notice the player must read. A notice with a button can be closed with it; one without a
 * button cannot be closed (back then leaves the game, see ViewUtil).
 */
public class MandatoryDialogView extends DialogView {

    protected boolean dismissable;

    public MandatoryDialogView(Context context, MandatoryNotice notice) {
        super(context);
        load(R.layout.message_dialog_view);
        label(R.id.description_label, notice.text);
        // Without a button no close action is wired here, so only code can dismiss it;
        // isDismissable tells callers which case this is.
        dismissable = notice.hasButton;
        if (dismissable) {
            String title = notice.buttonText;
            // Empty or missing text falls back to "OK".
            button(R.id.main_button, title == null || title.length() == 0 ? "OK" : title, () -> dismiss());
        }
    }

    public boolean isDismissable() {
        return dismissable;
    }
}
