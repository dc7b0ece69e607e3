/*
 * Settings row view: the constructor inflates its layout into itself and wires its button to open
 * the account settings overlay. The labels stay as the layout sets them until refreshAccountInfo
 * is called, which reads localized strings and the current user from GameContext.
 */
package com.belratix.base.view.components;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.dialogs.S8AccountSettingDialogView;

public class S8AccountSettingItemView extends FrameLayout {

    protected Button accountSettingButton;
    protected TextView accountSettingDescription;
    protected TextView welcomeLabel;

    public S8AccountSettingItemView(Context context) {
        super(context);

        init();
    }

    public void init() {
        // Load layout
        S8LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        // Passing true attaches the inflated views as children of this frame, so the findViewById
        // calls below find them.
        inflater.inflate(R.layout.s8account_setting_item_view, this, true);

        accountSettingButton = (Button)findViewById(R.id.account_setting_button);
        accountSettingButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				accountSettingPressed();
			}
		});
        
        accountSettingDescription = (TextView)findViewById(R.id.account_setting_description);
        welcomeLabel = (TextView)findViewById(R.id.welcome_label);
    }
    
    public void refreshAccountInfo() {
      accountSettingDescription.setText(GameContext.instance().multiDeviceStrings.getString("accountSettingDescription"));

      accountSettingButton.setText(GameContext.instance().multiDeviceStrings.getString("accountSettingButton"));
      
      // The welcome line shows the account name plus "!" only when user info exists and has a
      // name, and "Guest!" otherwise.
      if (GameContext.instance().userInfo != null && GameContext.instance().userInfo.hasAccountName()) {
        welcomeLabel.setText(GameContext.instance().userInfo.accountName + "!");
      }
      else {
        welcomeLabel.setText("Guest!");
      }      
    }

    public void accountSettingPressed() {
    	S8AccountSettingDialogView.showS8AccountSettingView();
    }
}
