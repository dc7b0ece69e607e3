/*
 * Dialog for changing the signed-in account's email, with a button that opens the password dialog.
 * The static show method fills in the account name and shows the dialog. The update button checks
 * the field, subscribes to the credentials-response notification, then sends the email through
 * AuthenticationManager. updateResponse unsubscribes, shows the result as an alert and closes only
 * on success, so after a failed update the field stays open for another try. Closing goes through
 * hideView, which hides the keyboard and drops the subscription.
 */
package com.belratix.base.view.dialogs;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.service.AuthenticationManager;
import com.belratix.base.util.NSNotification;
import com.belratix.base.util.NSNotificationCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.AppBase;

public class S8AccountInfoChangeView extends DialogView {

    protected TextView s8AccountName;
    protected EditText s8EmailField;

    public S8AccountInfoChangeView(Context context) {
        super(context);

        linkOutLets();
    }

    protected void linkOutLets() {
        // Load layout
        S8LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(R.layout.s8account_info_change_view, this, true);
        
        Button s8AccountInfoChangeViewButton001 = (Button)findViewById(R.id.s8account_info_change_view_button001);
        s8AccountInfoChangeViewButton001.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				hideView();
			}
		});
        
        Button s8AccountInfoChangeViewButton002 = (Button)findViewById(R.id.s8account_info_change_view_button002);
        s8AccountInfoChangeViewButton002.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				updateEmailPressed();
			}
		});
        
        Button s8AccountInfoChangeViewButton003 = (Button)findViewById(R.id.s8account_info_change_view_button003);
        s8AccountInfoChangeViewButton003.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				changePasswordPressed();
			}
		});
        
        s8AccountName = (TextView)findViewById(R.id.s8account_name);
        s8EmailField = (EditText)findViewById(R.id.s8email_field);
    }

    public void hideView() {
    	// The keyboard is hidden before dismissing, while the field still has a window token.
    	InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(s8EmailField.getWindowToken(), 0);
    	
        this.dismiss();
        // A closed dialog handles no later credentials response.
        NSNotificationCenter.defaultCenter().removeObserverNameObject(this, "AMReceivedSetCredentialsResponseNotification", null);
    }

    public void updateEmailPressed() {
        // An empty or absent email shows the "missingEmail" alert instead of sending a request.
        if(s8EmailField.getText() != null && s8EmailField.getText().length() > 0) {
        	// The observer is registered before the request so a fast response is not missed; it
        	// is removed again in updateResponse or when the dialog closes.
        	NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "updateResponse:", "AMReceivedSetCredentialsResponseNotification", null);
        	
        	AuthenticationManager.instance().setAccountNameEmailPassword(null, s8EmailField.getText().toString(), null);
        }
        else {
        	ViewUtil.showAlert(GameContext.instance().multiDeviceStrings.getDictionary("missingEmail"));
        }
     }
    
    /**
     * Reached through the "updateResponse:" selector string registered in updateEmailPressed, so
     * its name must stay in step with that string.
     */
    public void updateResponse(NSNotification notification){
    	// Unsubscribing first means each registration handles a single response.
    	NSNotificationCenter.defaultCenter().removeObserverNameObject(this, "AMReceivedSetCredentialsResponseNotification", null);
		
    	StormHashMap callResult = notification.userInfo();
    	
    	// The whole result map goes to showAlert, for success and failure alike.
    	ViewUtil.showAlert(callResult);
    	
    	boolean success = callResult.getBoolean("success");
		if (success) {
			
	        this.hideView();
	    }
    }

    public void changePasswordPressed() {
        // Hiding first closes this dialog and removes its observer before the password view opens.
        this.hideView();

        S8ResetPasswordView.showChangePasswordView();
    }

    public static void showAccountInfoChangeView() {
        S8AccountInfoChangeView infoChangeView = new S8AccountInfoChangeView(AppBase.instance().currentActivity());
        // The name label is set after construction, from the current user's account name.
        infoChangeView.s8AccountName.setText(GameContext.instance().userInfo.accountName);
        infoChangeView.show();
    }

    /**
     * Hides the keyboard and returns true, treating the return key as handled.
     */
    public boolean textFieldShouldReturn(EditText textField) {
    	InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(s8EmailField.getWindowToken(), 0);
    	
        return true;  
    }
}
