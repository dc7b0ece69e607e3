/*
 * Extends ItemBase with category and subcategory tests that Cell uses to pick views and allowed
 * actions, plus experience and income derived from item data. Stove and factory share category 7,
 * so isStove, isFactory and isAppliance always agree. Host table and door share subcategory 2 and
 * are told apart only by category. Fast items take their maturity multiplier from the app
 * constants, the same value Cell.readyToServe applies.
 */
package com.belratix.app.model;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.dolphin.model.ItemBase;

public class Item  extends ItemBase {	

	public static final int FOOD_FRAME_PREP = 0;
	public static final int FOOD_FRAME_COOKING = 1;
	public static final int FOOD_FRAME_COOKED = 2;
	public static final int FOOD_FRAME_COUNTER = 3;
	public static final int FOOD_FRAME_TABLE = 4;
	public static final int FOOD_FRAME_DIRTY = 5;
	public static final int FOOD_FRAME_SPOILED = 6;

	
	//Item categories
	public static final int ITEM_CATEGORY_PERISHABLE = -1;
	public static final int ITEM_CATEGORY_TABLE = 1;
	public static final int ITEM_CATEGORY_CHAIR = 2;
	public static final int ITEM_CATEGORY_DECORATION = 4;	
	public static final int ITEM_CATEGORY_WALL_DECORATION = 3;
	public static final int ITEM_CATEGORY_WALL_TILE = 5;
	public static final int ITEM_CATEGORY_GROUND_TILE = 6;
	public static final int ITEM_CATEGORY_STOVE = 7;
	public static final int ITEM_CATEGORY_COUNTER = 8;
	public static final int ITEM_CATEGORY_CONTRACT = 10;
	public static final int ITEM_CATEGORY_CONSTRUCTABLE_PART = 22;
	/**
	 * Same value as ITEM_CATEGORY_STOVE, so a stove is always a factory and the reverse.
	 */
	public static final int ITEM_CATEGORY_FACTORY = 7;
	public static final int ITEM_CATEGORY_COLLECTION = 70;
	public static final int ITEM_CATEGORY_FEATURED = 97;

	//Item subcategories
	public static final int ITEM_SUBCATEGORY_DINING_TABLE = 1;
	public static final int ITEM_SUBCATEGORY_HOST_TABLE = 2;
	/**
	 * Shares 2 with ITEM_SUBCATEGORY_HOST_TABLE; isDoor also requires the wall decoration
	 * category, isHostTable the table category.
	 */
	public static final int ITEM_SUBCATEGORY_DOOR = 2;
	
	@Override
	public boolean canWater() {
		// At item level every dining table is waterable; Cell.canWater also requires the watered
		// flag to be clear.
		return isDiningTable();
	}
	
	@Override
	public boolean isChair() {
		return category == ITEM_CATEGORY_CHAIR;
	}
	
	@Override
	public boolean isContract() {
		return category == ITEM_CATEGORY_CONTRACT;
	}
	
	public boolean isCounter() {
		return category == ITEM_CATEGORY_COUNTER;
	}
	
	@Override
	public boolean isCrop() {
		return category == ITEM_CATEGORY_PERISHABLE;
	}
	
	@Override
	public boolean isDiningTable() {
		return category == ITEM_CATEGORY_TABLE && subcategory == ITEM_SUBCATEGORY_DINING_TABLE;
	}
	
	@Override
	public boolean isFactory() {
		return category == ITEM_CATEGORY_FACTORY;
	}
	
	public boolean isAppliance(){
		return isFactory();
	}
	
	@Override
	public boolean isGroundTile() {
		return category == ITEM_CATEGORY_GROUND_TILE;
	}
	
	@Override
	public boolean isDoor() {
		return category == ITEM_CATEGORY_WALL_DECORATION && subcategory == ITEM_SUBCATEGORY_DOOR;
	}
	
	public boolean isHostTable() {
		return category == ITEM_CATEGORY_TABLE && subcategory == ITEM_SUBCATEGORY_HOST_TABLE;
	}
	
	public boolean isSellable() {
		// Depends only on tutorial state, not on the item: nothing is sellable during the
		// tutorial.
		return !TutorialParser.instance().isUserInTutorial();
	}

	public boolean isStove() {
		return category == ITEM_CATEGORY_STOVE;
	}
	
	public boolean isTable() {
		return category == ITEM_CATEGORY_TABLE;
	}
	
	@Override
	public boolean isWallDecoration() {
		return category == ITEM_CATEGORY_WALL_DECORATION;
	}
	
	@Override
	public boolean isWallTile() {
		return category == ITEM_CATEGORY_WALL_TILE;
	};
	
	@Override
	public boolean isCollection() {
		return category == ITEM_CATEGORY_COLLECTION;
	}
	
	@Override
	public boolean updatesFrame() {
		// Only stoves update their frame, matching the progress-driven frames in Cell.frameId.
		return isStove();
	}
	
	public long getIncomePerUnit() {
		// Integer division; e.g. income 250 over quantity 4 gives 62, and a quantity of 0 or less
		// gives 0.
		return quantity > 0 ? income/quantity : 0;
	}
	
	public int getPreparationExperience(){
		// One third of the harvest experience is spread evenly over the stages with integer
		// division, e.g. 100 over 3 stages gives 33 / 3 = 11 each; no stages get 0.
		int preparationExperienceTotal = harvestExperience/3;
		return preparationStages.isEmpty() ? 0 : preparationExperienceTotal/preparationStages.size();
	}
	
	public int getNetHarvestExperience(){
		// Any remainder from the per-stage division stays in the net value; e.g. 100 with 3 stages
		// of 11 leaves 67.
		return harvestExperience - (getPreparationExperience()*preparationStages.size());
	}
	
	@Override
	public float getMaturityMultiplier() {
		// Fast items use the app-wide multiplier; all others use ItemBase's value.
		if ((flags & ITEM_FLAG_FAST) != 0) {
			return GameContext.instance().appConstants.fastItemMultiplier;
		} else {
			return super.getMaturityMultiplier();
		}
	}
}
