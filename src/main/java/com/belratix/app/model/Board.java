package com.belratix.app.model;

import android.graphics.Point;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Line;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.ItemBase;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The restaurant board. It is parsed from the game data's "board" object: width, height,
 * background, weather, serializedCells ("x,z,itemId,startTime[,flags[,secondaryItemId,state]];..."),
 * serializedUserExpansions and the two walls serializedWallx / serializedWallz
 * ("tileItem,decorationItem;..."), which feed its WallFeature. It keeps the walking grid of the
 * customers (one tile per grid unit, furniture solid), the doors, and the dining tables with a
 * chair that customers can reach.
 */
public class Board extends BoardBase {
    /** Grid steps probed around a chair, in rotation order: +z, +x, -z, -x. */
    private static final int[][] SIDES = {{0, 1}, {1, 0}, {0, -1}, {-1, 0}};

    /**
     * Registered as the board's wall feature in the constructor. The wall setters pass straight to
     * it.
     */
    private final WallFeature wallFeature = new WallFeature();
    private final DriveModel land = new DriveModel();
    /**
     * Built on first use and rebuilt by refreshPathFindingInfo.
     */
    private PathFinder pathFinder;
    /**
     * Null until first filled. numberOfTablesWithChairs fills it on demand.
     */
    private List<Cell[]> tablesWithChairs;

    public Board() {
        addBoardFeature(wallFeature, BoardFeature.FeatureType.WALL_FEATURE_TYPE);
    }

    /** The board shown now: always GameContext.board. */
    public static Board currentBoard() {
        // Read fresh on every call. It is null when the context has no board.
        return GameContext.instance().board;
    }

    public void setSerializedWallx(String serializedWallx) {
        wallFeature.setSerializedWallx(serializedWallx);
    }

    public void setSerializedWallz(String serializedWallz) {
        wallFeature.setSerializedWallz(serializedWallz);
    }

    /**
     * The wall tile seen at screen point p as {wall type, index on the wall}, or null. A wall
     * stands above the board's edge, so the camera's ray is cast against the walls' views.
     */
    public int[] wallTileAtScreenPoint(CGPoint p) {
        Line ray = DriveEngine.currentScene.getCameraRay(new Point((int) p.x, (int) p.y));
        // The x wall is tried first, and the first wall hit wins.
        for (Wall wall : new Wall[] {wallFeature.wallx(), wallFeature.wallz()}) {
            List<BillboardPrimitive> hits = new ArrayList<BillboardPrimitive>();
            if (wall != null && wall.associatedView() != null) {
                wall.associatedView().intersectsWithRay(ray, hits);
            }
            if (!hits.isEmpty()) {
                Vertex at = hits.get(0).anchor();
                // The index is the hit's anchor x on an x wall, otherwise its z, truncated to an
                // int.
                return new int[] {wall.getWallType(), (int) (wall.getWallType() == Wall.WALL_TYPE_X ? at.x : at.z)};
            }
        }
        return null;
    }

    /** The ground under the cells. */
    public DriveModel getLand() {
        return land;
    }

    @Override
    public PathFinder pathFinder() {
        if (pathFinder == null) {
            refreshPathFindingInfo();
        }
        return pathFinder;
    }

    public PathFinder getPathFinder() {
        return pathFinder();
    }

    /**
     * Rebuilds the walking grid from the cells, then the doors (a door is blocked by a cell on its
     * tile) and the reachable tables with chairs.
     */
    public void refreshPathFindingInfo() {
        Rect box = boundingBox();
        // Rounded up, so a partial tile still counts. If PIXELS_PER_GRID is 120, a 1300-wide box
        // gives 11 columns.
        int gridWidth = (int) Math.ceil(box.width / Vertex.PIXELS_PER_GRID);
        int gridHeight = (int) Math.ceil(box.height / Vertex.PIXELS_PER_GRID);
        // pathFinder is set before the doors and tables below are worked out, so their
        // pathFinder() calls don't rebuild it.
        pathFinder = new PathFinder(gridWidth, gridHeight);
        for (Cell cell : cells) {
            Item item = cell.getItem();
            if (blocksWalking(cell, item)) {
                // 120 cell units per tile: an x of 360 is tile 3.
                int x0 = cell.x / 120, z0 = cell.z / 120;
                // The footprint rounds up to whole tiles, with at least one. A width of 130 covers
                // 2 tiles; a width of 0 covers 1.
                int x1 = x0 + Math.max(1, (item.width + 119) / 120), z1 = z0 + Math.max(1, (item.height + 119) / 120);
                // Tiles outside the grid are skipped.
                for (int tx = Math.max(0, x0); tx < Math.min(x1, gridWidth); tx++) {
                    for (int tz = Math.max(0, z0); tz < Math.min(z1, gridHeight); tz++) {
                        pathFinder.setMap(tx, tz, true);
                    }
                }
            }
        }
        // Both read the fresh grid, so they must come after it is built.
        wallFeature.refreshDoorsInfo();
        fillTablesWithChairs();
    }

