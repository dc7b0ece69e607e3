/*
 * Runs one dialog in four modes on a single layout: set password, change password, reset by
 * e-mail, and a confirmation panel, each chosen by which of three panels is visible. A static
 * opener builds the dialog on the current activity, picks the mode and shows it. The constructor
 * inflates the layout and registers two notification observers. Set-password and reset requests go
 * to AuthenticationManager, and their replies come back as notifications to authenticationResponse
 * and resetPasswordResponse. hideView is the path that unregisters those observers.
 */
package com.belratix.base.view.dialogs;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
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

/** S8ResetPasswordView. */
public class S8ResetPasswordView extends DialogView {
  /** Property linking to View for hiding or showing. */
  protected RelativeLayout confirmView;

  /** Property linking to View for hiding or showing. */
  protected RelativeLayout resetPasswordView;

  /** Property linking to View for hiding or showing. */
  protected RelativeLayout setupPasswordView;

  /** Connected to view in layout file. */
  protected Button setPasswordButton;

  /** Connected to view in layout file. */
  protected EditText s8Password; 

  /** Connected to view in layout file. */
  protected EditText confirmPassword;

  /** Reset password e-mail field. */
  protected EditText resetPasswordEmail;

  /** Connected to view in layout file. */
  protected TextView dialogTitleLabel;

  /** Connected to view in layout file. */
  protected TextView resetInfoLabel;

  public S8ResetPasswordView(Context context) 
  {
    super(context);
    
    linkOutLets();
  }
  
