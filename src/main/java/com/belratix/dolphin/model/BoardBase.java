/*
 * Keeps a board's cells in one list and answers queries over it: lookup by coordinates, exact
 * point or item id, footprint hit tests, and picking the cell under a screen point by casting a
 * camera ray against billboard views. The board's reach is its base size joined with the user's
 * completed expansions. boundingBox caches that union until userExpansionsChanged is set again,
 * and isOnBoard and updateRoadCells read it. The serialized setters refill cells and expansions.
 * updateRoadCells turns the road and river layout into per-cell neighbor bitmasks, and the view
 * methods push refreshes either to cells or to the per-type board features.
 */
package com.belratix.dolphin.model;

import android.graphics.Point;
import android.graphics.RectF;
import android.util.Pair;

import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Citizen;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveScene;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BoardBase {
    public static final int BoardTypeCommunity = 3;
    public static final int BoardTypeHome = 1;
    public static final int BoardTypeNeighbor = 2;
    public static final int BoardTypeRpgArea = 5;
    public static final int BoardTypeTreasureIsland = 4;
    public static final int CurrentWeatherDay = 0;
    public static final int CurrentWeatherNight = 1;
    protected static Board currentBoard = null;
    public String background;
    /**
     * Valid only while userExpansionsChanged is false; boundingBox rebuilds it otherwise.
     */
    private Rect cachedBoundingBox;
    public Map<String, Citizen> citizens;
    public int height;
    public int weather;
    public int width;
    /**
     * Every lookup below is a linear scan of this list, and the first match in list order wins.
     */
    protected List<Cell> cells = new LinkedList();
    public boolean hasLoaded = false;
    protected boolean isReady = false;
    /**
     * Holds one feature per type; adding a second feature of the same type replaces the first.
     */
    private Map<BoardFeature.FeatureType, BoardFeature> boardFeatures = new HashMap();
    /**
     * Starts true so the first boundingBox call computes the box. Any change to userExpansions, or
     * to an expansion's completion, must set it again, or the stale cached box keeps being
     * returned.
     */
    public boolean userExpansionsChanged = true;
    /**
     * Keyed by the expansion id written as a decimal string, as userExpansion(int) looks it up.
     */
    public StormHashMap userExpansions = new StormHashMap();

    /**
     * Adjacent means sharing part of an edge: a vertical edge with overlapping y ranges, or a
     * horizontal edge with overlapping x ranges. Touching only at a corner is not adjacent. For
     * example, (0,0,10,10) and (5,10,10,10) meet on y=10, and their x ranges 0..10 and 5..15
     * overlap, so the result is true; (0,0,10,10) and (10,10,5,5) give false.
     */
    public static boolean rectAdjacentRect(Rect rect, Rect otherRect) {
        boolean adjacent = true;
        if (rect.x + rect.width != otherRect.x && rect.x != otherRect.x + otherRect.width) {
            if (rect.y + rect.height != otherRect.y && rect.y != otherRect.y + otherRect.height) {
                adjacent = false;
            } else if (!(rect.x < otherRect.x + otherRect.width && rect.x + rect.width > otherRect.x)) {
                adjacent = false;
            }
        } else if (rect.y >= otherRect.y + otherRect.height || rect.y + rect.height <= otherRect.y) {
            adjacent = false;
        }
        return adjacent;
    }

    public PathFinder pathFinder() {
        return null;
    }

    /**
     * Tests the vertex's x and z against the rect as they are, with no grid-to-pixel scaling, so
     * both must be in the same units. RectF counts the left and top edges as inside and the right
     * and bottom edges as outside.
     */
    public static boolean rectContainsPoint(Rect rect, Vertex point) {
        RectF rectF = new RectF(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
        return rectF.contains(point.x, point.z);
    }

    /**
     * RectF.intersect shrinks rect1 in place, but rect1 is a local copy, so the arguments are
     * untouched. Rects that only share an edge do not count as intersecting.
     */
    public static boolean rectIntersectsRect(Rect rect, Rect otherRect) {
        RectF rect1 = new RectF(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
        RectF rect2 = new RectF(otherRect.x, otherRect.y, otherRect.x + otherRect.width, otherRect.y + otherRect.height);
        return rect1.intersect(rect2);
    }

    /**
     * RectF containment includes equal edges, so a zero-size rect lying on the far edge of the
     * outer rect still counts as contained. An empty outer rect contains nothing.
     */
    public static boolean rectContainsRect(Rect rect, Rect otherRect) {
        RectF rect1 = new RectF(rect.x, rect.y, rect.x + rect.width, rect.y + rect.height);
        RectF rect2 = new RectF(otherRect.x, otherRect.y, otherRect.x + otherRect.width, otherRect.y + otherRect.height);
        return rect1.contains(rect2);
    }

    /**
     * Returns the live list, not a copy, so callers that add or remove through it change the
     * board.
     */
    public List<Cell> getCells() {
        return this.cells;
    }

    public void addCell(Cell cell) {
        this.cells.add(cell);
    }

    public void removeCell(Cell cell) {
        this.cells.remove(cell);
    }

    /**
     * The old list is cleared before it is replaced, so anyone still holding it sees it emptied.
     * Passing the list that getCells returned therefore leaves the board with no cells.
     */
    public void setCells(List<Cell> newCells) {
        if (this.cells != null) {
            this.cells.clear();
        }
        this.cells = newCells;
    }

    /**
     * Matches y against the cell's z field. Both coordinates must be equal to the stored values
     * exactly; the method returns null when no cell matches.
     */
    public Cell getCell(int x, int y) {
        Cell cell;
        Iterator<Cell> it = this.cells.iterator();
        while (true) {
            if (!it.hasNext()) {
                cell = null;
                break;
            }
            Cell existingCell = it.next();
            if (x == existingCell.x && y == existingCell.z) {
                cell = existingCell;
                break;
            }
        }
        return cell;
    }

    /**
     * Converts grid units to pixels and probes a 0.5-pixel square against each cell's item
     * footprint. For example, point (2, 3) probes from (240, 360). It assumes every cell has an
     * item. The floor tiles under what stands there are left out.
     */
    public Cell getCell(Vertex point) {
        Cell cell = null;
        float x = point.x * Vertex.PIXELS_PER_GRID;
        float y = point.z * Vertex.PIXELS_PER_GRID;
        RectF newItemRect = new RectF(x, y, x + 0.5f, 0.5f + y);
        Iterator<Cell> it = this.cells.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Cell existingCell = it.next();
            Item existingItem = existingCell.getItem();
            // RectF.intersects is strict on both sides, so each footprint is half-open. With a
            // width of 120, a probe at cell.x matches, but a probe at cell.x + 120 does not. Where
            // footprints overlap, the earlier cell in the list wins.
            if (!existingItem.isGroundTile() && newItemRect.intersects(existingCell.x, existingCell.z, existingCell.x + existingItem.width, existingCell.z + existingItem.height)) {
                cell = existingCell;
                break;
            }
        }
        return cell;
    }

    /**
     * Reads Board.currentBoard() rather than this board. It collects billboard hits from every
     * cell view, the cursor's attached cell, the cursor's own view and the cell awaiting move
     * confirmation. It then takes the last hit after sorting with the scene's billboard
     * comparator. A hit on the cursor is redirected to the cell it carries. The owner's model must
     * be a Cell or null, or the final cast throws.
     */
    static Cell sceneSelectAtScreenPoint(CGPoint p) {
        Point point = new Point();
        float retainedScale = 1.0f;
        // The scale is 1, so this only truncates the screen coordinates to whole pixels for the
        // camera ray.
        point.set((int) (p.x * retainedScale), (int) (retainedScale * p.y));
        Line screenRay = DriveEngine.currentScene.camera.getRay(point);
        List<BillboardPrimitive> billBoardsHit = new LinkedList<>();
        for (Cell cell : Board.currentBoard().getCells()) {
            if (cell.associatedView() != null) {
                cell.associatedView().intersectsWithRay(screenRay, billBoardsHit);
            }
        }
        Cursor cursor = Cursor.instance();
        Cell cellToSelectInAttachedToCursor = cursor.getAttachedCell();
        if (cellToSelectInAttachedToCursor != null && cellToSelectInAttachedToCursor.associatedView() != null) {
            cellToSelectInAttachedToCursor.associatedView().intersectsWithRay(screenRay, billBoardsHit);
        }
        if (Cursor.instance().associatedView() != null) {
            Cursor.instance().associatedView().intersectsWithRay(screenRay, billBoardsHit);
        }
        ConfirmModel confirmModel = ConfirmModel.instance();
        Cell cellBeingMovedToConfirmMove = confirmModel.getAttachedCell();
        if (cellBeingMovedToConfirmMove != null && cellBeingMovedToConfirmMove.associatedView() != null) {
            cellBeingMovedToConfirmMove.associatedView().intersectsWithRay(screenRay, billBoardsHit);
        }
        if (billBoardsHit.size() == 0) {
            return null;
        }
        Collections.sort(billBoardsHit, DriveScene.billBoardComparator);
        BillboardPrimitive primmIntersected = billBoardsHit.get(billBoardsHit.size() - 1);
        DriveModel selectedModel = null;
        if (primmIntersected.owner != null) {
            selectedModel = primmIntersected.owner.model;
        }
        if (selectedModel == Cursor.instance()) {
            selectedModel = Cursor.instance().getAttachedCell();
        }
        return (Cell) selectedModel;
    }

    public static Cell selectAtScreenPoint(CGPoint screenPoint) {
        Cell cell = null;
        Cell hitCell = sceneSelectAtScreenPoint(screenPoint);
        if (hitCell != null) {
            cell = hitCell;
        } else {
            // When no billboard was hit, the method falls back to the world point under the screen
            // point. If the cursor carries a cell standing exactly there, that cell is chosen.
            // Otherwise the footprint probe is used, and cells whose item is virtual are rejected.
            Vertex p = DriveEngine.currentScene.worldPointFromScreenPoint(screenPoint);
            Cell tempCellCursor = Cursor.instance().getAttachedCell();
            if (tempCellCursor == null || !p.equals(tempCellCursor.getPoint())) {
                Cell cellAtPoint = Board.currentBoard().getCell(p);
                if (cellAtPoint != null && cellAtPoint.getItem() != null && !cellAtPoint.getItem().isVirtual()) {
                    cell = cellAtPoint;
                }
            } else {
                cell = tempCellCursor;
            }
        }
        return cell;
    }

    public Cell getExactCell(Vertex point) {
        Cell cell;
        Iterator<Cell> it = this.cells.iterator();
        while (true) {
            if (!it.hasNext()) {
                // Without resetting to null here, a search with no match would return the last
                // cell scanned instead of null.
                cell = null;
                break;
            }
            cell = it.next();
            if (cell.getPoint().equals(point)) {
                break;
            }
        }
        return cell;
    }

    /**
     * Compares the raw itemId, so a rotated variant of the same item does not match.
     * firstCellWithItemId normalizes rotation instead.
     */
    public Cell getExactCell(Vertex point, int itemId) {
        Cell cell = null;
        Iterator<Cell> it = this.cells.iterator();
        while (true) {
            if (it.hasNext()) {
                Cell existingCell = it.next();
                if (existingCell.getPoint().equals(point) && existingCell.itemId == itemId) {
                    cell = existingCell;
                    break;
                }
            } else {
                break;
            }
        }
        return cell;
    }

    public Cell getExactCell(int x, int z, int itemId) {
        Cell cell = null;
        Iterator<Cell> it = this.cells.iterator();
        while (true) {
            if (it.hasNext()) {
                Cell existingCell = it.next();
                if (existingCell.x == x && existingCell.z == z && existingCell.itemId == itemId) {
                    cell = existingCell;
                    break;
                }
            } else {
                break;
            }
        }
        return cell;
    }

    /**
     * Both the requested id and each cell's item id are reduced to the unrotated id, so a cell
     * holding any rotation of the item matches.
     */
    public Cell firstCellWithItemId(int itemId) {
        Item item = Item.loadById(itemId);
        int unrotatedItemId = item.getUnrotatedItemId();
        Cell cell = null;
        Iterator<Cell> it = this.cells.iterator();
        while (true) {
            if (it.hasNext()) {
                Cell existingCell = it.next();
                if (existingCell.getItem().getUnrotatedItemId() == unrotatedItemId) {
                    cell = existingCell;
                    break;
                }
            } else {
                break;
            }
        }
        return cell;
    }

    public boolean isOnLeftEdgeOfBoard(Vertex p) {
        // Exact float equality against height divided by PIXELS_PER_GRID. With 120 pixels per grid
        // unit and a height of 1200, only z == 10 matches.
        return p.z == ((float) this.height) / Vertex.PIXELS_PER_GRID;
    }

    public boolean isOnRightEdgeOfBoard(Vertex p) {
        return p.x == ((float) this.width) / Vertex.PIXELS_PER_GRID;
    }

    /**
     * A zero-size item reduces the test to the point itself. Containment includes equal edges, so
     * a point on the board's far edge counts as on the board.
     */
    public boolean isOnBoard(Vertex point) {
        Item item = new Item();
        item.width = 0;
        item.height = 0;
        return isOnBoard(point, item);
    }

    public boolean isOnBoard(Vertex point, Item existingItem) {
        // The position is scaled to pixels, while the item's width and height are used as they
        // stand, in the same pixel units that getCell uses for footprints. A null item becomes a
        // zero-size rect.
        Rect rectForItem = new Rect(point.x * Vertex.PIXELS_PER_GRID, point.z * Vertex.PIXELS_PER_GRID, existingItem == null ? 0.0f : existingItem.width, existingItem == null ? 0.0f : existingItem.height);
        Rect currentBoardRect = boundingBox();
        if (!Board.rectContainsRect(currentBoardRect, rectForItem)) {
            return false;
        }
        // With block expansion on, an item is also rejected if it overlaps any configured
        // expansion that the user has not completed, including expansions not started. Overlap is
        // strict, so an item that only touches such an area passes. Each map key must parse as an
        // int, or this throws NumberFormatException.
        if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION")) {
            GameContext context = GameContext.instance();
            StormHashMap expansionMap = context.expansions;
            if (expansionMap != null) {
                for (String key : expansionMap.keySet()) {
                    Expansion e = (Expansion) expansionMap.get(key);
                    int id = Integer.valueOf(key).intValue();
                    UserExpansion ue = userExpansion(id);
                    if ((ue == null || !ue.isComplete()) && rectIntersectsRect(rectForItem, e.rect())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public boolean isValidWallPoint(Vertex point) {
        return false;
    }

    boolean extendedCGRectContainsPoint(Rect rect, CGPoint p) {
        // Grows the width and height by one unit before the test, so points on the original right
        // or bottom edge can still count as contained.
        Rect biggerRect = new Rect(rect.x, rect.y, rect.width + 1.0f, rect.height + 1.0f);
        return biggerRect.contains(p);
    }

    /**
     * Covers the base board only; boundingBox adds the completed expansions.
     */
    public Rect rect() {
        return new Rect(0, 0, this.width, this.height);
    }

    /**
     * Returns the union of the base board and all completed expansions. For example, a 1200×1200
     * board plus a completed expansion at x=1200 with width 480 gives maxX 1680, so the result is
     * Rect(0, 0, 1680, 1200). The flag is cleared even when block expansion is off. Changing width
     * or height alone does not refresh the cache.
     */
    public Rect boundingBox() {
        Rect rect;
        int minX = 0;
        int minZ = 0;
        int maxX = this.width;
        int maxZ = this.height;
        if (!this.userExpansionsChanged) {
            rect = this.cachedBoundingBox;
        } else {
            if (ConfigManager.instance().boolValue("USE_BLOCK_EXPANSION") && this.userExpansions != null) {
                for (String key : this.userExpansions.keySet()) {
                    UserExpansion ue = (UserExpansion) this.userExpansions.get(key);
                    if (ue.isComplete()) {
                        Expansion e = ue.expansion();
                        minX = Math.min(minX, e.x);
                        minZ = Math.min(minZ, e.z);
                        maxX = Math.max(e.x + e.width, maxX);
                        maxZ = Math.max(e.z + e.height, maxZ);
                    }
                }
            }
            this.userExpansionsChanged = false;
            this.cachedBoundingBox = new Rect(minX, minZ, maxX, maxZ);
            rect = this.cachedBoundingBox;
        }
        return rect;
    }

    /**
     * Counts how many areas hold both endpoints: the base board and each completed expansion, each
     * tested with the one-unit extended containment. Exactly one such area means the segment lies
     * on the outer rim. A segment on the seam between the base board and a touching expansion is
     * held by both, so it returns false. So does a segment that no area holds.
     */
    public boolean isLineSegmentOnBoardPeripheral(Vertex point1, Vertex point2) {
        boolean onPeriphery = false;
        CGPoint p1 = new CGPoint(point1.x * Vertex.PIXELS_PER_GRID, point1.z * Vertex.PIXELS_PER_GRID);
        CGPoint p2 = new CGPoint(point2.x * Vertex.PIXELS_PER_GRID, point2.z * Vertex.PIXELS_PER_GRID);
        int timesInRect = 0;
        if (extendedCGRectContainsPoint(rect(), p1) && extendedCGRectContainsPoint(rect(), p2)) {
            timesInRect = 1;
        }
        if (this.userExpansions != null && this.userExpansions.values() != null) {
            for (Object userExpansionObj : this.userExpansions.values()) {
                UserExpansion userExpansion = (UserExpansion) userExpansionObj;
                if (userExpansion.isComplete()) {
                    Expansion expansion = userExpansion.expansion();
                    if (extendedCGRectContainsPoint(expansion.rect(), p1) && extendedCGRectContainsPoint(expansion.rect(), p2)) {
                        timesInRect++;
                    }
                    // This exits as soon as a second area holds the segment; later expansions
                    // cannot change the answer.
                    if (timesInRect >= 2) {
                        return false;
                    }
                }
            }
        }
        if (timesInRect == 1) {
            onPeriphery = true;
        }
        return onPeriphery;
    }

    public Cell targetCellAtPoint(Vertex placePoint, int selectedItemId) {
        Item item = Item.loadById(selectedItemId);
        // For fences, a cell must match both the exact point and the item id. Every other item
        // uses the footprint probe, which ignores the id.
        return item == null || !item.isFence() ? getCell(placePoint) : getExactCell(placePoint, selectedItemId);
    }

    /**
     * The format is cells separated by ';' and fields by ','. The fields are x,z,itemId,startTime,
     * then optional flags, then optional secondaryItemId,state. Entries with fewer than 4 fields
     * are dropped. A non-numeric field throws.
     */
    public void setSerializedCells(String serCells) {
        // The list is cleared in place, so references obtained earlier from getCells see the new
        // contents.
        this.cells.clear();
        for (String serializedCell : serCells.split(";")) {
            String[] cellComponents = serializedCell.split(",");
            if (cellComponents.length >= 4) {
                int x = new Integer(cellComponents[0]).intValue();
                int z = new Integer(cellComponents[1]).intValue();
                int itemId = new Integer(cellComponents[2]).intValue();
                int startTime = new Integer(cellComponents[3]).intValue();
                int secondaryItemId = 0;
                int state = 0;
                int flags = 0;
                if (cellComponents.length >= 5) {
                    flags = new Integer(cellComponents[4]).intValue();
                    // A sixth field on its own is ignored; secondaryItemId and state are read only
                    // when all seven fields are present. For example, "120,240,5,0,1" yields flags
                    // 1 with secondaryItemId and state left at 0.
                    if (cellComponents.length >= 7) {
                        secondaryItemId = new Integer(cellComponents[5]).intValue();
                        state = new Integer(cellComponents[6]).intValue();
                    }
                }
                Cell cell = new Cell(x, z, itemId, secondaryItemId, state, startTime, flags);
                this.cells.add(cell);
            }
        }
    }

    /**
     * Each entry is "expansionId,order", and a repeated id replaces the earlier entry. An entry
     * with fewer than two fields, or with a non-numeric field, throws. The map has already been
     * cleared by then, and the flag below is not set.
     */
    public void setSerializedUserExpansions(String serializedExpansions) {
        this.userExpansions.clear();
        for (String str : serializedExpansions.split(";")) {
            String[] parts = str.split(",");
            int expansionId = Integer.valueOf(parts[0]).intValue();
            int order = Integer.valueOf(parts[1]).intValue();
            UserExpansion userExpansion = UserExpansion.userExpansion(expansionId, order);
            this.userExpansions.put(String.valueOf(expansionId), userExpansion);
        }
        this.userExpansionsChanged = true;
    }

    /**
     * Runs in two passes. The first pass marks, at each axis neighbor position of every road or
     * river cell, one bit saying from which side that cell touches it. The second pass copies each
     * cell's own entry into its mask. Roads and rivers use separate maps, so a road beside a river
     * sets no bits on either.
     */
    public void updateRoadCells() {
        int[] dxdy;
        StormHashMap roadsDict = new StormHashMap();
        StormHashMap riversDict = new StormHashMap();
        for (Cell cell : this.cells) {
            // Masks are reset on every cell first, so cells that are neither road nor river end
            // with 0.
            cell.roadNeighbors = 0;
            cell.riverNeighbors = 0;
            StormHashMap currentDict = null;
            if (cell.isRoad()) {
                currentDict = roadsDict;
            } else if (cell.isRiver()) {
                currentDict = riversDict;
            }
            if (currentDict != null) {
                if (AppBase.RPG_STORY()) {
                    dxdy = new int[]{-2, 2};
                } else {
                    dxdy = new int[]{-1, 1};
                }
                // These loops give the four axis offsets (0,+d), (0,−d), (−d,0) and (+d,0), where
                // d is 120 normally and 240 in RPG story mode.
                for (int i = 0; i < 2; i++) {
                    for (int j = 0; j < 2; j++) {
                        int dx = dxdy[j] * 120 * i;
                        int dy = dxdy[j] * 120 * (i - 1);
                        int neighborX = cell.x + dx;
                        int neighborY = cell.z + dy;
                        Rect currentBoardRect = boundingBox();
                        // Neighbors outside 0 to the box size minus one grid unit are skipped.
                        // With a 1200-wide box, x may run from 0 to 1080.
                        if (neighborX >= 0 && neighborX <= currentBoardRect.width - Vertex.PIXELS_PER_GRID && neighborY >= 0 && neighborY <= currentBoardRect.height - Vertex.PIXELS_PER_GRID) {
                            // Keys are the position as "XxZ", for example "240x120", matching the
                            // lookup in the second pass.
                            String key = neighborX + "x" + neighborY;
                            int c = currentDict.getInt(key);
                            // The bit index describes where the neighbor lies relative to the
                            // current cell, so the receiving cell learns the opposite side. For
                            // example, a road at (120,0) writes bit 1 into "0x0", which tells the
                            // cell at (0,0) that a road lies on its +x side.
                            currentDict.put(key, new Integer(c | (1 << getIndex(cell, neighborX, neighborY))));
                        }
                    }
                }
            }
        }
        for (Cell cell : this.cells) {
            if (cell.isRoad() || cell.isRiver()) {
                String key = cell.x + "x" + cell.z;
                if (cell.isRoad()) {
                    cell.roadNeighbors = roadsDict.getInt(key);
                } else if (cell.isRiver()) {
                    cell.riverNeighbors = riversDict.getInt(key);
                }
            }
        }
    }

    /**
     * Probes a 0.5-pixel square one item size beyond each side of the target: 0 is +z, 1 is +x, 2
     * is −z and 3 is −x. It collects the side indices where any road footprint covers the probe.
     * For a 120-wide item at grid (2,3), the probes sit at (240,480), (360,360), (240,240) and
     * (120,360). The sorted list can hold a side twice if two roads overlap a probe.
     */
    public List<Integer> neighborRoadCellsRotation(Cell targetCell) {
        Vertex point = targetCell.getPoint();
        float imageWidth = targetCell.getItem().width / Vertex.PIXELS_PER_GRID;
        float imageHeight = targetCell.getItem().height / Vertex.PIXELS_PER_GRID;
        float rx = point.x * Vertex.PIXELS_PER_GRID;
        float ry = point.z * Vertex.PIXELS_PER_GRID;
        RectF rect1 = new RectF(rx, (imageHeight + point.z) * Vertex.PIXELS_PER_GRID, rx + 0.5f, (imageHeight + point.z) * Vertex.PIXELS_PER_GRID + 0.5f);
        RectF rect2 = new RectF((imageWidth + point.x) * Vertex.PIXELS_PER_GRID, ry, (imageWidth + point.x) * Vertex.PIXELS_PER_GRID + 0.5f, ry + 0.5f);
        RectF rect3 = new RectF(rx, (point.z - imageHeight) * Vertex.PIXELS_PER_GRID, rx + 0.5f, ((point.z - imageHeight) * Vertex.PIXELS_PER_GRID) + 0.5f);
        RectF rect4 = new RectF((point.x - imageWidth) * Vertex.PIXELS_PER_GRID, ry, ((point.x - imageWidth) * Vertex.PIXELS_PER_GRID) + 0.5f, ry + 0.5f);
        ArrayList sides = new ArrayList();
        for (Cell cell : this.cells) {
            if (cell.isRoad()) {
                Item item = cell.getItem();
                if (rect1.intersects(cell.x, cell.z, cell.x + item.width, cell.z + item.height)) {
                    sides.add(0);
                }
                if (rect2.intersects(cell.x, cell.z, cell.x + item.width, cell.z + item.height)) {
                    sides.add(1);
                }
                if (rect3.intersects(cell.x, cell.z, cell.x + item.width, cell.z + item.height)) {
                    sides.add(2);
                }
                if (rect4.intersects(cell.x, cell.z, cell.x + item.width, cell.z + item.height)) {
                    sides.add(3);
                }
            }
        }
        Collections.sort(sides);
        return sides;
    }

    /**
     * x is compared first, so the z comparison decides only for purely vertical offsets. Left
     * gives 1, right 3, lower z 0, and anything else 2.
     */
    private int getIndex(Cell thisCell, int neighborX, int neighborY) {
        if (neighborX < thisCell.x) {
            return 1;
        }
        if (neighborX > thisCell.x) {
            return 3;
        }
        if (neighborY < thisCell.z) {
            return 0;
        }
        return 2;
    }

    /**
     * Does nothing until the app has loaded, then refreshes only cells whose item reports that its
     * frame updates.
     */
    public void checkForUpdatedFrame() {
        if (AppBase.hasLoaded) {
            for (Cell cell : this.cells) {
                Item item = cell.getItem();
                if (item.updatesFrame()) {
                    cell.refreshView();
                }
            }
        }
    }

    public void addToWorld() {
        for (Cell cell : this.cells) {
            cell.refreshView();
        }
    }

    public void removeFromWorld() {
        for (Cell cell : this.cells) {
            cell.clearAssociatedView();
        }
    }

    public void refreshAll() {
        for (Cell cell : this.cells) {
            cell.refreshView();
        }
    }

    public void prepare() {
        if (!this.isReady) {
            this.isReady = true;
        }
    }

    /**
     * Refreshes the board features only; refreshAll and addToWorld are the ones that refresh the
     * cells.
     */
    public void refreshView() {
        for (BoardFeature feature : this.boardFeatures.values()) {
            feature.refreshView();
        }
    }

    public void clearAssociatedView() {
        for (BoardFeature feature : this.boardFeatures.values()) {
            feature.clearAssociatedView();
        }
    }

    /**
     * Keeps the view hit nearest to the ray's start, with a fresh vertex for each cell as the out
     * parameter. With no hit, the pair is (null, 0), so check the cell before trusting the
     * distance.
     */
    public Pair<Cell, Float> getBestCell(Line screenRay) {
        float retainedBestDistance = 0.0f;
        Cell cell = null;
        for (Cell boardCell : this.cells) {
            Vertex intersectionPoint = Vertex.make();
            if (boardCell.associatedView() != null && boardCell.associatedView().intersectsWithRay(screenRay, intersectionPoint)) {
                float distance = intersectionPoint.distance(screenRay.start);
                if (cell == null || distance < retainedBestDistance) {
                    cell = boardCell;
                    retainedBestDistance = distance;
                }
            }
        }
        return Pair.create(cell, new Float(retainedBestDistance));
    }

    public void dealloc() {
    }

    /**
     * Tags only the cells in the list right now; cells added later keep whatever type they carry.
     */
    public void setCellsToBoardType(CurrentBoardType boardTypeCurrent) {
        for (Cell cell : this.cells) {
            cell.cellBoardType = boardTypeCurrent;
        }
    }

    public void setGroundFlags(int x, int y) {
    }

    public boolean isAdjacentToPath(Cell cell, boolean cached) {
        return true;
    }

    public int completedUserExpansionCount() {
        int count = 0;
        for (Object userExpansionObj : this.userExpansions.values()) {
            if (((UserExpansion) userExpansionObj).isComplete()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first incomplete expansion met while iterating the map, or null if every one is
     * complete.
     */
    public UserExpansion incompleteUserExpansion() {
        for (Object userExpansionObj : this.userExpansions.values()) {
            UserExpansion ue = (UserExpansion) userExpansionObj;
            if (!ue.isComplete()) {
                return ue;
            }
        }
        return null;
    }

    public UserExpansion userExpansion(int expansionId) {
        return (UserExpansion) this.userExpansions.get(String.valueOf(expansionId));
    }

    /**
     * Picks the configured expansion with the lowest id that the user has no entry for, complete
     * or not. For example, with 1, 2 and 3 configured and the user holding 1, it returns 2. It
     * returns null when the config map is null or every expansion is taken.
     */
    public Expansion nextExpansion() {
        Expansion nextExp = null;
        GameContext context = GameContext.instance();
        StormHashMap expansionMap = context.expansions;
        if (expansionMap != null) {
            for (String key : expansionMap.keySet()) {
                Expansion e = (Expansion) expansionMap.get(key);
                UserExpansion ue = userExpansion(e.id);
                if (ue == null && (nextExp == null || e.id < nextExp.id)) {
                    nextExp = e;
                }
            }
            return nextExp;
        }
        return nextExp;
    }

    /**
     * Counts cells by unrotated item id and skips cells under construction. For example, two cells
     * holding different rotations of one item give a count of 2 under the shared unrotated id.
     */
    public HashMap<Integer, Integer> itemCounts() {
        HashMap<Integer, Integer> dict = new HashMap<>();
        for (Cell cell : this.cells) {
            if (!cell.isUnderConstruction()) {
                Integer unrotatedItemId = Integer.valueOf(cell.getItem().getUnrotatedItemId());
                int count = 1;
                if (dict.containsKey(unrotatedItemId)) {
                    count = 1 + dict.get(unrotatedItemId).intValue();
                }
                dict.put(unrotatedItemId, Integer.valueOf(count));
            }
        }
        return dict;
    }

    public void setupPathfinder() {
    }

    public Cell bank() {
        return null;
    }

    public void reconstructScene() {
    }

    public void addBoardFeature(BoardFeature feature, BoardFeature.FeatureType featureType) {
        this.boardFeatures.put(featureType, feature);
    }

    public BoardFeature boardFeatureForType(BoardFeature.FeatureType featureType) {
        return this.boardFeatures.get(featureType);
    }
}
