/*
 * Models one board cell on top of CellBase: a placed item, an optional secondary item (an order or
 * contract on a stove or factory), a progress state, a start time and flag bits. The can-*
 * predicates decide which player actions apply. They rest on shared time checks: readyToServe and
 * isDead compare GameContext.instance().now() against startTime plus the secondary item's maturity
 * or lifespan, and isPreprocessingCompleted gates percentCompleted. frameId turns that progress
 * into a texture frame and refreshes the associated view when the frame changes. The view class
 * itself comes from driveStarInstanceForThisModel, chosen by item category.
 */
package com.belratix.app.model;

import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.view.ChairDriveStar;
import com.belratix.app.view.MultiItemDriveStar;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.CellBase;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.view.DecorationDriveStar;
import com.belratix.dolphin.view.GroundAndWallDriveStar;

import java.util.ArrayList;
import java.util.List;

public class Cell extends CellBase{
	protected Avatar avatar;
	/**
	 * When true, setAvatar stores the new avatar without refreshing the view.
	 */
	protected boolean hideAvatar;
	protected boolean tableReserved;
	public Cell(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags) {
		super(x, z, itemId, secondaryItemId, state, startTime, flags);
	}
	
	public Cell(int x, int z, int itemId, int startTime, int flags) {
		super(x, z, itemId, startTime, flags);
	}
	
	public Cell(int x, int z, int itemId, int startTime) {
		super(x, z, itemId, startTime);
	}
	
	public Cell(Vertex point, int itemId) {
		super(point, itemId);
	}
	
	public Avatar getAvatar() {
		return avatar;
	}
	
	public void setHideAvatar(boolean h) {
		hideAvatar = h;
	}
	
	public boolean isHideAvatar() {
		return hideAvatar;
	}
	
	public void setTableReserved(boolean res) {
		tableReserved = res;
	}
	
	public boolean isTableReserved() {
		return tableReserved;
	}
	
	@Override
	public DriveStar driveStarInstanceForThisModel() {
		// Checks run in order and the first match wins; anything unmatched, such as a host table,
		// gets a DecorationDriveStar.
		DriveStar view;
		if(getItem().isChair()) {
			view = new ChairDriveStar(this);
		} else if (getItem().isWallTile() || getItem().isWallDecoration() || getItem().isGroundTile()) {
			view = new GroundAndWallDriveStar(this);
		} else if (getItem().isStove() || getItem().isCounter() || getItem().isDiningTable()) {
			view = new MultiItemDriveStar(this);
		} else {
			view = new DecorationDriveStar(this);
		}
		return view;
	}
	
