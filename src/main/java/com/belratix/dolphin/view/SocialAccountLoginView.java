/*
 * Builds the social account panel from its layout and wires its buttons to the account and invite
 * actions. refresh shows either the login block or the switch-account block, depending on whether
 * the shared user info holds an account name. Invites go out three ways: by typed account name
 * through the current SocialActivity, by an SMS intent, or by an email chooser. The SMS and email
 * bodies are read from the loaded app constants. The panel registers itself as delegate of the
 * dialogs it opens, so closing them calls refresh and picks up a new account name.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.dialogs.S8AccountSettingDialogView;
import com.belratix.base.view.dialogs.S8LoginView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.Locale;

/**
 * Acts as the DialogView.Delegate for the name-change dialog and for server response dialogs; both
 * end in dialogDidClose.
 */
public class SocialAccountLoginView extends RelativeLayout implements DialogView.Delegate {
    protected EditText accountNameField;
    protected TextView accountNameLabel;
    protected Button inviteEmailButton;
    protected Button inviteFbButton;
    protected EditText inviteField;
    protected Button inviteSmsButton;
    protected RelativeLayout loginAccountView;
    protected Button settingsButton;
    protected RelativeLayout switchAccountView;

    public SocialAccountLoginView(Context context) {
        super(context);
        linkOutLets();
    }

