package com.belratix.app.controllers.InputHandling;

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

    /** The old and new cells redraw when they have a view, so their halos follow the cursor. */
    public void setAttachedCell(Cell cell) {
        Cell old = attachedCell;
        attachedCell = cell;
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
