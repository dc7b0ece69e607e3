package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;

/**
 * The pending confirmation of a placement or move: the cell waiting for the player's OK, and the
 * game mode suggested once it is confirmed (-1 for none; nothing sets one).
 */
public class ConfirmModel {
    private static ConfirmModel instance;
    private Cell attachedCell;
    /**
     * -1 means no mode is suggested, and removeSuggestion() restores it.
     */
    private int suggestedMode = -1;

    /**
     * Made on first use. Every caller shares this one pending cell and suggestion.
     */
    public static ConfirmModel instance() {
        if (instance == null) {
            instance = new ConfirmModel();
        }
        return instance;
    }

    public Cell getAttachedCell() {
        return attachedCell;
    }

    public void setAttachedCell(Cell cell) {
        attachedCell = cell;
    }

    public int getSuggestedMode() {
        return suggestedMode;
    }

    public void removeSuggestion() {
        suggestedMode = -1;
    }

    /** Drops the pending cell and the suggestion. */
    public void reset() {
        // Clearing the cell alone would leave the suggestion standing, so reset drops both.
        attachedCell = null;
        removeSuggestion();
    }
}
