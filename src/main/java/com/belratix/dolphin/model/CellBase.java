package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * One placed item on the board: its position in server pixels (120 per grid unit), its item, an
 * optional secondary item (the dish on a stove or counter), a state (preparation stage or counter
 * stock), a start time in seconds and the cell flags of ItemBase.
 */
public class CellBase extends DriveModel {
    /** Stands in for a missing secondary item, so callers can read its id (0) without a check. */
    private static final Item NO_ITEM = new Item();

    /**
     * In server pixels, 120 per tile; getPoint divides them back.
     */
    public int x;
    public int z;
    public int itemId;
    public int secondaryItemId;
    public int state;
    public int startTime;
    public int flags;
    /** Road and river neighbour masks; -1 until BoardBase.updateRoadCells has run. */
    public int roadNeighbors = -1;
    public int riverNeighbors = -1;
    public int lastFrameId = -1;
    public CurrentBoardType cellBoardType;
    public boolean phantom;

    /** The order matches the serialized cell "x,z,itemId,startTime,flags,secondaryItemId,state". */
    public CellBase(int x, int z, int itemId, int secondaryItemId, int state, int startTime, int flags) {
        this.x = x;
        this.z = z;
        this.itemId = itemId;
        this.secondaryItemId = secondaryItemId;
        this.state = state;
        this.startTime = startTime;
        this.flags = flags;
    }

    public CellBase(int x, int z, int itemId, int startTime, int flags) {
        // The secondary item and the state default to 0.
        this(x, z, itemId, 0, 0, startTime, flags);
    }

    public CellBase(int x, int z, int itemId, int startTime) {
        this(x, z, itemId, 0, 0, startTime, 0);
    }

    public CellBase(Vertex point, int itemId) {
        // Tiles become pixels with truncation toward zero: 1.999 tiles gives 239, not 240.
        this((int) (point.x * Vertex.PIXELS_PER_GRID), (int) (point.z * Vertex.PIXELS_PER_GRID), itemId, 0, 0, 0, 0);
    }

    public Item getItem() {
        return Item.loadById(itemId);
    }

    /** Never null: a cell without a secondary item gives an empty item with id 0. */
    public Item getSecondaryItem() {
        // An id of 0 or less skips the lookup; an unknown id also ends in NO_ITEM.
        Item item = secondaryItemId > 0 ? Item.loadById(secondaryItemId) : null;
        // NO_ITEM is one instance shared by every cell, so a change to it shows everywhere.
        return item != null ? item : NO_ITEM;
    }

