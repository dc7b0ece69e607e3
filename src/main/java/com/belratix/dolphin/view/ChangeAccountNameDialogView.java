package com.belratix.dolphin.view;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.utilities.DialogManager;

/**
 * Dialog where the player chooses the account name (ID) that friends invite. The name is sent to
 * the server; the reply's game data brings the new userInfo. On success the dialog closes, which
 * tells its delegate (SocialAccountLoginView refreshes then); on failure it stays open.
 */
public class ChangeAccountNameDialogView extends DialogView {

    protected EditText accountNameField;

    public ChangeAccountNameDialogView(Context context) {
        super(context);
        load(R.layout.change_account_name_dialog_view);
        accountNameField = (EditText) findViewById(R.id.new_account_name_field);
        // userInfo can be null, and the field then starts empty.
        if (GameContext.instance().userInfo != null) {
            accountNameField.setText(GameContext.instance().userInfo.accountName);
        }
        button(R.id.save_button, null, () -> savePressed());
        button(R.id.close_button, null, () -> dismiss());
    }

    /** Sends the typed name; an empty one only shows an alert. */
    public void savePressed() {
        // The keyboard is hidden first so it does not cover the alert or the processing indicator.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountNameField.getWindowToken(), 0);

        // The name is trimmed before the check, so a name of only spaces counts as empty. The
        // trimmed name is the one sent.
        String name = accountNameField.getText().toString().trim();
        if (name.length() == 0) {
            StormHashMap alert = new StormHashMap();
            alert.put("title", "Oops!");
            alert.put("message", "Please type an ID!");
            ViewUtil.showAlert(alert);
            return;
        }
        // The indicator is turned off again as the first step of receiveSetAccountNameResponse.
        ViewUtil.setProcessing(true);
        // Email and password are passed as null; only the name is given.
        StormApi.instance().setAccountNameEmailPasswordDelegate(name, null, null, new StormApiRequestDelegate() {
            @Override
            public void apiCalledWithResult(StormHashMap result) {
                receiveSetAccountNameResponse(result);
            }
        });
    }

    /** Shows the server's dialog, or else its title and message, and closes on success. */
    public void receiveSetAccountNameResponse(StormHashMap result) {
        ViewUtil.setProcessing(false);
        if (!DialogManager.instance().showDialog(getContext(), result)) {
            ViewUtil.showAlert(result);
        }
        // On failure the dialog stays open, so the player can edit the name and save again.
        if (result.getBoolean("success")) {
            dismiss();
        }
    }
}
