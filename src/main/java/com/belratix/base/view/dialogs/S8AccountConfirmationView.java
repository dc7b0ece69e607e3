/*
 * Overlay that asks the user to confirm switching to a chosen account. It shows the signed-in
 * account, taken from AuthenticationManager, beside the chosen one, both as
 * S8AccountSelectionItemView panels in confirmation mode. The static show method builds it on the
 * current activity, fills it, then shows it as an overlay. Accepting logs in to the chosen profile
 * and closes, while the other button only closes.
 */
package com.belratix.base.view.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.service.AuthenticationManager;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;

public class S8AccountConfirmationView extends RelativeLayout {

    protected TextView gamesOverwrittenLabel;
    protected TextView gamesTransferredLabel;
    protected S8AccountSelectionItemView originalAcctView;
    protected S8AccountSelectionItemView toAcctView;

    protected StormHashMap accountInfo;
    protected StormHashMap originalInfo;

    public S8AccountConfirmationView(Context context) {
        super(context);

        // The child views must be found here before setupAccountInfo can fill them.
        linkOutLets();
    }

    protected void linkOutLets() {
        // Load layout
        S8LayoutInflater inflater = S8LayoutInflater.getInflater(this.getContext());
        inflater.inflate(R.layout.s8account_confirmation_view, this, true);

        gamesOverwrittenLabel = (TextView)findViewById(R.id.games_overwritten_label);
        gamesTransferredLabel = (TextView)findViewById(R.id.games_transferred_label);
        originalAcctView = (S8AccountSelectionItemView)findViewById(R.id.original_acct_view);
        
        // This button only closes the overlay, and no login happens.
        Button s8AccountConfirmationViewButton001 = (Button)findViewById(R.id.s8account_confirmation_view_button001);
    	s8AccountConfirmationViewButton001.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			hideView();
    		}
    	});
    	
    	
    	Button s8AccountConfirmationViewButton002 = (Button)findViewById(R.id.s8account_confirmation_view_button002);
    	s8AccountConfirmationViewButton002.setOnClickListener(new OnClickListener(){
    		public void onClick(View v) {
    			acceptPressed();
    		}
    	});
    	
        toAcctView = (S8AccountSelectionItemView)findViewById(R.id.to_acct_view);
    }
    
    public void setupAccountInfo(StormHashMap _accountInfo) {
      this.accountInfo = _accountInfo;
      // The original info is read at each setup, so the left panel shows whichever account is
      // signed in when the overlay opens.
      this.originalInfo = AuthenticationManager.instance().getOriginalInfo();
       
      gamesOverwrittenLabel.setText(GameContext.instance().multiDeviceStrings.getString("accountGamesOverwrittenLabel"));
      
      gamesTransferredLabel.setText(GameContext.instance().multiDeviceStrings.getString("accountGamesTransferredLabel"));
      
      // Passing true puts each panel in confirmation mode, with the long icon strip and the select
      // button hidden.
      originalAcctView.setupWithAccountDetails(this.originalInfo, true);
      toAcctView.setupWithAccountDetails(this.accountInfo, true);
    }

    public void hideView() {
        ViewUtil.hideOverlay(this);
    }

    public void acceptPressed() {
      // Needs setupAccountInfo to have run first. The chosen map's "profileId" is what is passed,
      // and the overlay closes as soon as the call returns.
      AuthenticationManager.instance().loginToAccount(this.accountInfo.getString("profileId"));
      this.hideView();
    }

    public static void showAccountConfirmationView(StormHashMap accountInfo) {
        S8AccountConfirmationView confirmationView = new S8AccountConfirmationView(AppBase.instance().currentActivity());
        confirmationView.setupAccountInfo(accountInfo);

        ViewUtil.showOverlay(confirmationView);
    }
}