    /** A new grid-unit point. */
    public Vertex getPoint() {
        // 360 pixels gives 3.0.
        return Vertex.make(x / Vertex.PIXELS_PER_GRID, 0, z / Vertex.PIXELS_PER_GRID);
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getStartTime() {
        return startTime;
    }

    public void setStartTime(int startTime) {
        this.startTime = startTime;
    }

    public void setRemoved(boolean removed) {
        // Sets or clears bit 0x4000 only; the other flags are kept.
        flags = removed ? flags | 0x4000 : flags & ~0x4000;
    }

    public boolean flagIsSet(int flag) {
        return (flags & flag) != 0;
    }

    public boolean isWatered() {
        return (flags & 1) != 0;
    }

    public boolean isUnderConstruction() {
        return (flags & 0x100) != 0;
    }

    public boolean isInPreparation() {
        return (flags & 0x200) != 0;
    }

    public boolean isRoad() {
        Item item = getItem();
        return item != null && item.isRoad();
    }

    public boolean isRiver() {
        Item item = getItem();
        return item != null && item.isRiver();
    }

    /** The item's own preparation stage, or -1 when not in preparation or past the last stage. */
    public int currentPreparationStage() {
        List<?> stages = getItem().preparationStages;
        // state is the stage index; an index past the item's stages gives -1.
        return isInPreparation() && stages != null && state < stages.size() ? state : -1;
    }

    /** A build started by addCell runs until its start time, which lies buildMaturity ahead. */
    public boolean isBeingBuilt() {
        return isBeingBuilt(GameContext.instance().now());
    }

    public boolean isBeingBuilt(int now) {
        // A start time still ahead means the build is running; equal to now means it is done.
        return startTime > now;
    }

    /** Shows the build-stage view during the first ITEM_CREATION_TIME seconds of a new cell. */
    public boolean isBeingAdded() {
        // Flag 8 marks a newly added cell.
        return (flags & 8) != 0 && getItem().showsConstruction() && secondsSinceStart() < ItemBase.ITEM_CREATION_TIME;
    }

    public boolean stateIsComplete() {
        return !isInPreparation() && !isBeingBuilt();
    }

    public float secondsSinceStart() {
        // Negative while the start time is still ahead.
        return GameContext.instance().now() - startTime;
    }

    public boolean isFactoryWithContract() {
        return getItem().isFactory() && secondaryItemId > 0;
    }

    /** The item whose maturity times this cell: the dish on a working stove, else the cell's item. */
    private Item timedItem() {
        return isFactoryWithContract() ? getSecondaryItem() : getItem();
    }

    private float maturitySeconds() {
        // The timed item's maturity times the cell's own item's multiplier. Example: a 600-second
        // dish on a stove with a multiplier of 0.5 gives 300.
        return timedItem().maturity * getItem().getMaturityMultiplier();
    }

    /** Progress of the timed item from 0 to 1; a fertilized cell is complete. */
    public float percentCompleted() {
        // Flag 2 means fertilized, and such a cell counts as complete.
        if ((flags & 2) != 0) {
            return 1;
        }
        float maturity = maturitySeconds();
        // No maturity or no start time counts as not started.
        if (maturity <= 0 || startTime <= 0) {
            return 0;
        }
        // Clamped to 0..1. Example: 150 seconds into a 600-second maturity gives 0.25.
        return Math.max(0, Math.min(1, secondsSinceStart() / maturity));
    }

    public int secondsToMaturity() {
        // Rounded up and never negative: 299.2 seconds left gives 300.
        return Math.max(0, (int) Math.ceil(maturitySeconds() - secondsSinceStart()));
    }

    public long income() {
        return getItem().income;
    }

    public int harvestExperience() {
        return getItem().harvestExperience;
    }

    public boolean canFertilize() {
        if ((flags & 2) != 0 || isUnderConstruction() || isInPreparation()) {
            return false;
        }
        if (isFactoryWithContract()) {
            // A contract can be fertilized when dead, or when preprocessed and not yet complete.
            return isDead() || (isPreprocessingCompleted() && percentCompleted() < 1);
        }
        // Plain items need a maturity and a start time; a factory without a contract never
        // qualifies.
        return !getItem().isFactory() && getItem().maturity > 0 && startTime > 0 && percentCompleted() < 1;
    }

    /** A dead dish costs its restore price; otherwise the finish price, prorated when so set. */
    public int getFertilizeCost() {
        Item timed = timedItem();
        if (isDead()) {
            return timed.restoreFp;
        }
        if (GameContext.instance().appConstants.isProratedFertilizeCost) {
            // The maturity is truncated to whole seconds.
            return BoardManagerBase.proratedFertilizeCostWithMaturityCostStart((int) maturitySeconds(), timed.completeFp, startTime);
        }
        return timed.completeFp;
    }

    public boolean canFertilizeBuilding(int time) {
        return isBeingBuilt(time);
    }

    /** The build started buildMaturity seconds before its start time. */
    public int fertilizeBuildingCost(int time) {
        int buildMaturity = getItem().buildMaturity;
        // The build's cost starts at startTime - buildMaturity. Example: a start time of 10000 and
        // a buildMaturity of 3600 give 6400.
        return BoardManagerBase.proratedFertilizeCostWithMaturityCostStartNow(buildMaturity, getItem().buildFertilizeCost, startTime - buildMaturity, time);
    }

    public boolean canStartContractWithSecondaryItemId(int secondaryItemId) {
        Item secondaryItem = Item.loadById(secondaryItemId);
        // A contract needs an idle factory: no dish, no construction, no preparation, no running
        // build, and an item that is a contract.
        return getItem().isFactory() && this.secondaryItemId <= 0 && !isUnderConstruction() && !isInPreparation()
                && !isBeingBuilt() && secondaryItem != null && secondaryItem.isContract();
    }

    public boolean canClearContract() {
        return isFactoryWithContract() && isDead();
    }

    public boolean canHarvestContract() {
        return false;
    }

    public boolean canHarvest() {
        return false;
    }

    public boolean canCancelContract() {
        return false;
    }

    public boolean isDead() {
        return false;
    }

    public boolean canClean() {
        return false;
    }

    public boolean canWater() {
        return getItem().canWater() && !isWatered();
    }

    public boolean canTransitionToItemId(int newItemId) {
        return false;
    }

    public boolean canMove() {
        return true;
    }

    public boolean canShowMarket() {
        return false;
    }

    public int cleanedItemId() {
        return 0;
    }

    public boolean canShowActions() {
        return isUnderConstruction();
    }

    public boolean isPreprocessingCompleted() {
        return true;
    }

    public boolean readyToServe() {
        return true;
    }

    public int frameId() {
        return 0;
    }

    public float frameRefreshMultiplier() {
        return 1;
    }

    public boolean hasMaxAnimals() {
        return false;
    }

    /** Looked up by name by BoardManagerBase.gatherAllAnimalsTrees. */
    public boolean canGather() {
        Item item = getItem();
        // canHarvest is false in this class, so this is true only where a subclass overrides
        // canHarvest.
        return (item.isAnimal() || item.isTree()) && canHarvest();
    }

    /** Looked up by name by BoardManagerBase.gatherAllWateredBuildings. */
    public boolean canGatherWateredBuildings() {
        // Flag 1 (watered) on a service building.
        return isWatered() && getItem().isServiceBuilding();
    }
}
