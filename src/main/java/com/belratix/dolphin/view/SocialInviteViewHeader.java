/*
 * Builds the invite header for the social screen, with layout and ids looked up by name through
 * ResourceHelper. The typed account-name invite can be sent by its button or by the keyboard Done
 * action. SMS and email invites build intents from the loaded app constants and start them through
 * the current activity. Whether the user has an account name, taken from the shared GameContext,
 * decides which account block is visible and what the ID label shows.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.activity.SocialActivity;

import java.util.Locale;

public class SocialInviteViewHeader extends RelativeLayout {
    protected View accountView;
    protected Button chooseAccountNameButton1;
    protected Button chooseAccountNameButton2;

    protected Button inviteButton;
    protected EditText inviteTextField;
    protected Button inviteWithEmailButton;
    protected Button inviteWithFBButton;
    protected Button inviteWithTextButton;
    protected View noAccountView;
    protected View storm8IDView;
    protected TextView storm8IDLabel;

    public SocialInviteViewHeader(Context context) {
        super(context);
        init();
    }

    protected void init() {
        LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
        // The layout and every id below are resolved by resource name at runtime, so renaming a
        // layout resource breaks the lookup here.
        li.inflate(ResourceHelper.getLayout("social_invite_view_header"), this, true);

        accountView = this.findViewById(ResourceHelper.getId("account_view"));
        noAccountView = this.findViewById(ResourceHelper.getId("no_account_view"));
        inviteTextField = (EditText) this.findViewById(ResourceHelper.getId("invite_text_field"));
        inviteWithTextButton = (Button) this.findViewById(ResourceHelper.getId("invite_with_text_button"));
        inviteWithEmailButton = (Button) this.findViewById(ResourceHelper.getId("invite_with_email_button"));
        inviteWithFBButton = (Button) this.findViewById(ResourceHelper.getId("invite_with_fb_button"));
        inviteButton = (Button) this.findViewById(ResourceHelper.getId("invite_button"));
        chooseAccountNameButton1 = (Button) this.findViewById(ResourceHelper.getId("choose_account_name_button1"));
        chooseAccountNameButton2 = (Button) this.findViewById(ResourceHelper.getId("choose_account_name_button2"));
        storm8IDView = this.findViewById(ResourceHelper.getId("storm8IDView"));
        storm8IDLabel = (TextView) this.findViewById(ResourceHelper.getId("storm8IDLabel"));

        inviteWithTextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInviteWithTextMessageView();
            }
        });

        inviteWithEmailButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                loadInviteWithEmailView();
            }
        });

        inviteWithFBButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                loadInviteWithFBView();
            }
        });

        inviteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                sendAccountInvite();
            }
        });

        // Only the Done action sends the invite. Other editor actions return false so the default
        // handling still runs.
        inviteTextField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    sendAccountInvite();
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Adds padding to the invite field only on one device model, matched by its exact
        // Build.MODEL string.
        if ("Kindle Fire".equals(Build.MODEL)) {
            inviteTextField.setPadding(4, 1, 0, 2);
        }
        chooseAccountNameButton1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccountName();
            }
        });
        chooseAccountNameButton2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccountName();
            }
        });

        // init only sets storm8IDView and its label. accountView and noAccountView keep their
        // layout-defined visibility until refresh runs. storm8IDView is null-checked because the
        // layout may omit it.
        if (GameContext.instance().userInfo.accountName != null && GameContext.instance().userInfo.accountName.length() > 0) {
            if (storm8IDView != null) {
                this.storm8IDView.setVisibility(View.VISIBLE);
                this.storm8IDLabel.setText(GameContext.instance().userInfo.accountName);
            }
        } else if (storm8IDView != null) {
            this.storm8IDView.setVisibility(View.INVISIBLE);
        }
    }

    public void updateFacebookButtonState() {
    }

    /**
     * As in init, the no-account branch hides storm8IDView.
     */
    public void refresh() {
        if (GameContext.instance().userInfo.accountName != null && GameContext.instance().userInfo.accountName.length() > 0) {
            // With a name, the account block is shown and the no-account block, holding both
            // choose-name buttons, is hidden; without one, the reverse.
            this.accountView.setVisibility(View.VISIBLE);
            this.noAccountView.setVisibility(View.INVISIBLE);
            if (storm8IDView != null) {
                this.storm8IDView.setVisibility(View.VISIBLE);
                this.storm8IDLabel.setText(GameContext.instance().userInfo.accountName);
            }
        } else {
            this.accountView.setVisibility(View.INVISIBLE);
            this.noAccountView.setVisibility(View.VISIBLE);
            if (storm8IDView != null) {
                this.storm8IDView.setVisibility(View.INVISIBLE);
            }
        }
        this.updateFacebookButtonState();
    }

    public void chooseAccountName() {

        // No delegate is set here, so closing the dialog does not refresh this header by itself.
        ChangeAccountNameDialogView dialogView = new ChangeAccountNameDialogView(getContext());
        ViewUtil.showOverlay(dialogView);
    }

    public void sendAccountInvite() {
        // Clearing focus before hiding the keyboard stops the field from reopening it. The token
        // of this view's window is enough because the field sits in the same window.
        this.inviteTextField.clearFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.getWindowToken(), 0);

        if (AppBase.instance().currentActivity() instanceof SocialActivity) {
            // No emptiness check is made here, so an empty field is passed on as an empty string.
            // The text is lowercased with a fixed English locale.
            SocialActivity.invite((SocialActivity) AppBase.instance().currentActivity(), inviteTextField.getText().toString().toLowerCase(Locale.ENGLISH));
        }
        // Cleared whether or not a SocialActivity was in front to take the invite.
        this.inviteTextField.setText("");
    }

    /**
     * Sends the invite itself, the same way the Done action does, and always reports the return as
     * handled.
     */
    public boolean textFieldShouldReturn() {
        this.sendAccountInvite();
        return true;
    }

    public void showEmailInviteList() {
    }

    public void loadInviteWithFBView() {
    }

    /**
     * Returns null when appConstants is not loaded yet; no mail is sent then.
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
     * The cast assumes the foreground activity is an S8Activity.
     */
    public void loadInviteWithEmailView() {
        S8Activity activity = (S8Activity) AppBase.instance().currentActivity();
        Intent mailIntent = intentForEmail();
        if (mailIntent != null) {
            // The chooser lets the user pick which app handles the ACTION_SEND text/plain mail.
            // There is no try/catch, so a failure to start it reaches the caller.
            activity.startExternalActivity(Intent.createChooser(mailIntent, "Send invite mail..."));
        }
    }

    private Intent intentForText() {
        Intent smsIntent;
        GameContext gcontext = GameContext.instance();
        AppConstants appConstants = gcontext.appConstants;
        if (appConstants == null) {
            smsIntent = null;
        } else {
            String textBody = appConstants.invitationTextBody;
            // Builds an sms: view intent whose body sits under both the standard text extra and
            // the "sms_body" key. It is null when appConstants is not loaded.
            smsIntent = new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", "", ""));
            smsIntent.putExtra(Intent.EXTRA_TEXT, textBody);
            smsIntent.putExtra("sms_body", textBody);
            smsIntent.setType("vnd.android-dir/mms-sms");
        }
        return smsIntent;
    }
    public void loadInviteWithTextMessageView() {
        S8Activity activity = (S8Activity) AppBase.instance().currentActivity();
        try {
            activity.startExternalActivity(intentForText());
        } catch (Exception e) {

            // Any exception from starting the SMS intent ends here as a failure dialog.
            MessageDialogView dialogView = MessageDialogView.getViewWithFailureMessage(getContext(), "SMS is not supported on this device!");
            dialogView.show();
        }
    }
}
