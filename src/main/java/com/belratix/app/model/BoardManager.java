package com.belratix.app.model;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.UserAchievement;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The restaurant's board actions. A cooked dish is served from its stove onto a counter (event
 * hcfc); customers eat it from there one serving at a time, and the counter stock changes are
 * cached and sent in one batch (events msc, and ccc for an emptied counter). Wall decorations hang
 * on the walls, not on the floor: they are put up (rw), sold (swd) and stored (stw) there; a wall
 * tile (rw) replaces the tile of its wall and a floor tile (rg) the ground under its tile. Every
 * change of the board's cells or walls rebuilds the walking grid.
 */
public class BoardManager extends BoardManagerBase {
    /**
     * Made on first use; every caller shares this one instance and its cache of counter changes.
     */
    private static BoardManager instance;
    /** Counter stock changes not yet sent: counter to summed delta. */
    private final Map<Cell, Integer> cachedQuantityChanges = new LinkedHashMap<Cell, Integer>();

    public static BoardManager instance() {
        if (instance == null) {
            instance = new BoardManager();
        }
        return instance;
    }

    /** Counters of the current board that hold at least one serving. */
    public List<Cell> nonEmptyCounters() {
        List<Cell> counters = new ArrayList<Cell>();
        Board board = Board.currentBoard();
        if (board != null) {
            for (Cell cell : board.getCells()) {
                // A counter counts only with a dish on it (secondaryItemId above 0) and servings
                // left (state above 0).
                if (cell.getItem() != null && cell.getItem().isCounter() && cell.secondaryItemId > 0 && cell.getState() > 0) {
                    counters.add(cell);
                }
            }
        }
        return counters;
    }

    /** Sets the counter's stock; the change is sent with the next flush. */
    public void updateCounter(Cell counter, int newState) {
        // Stock never goes below zero. Asking for -2 on a counter of 3 records a delta of -3, not
        // -5.
        newState = Math.max(0, newState);
        int delta = newState - counter.getState();
        // An unchanged stock adds no cache entry, so it neither earns cash nor sends an event.
        if (delta != 0) {
            Integer cached = cachedQuantityChanges.get(counter);
            // Deltas for one counter add up: two servings eaten one at a time leave -2. The linked
            // map keeps the order in which counters first changed, which is the order their events
            // go out.
            cachedQuantityChanges.put(counter, (cached == null ? 0 : cached) + delta);
            counter.setState(newState);
            counter.refreshView();
        }
    }

    /** Cash earned locally from servings eaten but not yet reported to the server. */
    @Override
    public int cachedCashDelta() {
        int cash = 0;
        for (Map.Entry<Cell, Integer> change : cachedQuantityChanges.entrySet()) {
            // Only a net loss of servings earns cash. A stock of -3 with an income of 5 per unit
            // gives 15.
            if (change.getValue() < 0) {
                cash += -change.getValue() * change.getKey().getSecondaryItem().getIncomePerUnit();
            }
        }
        return cash;
    }

    /** Sends "msc" per changed counter, then "ccc" for each counter left empty, which drops its dish. */
    @Override
    public void flushCachedQuantityChanges() {
        GameContext gc = GameContext.instance();
        for (Map.Entry<Cell, Integer> change : cachedQuantityChanges.entrySet()) {
            Cell counter = change.getKey();
            // A net zero (-2 then +2) sends no msc, but the empty check below still runs.
            if (change.getValue() != 0) {
                ChangeEvent.ModifyStateCell event = new ChangeEvent.ModifyStateCell();
                event.time = gc.now();
                event.x = counter.x;
                event.z = counter.z;
                event.itemId = counter.itemId;
                event.delta = change.getValue();
                gc.addChangeEvent(event);
            }
            // For one counter, its msc is queued before its ccc.
            if (counter.getState() <= 0 && counter.secondaryItemId > 0) {
                ChangeEvent.ClearCounterCell event = new ChangeEvent.ClearCounterCell();
                event.time = gc.now();
                event.x = counter.x;
                event.z = counter.z;
                event.itemId = counter.itemId;
                gc.addChangeEvent(event);
                // With its dish cleared, the counter counts as empty for counterForDish and is
                // left out of nonEmptyCounters.
                counter.secondaryItemId = 0;
                counter.refreshView();
            }
        }
        // Cleared only after every event is queued, so cachedCashDelta returns 0 from here until
        // the next change.
        cachedQuantityChanges.clear();
    }

