package com.belratix.app.controllers.InputHandling;

import com.belratix.app.controllers.GameController;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.dolphin.drive.DriveModel;

/**
 * The placement cursor: holds the cell being placed or moved. A hit on the cursor's view selects
 * that cell (BoardBase.sceneSelectAtScreenPoint).
 */
public class Cursor extends DriveModel {
    private static Cursor instance;
    private Cell attachedCell;

    public static Cursor instance() {
        if (instance == null) {
            instance = new Cursor();
        }
        return instance;
    }

    public Cell getAttachedCell() {
        return attachedCell;
    }

    /**
     * The old and new cells redraw when they have a view, so their halos follow the cursor. A wall
     * decoration or wall tile puts the game in wall mode, where it goes onto the wall tiles; a floor
     * tile in ground mode, where it goes under what stands on a tile.
     */
    public void setAttachedCell(Cell cell) {
        Cell old = attachedCell;
        attachedCell = cell;
        // Both modes are worked out again on every call. Null clears them both.
        GameController.instance().placingWallItems = cell != null && BoardManager.onWall(cell.itemId);
        GameController.instance().placingGroundTile = cell != null && cell.getItem().isGroundTile();
        // Setting the same cell again redraws nothing. Only cells that have a view are redrawn.
        if (old != cell) {
            if (old != null && old.associatedView() != null) {
                old.refreshView();
            }
            if (cell != null && cell.associatedView() != null) {
                cell.refreshView();
            }
        }
    }
}
