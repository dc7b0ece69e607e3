/*
 * Shows one received gift as a row and turns taps on it into gift actions. setWithReceivedGiftItem
 * copies a ReceivedGiftItem into public fields and fills in the image, sender name, age and
 * message labels. It then calls updateButtonsState, which shows the accept and ignore buttons
 * before acceptance and the use and gift back buttons after it. The button handlers read those
 * same fields, pass the gift id to ProfileActivity, store page parameters in CallCenter before
 * jumping to another page, and ask the optional PageSource which page to return to. canSendGift is
 * only computed inside updateButtonsState, so the gift back handler depends on that method having
 * run first.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.util.StringUtil;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

public class ReceivedGiftRowView extends FrameLayout {
	
	/**
	 * Tells a PageSource which button is asking for a return page.
	 */
	public static enum ActionType {
		Use,
		GiftBack
	}
	
	/**
	 * Optional host callback; when it is null, the handlers fall back to fixed page names or to a
	 * ProfileActivity context.
	 */
	public static interface PageSource {
    	public String pageNameToReturn(View fromButton, ActionType actionType);
    	public void dismissed(View source);
    }
	
	protected View acceptGiftButton;
	protected View ignoreGiftButton;
	protected View useGiftButton;
	protected View giftBackButton;
	protected TextView firstMessageLabel;
	protected TextView secondMessageLabel;
	protected TextView dateLabel;
	public String  giftId;
	public int itemId;
	public String senderName;
	public String senderProfileId;
	public int senderAccountId;
	/**
	 * Decides which button pair is visible; accept sets it to true locally straight away rather
	 * than waiting on any reply.
	 */
	public boolean hasAcceptedGift;
	/**
	 * Written only by updateButtonsState, and set true only for an accepted gift whose sender is
	 * in GameContext.groupMembers with canSendGift set; otherwise it stays false.
	 */
	public boolean canSendGift;
	/**
	 * Subtracted from GameContext.now() to build the age label; zero or negative means no time is
	 * known and the label reads "today".
	 */
	public int serverCreatedTime;
	
	protected TextView nameButton;
	protected Button arrowImage;
	protected S8ImageView itemImageView;
	public PageSource pageSource;

	public ReceivedGiftRowView(Context context) {
		super(context);
		init();
		// Makes the row itself take touch events, not just its child buttons.
		setClickable(true);
	}
	
	protected void init() {
		final LayoutInflater li = S8LayoutInflater.getInflater(getContext());
		li.inflate(R.layout.received_gift_row_view, this, true);
		
		// Each button drawable is mutated so that later alpha changes on this row do not also
		// change other views that draw the same resource.
		acceptGiftButton = this.findViewById(R.id.accept_gift_button);
		if(acceptGiftButton instanceof ImageView){
			ImageView acceptImage = (ImageView)acceptGiftButton;
			if (null != acceptImage && null != acceptImage.getDrawable()){
				acceptImage.getDrawable().mutate();
			}
		}
		giftBackButton = this.findViewById(R.id.gift_back_button);
		if(giftBackButton instanceof ImageView){
			ImageView giftBackImage = (ImageView)giftBackButton;
			if (null != giftBackImage && null != giftBackImage.getDrawable()){	
				giftBackImage.getDrawable().mutate();
			}
		}
		ignoreGiftButton = this.findViewById(R.id.ignore_gift_button);
		if(ignoreGiftButton instanceof ImageView){
			ImageView ignoreImage = (ImageView)ignoreGiftButton;
			if (null != ignoreImage && null != ignoreImage.getDrawable()){
				ignoreImage.getDrawable().mutate();
			}
		}
		useGiftButton = this.findViewById(R.id.use_gift_button);
		if(useGiftButton instanceof ImageView){
			ImageView useImage = (ImageView)useGiftButton;
			if ( null != useImage && null != useImage.getDrawable()){
				useImage.getDrawable().mutate();
			}
		}
		itemImageView = (S8ImageView)this.findViewById(R.id.item_image);
		firstMessageLabel = (TextView)this.findViewById(R.id.gift_send_label);
		secondMessageLabel = (TextView)this.findViewById(R.id.second_message_label);
		// Looked up by name at runtime; the label setters below check every label for null, so a
		// layout without some of them still binds.
		dateLabel = (TextView)this.findViewById(ResourceHelper.getId("time_label"));
		nameButton = (TextView)this.findViewById(R.id.name_button);
		nameButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View button) {
				gotoFriendsFarm(button);
			}
		});
		
		// The arrow is optional in the layout; when present, it does the same as tapping the
		// sender name.
		arrowImage = (Button)this.findViewById(R.id.arrow_button); 
		if (arrowImage != null){
			arrowImage.setOnClickListener(new View.OnClickListener(){
				public void onClick(View button) {
					gotoFriendsFarm(button);
				}
			});
		}
		
		acceptGiftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View button) {
				acceptGiftButtonPressed(button);
			}
		});
		
		giftBackButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View button) {
				giftBackButtonPressed(button);
			}
		});

		ignoreGiftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View button) {
				ignoreGiftButtonPressed(button);
			}
		});
		
		useGiftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View button) {
				useGiftButtonPressed(button);
			}
		});
	}
	
	public void setWithReceivedGiftItem(ReceivedGiftItem receivedGiftItem)
	{
		Resources res = this.getContext().getResources();
		
		// The handlers run later and read these fields, not the item, so every value they need is
		// copied here.
		giftId = receivedGiftItem.giftId;
		hasAcceptedGift = receivedGiftItem.hasAcceptedGift;
		itemId = receivedGiftItem.itemId;
		senderName = receivedGiftItem.senderName;
		senderAccountId = receivedGiftItem.senderAccountId;
		senderProfileId = receivedGiftItem.senderProfileId;
		serverCreatedTime = receivedGiftItem.receivedTime;
		
		Item item = Item.loadById(itemId);
		String imagePath = ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath);
		
		this.itemImageView.setImageUrl(imagePath);
		
		int timeInterval;
		String timeString = "today";
		
		// For example, now 1000 and a created time of 400 give an interval of 600, which
		// friendlyStringForTimeInterval formats; an interval of zero or less keeps "today".
		if( serverCreatedTime > 0 ) {
			timeInterval = GameContext.instance().now()-serverCreatedTime;
			if(timeInterval >0 )
				timeString = StringUtil.friendlyStringForTimeInterval(timeInterval);
		}
				
		nameButton.setText(senderName);
		
		if(hasAcceptedGift) {
			if(firstMessageLabel!=null)
				firstMessageLabel.setText(res.getString(ResourceHelper.getString("gift_first_msg_use")));
			if(secondMessageLabel!=null)
				secondMessageLabel.setText(res.getString(ResourceHelper.getString("gift_second_msg")));
		}
		else {
			if(firstMessageLabel!=null)
				firstMessageLabel.setText(res.getString(ResourceHelper.getString("gift_first_msg")));
			if(secondMessageLabel!=null)
				secondMessageLabel.setText(item.name+"!");
		}
		if(dateLabel!=null)
			dateLabel.setText(timeString);
		
		// Shows the right button pair and also sets both message labels again for the current
		// state.
		updateButtonsState();
	}
	
	
	public void refresh() { 			
			updateButtonsState();
	}
	
	public void acceptGiftButtonPressed(View button) {
		// An already accepted gift only gets a failure dialog, and the buttons are refreshed
		// either way.
		if(hasAcceptedGift) {
			MessageDialogView.getView(this.getContext(), "header_failure.png", "You have already accepted the gift.", 
					"", "", "").show();
		}
		else {
			Context context = this.getContext();
			// Uses the hosting ProfileActivity when the row lives in one, otherwise the static
			// variant with a null second argument.
			if(context instanceof ProfileActivity)
				((ProfileActivity)context).acceptGift(giftId);
			else
				ProfileActivity.staticAcceptGift(giftId,null);
			
			// Stores the sender as recipient, plus the close page and animations, under the
			// GiftActivity key; no page jump follows in this method.
			CallCenter.set("GiftActivity", "recipientAccountId", senderAccountId);
			CallCenter.set("GiftActivity", "onClosePageName", "ProfileActivity");
			CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
			CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
			
			// Marked accepted locally so that the refresh below swaps in the use and gift back
			// buttons.
			hasAcceptedGift = true;
		}
		updateButtonsState();
	}
	
	public void giftBackButtonPressed(View button)
	{
		Resources res = this.getContext().getResources();
		// Reflects the last updateButtonsState run; before acceptance it is false, so the
		// already-sent dialog appears.
		if(canSendGift)
		{		
			String onBackPageName;
			HashMap<String, GiftItem> giftItems = GameContext.instance().giftItems;
			// With a single gift item, go straight to choosing it for the sender
			if ((giftItems != null) && (giftItems.size() == 1)) {
				// Takes the first non-null key and keeps "0" if none is found. The key must be
				// numeric text, because new Integer throws NumberFormatException otherwise.
				Iterator it = giftItems.keySet().iterator();
				String key = "0";
				while(it.hasNext()) {
					String temp = (String)it.next();
					if(temp != null) {
						key = temp;
						break;
					}
				}
				Integer itemId = new Integer(key);
				Item baseItem = GameContext.instance().items.get(itemId);
				// If the item id is unknown, nothing opens, but the method still returns instead
				// of falling through to GiftActivity.
				if (baseItem != null) {
					CallCenter.set("GiftRecipientActivity", "itemId", baseItem.id);
					CallCenter.set("GiftRecipientActivity", "accountId", senderAccountId);
					CallCenter.set("GiftRecipientActivity", "onClosePageName", "MessageCenterActivity");
					CallCenter.set("GiftRecipientActivity", "onCloseEnterAnimation", R.anim.slide_left);
					CallCenter.set("GiftRecipientActivity", "onCloseExitAnimation", R.anim.slide_right);
					CallCenter.set("GiftRecipientActivity", "onBackPageName", "MessageCenterActivity");
					CallCenter.set("GiftRecipientActivity", "onBackEnterAnimation", R.anim.slide_left);
					CallCenter.set("GiftRecipientActivity", "onBackExitAnimation", R.anim.slide_right);
					AppBase.jumpToPage("GiftRecipientActivity", R.anim.slide_left, R.anim.slide_right, AppBase.menuSlideInSound);
				}
				// Returning here keeps the single-item path from also running the GiftActivity
				// setup below.
				return;
			}
			else if(pageSource!=null)
				onBackPageName = pageSource.pageNameToReturn(this, ActionType.GiftBack);
			else
				onBackPageName = "ProfileActivity";
			// The same return page and animations are used for both closing and going back from
			// GiftActivity.
			CallCenter.set("GiftActivity", "recipientAccountId", senderAccountId);
			CallCenter.set("GiftActivity", "onClosePageName", onBackPageName);
			CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
			CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
			CallCenter.set("GiftActivity", "onBackPageName", onBackPageName);
			CallCenter.set("GiftActivity", "onBackEnterAnimation", R.anim.slide_right);
			CallCenter.set("GiftActivity", "onBackExitAnimation", R.anim.slide_in_to_right);
			 
			AppBase.jumpToPage("GiftActivity", R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound); 
		}
		else {
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			// The sender name fills the format argument of the gift_already_sent text.
			dict.put("description", String.format(Locale.ENGLISH, res.getString(ResourceHelper.getString("gift_already_sent")), this.senderName));

			MessageDialogView view = MessageDialogView.getView(this.getContext(), dict);
			ViewUtil.showOverlay(view);
		}
	}
	
	public void ignoreGiftButtonPressed(View button)
	{
		
		// Works only before acceptance. It does not call updateButtonsState, so the buttons stay
		// as they are until refresh or a new bind.
		if(hasAcceptedGift) {
			MessageDialogView.getView(this.getContext(), "header_failure.png", "You have already accepted the gift.", 
					"", "", "").show();
		}
		else {
			Context context = this.getContext();
			if(context instanceof ProfileActivity)
				((ProfileActivity)context).ignoreGift(giftId);
			else
				ProfileActivity.staticIgnoreGift(giftId,null);
		}
	}
	
	public void useGiftButtonPressed(View button)
	{
		Resources res = this.getContext().getResources();
		// Stored items are keyed by the item id as decimal text, so itemId 42 looks up "42"; at
		// least one unit must be held.
		UserItem userItem = GameContext.instance().storedItems().get(String.valueOf(itemId));
		if (userItem != null && userItem.count >= 1) {
			String onReturnPageName;
			// Return page precedence is the PageSource first, then the app flavor flags.
			if(pageSource!=null) {
	            onReturnPageName = pageSource.pageNameToReturn(this, ActionType.Use);
			}
			else {
				if( AppBase.RESTAURANT_STORY() || AppBase.BAKERY_STORY() || AppBase.FASHION_STORY() ) {
					onReturnPageName = "GameActivity";
					// For these flavors, the default gift page is also told to hide its back
					// button.
					CallCenter.set(CallCenter.getGameActivity().defaultGiftPageName(), "hideBackButton", true);
				}
				else if( AppBase.TREASURE_STORY() || AppBase.NIGHTCLUB_STORY() ) {
					onReturnPageName = "ProfileActivity";
				}
				else
					onReturnPageName = "GameActivity";				
			}
			CallCenter.getGameActivity().useGift(itemId, onReturnPageName);
			// Refreshing after use lets the use button pick up the current canUseGift answer.
			updateButtonsState();
		}
		else{

			// With none held, a dialog names the missing item through the none_in_inventory
			// format.
			Item item = Item.loadById(itemId);
			
			StormHashMap dict = new StormHashMap();
			dict.put("headerImage", "header_failure.png");
			dict.put("description", String.format(Locale.ENGLISH, res.getString(R.string.none_in_inventory), item.name));

			MessageDialogView view = MessageDialogView.getView(this.getContext(), dict);
			ViewUtil.showOverlay(view);
		}
	}
	
	public void gotoFriendsFarm(View button) {
		// The PageSource, or else a ProfileActivity host, is told the row was dismissed before the
		// friend's board for senderProfileId is opened.
		if (pageSource != null) {
			pageSource.dismissed(button);
		}
		else {
			Context vc =  this.getContext();
			if (vc instanceof ProfileActivity) {
				ProfileActivity pvc = (ProfileActivity) vc;
				pvc.dismissed(button);
			}
		}
		CallCenter.getGameActivity().gotoFriendsBoard(senderProfileId);
	}
	
	/**
	 * Reads live game state each time it runs, so call it again after stored items or group
	 * members change; refresh does only this.
	 */
	public void updateButtonsState() {
		Resources res = this.getContext().getResources();
		int alpha;
		if (hasAcceptedGift) {
			acceptGiftButton.setVisibility(View.INVISIBLE);
			ignoreGiftButton.setVisibility(View.INVISIBLE);
			giftBackButton.setVisibility(View.VISIBLE);
			useGiftButton.setVisibility(View.VISIBLE);
			
			// Set transparency for buttons
			if ( !CallCenter.getGameActivity().canUseGift(itemId) ) {
		      changeAlphaForView(useGiftButton, 128);
		      useGiftButton.setEnabled(false);
		    }
		    else{
		      changeAlphaForView(useGiftButton, 255);
		      useGiftButton.setEnabled(true);
		    }
			
			// Gift back starts dimmed at 127 and is raised to 255 only if a matching group member
			// allows sending.
			alpha = 127;
			canSendGift = false;
			ArrayList<StormHashMap> groupMembers = GameContext.instance().groupMembers;
			if (groupMembers != null)
			{
				// A member whose accountId matches but whose canSendGift is false does not end the
				// scan, so a later entry with the same id can still enable the button.
				for (StormHashMap neighborItem : GameContext.instance().groupMembers) {
					if (this.senderAccountId  == neighborItem.getInt("accountId")) {
						if (neighborItem.getBoolean("canSendGift")) {
							alpha = 255;
							canSendGift = true;
							break;
						}
					}
				}
			}
			changeAlphaForView(giftBackButton, alpha);
			
			if(firstMessageLabel!=null)
				firstMessageLabel.setText(res.getString(R.string.gift_first_msg_use));
			if(secondMessageLabel!=null)
				secondMessageLabel.setText(res.getString(R.string.gift_second_msg));
		}
		else {
			acceptGiftButton.setVisibility(View.VISIBLE);
			ignoreGiftButton.setVisibility(View.VISIBLE);
			giftBackButton.setVisibility(View.INVISIBLE);
			useGiftButton.setVisibility(View.INVISIBLE);

			// Before acceptance, the second label shows the item name followed by "!".
			Item item = Item.loadById(itemId);
			if(firstMessageLabel!=null)
				firstMessageLabel.setText(res.getString(R.string.gift_first_msg));
			if(secondMessageLabel!=null)
				secondMessageLabel.setText(item.name+"!");
		}
	}
	
	/**
	 * Alpha ranges from 0 to 255. An ImageView changes its own alpha; any other view has its
	 * background drawable mutated first, so that views sharing the background keep theirs, and a
	 * view without a background is left unchanged.
	 */
	protected void changeAlphaForView(View view, int alpha) {
		if (view instanceof ImageView)
			((ImageView)view).setAlpha(alpha);
		else {
			Drawable drawable = view.getBackground();
			if (null != drawable) {
				drawable.mutate();
				drawable.setAlpha(alpha);
			}
		}
	}
	
}