    /** Floor-level items (ground, paths, cleared tiles, wall items) can be walked over. */
    private static boolean blocksWalking(Cell cell, Item item) {
        // A cell with no item never blocks.
        return item != null && cell.itemId != ItemBase.ITEM_ID_CLEARED && !item.isGroundTile() && !item.isGroundLayerItem()
                && !item.isPath() && !item.isRoad() && !item.isVirtual() && !item.isWallTile() && !item.isWallDecoration();
    }

    /** The host table nearest to the point, or null when the board has none. */
    public Cell findClosestHostTable(Vertex point) {
        Cell closest = null;
        // The 0 is never compared: the first host table is always taken.
        float closestDistance = 0;
        for (Cell cell : cells) {
            if (cell.getItem() != null && cell.getItem().isHostTable()) {
                float distance = cell.getPoint().distance(point);
                // Ties keep the earlier cell.
                if (closest == null || distance < closestDistance) {
                    closest = cell;
                    closestDistance = distance;
                }
            }
        }
        return closest;
    }

    /** The dining table beside the chair, looking first where a rotated chair faces. */
    private Cell diningTableNextTo(Cell chair) {
        Vertex point = chair.getPoint();
        int rotation = chair.getItem().getRotation();
        for (int i = 0; i < 4; i++) {
            // The rotation shifts the starting side. Rotation 1 probes +x, -z, -x, then +z.
            int[] side = SIDES[(rotation + i) % 4];
            Cell cell = getCell(Vertex.make(point.x + side[0], 0, point.z + side[1]));
            if (cell != null && cell.getItem().isDiningTable()) {
                return cell;
            }
        }
        return null;
    }

    /** Each chair beside a dining table that a customer can walk to from the door: {chair, table}. */
    public List<Cell[]> tablesWithChairs(Wall.RestaurantDoor door) {
        List<Cell[]> pairs = new ArrayList<Cell[]>();
        Vertex doorLocation = wallFeature.locationForDoor(door);
        for (Cell chair : cells) {
            if (chair.getItem() != null && chair.getItem().isChair()) {
                Cell table = diningTableNextTo(chair);
                // A chair with no path from the door to its tile is left out.
                if (table != null && pathFinder().findPath((int) doorLocation.x, (int) doorLocation.z, chair.x / 120, chair.z / 120, new PathFinder.Path())) {
                    pairs.add(new Cell[]{chair, table});
                }
            }
        }
        return pairs;
    }

    /** Collects the tables with chairs reachable from any usable door, each chair once. */
    public void fillTablesWithChairs() {
        List<Cell[]> pairs = new ArrayList<Cell[]>();
        Set<Cell> chairs = new HashSet<Cell>();
        for (Wall.RestaurantDoor door : wallFeature.doors()) {
            // A blocked door contributes no tables.
            if (!door.isBlocked) {
                for (Cell[] pair : tablesWithChairs(door)) {
                    // A chair reachable from several doors is listed once, with the table found
                    // through the first of those doors.
                    if (chairs.add(pair[0])) {
                        pairs.add(pair);
                    }
                }
            }
        }
        tablesWithChairs = pairs;
    }

    public int numberOfTablesWithChairs() {
        if (tablesWithChairs == null) {
            fillTablesWithChairs();
        }
        return tablesWithChairs.size();
    }
}
