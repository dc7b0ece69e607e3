/*
 * Keeps two parallel billboard lists for a wall, one for tile items and one for decorations.
 * refresh grows both to the model's tile count and retextures every tile. billboardList appends,
 * after the base class's billboards, each tile followed by its decoration when that is visible.
 */
package com.belratix.dolphin.view;

import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.model.Wall;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a wall: one billboard per tile for the wall item and one for its decoration (a
 * door shows its second picture while open). The x wall runs along the board's z = 0 edge, the
 * z wall along its x = 0 edge.
 */
public class WallDriveStar extends DriveStar {
    /**
     * About 0.707 grid units per tile.
     */
    public static final float TILE_WIDTH = (float) (1 / Math.sqrt(2));
    public static final float TILE_HEIGHT = 2f;

    /**
     * tiles and decorations always have equal length because refresh adds to both together, so an
     * index names the same wall tile in each.
     */
    private final List<FarmBillboardPrimitive> tiles = new ArrayList<FarmBillboardPrimitive>();
    private final List<FarmBillboardPrimitive> decorations = new ArrayList<FarmBillboardPrimitive>();

    public WallDriveStar(Wall wall) {
        super(wall);
    }

    @Override
    public void refresh() {
        Wall wall = (Wall) model;
        List<Wall.RestaurantWallTile> wallTiles = wall.getTiles();
        // The lists only grow here; existing billboards are reused across refreshes.
        while (tiles.size() < wallTiles.size()) {
            tiles.add(tileBillboard(wall, tiles.size(), 1));
            // The decoration gets priority 2 and the tile 1, at the same offset.
            decorations.add(tileBillboard(wall, decorations.size(), 2));
        }
        for (int i = 0; i < wallTiles.size(); i++) {
            Wall.RestaurantWallTile tile = wallTiles.get(i);
            tiles.get(i).setTextureFile(texture(tile.getItemId(), 0));
            FarmBillboardPrimitive decoration = decorations.get(i);
            // Decoration id 0 hides the billboard, which billboardList then leaves out.
            decoration.setHidden(tile.getDecorationItemId() == 0);
            // An open door uses frame 1; anything else uses frame 0.
            decoration.setTextureFile(texture(tile.getDecorationItemId(), tile.isOpenDoor() ? 1 : 0));
        }
        super.refresh();
    }

    private FarmBillboardPrimitive tileBillboard(Wall wall, int index, int priority) {
        FarmBillboardPrimitive b = new FarmBillboardPrimitive(this);
        b.width = TILE_WIDTH;
        b.height = TILE_HEIGHT;
        b.setLayer(100);
        b.priority = priority;
        if (wall.getWallType() == Wall.WALL_TYPE_X) {
            // Tile index 2 sits at x 2.5, half its height up, on z 0; the z wall does the same
            // along z.
            b.setOffset(index + 0.5f, TILE_HEIGHT / 2, 0);
        } else {
            b.setOffset(0, TILE_HEIGHT / 2, index + 0.5f);
        }
        return b;
    }

    /** The item's picture number frame (or its last one), or "empty". */
    private static String texture(int itemId, int frame) {
        Item item = itemId == 0 ? null : Item.loadById(itemId);
        List<?> textures = item == null ? null : item.itemView.getArray("textures");
        if (textures == null || textures.isEmpty()) {
            return "empty";
        }
        // A frame past the end clamps to the last texture, so frame 1 with a single texture gives
        // the first.
        return textures.get(Math.min(frame, textures.size() - 1)).toString();
    }

    @Override
    public int billboardList(BillboardPrimitive[] list) {
        // Starts after the base billboards; the array needs room for those plus up to two per
        // tile.
        int count = super.billboardList(list);
        for (int i = 0; i < tiles.size(); i++) {
            list[count++] = tiles.get(i);
            if (!decorations.get(i).isHidden()) {
                list[count++] = decorations.get(i);
            }
        }
        return count;
    }
}