    /** The first pair (chair, table) reachable from the door whose table is free and chair empty. */
    public Cell[] findFreeTable(Wall.RestaurantDoor door) {
        for (Cell[] pair : Board.currentBoard().tablesWithChairs(door)) {
            // pair[0] is the chair and pair[1] the table. The result is null when no pair is free.
            if (!pair[1].isTableReserved() && pair[0].getAvatar() == null) {
                return pair;
            }
        }
        return null;
    }

    /** A counter already holding the dish, else an empty counter, else null. */
    private Cell counterForDish(int dishId) {
        Cell empty = null;
        for (Cell cell : Board.currentBoard().getCells()) {
            if (cell.getItem() != null && cell.getItem().isCounter()) {
                // A counter with stock of the same dish wins over an empty one, so servings of one
                // dish pile up on one counter.
                if (cell.getState() > 0 && cell.secondaryItemId == dishId) {
                    return cell;
                }
                // A counter is empty when it has no stock or no dish. Of those, the first in cell
                // order is kept.
                if (empty == null && (cell.getState() <= 0 || cell.secondaryItemId <= 0)) {
                    empty = cell;
                }
            }
        }
        return empty;
    }

    /** A ready dish can be served only when a counter can take it. */
    @Override
    public boolean canHarvestContractCell(Cell cell) {
        return super.canHarvestContractCell(cell) && counterForDish(cell.secondaryItemId) != null;
    }

    /**
     * Serves the stove's ready dish onto a counter: the counter gains the dish's quantity of
     * servings, the player gains its experience and mastery, and the stove is idle again. The cash
     * comes later, from the customers who eat it.
     */
    @Override
    public boolean harvestContractCell(Cell stove) {
        if (!canHarvestContractCell(stove)) {
            return false;
        }
        // Pending counter events are queued ahead of this harvest's event. The flush clears dishes
        // only from counters counterForDish already treats as empty, so the counter it found is
        // still found.
        flushCachedQuantityChanges();
        Cell counter = counterForDish(stove.secondaryItemId);
        // The dish is read here because the stove's secondaryItemId is reset below.
        Item dish = stove.getSecondaryItem();
        GameContext gc = GameContext.instance();
        ChangeEvent.HarvestRestaurantContractCell event = new ChangeEvent.HarvestRestaurantContractCell();
        event.time = gc.now();
        event.x = stove.x;
        event.z = stove.z;
        event.itemId = stove.itemId;
        event.counterX = counter.x;
        event.counterZ = counter.z;
        gc.addChangeEvent(event);

        // The stock is set directly, not through updateCounter, so it never enters the cache. A
        // counter with 4 servings of the dish and a quantity of 6 ends with 10.
        counter.secondaryItemId = dish.id;
        counter.setState(counter.getState() + dish.quantity);

        UserInfo userInfo = gc.userInfo;
        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Experience, dish.harvestExperience, stove);
        showItemMasteryRankedUpDialog(userInfo.gainMastery(dish.id, gc.appConstants.masteryPointsForHarvestingItem));
        TutorialParser.instance().harvestContract(dish.id);
        QuestManager.instance().harvestContract(dish);

