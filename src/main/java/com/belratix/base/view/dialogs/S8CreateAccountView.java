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
import com.belratix.dolphin.utilities.DialogManager;

/** This dialog consists of an account name and password field and buttons 1 and 2. */
public class S8CreateAccountView extends DialogView implements DialogView.Delegate {
  /** S8 Account name field. */
  protected EditText s8AccountName;

  /** Email field. */
  protected EditText emailTextField;

  /** Password field. */
  protected EditText s8Password;
  
  /** basic constructor */
  public S8CreateAccountView(Context context) {
    super(context);

    // these are outlets that are defined in the layout
    linkOutLets();
  }

  /** Connect the view-related elements. */
  protected void linkOutLets() {
    S8LayoutInflater.getInflater(getContext())
        .inflate(R.layout.s8create_account_view, this, true);
    s8AccountName = (EditText) findViewById(R.id.s8account_name);
    Button s8CreateAccountViewButton001 = (Button) findViewById(R.id.s8create_account_view_button001);
    s8CreateAccountViewButton001.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
    // this action calls the hideView method
    hideView();
        }
      });
    Button s8CreateAccountViewButton002 = (Button) findViewById(R.id.s8create_account_view_button002);
    s8CreateAccountViewButton002.setOnClickListener(new OnClickListener() {
        public void onClick(View b) {
    // this action calls the createButtonPressed method
    createButtonPressed();
        }
      });
    s8Password = (EditText) findViewById(R.id.s8password);
  }

  /** Hide the keyboard for the account name and password fields. */
  public void releaseKeyboard() {
    InputMethodManager imm =
        (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(s8AccountName.getWindowToken(), 0);
    imm.hideSoftInputFromWindow(s8Password.getWindowToken(), 0);
  }

  /** Jump to the inviteFriend page in the SocialViewController after the user sets an account
   * name. */
  public void moveToAfterSetAccount() {
    AppBase.jumpToPage(
        "SocialViewController.inviteFriend", R.anim.slide_up, 0, AppBase.menuSlideInSound);
  }

  /** This action is activated by pressing button2. If both the name and password fields are
   * filled in, the request is sent through the AuthenticationManager; otherwise an alert is shown. */
  public void createButtonPressed() {
    releaseKeyboard();
    // Text that is only whitespace passes this check; only a null or zero-length field shows the
    // alert.
    if (s8AccountName.getText() != null && s8AccountName.getText().length() != 0
        && s8Password.getText() != null && s8Password.getText().length() != 0) {
      // receiveSetAccountNameResponse handles the set-credentials response
      NSNotificationCenter.defaultCenter().addObserverSelectorNameObject(this,
          "receiveSetAccountNameResponse:", "AMReceivedSetCredentialsResponseNotification", null);

      // send the account name along with an empty e-mail and the password
      AuthenticationManager.instance().setAccountNameEmailPassword(
          s8AccountName.getText().toString(), "", s8Password.getText().toString());
      ViewUtil.setProcessing(true);
    } else {
      // alert dialog saying you need an account name and password
      ViewUtil.showAlert(GameContext.instance().multiDeviceStrings.getDictionary("missingAccountCreateFields"));
    }
  }

  /** processing of AMReceivedSetCredentialsResponseNotification
   * from AuthenticationManager setAccountNameEmailPassword */
  public void receiveSetAccountNameResponse(NSNotification notificationInfo) {
    // Remove the observer
    NSNotificationCenter.defaultCenter().removeObserverNameObject(this,
        "AMReceivedSetCredentialsResponseNotification", null);
  
    // The response map is read with getBoolean below, so the notification must carry a userInfo
    // map.
    StormHashMap callResult = notificationInfo.userInfo();

    ViewUtil.setProcessing(false);
    // The result is passed to DialogManager and then also shown through ViewUtil.showAlert below,
    // on success and on failure alike.
    DialogManager.instance().showDialog(getContext(), callResult, this);

    // On success the view is dismissed before the account-changed notification goes out, so
    // listeners such as an open login view see the change after this dialog has left.
    if (callResult.getBoolean("success")) {
        hideView();
        NSNotificationCenter.defaultCenter().postNotificationNameObject("S8AccountInfoChangedNotification", this);
        moveToAfterSetAccount();
    }

    // Show an alert with the result of the call
    ViewUtil.showAlert(callResult);
  }

  /** remove this view from the screen */
  public void hideView() {
    releaseKeyboard();
    // hop off the screen
    dismiss();
    // hideView removes every observer this view holds, so a response that arrives after the user
    // cancels is ignored.
    NSNotificationCenter.defaultCenter().removeObserver(this);
  }

  public static void showCreateAccountView() {
    // Unlike the other dialogs, this passes the activity's getContext() rather than the activity
    // itself.
    S8CreateAccountView s8CreateAccountView = new S8CreateAccountView(AppBase.instance().currentActivity().getContext());
    s8CreateAccountView.show();
  }
  
  /** Return button pressed hides the keyboard. */
  public boolean textFieldShouldReturn( EditText textField ) 
  {   
      releaseKeyboard();
    return true;
  }

  /**
   * Callback of DialogView.Delegate, left empty because closing the result dialog needs no
   * follow-up here.
   */
  @Override
  public void dialogDidClose(View sender) {}

}
