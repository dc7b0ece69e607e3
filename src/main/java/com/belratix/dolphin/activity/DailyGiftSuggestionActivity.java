/*
 * A gift screen built only from the daily gift suggestion in the login info. The header shows the
 * first suggested friend who is a group member and how many other friends were suggested. The
 * offered items are the suggested ids that exist in the context's gift catalog, and choosing one
 * passes the item and the close settings on to the recipient screen.
 */
package com.belratix.dolphin.activity;

import android.content.Intent;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.HashMap;
import java.util.List;

public class DailyGiftSuggestionActivity extends GiftActivity {

    protected S8ImageView chiefFriendAvatar;
    protected TextView chiefFriendName;
    protected TextView otherFrinedInfo;
    
    @Override
    public void onCreate() {
        super.onCreate();

        chiefFriendAvatar = (S8ImageView) findViewById(R.id.chief_friend_avatar);
        chiefFriendName = (TextView) findViewById(R.id.chief_friend_name);
        otherFrinedInfo = (TextView) findViewById(R.id.other_friend_info);
        
        StormHashMap dailyGiftSuggestion = GameContext.instance().loginInfo.dailyGiftSuggestion;
        if (dailyGiftSuggestion != null) {
        	// The list's elements are treated as Integers; get(0) is unboxed in the comparison
        	// below.
        	List<Integer> suggestionAccountIds = (List<Integer>) dailyGiftSuggestion.getArray("dailyGiftSuggestionAccountIds");
        	
			for (StormHashMap neighbor : GameContext.instance().groupMembers) {	
				// Only the first suggested account id is looked up; the text gives the count of
				// the others (size minus one). With an empty id list, or if that friend is not a
				// group member, the header stays unset.
				if (!suggestionAccountIds.isEmpty() && neighbor.getInt("accountId") == suggestionAccountIds.get(0)) {
					String avatar = neighbor.getString("avatar");
					chiefFriendAvatar.setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(avatar));
					
					String name = neighbor.getString("name");	
					chiefFriendName.setText(name);
					
					// The count excludes the friend shown: 4 suggested ids give 3.
					String other_friend_info = getResources().getString(ResourceHelper.getString("daily_gift_suggestion_other_friend_info"), (suggestionAccountIds.size() - 1));
					otherFrinedInfo.setText(other_friend_info);
					break;
				}
			}
        }
    }
  
	@Override
	public int getLayout() {
		 return ResourceHelper.getLayout("daily_gift_suggestion_activity");
	}
	
	@Override
	public void fetchGiftItems() {		
		// A fresh map on every call means old entries never linger; it stays empty when there is
		// no suggestion.
		giftItems = new HashMap<String, GiftItem>();

		StormHashMap dailyGiftSuggestion = GameContext.instance().loginInfo.dailyGiftSuggestion;
		if (dailyGiftSuggestion == null) {
			return;
		}
		
		int displayOrder = 1;
		for (Object dailyGiftSuggestionItemId : dailyGiftSuggestion.getArray("dailyGiftSuggestionItemIds")) {			
			// Suggested ids missing from the context's gift items are skipped.
			if (GameContext.instance().giftItems.containsKey(dailyGiftSuggestionItemId.toString())) {
				GiftItem giftItemFromContext = GameContext.instance().giftItems.get(dailyGiftSuggestionItemId.toString());
				
				GiftItem giftItem = new GiftItem();
				giftItem.id = giftItemFromContext.id;
				giftItem.quantity = giftItemFromContext.quantity;
				// The order counts only the items found, so skipped ids leave no gap: if A is
				// missing and B and C exist, they get orders 1 and 2.
				giftItem.displayOrder = displayOrder++;
				
				// Keyed by the id's string form, the same key used by the context's gift map.
				giftItems.put(dailyGiftSuggestionItemId.toString(), giftItem);
			}
		}
	}

    @Override
    public void itemSelected(int itemId, boolean fromCustomizeDialog) { 
            selectedItemId = itemId;
            
            // The recipient screen reads these values on start, so they are set before the intent
            // is built.
            CallCenter.set("DailyGiftSuggestionRecipientActivity", "itemId", itemId);
            
            CallCenter.set("DailyGiftSuggestionRecipientActivity", "onClosePageName", onClosePageName);
            CallCenter.set("DailyGiftSuggestionRecipientActivity", "onCloseEnterAnimation", onCloseEnterAnimation);
            CallCenter.set("DailyGiftSuggestionRecipientActivity", "onCloseExitAnimation", onCloseExitAnimation);
            
            Intent intent = CallCenter.getActivityIntent(this, "DailyGiftSuggestionRecipientActivity");
            transitToActivity(intent, R.anim.flip_show, R.anim.flip_hide, AppBase.menuFlipOverSound);
    }
    
}
