/*
 * Main account settings overlay. The constructor finds the child views and wires the buttons, then
 * subscribes to authentication and account notifications by method name and fills the labels from
 * GameContext. hideView is the only place these subscriptions are dropped. refreshAccountInfo
 * switches between a guest state, which offers account creation, and a named state, which offers a
 * password button whose label and target depend on whether the account has a password. The other
 * buttons open the create-account, login, info-change or password views.
 */
package com.belratix.base.view.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.service.AuthenticationManager;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class S8AccountSettingDialogView extends DialogView {

    protected TextView accountNameLabel;
    protected Button createAccountButton;
    protected RelativeLayout extraLoginView;
    protected TextView gcAlertLabel;
    protected Button gcConnectButton;
    protected Button loginAccountButton;
    protected Button setPasswordButton;

    public S8AccountSettingDialogView(Context context) {
        super(context);

        linkOutLets();

        // init runs after linkOutLets because it writes to gcAlertLabel and the other views found
        // there.
        init();
    }

    protected void linkOutLets() {
        // Load layout
        S8LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(R.layout.s8account_setting_dialog_view, this, true);
        
        accountNameLabel = (TextView)findViewById(R.id.account_name_label);        
        
        createAccountButton = (Button)findViewById(R.id.create_account_button);
        createAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				createAccountPressed();
			}
		});
        
        extraLoginView = (RelativeLayout)findViewById(R.id.extra_login_view);
        gcAlertLabel = (TextView)findViewById(R.id.gc_alert_label);
        
        gcConnectButton = (Button)findViewById(R.id.gc_connect_button);
        gcConnectButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginToGameCenter();
			}
		});
        
        loginAccountButton = (Button)findViewById(R.id.login_account_button);
        loginAccountButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loginAccountPressed();
			}
		});
        
        Button s8AccountSettingDialogViewButton001 = (Button)findViewById(R.id.s8account_setting_dialog_view_button001);
        s8AccountSettingDialogViewButton001.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				hideView();
			}
		});
        
        
        setPasswordButton = (Button)findViewById(R.id.set_password_button);
        setPasswordButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeInfoPressed();
			}
		});
    }

    public void init(){
    	// Each selector string names a method of this class, and those methods must keep these
    	// names.
    	NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "authenticationChanged", "GCAuthenticationChangedNotification", null);
        NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "authenticationFailed", "GCAuthenticationFailedNotification", null);
        
        // An account change reported from elsewhere closes this overlay through accountChanged.
        NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "accountChanged", "S8AccountInfoChangedNotification", null);

        NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "refreshAccountInfo", "S8RefreshAccountInfo", null);
        
        gcAlertLabel.setText(GameContext.instance().multiDeviceStrings.getString("accountGCConnectAlertText"));

        refreshAccountInfo();
    }

    public void refreshAccountInfo(){
    	// A null or empty account name counts as a guest. A name "abc" shows "abc!" and reveals
    	// the password button.
    	if (GameContext.instance().userInfo.accountName != null && GameContext.instance().userInfo.accountName.length() > 0) {
            accountNameLabel.setText(GameContext.instance().userInfo.accountName + "!");
            createAccountButton.setVisibility(View.INVISIBLE);            
            setPasswordButton.setVisibility(View.VISIBLE);
            // hasPassword picks the label here and the target dialog in changeInfoPressed, so the
            // label matches what the button opens.
            if (GameContext.instance().userInfo.hasPassword) {
              setPasswordButton.setText("Change Password");
            }
            else {
              setPasswordButton.setText("Set Password");
            }      
          } else {
            accountNameLabel.setText("Guest!");
            createAccountButton.setVisibility(View.VISIBLE);
            setPasswordButton.setVisibility(View.INVISIBLE);
          }

        // The extra login area is hidden on every refresh, in both states.
        extraLoginView.setVisibility(View.INVISIBLE);
    }
    
    public static void showS8AccountSettingView() {
    	S8AccountSettingDialogView settingView = new S8AccountSettingDialogView(AppBase.instance().currentActivity());

        // The view is shown through ViewUtil's overlay, the same path that hideView undoes.
        ViewUtil.showOverlay(settingView);
    }

    public void hideView() {
    	ViewUtil.hideOverlay(this);

    	// Dropping every subscription this view holds stops a closed overlay from reacting to
    	// later notifications.
    	NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void createAccountPressed() {
        S8CreateAccountView.showCreateAccountView();
    }

    public void loginAccountPressed() {
    	S8LoginView.showS8LoginView();
    }

    public void changeInfoPressed() {
      // With a password set, the info-change dialog opens; without one, the set-password view
      // opens.
      if (GameContext.instance().userInfo.hasPassword) {
        S8AccountInfoChangeView.showAccountInfoChangeView();
      } else {
    	S8ResetPasswordView.showPasswordView();
      }
    }    

    public void accountChanged(){
    	this.hideView();
    }

    public void authenticationChanged() {
    }

    public void authenticationFailed() {
        // On failure the labels are redrawn from the current user info.
        refreshAccountInfo();
    }

    public void authenticationCompleted() {
        AuthenticationManager.instance().authenticateWithPlatforms(true);
    }

    public void loginToGameCenter()
    {
    }
}