  protected void linkOutLets() 
  {
    // The layout must be inflated into this view before any findViewById call, or every lookup
    // below returns null and the casts or listener calls fail.
    S8LayoutInflater.getInflater(getContext()).inflate(R.layout.s8reset_password_view, this, true);
    confirmPassword = (EditText) findViewById(R.id.confirm_password);
    confirmView = (RelativeLayout) findViewById(R.id.confirm_view);
    resetInfoLabel = (TextView) findViewById(R.id.reset_info_label);
    dialogTitleLabel = (TextView) findViewById(R.id.dialog_title_label);
    resetPasswordView = (RelativeLayout) findViewById(R.id.reset_password_view);
    s8Password = (EditText) findViewById(R.id.s8password);
    // Three separate buttons all close the dialog through hideView, so each of them also removes
    // the keyboard and the notification observers.
    Button s8ResetPasswordViewButton001 = (Button) findViewById(R.id.s8reset_password_view_button001);
    s8ResetPasswordViewButton001.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
    // this action calls the hideView method
    hideView();
        }
      });
    Button s8ResetPasswordViewButton002 = (Button) findViewById(R.id.s8reset_password_view_button002);
    s8ResetPasswordViewButton002.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
    // this action calls the hideView method
    hideView();
        }
      });
    Button s8ResetPasswordViewButton003 = (Button) findViewById(R.id.s8reset_password_view_button003);
    s8ResetPasswordViewButton003.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
          // this action calls the hideView method
          hideView();
        }
      });
    setPasswordButton = (Button) findViewById(R.id.set_password_button);
    setPasswordButton.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
          // this action calls the setupPasswordPressed method
          setupPasswordPressed();
        }
      });
    setupPasswordView = (RelativeLayout) findViewById(R.id.setup_password_view);
    resetPasswordEmail = (EditText) findViewById(R.id.reset_password_email);
    // The reset button is not kept in a field; its lambda only forwards the click to
    // resetPasswordPressed.
    findViewById(R.id.reset_password_button).setOnClickListener(b -> resetPasswordPressed());
    
    // Handlers are named by string, so renaming authenticationResponse or resetPasswordResponse
    // means changing these strings as well. S8CreateAccountView observes the same set-credentials
    // name, so a reply reaches whichever of these dialogs is registered at the time.
    NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "authenticationResponse:", "AMReceivedSetCredentialsResponseNotification", null);
    NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this, "resetPasswordResponse:", "AMReceivedResetPasswordResponseNotification", null);
  }

  /**
   * A successful reply closes the dialog and then posts S8AccountInfoChangedNotification for other
   * listeners. The result map is shown as an alert whether the call succeeded or failed.
   */
  public void authenticationResponse(NSNotification notificationInfo) {
    StormHashMap callResult = notificationInfo.userInfo();
    if (callResult.getBoolean("success")) {
      hideView();
      NSNotificationCenter.defaultCenter().postNotificationNameObject("S8AccountInfoChangedNotification", this);      
    }
    ViewUtil.showAlert(callResult);
  }    

  /**
   * The checks run in order, and the first one that fails shows its alert and returns. A press
   * therefore yields at most one alert, and nothing is sent unless all three checks pass.
   */
  public void setupPasswordPressed() {

    if (GameContext.instance().userInfo.accountName == null) 
	{
       // alert dialog saying you need an s8accountName before setting a password
       ViewUtil.showAlert(GameContext.instance().multiDeviceStrings.getDictionary("missingS8ID"));
       return; 
    }
    
    if (s8Password.getText() == null || s8Password.getText().length() <= 0) 
	{
       // alert dialog saying you need to enter a password
       ViewUtil.showAlert(GameContext.instance().multiDeviceStrings.getDictionary("missingPassword"));
       return; 
    }

    // The two fields are compared as exact strings. Typing "abc" and "abd" fails, and so does an
    // empty confirmation field, with a mismatch alert in both cases; "abc" twice passes.
    if (confirmPassword.getText() == null || confirmPassword.getText().length() <= 0 ||
        s8Password.getText().toString().equals(confirmPassword.getText().toString()) == false) 
	{
     // alert dialog saying the passwords do not match
      ViewUtil.showAlert(GameContext.instance().multiDeviceStrings.getDictionary("passwordMismatch"));
      return; 
    }

    // send a setPassword  
    ViewUtil.setProcessing(true);	
    // The password is read into a String before the fields are cleared below, so clearing them
    // does not affect the request that was sent.
    AuthenticationManager.instance().setPassword(s8Password.getText().toString());

    // hide the keyboard
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(s8Password.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);

	// the password fields are not saved
    s8Password.setText("");
    confirmPassword.setText("");
  
  }
  
  /** Sends the e-mail typed in the reset panel. */
  public void resetPasswordPressed() //pass the e-mail!
  {
    // Whatever is typed in the e-mail field is sent, including an empty string. The reply arrives
    // as AMReceivedResetPasswordResponseNotification and is handled by resetPasswordResponse.
    ViewUtil.setProcessing(true);	
    AuthenticationManager.instance().askForPasswordReset(resetPasswordEmail.getText().toString());

    // hide the keyboard
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(resetPasswordEmail.getWindowToken(), 0);

	// the e-mail field is not saved
    resetPasswordEmail.setText("");
  }

  /**
   * Mirrors authenticationResponse: on success it closes the dialog and posts the account-changed
   * notification, and it always shows the result as an alert.
   */
  public void resetPasswordResponse(NSNotification notificationInfo) {
    StormHashMap callResult = notificationInfo.userInfo();
    if (callResult.getBoolean("success")) {
      hideView();
      NSNotificationCenter.defaultCenter().postNotificationNameObject("S8AccountInfoChangedNotification", this);      
    }
    
    ViewUtil.showAlert(callResult);
  }


  
  /**
   * Covers only the two password fields; textFieldShouldReturn also covers the reset e-mail field.
   */
  public void hideKeyboard() {
    // hide the keyboard
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(s8Password.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
  }

  /**
   * Dismissing alone would leave this instance registered with NSNotificationCenter. Removing the
   * observers here stops replies that arrive after closing from reaching the handlers.
   */
  public void hideView() 
  {
	hideKeyboard();
	dismiss();
	NSNotificationCenter.defaultCenter().removeObserver(this);
  }

  /**
   * Set and change modes show the same panel and both lead to setupPasswordPressed; they differ
   * only in the title and button text.
   */
  public void setupPasswordView() {
    dialogTitleLabel.setText("Set Password");
    setPasswordButton.setText("Set Password");
    setupPasswordView.setVisibility(View.VISIBLE);
    resetPasswordView.setVisibility(View.INVISIBLE);
    confirmView.setVisibility(View.INVISIBLE);
  }

  public void setupChangePasswordView() {
    dialogTitleLabel.setText("Change Password");
    setPasswordButton.setText("Change Password");
    setupPasswordView.setVisibility(View.VISIBLE);
    resetPasswordView.setVisibility(View.INVISIBLE);
    confirmView.setVisibility(View.INVISIBLE);
  }
  
  /**
   * Only the title and info label change here, so setPasswordButton keeps whatever text it had,
   * but its panel is hidden anyway.
   */
  public void setupResetView() {
    dialogTitleLabel.setText("Reset Password");
    resetInfoLabel.setText(GameContext.instance().multiDeviceStrings.getString("resetAccountPasswordInformation"));
    setupPasswordView.setVisibility(View.INVISIBLE);
    resetPasswordView.setVisibility(View.VISIBLE);
    confirmView.setVisibility(View.INVISIBLE);
  }

  /** This mode shows only the confirmation panel. */
  public void setupConfirmView() {
    // Only the title changes, and exactly one panel, the confirmation one, is left visible.
    dialogTitleLabel.setText("Password Changed");
    setupPasswordView.setVisibility(View.INVISIBLE);
    resetPasswordView.setVisibility(View.INVISIBLE);
    confirmView.setVisibility(View.VISIBLE);
  }
  
  /**
   * Each static opener builds a fresh instance with its own observers and must set the mode before
   * show, so the right panel is visible when the dialog appears.
   */
  public static void showPasswordView() {
    S8ResetPasswordView resetPasswordView = new S8ResetPasswordView(AppBase.instance().currentActivity());
    resetPasswordView.setupPasswordView();
    resetPasswordView.show();
  }

  public static void showChangePasswordView() {
    S8ResetPasswordView resetPasswordView = new S8ResetPasswordView(AppBase.instance().currentActivity());
    resetPasswordView.setupChangePasswordView();
    resetPasswordView.show();
  }

  public static void showResetView() {
    S8ResetPasswordView resetPasswordView = new S8ResetPasswordView(AppBase.instance().currentActivity());
    resetPasswordView.setupResetView();
    resetPasswordView.show();
  }
  
  /** Return button pressed hides the keyboard. */ 
  public boolean textFieldShouldReturn(EditText textField) 
  {   
    // hide the keyboard
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // All three fields are handled whatever the mode, because the fields of hidden panels still
    // exist and may hold focus.
    imm.hideSoftInputFromWindow(s8Password.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(confirmPassword.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(resetPasswordEmail.getWindowToken(), 0);
    
    return true;
  }
}
