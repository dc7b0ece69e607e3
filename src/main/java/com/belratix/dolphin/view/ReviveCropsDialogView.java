/*
 * Shows a dialog with an amount and two choices: revive, which calls
 * MarketActivityBase.fertilizeAll and closes, or wither, which only closes. Every close goes
 * through the overridden dismiss, which in the fashion flavor also asks the game activity to show
 * its order slots.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.RootAppBase;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.DialogView;
import com.belratix.dolphin.activity.MarketActivityBase;

import java.lang.reflect.Method;

public class ReviveCropsDialogView extends DialogView 
{
	TextView amountLabel;
	
	public ReviveCropsDialogView(Context context, int amount)
	{
		super(context);
		LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		li.inflate(ResourceHelper.getLayout("revive_crops_dialog_view"), this, true);
		
		amountLabel = (TextView)findViewById(ResourceHelper.getId("amount_label"));
		
		findViewById(ResourceHelper.getId("revive_button")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				ReviveCropsDialogView.this.reviveButtonPressed();
			}});
		
		findViewById(ResourceHelper.getId("wither_button")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View button) {
				ReviveCropsDialogView.this.dismiss();
			}});
		
		// init runs last because it writes into amountLabel, which exists only after the layout is
		// inflated.
		this.init(amount);		
	}
	
	public void init(int amount)
	{
		amountLabel.setText(StringUtil.stringWithAmount(amount));
	}
	
	void reviveButtonPressed()
	{
		// fertilizeAll is called first, then the dialog closes through the same dismiss path as
		// the wither button.
		MarketActivityBase.fertilizeAll();
		dismiss();	
	}
	
	public void dismiss(){
		super.dismiss();
		if( RootAppBase.FASHION_STORY() ){
			GameActivity gvc = CallCenter.getGameActivity();
			try{
				// Looked up by reflection, so this compiles even when GameActivity has no
				// showOrderSlots(View); a missing method or any failure inside the call is
				// swallowed, and the dialog is already dismissed.
				Method m = GameActivity.class.getMethod("showOrderSlots", View.class);
				m.invoke(gvc, (View)null);
			}
			catch(Exception e){
				// Ignore
			}
		}
	}
}
