/*
 * Applies a server-sent user state checkpoint to the shared GameContext singleton.
 * processUserStateCheckpoint passes the nested userStateChanges dictionary to applyCheckpoint,
 * which adds deltas to the user's favor, cash, group size, experience and stored item counts. It
 * then shows each entry of the checkpoint's messages array as a dialog on the game activity's
 * context.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.ArrayList;
import java.util.HashMap;

public class UserStateSyncManagerBase {
	/**
	 * An empty checkpoint returns before any state changes or dialogs; otherwise state is updated
	 * before any message is shown.
	 */
	public void processUserStateCheckpoint (StormHashMap userStateCheckpoint) {
		if (userStateCheckpoint.size () == 0) {
			return;
		}
	    GameContext gc = GameContext.instance();

		// pending change events are not handled here
	    if (gc.changeEvents.size() > 0) {
	    }
	    
		applyCheckpoint(userStateCheckpoint.getDictionary("userStateChanges"));

		ArrayList<StormHashMap> messges = (ArrayList<StormHashMap>) userStateCheckpoint.getArray("messages");
		for (StormHashMap message : messges) {
			DialogManager.instance().showDialog(CallCenter.getGameActivity().getContext(), message);
		}
	}

	/**
	 * Every value read from checkpoint is a delta added to current state, not an absolute value.
	 */
	public void applyCheckpoint (StormHashMap checkpoint) {
		GameContext gc = GameContext.instance();
        final UserInfo userInfo = gc.userInfo;
        HashMap<String, UserItem> storedItems = gc.storedItems;
        
		userInfo.favorAmount += checkpoint.getInt("favorPoint");

	    int cashDiff = checkpoint.getInt ("cash");

	    // handle bank protection for negative diff
	    if (cashDiff < 0) {
	        int bankProtectedRevenue = userInfo.bankProtection();
	        if (userInfo.cash < bankProtectedRevenue) {
	            cashDiff = 0;
	        } else if (userInfo.cash + cashDiff < bankProtectedRevenue) {
	            cashDiff = (int) (-1 * (userInfo.cash - bankProtectedRevenue));
	        }
	    }
	    userInfo.cash += cashDiff;
	    userInfo.groupSize += checkpoint.getInt("groupSize");
	    userInfo.experience += checkpoint.getInt("exp");

		StormHashMap userItemDeltaDict = checkpoint.getDictionary("userItem");
		for( String itemIdStr : userItemDeltaDict.keySet() ) {
			int countDelta = userItemDeltaDict.getInt( itemIdStr );
			UserItem userItem = storedItems.get( itemIdStr );
			// Negative deltas are dropped for items the user lacks or holds zero of. A new entry
			// takes countDelta as is, while an existing count is clamped at zero.
			if (userItem == null || userItem.count == 0) {
				if (countDelta < 0) {
					continue;
				}
			}

			if (userItem == null) {
				UserItem newUserItem = new UserItem();
				newUserItem.itemId = Integer.valueOf(itemIdStr);
				newUserItem.count = countDelta;
				storedItems.put(itemIdStr, newUserItem);
				continue;
			} else {
                userItem.count = Math.max(userItem.count + countDelta, 0);
			}
		}
	}
}
