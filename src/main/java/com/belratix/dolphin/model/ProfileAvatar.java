/*
 * Holds a player's avatar as a JSON object that maps slots such as hair, top or an accessory to
 * item ids stored as strings, plus a gender entry. Instances are built from a JSON string, edited
 * slot by slot, and compared with the avatar saved in the user info. undoUnpurchasedItems puts the
 * saved item back into slots holding paid items the player has none of in storage, and
 * updateUserInfoAvatar hands a changed avatar to the profile screen and then reports each newly
 * set item to the quest manager.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.ProfileActivity;
import com.belratix.dolphin.activity.S8Activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileAvatar {

	public static final String AVATAR_JSON_GENDER = "gender";
	
	public static final String AVATAR_JSON_BODY = "body";
	public static final String AVATAR_JSON_EYES = "eyes";
	public static final String AVATAR_JSON_MOUTH = "mouth";
	public static final String AVATAR_JSON_HAIR = "hair";
	
	public static final String AVATAR_JSON_SHOES = "shoes";
	public static final String AVATAR_JSON_BOTTOM = "bottom";
	public static final String AVATAR_JSON_TOP = "top";
	
	public static final String AVATAR_JSON_LEFT_ACCESSORY = "leftAccessory";
	public static final String AVATAR_JSON_RIGHT_ACCESSORY = "rightAccessory";
	public static final String AVATAR_JSON_UPPER_ACCESSORY = "upperAccessory";
	public static final String AVATAR_JSON_FACE_ACCESSORY = "faceAccessory";

    /**
     * Never null after construction: a missing or unparsable string leaves an empty object.
     */
    private JSONObject jsonData;
	
	// Location lists are sorted in the static initializer below
	private static final String[] nonLocations = {
		AVATAR_JSON_GENDER,
	};
	/**
	 * Together with nonLocations, these lists are the only keys equals compares; other keys are
	 * ignored there.
	 */
	private static final String[] bodyLocations = {
		AVATAR_JSON_HAIR,
		AVATAR_JSON_EYES,
		AVATAR_JSON_MOUTH,
		AVATAR_JSON_BODY,
	};
	private static final String[] clothingLocations = {
		AVATAR_JSON_SHOES,
		AVATAR_JSON_BOTTOM,
		AVATAR_JSON_TOP,
		AVATAR_JSON_LEFT_ACCESSORY,
		AVATAR_JSON_RIGHT_ACCESSORY,
		AVATAR_JSON_UPPER_ACCESSORY,
		AVATAR_JSON_FACE_ACCESSORY,
	};
	
	// Static initializer
	static {
		Arrays.sort(bodyLocations);
		Arrays.sort(clothingLocations);
	}
	
	private ProfileAvatar(String jsonString) {
		// A null or empty string falls back to the game's default avatar.
		if(jsonString == null || jsonString.length() == 0) {
			GameContext gcontext = GameContext.instance();
			jsonString = gcontext.appConstants.defaultAvatar;
		}
		if(jsonString != null) {
			try {
				jsonData = new JSONObject(jsonString);
			} catch (JSONException e) {
				// On bad JSON the error is logged and jsonData stays null, to be replaced by an
				// empty object just below.
				Log.e("Storm8", "ProfileAvatar: avatar json string is in invalid format - " + jsonString);
			}
		}
		if(jsonData == null) {
			jsonData = new JSONObject();
		}
	}
	
	public static ProfileAvatar profileAvatarFromJson(String jsonString) {
		return new ProfileAvatar(jsonString);
	}
	
	public String JSONFragment() {
		return jsonData.toString();
	}
	
	public boolean isWearingItem(Item checkItem) {
		boolean result = false;
		// Matches the item id against every stored value, so any slot, the gender entry included,
		// can match.
		String itemIdStr = String.valueOf(checkItem.id);
		for(Iterator<?> iter = jsonData.keys(); iter.hasNext(); ) {
			String avatarJsonKey = iter.next().toString();
			if(itemIdStr.equals(jsonData.optString(avatarJsonKey))) {
				result = true;
				break;
			}
		}
		return result;
	}
	
	public Item itemForKey(String avatarJsonKey) {
		// optInt gives 0 for an absent slot, and that id is passed to Item.loadById as is.
		int itemId = jsonData.optInt(avatarJsonKey);
		return Item.loadById(itemId);
	}
	
	// returns true if the item is set
	public boolean setItem(String avatarJsonKey, Item item) {
		
		// A null item clears the slot, except for slots listed as mandatory in the app constants,
		// where nothing changes and false is returned.
		if(item == null) {
			GameContext gcontext = GameContext.instance();
			List<String> mandatoryLocations = gcontext.appConstants.mandatoryAvatarItemLocations;
			if(mandatoryLocations != null && mandatoryLocations.contains(avatarJsonKey)) {
				return false;
			}
			jsonData.remove(avatarJsonKey);
		}
		else {
			try {
				// Ids are stored as strings, which is the form isWearingItem and equals compare.
				jsonData.put(avatarJsonKey, String.valueOf(item.id));
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
		
		return true;
	}
	
	public String gender() {
		// Defaults to female when the gender entry is absent.
		String gender = jsonData.optString( AVATAR_JSON_GENDER, null);
		if(gender == null) {
			gender = "female";
		}
		return gender;
	}
	
	public void setGender(String gender) {
		try {
			jsonData.put(AVATAR_JSON_GENDER, gender);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	public ArrayList<Item> unpurchasedItems() {
		ArrayList<Item> unpurchasedItems = new ArrayList<Item>(); 
		BoardManager boardManager = BoardManager.instance();
		for(Iterator<?> iter = jsonData.keys(); iter.hasNext(); ) {
			String avatarJsonKey = iter.next().toString();
			int itemId = jsonData.optInt(avatarJsonKey);
			// Keeps items the player has none of in storage and that cost cash or favor.
			if(boardManager.numberOfItemsInStorage(itemId) == 0) {
				Item item = Item.loadById(itemId);
				if(item != null && (item.cost > 0 || item.favorCost > 0)) {
					unpurchasedItems.add(item);
				}
			}
		}
		return unpurchasedItems;
	}
	
	public void undoUnpurchasedItems() {
		GameContext gcontext = GameContext.instance();
		// The avatar saved in the user info supplies the items to restore.
		ProfileAvatar jsonAvatar = profileAvatarFromJson(gcontext.userInfo.avatar);
		JSONObject jsonNewData = null; 
		try {
			// copy so keys can be changed while iterating
			jsonNewData = new JSONObject(jsonData.toString());
		}
		catch(JSONException e) {
			Log.e("Storm8", "ProfileAvatar: avatar json string is in invalid format - [" + jsonData.toString() + "]", e);
			return;
		}
		BoardManager boardManager = BoardManager.instance();
		// Iterates the copy while setItem edits jsonData; each unpaid slot gets the saved avatar's
		// item for that key, so a null item there clears the slot unless the slot is mandatory.
		for(Iterator<?> iter = jsonNewData.keys(); iter.hasNext(); ) {
			String avatarJsonKey = iter.next().toString();
			int itemId = jsonNewData.optInt(avatarJsonKey);
			if(boardManager.numberOfItemsInStorage(itemId) == 0) {
				Item item = Item.loadById(itemId);
				if(item != null && (item.cost > 0 || item.favorCost > 0)) {
					setItem(avatarJsonKey, jsonAvatar.itemForKey(avatarJsonKey));
				}
			}
		}
	}
	
	public void updateUserInfoAvatar() {

		ArrayList<Item> questItems = new ArrayList<Item>();
		
		GameContext gcontext = GameContext.instance();
		UserInfo userInfo = gcontext.userInfo;
		ProfileAvatar oldAvatar = profileAvatarFromJson(userInfo.avatar);
		// Nothing happens when the known slots match the saved avatar.
		if(!this.equals(oldAvatar)) {

			// Only keys present in this avatar are checked, so a slot removed here is not
			// reported; an absent key reads as id 0 on either side.
			for(Iterator<?> iter = jsonData.keys(); iter.hasNext(); ) {
				String avatarJsonKey = iter.next().toString();
				int oldItemId = oldAvatar.jsonData.optInt(avatarJsonKey);
				int newItemId = this.jsonData.optInt(avatarJsonKey);
				if(oldItemId != newItemId) {
					questItems.add(Item.loadById(newItemId));
				}
			}
	
			// The current activity is cast to S8Activity and receives the new JSON before the
			// quest manager hears about any changed item.
			S8Activity activity = (S8Activity)AppBase.instance().currentActivity();
			ProfileActivity.setAvatar(activity, JSONFragment());
			
			for(Iterator<Item> iter = questItems.iterator(); iter.hasNext(); ) {
				Item item = iter.next();
				QuestManager.instance().changeAvatarItem(item);
			}
		
			
		}
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		
		// Returns false for null or any other type.
		if(obj instanceof ProfileAvatar) {
			ProfileAvatar other = (ProfileAvatar)obj;
			
			// optString yields an empty string for an absent key, so a missing slot equals one
			// stored as an empty string.
			String[][] keyLists = {nonLocations,
					bodyLocations, 
					clothingLocations};
			for(String[] keyList : keyLists) {
				for(String avatarJsonKey : keyList) {
					String jsonStr = this.jsonData.optString(avatarJsonKey);
					String otherJsonStr = other.jsonData.optString(avatarJsonKey);
					if(!jsonStr.equals(otherJsonStr)) {
						return result;
					}
				}
			}
			
			result = true;
		}
		
		return result;
	}
}