        // The stove goes back to idle: no dish, state, start time or flags.
        stove.secondaryItemId = 0;
        stove.state = 0;
        stove.startTime = 0;
        stove.flags = 0;
        userInfo.totalHarvestings++;
        UserAchievement.increaseRankIfNeeded(10, true, true);
        stove.refreshView();
        counter.refreshView();
        return true;
    }

    /**
     * Pending counter changes go first, so they still name a cell the server has. A wall
     * decoration comes off its wall (event swd); its price comes as a reward.
     */
    @Override
    public boolean sellCell(Cell cell) {
        flushCachedQuantityChanges();
        // A null cell, like any cell that is not a wall decoration, goes to the base class.
        if (cell == null || !cell.getItem().isWallDecoration()) {
            return super.sellCell(cell);
        }
        ChangeEvent.SellWallDecoration event = new ChangeEvent.SellWallDecoration();
        // Index and wall type are read from the cell before takeOffWall empties its slot.
        event.x = wallIndex(cell);
        event.wallType = wallType(cell);
        takeOffWall(cell, event);
        // The cast drops any fraction of the selling price.
        InteractiveReward.instance().addReward(InteractiveReward.RewardType.Cash, (int) cell.getItem().sellingPrice, cell);
        return true;
    }

    /** A storable wall decoration comes off its wall into storage (event stw). */
    @Override
    public boolean storeCell(Cell cell) {
        flushCachedQuantityChanges();
        if (cell == null || !cell.getItem().isWallDecoration()) {
            return super.storeCell(cell);
        }
        // A decoration that cannot be stored stays on its wall, and no event is queued.
        if (!cell.getItem().isStorable()) {
            return false;
        }
        ChangeEvent.StoreWallDecoration event = new ChangeEvent.StoreWallDecoration();
        event.x = wallIndex(cell);
        event.wallType = wallType(cell);
        takeOffWall(cell, event);
        storeItem(cell.itemId, 1);
        return true;
    }

    /**
     * A wall decoration or wall tile goes onto its wall instead of onto the floor, a floor tile
     * under what stands on its tile.
     */
    @Override
    public Cell addCell(Vertex point, int itemId) {
        // A ground tile is checked first, then a wall item; anything else is placed on the floor.
        return Item.loadById(itemId).isGroundTile() ? replaceGround(point, itemId) : onWall(itemId) ? putOnWall(point, itemId) : super.addCell(point, itemId);
    }

    /**
     * A bought expansion item (reward type expand board) is the board's new size, with walls grown
     * to it, not a thing on the board.
     */
    @Override
    public Cell unstore(Vertex point, int itemId) {
        // Same routing as addCell, for an item taken out of storage.
        return Item.loadById(itemId).isGroundTile() ? replaceGround(point, itemId) : onWall(itemId) ? putOnWall(point, itemId) : super.unstore(point, itemId);
    }

    /** A wall decoration or wall tile: it goes onto a wall. */
    public static boolean onWall(int itemId) {
        Item item = Item.loadById(itemId);
        return item.isWallDecoration() || item.isWallTile();
    }

    /** A floor tile lies under what stands on its tile: it takes no room. */
    @Override
    public boolean intersectsAtPoint(Cell cell, Vertex point, Item item) {
        // A ground tile never collides, whether it stands on the board or is the one being placed.
        return !cell.getItem().isGroundTile() && !item.isGroundTile() && super.intersectsAtPoint(cell, point, item);
    }

    /**
     * A tile of its wall for a wall tile, a free one for a wall decoration: the x wall's tiles are
     * the points (i, 0), the z wall's (0, i), and the item's rotation names its wall
     * (wallTypeForItemRotation).
     */
    @Override
    public boolean canPlaceOnWall(Vertex point, int itemId, int wallType) {
        Item item = Item.loadById(itemId);
        Wall wall = wall(wallType);
        // On the X wall, point (3,0,0) gives index 3. (3,0,1) also gives 3 but fails the wallPoint
        // check, because the other coordinate must be 0.
        int index = (int) (wallType == Wall.WALL_TYPE_X ? point.x : point.z);
        // A wall tile may replace an occupied slot. A decoration needs a slot whose decoration id
        // is 0.
        return item != null && onWall(itemId) && wallTypeForItemRotation(item.getRotation()) == wallType
                && point.equals(wallPoint(wallType, index)) && wall != null && wall.hasItemAt(index) && (item.isWallTile() || wall.getDecorationItemId(index) == 0);
    }

    /** The wall decoration seen at screen point p, as a cell (off the board) at its wall point, or null. */
    public Cell wallDecorationAtScreenPoint(CGPoint p) {
        int[] tile = Board.currentBoard().wallTileAtScreenPoint(p);
        // tile[0] is the wall type and tile[1] the index along that wall.
        int itemId = tile == null ? 0 : wall(tile[0]).getDecorationItemId(tile[1]);
        // The cell is built for the call only and is never added to the board.
        return itemId > 0 ? cellAt(wallPoint(tile[0], tile[1]), itemId) : null;
    }

    /** The decoration, turned to the wall, as a cell on that wall's tile; null when it may not go there. */
    public Cell wallCell(int wallType, int index, int itemId) {
        // The item is turned to face the wall first, so that canPlaceOnWall's rotation check can
        // pass.
        Item item = Item.loadById(Item.loadById(itemId).getRotatedItemId(getItemRotationForWallType(wallType)));
        Vertex point = wallPoint(wallType, index);
        return item != null && canPlaceOnWall(point, item.id, wallType) ? cellAt(point, item.id) : null;
    }

    /**
     * Puts a wall decoration on its wall, or a wall tile in place of the one there under its
     * decoration (event rw): a stored one is used, else it is bought (the event's "charged", which
     * the server works out the same way).
     */
    private Cell putOnWall(Vertex point, int itemId) {
        Item item = Item.loadById(itemId);
        int wallType = wallTypeForItemRotation(item.getRotation());
        // Storage and buying use the unrotated id, the one stored items are keyed by.
        if (!canPlaceOnWall(point, itemId, wallType) || !canUnstoreOrBuyItemId(item.getUnrotatedItemId())) {
            return null;
        }
        int index = (int) (wallType == Wall.WALL_TYPE_X ? point.x : point.z);
        // The returned value is the event's "charged" flag.
        boolean charged = unstoreOrBuyItemId(item.getUnrotatedItemId());
        ChangeEvent event;
        if (wallType == Wall.WALL_TYPE_X) {
            ChangeEvent.ReplaceWallx replace = new ChangeEvent.ReplaceWallx();
            replace.x = index;
            replace.itemId = itemId;
            replace.charged = charged;
            event = replace;
        } else {
            ChangeEvent.ReplaceWallz replace = new ChangeEvent.ReplaceWallz();
            replace.z = index;
            replace.itemId = itemId;
            replace.charged = charged;
            event = replace;
        }
        event.time = GameContext.instance().now();
        GameContext.instance().addChangeEvent(event);
        Wall wall = wall(wallType);
        // The slot holds a tile and a decoration. A wall tile replaces the tile and keeps the
        // decoration; a decoration keeps the tile.
        wall.setItem(item.isWallTile() ? itemId : wall.getItemId(index), item.isWallTile() ? wall.getDecorationItemId(index) : itemId, index);
        wallsChanged();
        return cellAt(point, itemId);
    }

    /**
     * Lays the floor tile on the tile at the point in place of the one there, under what stands on
     * it (event rg): a stored one is used, else it is bought.
     */
    private Cell replaceGround(Vertex point, int itemId) {
        if (!canOccupyCell(point, itemId, null) || !canUnstoreOrBuyItemId(itemId)) {
            return null;
        }
        ChangeEvent.ReplaceGround event = new ChangeEvent.ReplaceGround();
        // Grid to board units: point (2,5) becomes (240,600). The cast truncates before the
        // multiply, so 2.7 also gives 240.
        event.x = (int) point.x * 120;
        event.z = (int) point.z * 120;
        event.itemId = itemId;
        event.charged = unstoreOrBuyItemId(itemId);
        event.time = GameContext.instance().now();
        GameContext.instance().addChangeEvent(event);
        Cell ground = null;
        for (Cell cell : Board.currentBoard().getCells()) {
            // When several ground cells share the spot, the last one in cell order is kept.
            ground = cell.getItem().isGroundTile() && cell.x == event.x && cell.z == event.z ? cell : ground;
        }
        if (ground == null) {
            // A spot without a ground cell yet gets a new one on the board.
            ground = new Cell(event.x, event.z, itemId, 0);
            Board.currentBoard().addCell(ground);
        }
        ground.setItemId(itemId);
        ground.refreshView();
        return ground;
    }

    private void takeOffWall(Cell cell, ChangeEvent event) {
        event.time = GameContext.instance().now();
        GameContext.instance().addChangeEvent(event);
        Wall wall = wall(wallType(cell));
        // Only the decoration is removed; the wall tile stays. Cell x 360 gives index 3.
        wall.setItem(wall.getItemId(wallIndex(cell)), 0, wallIndex(cell));
        // The controller must not keep selected a cell that is no longer on the wall.
        if (GameController.instance().selectedCell == cell) {
            GameController.instance().setSelectedCell(null);
        }
        wallsChanged();
    }

    /** The walls are drawn again, and their doors and the walking grid worked out again. */
    private void wallsChanged() {
        walls().refreshView();
        Board.currentBoard().refreshPathFindingInfo();
    }

    private WallFeature walls() {
        return (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
    }

    private Wall wall(int wallType) {
        return wallType == Wall.WALL_TYPE_X ? walls().wallx() : walls().wallz();
    }

    private static Vertex wallPoint(int wallType, int index) {
        return wallType == Wall.WALL_TYPE_X ? Vertex.make(index, 0, 0) : Vertex.make(0, 0, index);
    }

    private int wallType(Cell cell) {
        return wallTypeForItemRotation(cell.getItem().getRotation());
    }

    private int wallIndex(Cell cell) {
        // Integer division: a coordinate of 250 gives index 2.
        return wallType(cell) == Wall.WALL_TYPE_X ? cell.x / 120 : cell.z / 120;
    }

    private static Cell cellAt(Vertex point, int itemId) {
        return new Cell((int) point.x * 120, (int) point.z * 120, itemId, 0);
    }

    /** A new cell is shown at once. */
    @Override
    public void cellAdded(Cell cell, int now) {
        Item item = cell.getItem();
        Board board = Board.currentBoard();
        // An expansion item never stays on the board. Width and height only grow, and each wall is
        // extended to the new size in tiles (size / 120).
        if (item.rewardType == Item.ITEM_REWARD_TYPE_EXPAND_BOARD) {
            removeCellFromBoard(cell);
            board.width = Math.max(board.width, item.rewardValue);
            board.height = Math.max(board.height, item.rewardValue2);
            board.userExpansionsChanged = true;
            WallFeature walls = (WallFeature) board.boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
            walls.wallx().addExpandedWalls(board.width / 120);
            walls.wallz().addExpandedWalls(board.height / 120);
            walls.refreshView();
            GameController.instance().expansionUpdated();
            board.getLand().associatedViewDirty = true;
            board.getLand().refreshView();
            OnBoardExpansion.instance().refreshView();
            QuestManager.instance().haveExpansion();
        } else {
            cell.refreshView();
        }
        // The walking grid is rebuilt after both kinds of addition.
        board.refreshPathFindingInfo();
    }

    @Override
    public void cellMoved(Cell cell, int now) {
        Board.currentBoard().refreshPathFindingInfo();
    }

    @Override
    public void cellUnstored(Cell cell, int now) {
        cell.refreshView();
        Board.currentBoard().refreshPathFindingInfo();
    }

    /** A cell taken off the board is no longer shown. */
    @Override
    public void cellStored(Cell cell, int now) {
        cell.clearAssociatedView();
        Board.currentBoard().refreshPathFindingInfo();
    }

    @Override
    public void cellSold(Cell cell, int now) {
        cell.clearAssociatedView();
        Board.currentBoard().refreshPathFindingInfo();
    }
}