	@Override
	public boolean canStartContractWithSecondaryItemId(int secondaryItemId) {
		boolean result = false;
		if(super.canStartContractWithSecondaryItemId(secondaryItemId)) {
			Item secondaryItem = Item.loadById(secondaryItemId);
			// A requirementItemId of 0 means the secondary item fits any cell; otherwise it must
			// equal this cell item's subcategory.
			if ((secondaryItem.requirementItemId == 0) || (secondaryItem.requirementItemId == getItem().subcategory)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Only relevant when there is a contract on a stove that is ready to serve.
	 * 
	 * Returns TRUE if flag 2 is set, otherwise only if the contract is not dead.
	 */
	@Override
	public boolean canHarvestContract() {
		boolean result = false;
		if (getItem().isStove() && getSecondaryItem().isContract() && readyToServe()) {
			// The fertilized flag alone makes a ready stove contract harvestable, even if it would
			// otherwise count as dead.
			if ((flags & ItemBase.CELL_FLAG_FERTILIZED) != 0) {
				result = true;
			} else {
				if (!isDead()) {
					// Dead contracts cannot be harvested.
					result = readyToServe();
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean canHarvest() {
		// Only non-host tables qualify, and only once watered, which canWater allows just for
		// dining tables without the watered flag.
		return getItem().isTable() && !getItem().isHostTable() && isWatered();
	}

	@Override
	public boolean canCancelContract() {
		// A contract can be cancelled only while it is still running: neither harvestable nor
		// dead.
		return getItem().isFactory() && getSecondaryItem().isContract() && !canHarvestContract() && !isDead();
	}
	
	/*
	 * Flag 4 (harvestable) is derived from canHarvest() instead of the stored flags.
	 */
	@Override
	public boolean flagIsSet(int flagID) {
		boolean result = false;
		if (flagID == ItemBase.CELL_FLAG_READY) {
			// On a foreign board, items with lifespan 0 never report the ready flag; otherwise it
			// mirrors canHarvest.
			if (!GameContext.instance().isCurrentBoardForeign() || getItem().lifespan != 0) {
				result = canHarvest();
			}
		} else {
			if ((flags & flagID) != 0) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * A stove is dead once its dish has outlived the dish's lifespan.
	 */
	@Override
	public boolean isDead() {
		Item item = getItem();
		// The whole && chain is the condition of the ternary, so any failing check gives false and
		// level-1 players never see dead stoves; otherwise, e.g. startTime 1000 and lifespan 600,
		// the cell is dead from time 1600 on.
		return (item != null)
				&& (GameContext.instance().userInfo.getLevel() > 1)
				&& ((flags & ItemBase.CELL_FLAG_FERTILIZED) == 0)
				&& item.isFactory()
				&& isPreprocessingCompleted()
				&& (getSecondaryItem().id != 0)
				&& (item.flags & ItemBase.ITEM_FLAG_FOREVER) == 0 ? GameContext.instance().now() >= startTime + getSecondaryItem().lifespan : false;
	}
	
	@Override
	public float percentCompleted() {
		// Progress stays at 0 until preprocessing is done, so the cooking bar only starts after
		// the prep stages.
		return isFactoryWithContract() && isPreprocessingCompleted() ? super.percentCompleted() : 0;
	}
	
	@Override
	public boolean canClean() {
		Item item = getItem();
		return item != null && item.isFactory() && isDead();
	}
	
	@Override
	public boolean canWater() {
		return getItem().isDiningTable()
					&& (flags & ItemBase.CELL_FLAG_WATERED) == 0;
	}
	
	// Transitioning into the same item is not allowed.
	@Override
	public boolean canTransitionToItemId(int newItemId) {
		boolean result = false;
		// Clearing is allowed only for a dead factory; a factory item can replace this one if it
		// requires the current item or is the item the current one requires.
		if (itemId != newItemId) {
			if (newItemId == ItemBase.ITEM_ID_CLEARED) {
				result = canClean();
			} else {
				Item newItem = Item.loadById(newItemId);
				if (newItem != null) {
					if (newItem.isFactory()) {
						result = newItem.requirementItemId == itemId || newItem.id == getItem().requirementItemId;
					} else {
						result = newItem.requirementItemId == itemId;
					}
				}
			}
		}
		return result;
	}
	

	@Override
	public boolean canMove() {
		return true;
	}
	
	@Override
	public boolean canShowMarket() {
		// The market opens on a cleared cell, or on an idle factory with no secondary item that
		// the action queue is not currently working on.
		return !isUnderConstruction() && (
				   itemId == ItemBase.ITEM_ID_CLEARED
				|| (getItem().isFactory()
						&& secondaryItemId <= 0
						&& (ActionQueue.instance().getCurrentWrapper() == null || ActionQueue.instance().getCurrentWrapper().cell != this))
		);
	}
	
	@Override
	public int cleanedItemId(){
		return 0;
	}

	@Override
	public boolean canShowActions() {
		boolean result = false;
		// No action menus while the tutorial runs; counters need an order with state above 0, and
		// stoves show actions mid-cooking (strictly between 0 and 1) or when dead.
		if (!TutorialParser.instance().isUserInTutorial()) {
			Item item = getItem();
			if (item != null) {
				if (item.isCounter()) {
					result = secondaryItemId > 0 && state > 0;
				} else if(item.isStove() && secondaryItemId > 0 && (percentCompleted() > 0 && percentCompleted() < 1 || isDead())) {
					result = true;
				} else {
					result = super.canShowActions();
				}
			}
		}
		return result;
	}

	@Override
	public boolean isPreprocessingCompleted() {
		Item secondaryItem = getSecondaryItem();
		// Any one condition suffices: no secondary item, all stages passed, fertilized, or an easy
		// item that skips preparation.
		return   secondaryItem == null
			  || state >= secondaryItem.getPreprocessingStageCount()
			  || (flags & ItemBase.CELL_FLAG_FERTILIZED) != 0
			  || getItem().isEasy();
	}
	
	/**
	 * To check if the order for a stove is ready to be served.
	 */
	@Override
	public boolean readyToServe(){
		boolean ready = true;
		
		// Cells that are not stoves with an order fall through and count as ready.
		if ((getItem().id != 0) && (getSecondaryItem().id != 0) && getItem().isStove()){
			ArrayList preparationStages = getSecondaryItem().preparationStages;
			int preparationStagesCount = 0;
			
			if (preparationStages != null) {
				preparationStagesCount = preparationStages.size();
			}
			
			double multiplier = 1.0f;
			// Fast items scale the maturity time; e.g. maturity 300 with a multiplier of 0.5 and
			// startTime 1000 is ready at 1150.
			if((getItem().flags & ItemBase.ITEM_FLAG_FAST) != 0 ) {
				multiplier = GameContext.instance().appConstants.fastItemMultiplier;
			}
			ready = ((getItem().isEasy()
					  || state >= preparationStagesCount)
					// A startTime of 0 is never ready unless flag 2 is set.
					&& ((GameContext.instance().now() >= startTime + (getSecondaryItem().maturity * multiplier)
						 && startTime > 0) 
					|| (flags & ItemBase.CELL_FLAG_FERTILIZED) != 0));
		}
		return ready;
	}
	
	/**
	 *
	 * @return true if on the last stage (pre)preparation stage of a stove item
	 */
	public boolean lastPrePrepStage(){
		boolean result = false;
		Item secondaryItem = getSecondaryItem();
		if (secondaryItem != null) {
			// Easy items have no stages, so they are on the last prep stage until progress starts.
			if (getItem().isEasy() && percentCompleted() == 0) {
				result = true;
			} else {
				ArrayList<StormHashMap> preparationStages = secondaryItem.preparationStages;
				if (preparationStages != null) {
					int numberOfPrePrepStages = 0;
					for(StormHashMap map : preparationStages){
						if (!map.getBoolean("postPreparation")){
							numberOfPrePrepStages++;
						}
					}
					// state is a zero-based stage index; with stages [pre, pre, post] the count is
					// 2 and this is true at state 1.
					result = (state == (numberOfPrePrepStages - 1));
				}
			}
		}
		return result;
	}
	
	/**
	 * 
	 * @return true when on the last post-prep stage
	 */
	public boolean lastPostPrepStage(){
		boolean result = false;
		Item secondaryItem = getSecondaryItem();
		if (secondaryItem != null) {
			if (getItem().isEasy() && percentCompleted() == 1) {
				result = true;
			} else {
				ArrayList preparationStages = secondaryItem.preparationStages;
				if (preparationStages != null) {
					// With 3 stages this is true from state 2 on; null stages give false.
					result = (state >= (preparationStages.size() - 1));
				}
			}
		}
		return result;
	}
	
	/**
	 * @return number of prep stages needed to get the desired item into an harvestable state.
	 */
	public int numberOfPrePrepStages(){
		int numberOfPrePrepStages = 0;
		// Easy items and cells without a secondary item need 0 stages.
		if ((getSecondaryItem().id != 0) && !getItem().isEasy()){
			ArrayList<StormHashMap> preparationStages = getSecondaryItem().preparationStages;
			if (preparationStages != null) {
				for(StormHashMap map : preparationStages){
					if (!map.getBoolean("postPreparation")){
						numberOfPrePrepStages++;
					}
				}
			}
		}
		return numberOfPrePrepStages;
	}
	
	public void setAvatar(Avatar a) {
		avatar = a;
		if (!hideAvatar) {
			refreshView();
		}
	}
	
	@Override
	public int frameId() {
		int frameId = 0;
		Item item = getItem();
		if (item != null) {
			int itemId = item.id;
			List TexturesArray = item.itemView.getArray("textures");
			if (TexturesArray != null) {
				int numberOfTextues = TexturesArray.size();
				// Cleared and harvested cells always use frame 0.
				if (itemId != ItemBase.ITEM_ID_CLEARED && itemId != ItemBase.ITEM_ID_HARVESTED) {
					if (!item.isRoad() && !item.isRiver()) {
						// While flag 8 is clear, construction progress runs over 30 seconds, e.g.
						// 15 seconds gives 0.5.
						boolean showConstruction = item.showsConstruction() && (flags & 8) == 0;
						boolean hasWethered = item.itemView.get("witheredTexture") != null;
						float progress = 0;
						if (showConstruction) {
							progress = secondsSinceStart() / 30.0F;
						} else {
							progress = percentCompleted();
						}
						
						// Clamp the progress so the resulting frame always stays within the valid frame range.
						
						if (progress > 1)
						{
							progress = 1;
						}
						else if (progress < 0)
						{
							progress = 0;
						}
						
						// A withered texture adds one frame at the end; e.g. 4 textures plus
						// withered give 5, withered frame 4, 3 growth frames when lifespan is
						// nonzero, and progress 0.5 gives frame 1.
						if (hasWethered) {
							numberOfTextues = numberOfTextues + 1;
						}
						int witheredFrame = numberOfTextues - 1;
						int incompleteFrames = item.lifespan == 0 ? numberOfTextues - 1 : numberOfTextues - 2; // If item never dies, there is no withered frame, so the last normal frame is used as well.
						if (isDead()) {
							frameId = witheredFrame;
						} else {
							frameId = (int)(incompleteFrames * progress);
						}
					} else {
						// A neighbor value of -1 means road neighbors were not yet computed, so
						// the whole board is recomputed first.
						if (roadNeighbors == -1) {
							Board board = Board.currentBoard();
							board.updateRoadCells();
						}
						if (item.isRoad()) {
							frameId = roadNeighbors;
						} else {
							frameId = riverNeighbors;
						}
					}
				} else {
					frameId = 0;
				}
				// Road and river neighbor values can exceed the texture count, so the frame is
				// capped at the last index.
				if (frameId > numberOfTextues-1) {
					frameId = numberOfTextues-1;
				}
				 
				 // The view refreshes only when the frame changes, so repeated calls with the same
				 // progress cost no redraw.
				 if (lastFrameId != frameId) {
					 lastFrameId = frameId;
					 associatedView().refresh();
				 }
			}
		}
		
		return frameId;
	}
}