    /**
     * Must inflate before any findViewById call, because lookups only search the children this
     * inflate attaches to the view.
     */
    protected void linkOutLets() {
        S8LayoutInflater.getInflater(getContext()).inflate(R.layout.social_account_login_view, this, true);

        accountNameField = (EditText) findViewById(R.id.account_name_field);
        accountNameLabel = (TextView) findViewById(R.id.account_name_label);
        inviteEmailButton = (Button) findViewById(R.id.invite_email_button);
        inviteEmailButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                emailButtonPressed();
            }
        });

        inviteFbButton = (Button) findViewById(R.id.invite_fb_button);

        inviteField = (EditText) findViewById(R.id.invite_field);

        inviteSmsButton = (Button) findViewById(R.id.invite_sms_button);
        inviteSmsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                smsButtonPressed();
            }
        });

        loginAccountView = (RelativeLayout) findViewById(R.id.login_account_view);
        settingsButton = (Button) findViewById(R.id.settings_button);
        settingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                accountSettingPressed();
            }
        });

        // One local variable is reused for the three unnamed buttons, which open the name dialog,
        // the login view and the invite send, in that order.
        Button probutton = (Button) findViewById(R.id.social_account_login_view_button001);
        probutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                setAccountName();
            }
        });

        probutton = (Button) findViewById(R.id.social_account_login_view_button002);
        probutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                changeAccountPressed();
            }
        });

        probutton = (Button) findViewById(R.id.social_account_login_view_button003);
        probutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                sendAccountInvitePressed();
            }
        });

        switchAccountView = (RelativeLayout) findViewById(R.id.switch_account_view);

    }

    /**
     * The two blocks swap visibility. INVISIBLE keeps each block's layout space while hiding it.
     */
    public void refresh() {
        if(GameContext.instance().userInfo.hasAccountName() ) {
            this.loginAccountView.setVisibility(View.INVISIBLE);
            this.switchAccountView.setVisibility(View.VISIBLE);
            this.accountNameLabel.setText(GameContext.instance().userInfo.accountName);
        } else {
            this.loginAccountView.setVisibility(View.VISIBLE);
            this.switchAccountView.setVisibility(View.INVISIBLE);
        }
        this.settingsButton.setVisibility(!GameContext.instance().userInfo.isMultiDeviceEnabled ? View.INVISIBLE : View.VISIBLE); // Do not show the button when multi-device not enabled
    }

    /**
     * Call only once the panel is finished with: refresh and every click handler dereference these
     * fields and would fail after they are nulled.
     */
    public void dealloc() {
        loginAccountView = null;
        switchAccountView = null;
        inviteField = null;
        accountNameField = null;
        accountNameLabel = null;
        inviteEmailButton = null;
        inviteSmsButton = null;
        inviteFbButton = null;
        settingsButton = null;
    }


    /**
     * The dialog's delegate is this panel, so closing the dialog reaches dialogDidClose and
     * refreshes the shown account name.
     */
    public void setAccountName() {
        ChangeAccountNameDialogView dialogView = new ChangeAccountNameDialogView(getContext());
        dialogView.setDelegate(this);
        ViewUtil.showOverlay(dialogView);
    }

    public void changeAccountPressed() {
        S8LoginView.showS8LoginView();
    }


    public void accountSettingPressed() {
        S8AccountSettingDialogView.showS8AccountSettingView();
    }

    public void sendAccountInvitePressed() {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(inviteField.getWindowToken(), 0);

        // An empty or missing entry shows an alert instead of sending, and the field keeps its
        // content.
        if (inviteField.getText() != null && inviteField.getText().toString().length() != 0) {
            if (AppBase.instance().currentActivity() instanceof SocialActivity) {
                // The name is lowercased with a fixed English locale, so "Bob" becomes "bob"
                // whatever the device language. The invite is only sent when the foreground
                // activity is a SocialActivity.
                SocialActivity.invite((SocialActivity) AppBase.instance().currentActivity(), inviteField.getText().toString().toLowerCase(Locale.ENGLISH));
            }
            // The field is cleared after any non-empty entry, even when no SocialActivity was in
            // front to receive it.
            inviteField.setText("");
        } else {
            // ViewUtil.showAlert takes its title and message from this map.
            StormHashMap event = new StormHashMap();
            event.put("title","Ops!");
            event.put("message","Please type your friend's Nimbus ID!");

            ViewUtil.showAlert(event);
        }
    }

    public void smsButtonPressed() {
        // The cast assumes the foreground activity is an S8Activity. Any exception thrown while
        // starting the SMS intent turns into the failure dialog below.
        S8Activity activity = (S8Activity) AppBase.instance().currentActivity();
        try {
            activity.startExternalActivity(intentForText());
        } catch (Exception e) {

            MessageDialogView dialogView = MessageDialogView.getViewWithFailureMessage(getContext(), "SMS is not supported on this device!");
            dialogView.show();
        }
    }

    /**
     * Returns null when appConstants is not loaded yet. Otherwise it builds an sms: view intent
     * that carries the invitation text body.
     */
    private Intent intentForText() {
        Intent smsIntent;
        GameContext gcontext = GameContext.instance();
        AppConstants appConstants = gcontext.appConstants;
        if (appConstants == null) {
            smsIntent = null;
        } else {
            String textBody = appConstants.invitationTextBody;
            smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", ""));
            smsIntent.putExtra(Intent.EXTRA_TEXT, textBody);
            // The same body goes under both the standard text extra and the "sms_body" key, so a
            // messaging app that reads either key gets the text.
            smsIntent.putExtra("sms_body", textBody);
            smsIntent.setType("vnd.android-dir/mms-sms");
        }
        return smsIntent;
    }

    /**
     * Unlike the SMS path there is no try/catch, so a failure to start the chooser propagates to
     * the caller. Before appConstants are loaded there is no mail to send and nothing happens.
     */
    public void emailButtonPressed() {
        S8Activity activity = (S8Activity) AppBase.instance().currentActivity();
        Intent mailIntent = intentForEmail();
        if (mailIntent != null) {
            activity.startExternalActivity(Intent.createChooser(mailIntent, "Send invite mail..."));
        }
    }

    /**
     * Returns null when appConstants is not loaded yet.
     */
    private Intent intentForEmail() {
        Intent mailIntent;
        GameContext gcontext = GameContext.instance();
        AppConstants appConstants = gcontext.appConstants;
        if (appConstants == null) {
            mailIntent = null;
        } else {
            String subject = appConstants.invitationEmailSubject;
            String textBody = appConstants.invitationEmailBody;
            mailIntent = new Intent(Intent.ACTION_SEND);

            mailIntent.putExtra(Intent.EXTRA_SUBJECT, subject );
            mailIntent.putExtra(Intent.EXTRA_TEXT   , textBody);

            mailIntent.setType("text/plain");
        }
        return mailIntent;
    }

    /**
     * Clears the processing state before showing the server's response dialog. The dialog's
     * delegate is this panel, so closing it refreshes as well. On success the panel refreshes
     * right away too.
     */
    public void receiveSetAccountNameResponse(StormHashMap data) {
        ViewUtil.setProcessing(false);
        DialogManager.instance().showDialog(this.getContext(), data, this);

        if (data.getBoolean("success")) {
            this.refresh();
        }
    }

    /**
     * Hides the keyboard for both text fields, since either may own it. It always reports the
     * return as handled.
     */
    public boolean textFieldShouldReturn(EditText textField) {
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(accountNameField.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(inviteField.getWindowToken(), 0);

        return true;
    }

    /**
     * Reached whenever a dialog opened with this panel as delegate closes, whether or not the
     * account name changed.
     */
    @Override
    public void dialogDidClose(View sender) {
        this.refresh();
    }
}
