package com.belratix.base.view.dialogs;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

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

/** S8LoginView Dialog */
public class S8LoginView extends DialogView {

  /** The account name to log in as */
  protected EditText loginAccountName;

  /** The password for the account specified to log in as */
  protected EditText loginPassword;
  
  /** basic S8LoginView Constructor */
  public S8LoginView(Context context) {
    super(context);

    linkOutLets();

  }

  /** basic functions related to the view. */
  protected void linkOutLets() {
    S8LayoutInflater.getInflater(getContext()).inflate(R.layout.s8login_view, this, true);
    loginAccountName = (EditText) findViewById(R.id.login_account_name);
    loginPassword = (EditText) findViewById(R.id.login_password);
    Button s8LoginViewButton001 = (Button) findViewById(R.id.s8login_view_button001);
    s8LoginViewButton001.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
    // this action calls the hideView method
    hideView();
        }
      });
    Button s8LoginViewButton002 = (Button) findViewById(R.id.s8login_view_button002);
    s8LoginViewButton002.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
    // this action calls the changeAccount
    changeAccount();
        }
      });
    Button s8LoginViewButton003 = (Button) findViewById(R.id.s8login_view_button003);
    s8LoginViewButton003.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
          // this action calls the forgotPasswordPressed
          forgotPasswordPressed();
        }
      });
 
    // Both observers live from construction until dealloc, so each instance must be closed through
    // hideView or it keeps receiving login and account notifications.
    NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "authenticationResponse:", "AMReceivedLoginResponseNotification", null);
    // The selector has no trailing colon, so accountChanged is called without the notification
    // argument.
    NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "accountChanged", "S8AccountInfoChangedNotification", null);
    
  }    

  /** This callback method is used to receive a notification from the server with the response
   * from a login call. */
  public void authenticationResponse(NSNotification notificationInfo) {
    StormHashMap callResult = notificationInfo.userInfo();
    if (callResult.getBoolean("success")) {
      String authType = callResult.getString("authType");
      
      // If we have successfully logged in with username and password type authentication
      if (authType != null && authType.equals("credentials")) {

        // A credentials login reads the first entry of linkedAccounts, so success implies at least
        // one linked account; an empty list throws here.
        StormHashMap accountInfo = (StormHashMap)callResult.getArray("linkedAccounts").get(0);
        
        // then we show an account confirmation dialog
        S8AccountConfirmationView.showAccountConfirmationView(accountInfo);
      
      }
      
      // Any successful login closes the view, whether or not a confirmation view was shown.
      hideView();
      
    }
    else {
      // Fallback text, used when the server sends an empty errorMessage.
      String error = "There was a problem to login with this account. Please try again";

      // get the error message
      String message = callResult.getString("errorMessage");
      // errorMessage must be present on failure: a null value would throw here rather than fall
      // back.
      if (message.length() > 0) {
        error = message;
      }
      
      StormHashMap callResults = new StormHashMap();
      callResults.put("title", "Oops!");
      callResults.put("message", error);
      
      ViewUtil.showAlert(callResults);

      // Both fields are cleared after a failed login so the user retypes the credentials.
      loginAccountName.setText("");
      loginPassword.setText("");
    }
  }


  /** change the context's user ID to match the username and password of the loginAccountName and loginPassword*/
  public void changeAccount() {
    // Both fields must be non-empty; the alert is shown and no request is sent otherwise.
    if (loginAccountName.getText() == null || loginAccountName.getText().length() == 0 ||
        loginPassword.getText() == null || loginPassword.getText().length() == 0) {
        String error = "Please put your storm8 ID and password!";
    
        StormHashMap callResults = new StormHashMap();
        callResults.put("title", "Oops!");
        callResults.put("message", error);
          
        ViewUtil.showAlert(callResults);
        return;
    }
    
    // current user is already logged in
    if (GameContext.instance().userInfo != null && GameContext.instance().userInfo.hasAccountName() 
        && loginAccountName.getText().toString().toLowerCase().equals(GameContext.instance().userInfo.accountName.toLowerCase())) {
      
        String error = "This account is already logged in!";

        StormHashMap callResults = new StormHashMap();
        callResults.put("title", "Oops!");
        callResults.put("message", error);
        
        ViewUtil.showAlert(callResults);
    }
    else {
        // The processing indicator stays on until a response handler runs; this class never clears
        // it itself.
        ViewUtil.setProcessing(true);
    
        // hide the keyboard
        InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(loginAccountName.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(loginPassword.getWindowToken(), 0);
    
        // talk to the auth server and see if it can login with an existing 
        // username/password combination.
        AuthenticationManager.instance()
              .authenticateWithUsernamePassword(loginAccountName.getText().toString(), loginPassword.getText().toString());
        
        // the credentials are not kept in the fields
        loginAccountName.setText("");
        loginPassword.setText("");
    }
  }

  /** This callback is sent out when the account has changed. We want to hide this view
   * when we are logged in to the new account. */
  public void accountChanged() {
    // Called when any view posts S8AccountInfoChangedNotification, including the create-account
    // and reset-password dialogs.
    hideView();
  }

  /** remove keyboard
   * dismiss the view
   * call dealloc to release the fields and observers */
  public void hideView() {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(loginAccountName.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(loginPassword.getWindowToken(), 0);
    
    // dismiss comes before dealloc so the fields are still set while the keyboard is hidden above.
    dismiss();
    // After dealloc both fields are null, so any method touching them on this instance throws from
    // then on.
    dealloc();
  }
  
  /** Take user to reset Password screen. */
  public void forgotPasswordPressed() {
    // hide the keyboard
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(loginAccountName.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(loginPassword.getWindowToken(), 0);
    // The reset view is opened on top; this login view stays open and keeps its observers.
    S8ResetPasswordView.showResetView();
  }

  /** set objects to null
   * also remove the notification observers */
  public void dealloc() {
    // Dropping the field references ends use of this instance; hideView is the only caller shown.
    loginAccountName = null;
    loginPassword = null;
    NSNotificationCenter.defaultCenter().removeObserver(this);
  }

  /** Return button pressed hides the keyboard. */
  public boolean textFieldShouldReturn( EditText textField ) 
  {   
      InputMethodManager imm =
          (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(loginAccountName.getWindowToken(), 0);
      imm.hideSoftInputFromWindow(loginPassword.getWindowToken(), 0);
    return true;
  }
  
  public static void showS8LoginView() {
    S8LoginView s8LoginView = new S8LoginView(AppBase.instance().currentActivity());
    s8LoginView.show();
  }
}
