/*
 * Base class for item definitions. It holds public catalog fields and answers flag checks by
 * masking `flags`. It also works out rotation, variation, upgrade, unlock, experience and
 * time-text values. Lookups across items go through `GameContext.instance().items`, keyed by item
 * id. Rotations follow an id scheme where rotation r is the unrotated id plus r*100. `tryUnlock`
 * spends favor, posts a change event and then calls `forceUnlock`, which records the id in the
 * user's `unlockedItemIds`. `cursorKey` and `getOffset` compute their value on first call and keep
 * it.
 */
package com.belratix.dolphin.model;

import com.belratix.app.activity.MarketActivity;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.utilities.ItemUpgradeHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class ItemBase {

	/**
	 * Bit values for `flags`, each a distinct power of two. They are tested as `(flags & F) == F`,
	 * so several can be set at once. They are not listed in numeric order.
	 */
	public final static int ITEM_FLAG_NONE = 0;
	public final static int ITEM_FLAG_FENCE = 1;
	public final static int ITEM_FLAG_SHOWS_CONSTRUCTION = 2;
	public final static int ITEM_FLAG_LOOT = 4;
	public final static int ITEM_FLAG_STORABLE = 8;
	public final static int ITEM_FLAG_ROAD = 16;
	public final static int ITEM_FLAG_RIVER = 32;
	public final static int ITEM_FLAG_FAST = 64;
	public final static int ITEM_FLAG_FOREVER = 128;
	public final static int ITEM_FLAG_EASY = 512;
	public final static int ITEM_FLAG_RANDOMIZE = 256;
	public final static int ITEM_FLAG_HOSPITAL = 32768;
	public final static int ITEM_FLAG_HAS_NIGHT_IMAGE = 8192;
	public final static int ITEM_FLAG_BANK = 16384;
	
	public final static int ITEM_FLAG_CONSUMABLE = 4096;
	public final static int ITEM_FLAG_VIRTUAL = 2048;
	public final static int ITEM_FLAG_OBSTACLE = 1024;
	public final static int ITEM_FLAG_SPECIAL = 65536;
	public final static int ITEM_FLAG_PATH = 131072;
	public final static int ITEM_FLAG_ROLLING_INCOME = 262144;
	public final static int ITEM_FLAG_GROUND_LAYER = 524288;
	
	
	/**
	 * Indexed by the `ROTATION_*` constants below; its length of four bounds the search in
	 * `getRotation`.
	 */
	public final static String[] ROTATION_STRINGS = { "SW","SE","NE","NW" };
	public final static int  ROTATION_SW = 0;
	public final static int  ROTATION_SE = 1;
	public final static int  ROTATION_NE = 2;
	public final static int  ROTATION_NW = 3;
	
	// color integers
	public final static int  ITEM_COLOR_RED = 1;
	public final static int  ITEM_COLOR_ORANGE = 2;
	public final static int  ITEM_COLOR_YELLOW = 3;
	public final static int  ITEM_COLOR_GREEN = 4;
	public final static int  ITEM_COLOR_BLUE = 5;
	public final static int  ITEM_COLOR_PURPLE = 6;
	public final static int  ITEM_COLOR_BROWN = 7;
	public final static int  ITEM_COLOR_DARKGRAY = 8;	
	public final static int  ITEM_COLOR_LIGHTGRAY = 9;
	
	// chainable
	public final static int ITEM_NOT_CHAINABLE = 0;
	public final static int ITEM_CHAIN_TYPE_ROAD = 1;
	public final static int ITEM_CHAIN_TYPE_RIVER = 2;
	

	public final static int  ITEM_CATEGORY_HABITAT = 4;

	public final static int  ITEM_ID_CLEARED = 2;
	public final static int  ITEM_ID_HARVESTED = 3;
	
	public final static int  CELL_FLAG_NONE = 0x00;
	public final static int  CELL_FLAG_WATERED = 0x01;
	public final static int  CELL_FLAG_FERTILIZED = 0x02;
	public final static int  CELL_FLAG_READY = 0x04;
	public final static int  CELL_FLAG_RECENTLY_CREATED = 0x08;
	public final static int  CELL_FLAG_CONSTRUCTABLE = 0x0100;	
	public final static int  CELL_FLAG_IN_PREPARATION = 0x0200;	
	public final static int  CELL_FLAG_SHOW_EXTRA = 0x0400;	
	public final static int  CELL_FLAG_ROBBABLE = 0x0800;	
	public final static int  CELL_FLAG_ROBBED = 0x1000;	
	public final static int  CELL_FLAG_DIRTY = 0x2000;	
	public final static int  CELL_FLAG_REMOVED = 0x4000;	
	/**
	 * Reward codes are compared with `==` against `rewardType`, not masked; `isUnlockable` accepts
	 * only NONE and AVATAR_ITEM.
	 */
	public final static int  ITEM_REWARD_TYPE_NONE = 0x00;	
	public final static int  ITEM_REWARD_TYPE_EXPAND_BOARD = 0x01;	
	public final static int  ITEM_REWARD_TYPE_SPEND_CASH = 0x02;	
	public final static int  ITEM_REWARD_TYPE_FERTILIZER = 0x03;	
	public final static int  ITEM_REWARD_TYPE_FERTILIZE_ALL = 0x04;	
	public final static int  ITEM_REWARD_TYPE_CRATE = 0x05;	
	public final static int  ITEM_REWARD_TYPE_GATHER_HELPER = 0x06;	
	public final static int  ITEM_REWARD_TYPE_REFILL_ENERGY = 0x07;	
	public final static int  ITEM_REWARD_TYPE_TOOL = 0x08;	
	public final static int  ITEM_REWARD_TYPE_AVATAR_ITEM = 0x09;	
	public final static int  ITEM_REWARD_TYPE_AFFECT_STAT = 0x0C;	
	public final static int  ITEM_REWARD_TYPE_PACK = 0x0D;
	public final static int  ITEM_REWARD_TYPE_GIFT_FAVOR = 0x0E;
	public final static int  ITEM_REWARD_TYPE_SPEND_FOOD = 0x0F;
	
	public final static int  ITEM_CREATION_TIME = 30;
	public final static int QUEST_LOCKED_MIN_LEVEL_VALUE = 1000;
	
	/**
	 * Filled lazily by `loadById` on its first call and reused afterwards.
	 */
	private static GameContext gameContext;
	
	public int id;
	public int group;
	public int subgroup;
	public int category = -1;
	public int subcategory = -1;
	public String name;
	public String namePlural;
	public String imagePath;
	public String previewImagePath;
	public StormHashMap croppedImageInfo;
	public int maxAllowed;
	public int color;
	public int rewardType;
	public int rewardValue;
	public int rewardValue2;

	public long cost;
	public long income;
	public int width;
	public int height;
	public int offense;
	public int defense;
	public int lifespan;
	public int expiryTime;
	public StormHashMap parts;
	public long sellingPrice;
	public int food;
	public int energy;
	public int population;
	public int casualtyRate;
	public StormHashMap itemView = new StormHashMap();
	public ArrayList<StormHashMap> preparationStages;
	public int requiredFood;
	public int requiredEnergy;
	public int requiredToolId;
	public String helpText;
	public int experience;

	
	public int harvestExperience;
	public int completeFp;
	public int harvestedItemId;
	public int happiness;
	public int requirementItemId;
	public int minLevel;
	public boolean moveToFront;
	public int buildFertilizeCost;
	public int quantity;
	public int displayOrder;
	public int flags;
	public int favorCost;
	public int restoreFp;
	public int itemChainType;
	public boolean featured;
	public Object animationTimings;

	public int buildMaturity;

	
	public int maturity;  // in seconds
	public int minGroupSize;
	
	private int unlockFp;

	/**
	 * Mastery entries are keyed by the id as a decimal string; returns false when no mastery map
	 * is loaded.
	 */
	public boolean hasItemMastery() {
		HashMap<String, ArrayList<ItemMastery>> masteryMap = GameContext.instance().itemMastery;
		return masteryMap != null && masteryMap.get(String.valueOf(id)) != null;
	}

	/**
	 * Integer division of 120 by the width, e.g. width 40 gives 3 and width 50 gives 2. Widths
	 * outside 1..120 return 1, which avoids dividing by zero and avoids a zero result.
	 */
	public int getXWorldPointDenominator() {
		if (width > 120 || width < 1) {
			return 1;
		} else {
			return 120 / width;
		}
	}

	public int getZWorldPointDenominator() {
		if (height > 120 || height < 1) {
			return 1;
		} else {
			return 120 / height;
		}
	}

	/**
	 * Action codes 2 and 7 charge this item's own cost. Code 8 charges the cost of item id 2, the
	 * same value as `ITEM_ID_CLEARED`. Any other code costs nothing.
	 */
	public long getCostForAction(int a) {
		switch (a) {
			case 2: 
			case 7:
				return cost;
			case 8: return Item.loadById(2).cost;
			default: return 0;
		}
	}

	/**
	 * All three action codes charge the same `favorCost`; any other code costs 0.
	 */
	public int getFavorCostForAction(int a) {
		switch (a) {
			case 2: 
			case 7: 
			case 8: return favorCost;
			default: return 0;

		}
	}
	public boolean updatesFrame() { return false; }
	
	// have these in base class for convenience
	public boolean canWater() { return false; }
	/**
	 * Flag tests require the exact bit to be set in `flags`.
	 */
	public boolean isVirtual() { return ITEM_FLAG_VIRTUAL == (flags & ITEM_FLAG_VIRTUAL); }
	public boolean isLoot() { return ITEM_FLAG_LOOT == (flags & ITEM_FLAG_LOOT); }

	public boolean isWallTile() { return false; }
	public boolean isWallDecoration() { return false; }

	public boolean isGroundTile() { return false; }
	public boolean isRoad() { return ITEM_FLAG_ROAD == (flags & ITEM_FLAG_ROAD); }
	public boolean isRiver() { return ITEM_FLAG_RIVER == (flags & ITEM_FLAG_RIVER); }	
	public boolean isGroundLayerItem() { return ITEM_FLAG_GROUND_LAYER == (flags & ITEM_FLAG_GROUND_LAYER); }	
	public boolean isPath() { return ITEM_FLAG_PATH == (flags & ITEM_FLAG_PATH); }	
	public boolean isFence() { return ITEM_FLAG_FENCE == (flags & ITEM_FLAG_FENCE); }	
	public boolean isEasy() { return ITEM_FLAG_EASY == (flags & ITEM_FLAG_EASY); }	
	
	public boolean isAnimal() { return false; }	
	public boolean isDoor() { return false; }	
	public boolean isServiceBuilding() { return false; }
	public boolean isCrop() { return false; }
	public boolean isTree() { return false; }
	
	public boolean allowRollingIncome() {
		return ITEM_FLAG_ROLLING_INCOME == (flags & ITEM_FLAG_ROLLING_INCOME); 
	}
	public boolean isHarvestable() { return false; }
	public boolean isContract() { return false; }
	public boolean isCollection() { return false; }
	public boolean isFood() { return false; }
	public boolean isEnergyRefill() { return false; }
	public boolean isFactory() { return false; }
	public boolean isSpecialFactory() { return false; }
	public boolean isMakeUpStation() { return false; }
	
	public boolean isDiningTable() { return false; }
	public boolean isChair() { return false; }
	public boolean isItemUpgradeAvailable() { return false; }
	
	public boolean showsConstruction() {
		return ITEM_FLAG_SHOWS_CONSTRUCTION == (flags & ITEM_FLAG_SHOWS_CONSTRUCTION); 
	}
	
	/**
	 * Cache for `cursorKey`; once set, later changes to width or height are not reflected.
	 */
	private String _cursorKey = null;
	
	/**
	 * Whole grid cells give ix and iz. The leftover of width % 120, scaled by 100 and divided by
	 * `PIXELS_PER_GRID`, gives the fraction digits, with trailing zeros stripped. For example,
	 * with ix=1, iz=2, a raw x of 50 becomes 5 and z=0, so the key is "1_5x2".
	 */
	public String cursorKey() {
		if (_cursorKey == null) {
			
			int ix = (int) (width / Vertex.PIXELS_PER_GRID);
			int iz = (int) (height / Vertex.PIXELS_PER_GRID);
			int x = (int) (((width % 120) * 100) / Vertex.PIXELS_PER_GRID);
			while (x > 0 && x % 10 == 0)
				x /= 10;

			int z = (int) (((height % 120) * 100) / Vertex.PIXELS_PER_GRID);
			while (z > 0 && z % 10 == 0)
				z /= 10;
			
			// the cleared-cell item always uses a 1x1 cursor
			if (id == ITEM_ID_CLEARED) {
				ix = iz = 1;
				x = z = 0;
			}
			
			// A non-zero fraction is joined to its whole part with "_", and the two dimensions are
			// joined with "x".
			String s = null;
			if (x == 0 && z == 0)
				s = ix + "x" + iz;
			else if (x == 0)
				s = ix + "x" + iz + "_" + z;
			else if (z == 0)
				s = ix + "_" + x + "x" + iz;
			else				
				s = ix + "_" + x + "x" + iz + "_" + z;
			
			_cursorKey = s;
		}
		
		return _cursorKey;
	}
	
	
	//---------------------------------------------------------------------------
	public ArrayList<Item> rotations()
	{
		// An item with no group or subgroup is its own only rotation.
		ArrayList<Item> returnArray = new ArrayList<Item>();
		if (group == 0 || subgroup == 0)
			returnArray.add((Item) this);
		else
		{
			// Four slots indexed by rotation; nulls are placeholders filled below and dropped at
			// the end.
			ArrayList<Item> result = new ArrayList<Item>();
			int i;
			for (i = 0; i < 4; i++)
				result.add(null);
			
			Iterator ite = GameContext.instance().items.entrySet().iterator();
			
			while (ite.hasNext()) {
				Map.Entry pairs = (Map.Entry) ite.next();
				Object object = pairs.getValue();
				if (object instanceof Item) {
					Item item = (Item) object;
					// The do/while(false) lets each break skip to the next map entry.
					do
					{
						if (item.group != group) break;
						if (item.subgroup != subgroup) break;
						int r = item.getRotation();
						// A second item with an already-filled rotation is appended after the four
						// slots, so extras come last.
						if (result.get(r) != null)
						{
							result.add(item);
							break;
						}
						result.set(r, item);
						
					} while (false);
				}
			}
			// The result is ordered SW, SE, NE, NW, skipping empty slots, then any extras.
			for (Item item: result)
				if (item != null)
					returnArray.add(item);
		}
		
		return returnArray;
	}
	
	//---------------------------------------------------------------------------
	public boolean isStorable()
	{
		// Storing is disabled during the tutorial whatever the flag says.
		return (TutorialParser.instance().isUserInTutorial() == false && (flags & ITEM_FLAG_STORABLE) != 0);
	}
	
	//---------------------------------------------------------------------------
	public boolean isRotatable()
	{
		return (TutorialParser.instance().isUserInTutorial() == false && rotations().size() > 1);
	}
	//---------------------------------------------------------------------------
	public int getUnrotatedItemId() 
	{
		// Subgroup takes precedence over group; an item with neither is its own unrotated form.
		if (subgroup > 0) return subgroup;
		if (group > 0) return group;
		return id;
	}
	
	public int getRotatedItemId(int rot) 
	{
		// For example, unrotated id 500 and rot 2 give 700.
		return getUnrotatedItemId() + rot * 100;
	}
	//---------------------------------------------------------------------------
	public Item getRotatedItem()
	{
		// Returns the next entry of `rotations()`, wrapping from the last to the first, or null
		// when this item is not in that list.
		ArrayList<Item> rotations = rotations();
		int pos = rotations.indexOf(this);
		
		if (pos < 0) return null;
		if (pos + 1 < rotations.size())
			return rotations.get(pos + 1);
		return rotations.get(0);
	}
	//---------------------------------------------------------------------------
	public int getRotation()
	{
		// Tries the unrotated id, then +100, +200, +300. For example, subgroup 500 with id 700
		// gives 2. An id matching none of the four gives 0.
		int rotation = 0;
		int rotatedItemId = getUnrotatedItemId();
		while (rotation < ItemBase.ROTATION_STRINGS.length)
		{
			if (id == rotatedItemId)
				return rotation;
			rotation++;
			rotatedItemId += 100;
		}
		
		return 0;
	}

	public Item upgradedItem() {
		// Upgrade lookups use the unrotated id, so every rotation of an item shares one upgrade
		// chain.
		return ItemUpgradeHelper.instance().upgradedItem(getUnrotatedItemId());
	}

	public Item baseItem() {
		return ItemUpgradeHelper.instance().baseItem(getUnrotatedItemId());
	}

	public int itemLevel() {
		return ItemUpgradeHelper.instance().itemLevel(getUnrotatedItemId());
	}

	public int baseItemLevel() {
		return ItemUpgradeHelper.instance().baseItemLevel(getUnrotatedItemId());
	}


	//---------------------------------------
	public ArrayList<Item> getVariations() {
		// Collects items of the same group whose subgroup equals their own id, one per subgroup;
		// empty when group is 0. Every map value is cast to `Item`.
		ArrayList<Item> result = new ArrayList<Item>();
		
		if (group != 0) {
			
			Iterator ite = GameContext.instance().items.entrySet()
					.iterator();

			while (ite.hasNext()) {
				Map.Entry pairs = (Map.Entry) ite.next();
				Object object = pairs.getValue();
				Item item = (Item) object;

				if (item.group == group && item.subgroup == item.id)
					result.add(item);
			}
		} 

		return result;
	}


	//---------------------------------------------------------------------------
	public static List<Item> loadItemsAtLevel(int level) {
		// Items whose `minLevel` equals the level exactly, that cost no favor, and that
		// `MarketActivity.staticIsItemVisible` accepts.
		ArrayList<Item> result = new ArrayList<Item>();

		Iterator ite = GameContext.instance().items.entrySet()
		.iterator();

		while (ite.hasNext()) {
			Map.Entry pairs = (Map.Entry) ite.next();
			Object object = pairs.getValue();
			Item item = (Item) object;

			if (item.minLevel == level && item.favorCost == 0)
				if (MarketActivity.staticIsItemVisible(item)) {
					result.add(item);
				}
		}

		return result;
	}

	//---------------------------------------------------------------------------
	public boolean hasVariations()
	{
		// More than one, because this item's own variation is counted too.
		return getVariations().size() > 1;
	}
	
	//---------------------------------------------------------------------------
	public static Item loadById(int id)
	{
		// Returns null while the item map is not loaded.
		if (gameContext == null)
			gameContext = GameContext.instance();
		
		if (gameContext.items != null)
			return gameContext.items.get(id);
		return null;
	}
	
	
	//---------------------------------------------------------------------------
	public StormHashMap info;
	/**
	 * `ITEM_NOT_CHAINABLE` is 0, so any non-zero chain type makes an item chainable.
	 */
	public boolean isChainable() { return itemChainType != 0; } 
	public boolean canChainWith(Item item) 
	{
		// Both items must be chainable and share the same chain type.
		return isChainable() && item.isChainable() && itemChainType == item.itemChainType;
	}
	
	//---------------------------------------------------------------------------
	public int getPreprocessingStageCount()
	{
		// Counts the stages whose `postPreparation` is not true.
		int result = 0;
		if (preparationStages != null && preparationStages.size() > 0)
		{
			for (StormHashMap stage : preparationStages)
			{
				if (stage.getBoolean("postPreparation") == false)
					result += 1;
			}
		}
		
		return result;
	}
	
	//---------------------------------------------------------------------------
	public float getOffsetDetail() { return itemView.getFloat("offsetDetail"); }
	public float getOffsetConfirm() { return itemView.getFloat("offsetConfirm"); }
	private boolean offsetSet = false;
	private Vertex offset = null;
	/**
	 * The vertex is built from `itemView` offsetX/Y/Z on the first call. Each call returns
	 * `Vertex.make(offset)` rather than the cached field.
	 */
	public Vertex getOffset()
	{
		if (!offsetSet)
		{
			offset = Vertex.make(itemView.getFloat("offsetX"), itemView.getFloat("offsetY"),itemView.getFloat("offsetZ"));
			offsetSet = true;
		}
		return Vertex.make(offset);
	}
	public float getMaturityMultiplier() { return 1; }
	  
	//---------------------------
	public String getTimeLeft() {
		// Empty once expired. Minutes, hours and days round up: 61 seconds gives "2 mins left" and
		// 3600 gives "1 hour left".
		int timeLeft = expiryTime - GameContext.instance().now();
		if (timeLeft <= 0)
			return "";
		
		if (timeLeft < 60) {
			return timeLeft + (timeLeft == 1 ? " second" : " seconds") + " left";
		} else if (timeLeft < 3600) {
			int time = (int) Math.ceil(timeLeft / 60f);
			return time + (time == 1 ? " min" : " mins") + " left";
		} else if (timeLeft < 86400) {
			int time = (int) Math.ceil(timeLeft / 3600f);
			return time + (time == 1 ? " hour" : " hours") + " left";
		} else {
			int time = (int) Math.ceil(timeLeft / 86400f);
			return time + (time == 1 ? " day" : " days") + " left";
		}
	}
	
	//---------------------------------------------------------------------------
	public boolean hasNightImage()
	{
		return ITEM_FLAG_HAS_NIGHT_IMAGE == (flags & ITEM_FLAG_HAS_NIGHT_IMAGE);
	}
	
	//---------------------------------------------------------------------------
	public int getNumInStorage()
	{
		return BoardManager.instance().numberOfItemsInStorage(getUnrotatedItemId());
			
	}

	//---------------------------------------------------------------------------
	public static  void sortByDisplayOrder(List<Object> array)
	{
		// Sorts in place. When the app constant is on and the user is at or above its minimum
		// level, `moveToFront` items come first; ties fall back to ascending `displayOrder`. Any
		// pair that is not both `Item` compares equal.
		Collections.sort(array, new Comparator<Object>() {
			public int compare(Object obj1, Object obj2)
			{
				int i = 0;
				if (obj1 instanceof Item && obj2 instanceof Item)
				{
					GameContext game = GameContext.instance();
					
					
					if (game.appConstants.moveCurrentLevelItemsToTheFront && game.userInfo.getLevel() >= game.appConstants.minLevelToMoveItemsToTheFront)
					{
						Item item1 = (Item) obj1;
						Item item2 = (Item) obj2;
						if (item1.moveToFront != item2.moveToFront)
						{
							if (item1.moveToFront)
								return -1;
							return 1;
						}
					}
					i = ((Item) obj1).displayOrder - ((Item) obj2).displayOrder;				
				}
				
				return i;
			}
		});
	}

	private boolean isUnlockable() {
		// Unlocking needs the user out of the tutorial, the gem-unlock feature on, and a reward
		// type of NONE or AVATAR_ITEM.
		return (! TutorialParser.instance().isUserInTutorial() &&
				AppBase.HAS_UNLOCK_FOR_GEMS() && 
				(rewardType == ITEM_REWARD_TYPE_NONE || rewardType == ITEM_REWARD_TYPE_AVATAR_ITEM));
	}
	
	public int unlockFp() {	
		// Reports 0 when the item cannot be unlocked, even if a price was set.
		return isUnlockable() ? unlockFp : 0;
	}
	
	public boolean isUnlocked() {
		List<Integer> unlockedItemIds = GameContext.instance().userInfo.unlockedItemIds; 
		// Matches the unrotated id against the user's unlocked list.
		return (isUnlockable() && unlockedItemIds != null && unlockedItemIds.indexOf(getUnrotatedItemId()) >= 0);		
	}
	
	public boolean tryUnlock() {
		UserInfo user = GameContext.instance().userInfo;
		// Requires the item to be locked and unlockable and the user to have at least `unlockFp()`
		// favor. The cost is deducted and added to the total spent before the rank check and
		// change event; `forceUnlock` then records the id.
		if (! isUnlocked() && isUnlockable() && user.favorAmount >= unlockFp())
		{
			user.favorAmount -= unlockFp();
			user.totalSpentFavorPoints += unlockFp();
			UserAchievement.increaseRankIfNeeded(60, true, true);
			ChangeEvent.UnlockItem event = new ChangeEvent.UnlockItem();
			event.time = GameContext.instance().now();
			event.itemId = this.id;
			GameContext.instance().addChangeEvent(event);
			forceUnlock();
			return true;
		}
		return false;
	}
	
	public void forceUnlock() 
	{
		UserInfo user = GameContext.instance().userInfo;
		// Creates the list on first unlock. Calling again adds the id again, since duplicates are
		// not checked.
		if (user.unlockedItemIds == null)
			user.unlockedItemIds = new ArrayList<Integer>();
		user.unlockedItemIds.add(id);
	}

	public void setUnlockFp(int fp) { unlockFp = fp;	}
	/**
	 * Parsed with `Integer.valueOf`; non-numeric text throws `NumberFormatException`.
	 */
	public void setUnlockFp(String fp) { unlockFp = Integer.valueOf(fp);	}
	
	// " For an item with maturity between 0 and 60 seconds (exclusive), use secs.
	//   Between 60 and 3600 seconds, use mins.  Between 3600 and 86400 seconds, use hours.
	//   Between 86400 seconds and infinity, use days.  
	//   For mins, hours, days, round up...  So for a maturity time of 61:15, the display
	//   time should be "2 mins". for maturity times where the unit is seconds, just use the number
	//   of seconds
	public List<String> maturityStrings() 
	{ 
		return maturityStrings(maturity);
	}
	
	public boolean isDisplay() {
		return false;
	}
	
	public boolean isRack() {
		return false;
	}
	
	/**
	 * Returns [value, unit]. Below 60, raw seconds are used, so 59 gives ["59","Secs"]. Above that
	 * the value rounds up, so 90 gives ceil(1.5)=2, ["2","Mins"], and 3675 gives ["2","Hrs"].
	 * Negative input falls into the seconds branch.
	 */
	public static List<String> maturityStrings(final int maturity) 
	{ 
		String value, period;

		if (maturity < 60) {
			value = String.valueOf(maturity);
			period = maturity == 1 ? "Sec" : "Secs";
		} else if (maturity < 3600) {
			final int minutes = (int) Math.ceil(maturity / 60.0);
			value = String.valueOf(minutes);
			period = minutes == 1 ? "Min" : "Mins";
		} else if (maturity < 3600 * 24) {
			final int hours = (int) Math.ceil(maturity / 3600.0);
			value = String.valueOf(hours);
			period = hours == 1 ? "Hr" : "Hrs";
		} else {
			final int days = (int) Math.ceil(maturity / 86400.0);
			value = String.valueOf(days);
			period = days == 1 ? "Day" : "Days";
		}

		final ArrayList<String> ret = new ArrayList<String>(2);
		ret.add(value);
		ret.add(period);
		return ret;
	}
	
	public boolean isConstructable()
	{
		// Constructable means a non-empty parts map.
		return (parts != null && parts.size() > 0);
	}

	public boolean isConstructablePart()
	{
		return category == Item.ITEM_CATEGORY_CONSTRUCTABLE_PART;
	}
	
	public StormHashMap parts()
	{
		// Rotated items take their parts from the unrotated item.
		int unrotatedItemId = getUnrotatedItemId();
		if (unrotatedItemId == id)
			return parts;
		
		return Item.loadById(unrotatedItemId).parts();
	}

	public int addToWorldExperience()
	{
		// Items with preparation stages award one stage's share; constructables award nothing
		// here; others award full experience.
		if (preparationStages != null && preparationStages.isEmpty() == false)
			return preparationExperience();
		
		if (isConstructable())
			return 0;
		
		return experience;
	}

	public int preparationExperience()
	{
		if (preparationStages != null 
				&& preparationStages.isEmpty() == false)
			return (int) Math.floor((double) (experience) / (double) (preparationStages.size() + 1));

		return 0;
	}

	public List<Integer> netFinishExperience()
	{
		List<Integer> exps = new ArrayList<Integer>();

		if (preparationStages != null 
				&& preparationStages.isEmpty() == false)
			exps.add(experience - (preparationStages.size() * preparationExperience()));
		else
			exps.add(experience);

		return exps;
	}

	@Override
	public String toString()
	{
		return String.format(Locale.ENGLISH, "Item(%s,cat=%d,sub=%d))", name, category, subcategory);
	}
	
	public String avatarLocationKey() { return null; }
	public long incomePerUnit() { return income; }
	public String productId() 
	{
		// Null when no info map is set.
		if (info != null)
			return info.getString("product_id");
		return null;
	}
}
