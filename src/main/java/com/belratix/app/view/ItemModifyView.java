package com.belratix.app.view;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.controllers.InputHandling.ConfirmModel;

/**
 * The edit panel of the selected item (a board cell or a wall decoration): move, rotate, sell or
 * store it. While a cell is on the cursor, taps on the board move it (GameInputHandler); OK then
 * ends the move, or places the new item that waits in the ConfirmModel (bought, or out of
 * storage), and Cancel drops that new item (a wall decoration taken down to be moved goes back up
 * on its tile). The game controller hides it when the selection ends.
 */
public class ItemModifyView extends FrameLayout {

    /**
     * One panel per game activity; a new activity gets a new panel.
     */
    private static ItemModifyView instance;
    private Cell cell;
    private boolean fromStorage;
    /** Where the wall decoration on the cursor was taken down by Move, or null. */
    private Cell takenDown;

    public ItemModifyView(Context context) {
        super(context);
        S8LayoutInflater.getInflater(context).inflate(R.layout.item_modify_view, this, true);
        findViewById(R.id.modify_move).setOnClickListener(v -> move());
        findViewById(R.id.modify_rotate).setOnClickListener(v -> rotate());
        findViewById(R.id.modify_sell).setOnClickListener(v -> BoardManager.instance().sellCell(cell));
        findViewById(R.id.modify_store).setOnClickListener(v -> refuseUnless(BoardManager.instance().storeCell(cell), R.string.cannot_store));
        findViewById(R.id.modify_ok).setOnClickListener(v -> ok());
        findViewById(R.id.modify_cancel).setOnClickListener(v -> cancel());
        setVisibility(GONE);
    }

    /** The panel of the current game activity. */
    public static ItemModifyView instance() {
        // A view belongs to the context it was made in, so a panel from an older game activity is
        // replaced.
        if (instance == null || instance.getContext() != CallCenter.getGameActivity()) {
            instance = new ItemModifyView(CallCenter.getGameActivity());
        }
        return instance;
    }

    /** Shows the buttons that fit the cell: on the cursor, OK (and Cancel for a new item). */
    public void show(Cell cell) {
        this.cell = cell;
        // The cell is on the cursor only when it is this same object.
        boolean onCursor = Cursor.instance().getAttachedCell() == cell;
        // While the cell is on the cursor it can only be confirmed, not moved, sold or stored.
        int[] editing = {R.id.modify_move, R.id.modify_sell, R.id.modify_store};
        for (int id : editing) {
            findViewById(id).setVisibility(onCursor ? GONE : VISIBLE);
        }
        // Wall decorations are never rotated from here.
        findViewById(R.id.modify_rotate).setVisibility(!BoardManager.onWall(cell.itemId) && cell.getItem().isRotatable() ? VISIBLE : GONE);
        findViewById(R.id.modify_ok).setVisibility(onCursor ? VISIBLE : GONE);
        // Cancel shows only for a new item still waiting in the ConfirmModel.
        findViewById(R.id.modify_cancel).setVisibility(ConfirmModel.instance().getAttachedCell() == cell ? VISIBLE : GONE);
        setVisibility(VISIBLE);
    }

    /** Puts a new item (not on the board yet) on the cursor; OK buys it or takes it out of storage. */
    public void place(Cell cell, boolean fromStorage) {
        this.fromStorage = fromStorage;
        // A bought item or one out of storage has no old tile to go back to.
        takenDown = null;
        // Both models are set before show, which reads them to pick the buttons.
        ConfirmModel.instance().setAttachedCell(cell);
        Cursor.instance().setAttachedCell(cell);
        cell.refreshView();
        show(cell);
    }

    public void hide() {
        setVisibility(GONE);
    }

    /** A wall decoration moves by way of storage: it is stored, then put up again with OK. */
    private void move() {
        if (!cell.getItem().isWallDecoration()) {
            Cursor.instance().setAttachedCell(cell);
            show(cell);
        } else if (refuseUnless(BoardManager.instance().storeCell(cell), R.string.cannot_store)) {
            // Storing took the decoration off the wall, so from here it is placed like an item out
            // of storage.
            place(cell, true);
            // Set after place, which clears it; the copy keeps the tile and item id, so Cancel can
            // put it back up there.
            takenDown = new Cell(cell.x, cell.z, cell.itemId, 0);
        }
    }

    private void rotate() {
        BoardManager manager = BoardManager.instance();
        Item rotated = cell.getItem().getRotatedItem();
        // A cell on the board turns in place; a new item only changes its id once its spot is free
        // for the turned item.
        if (ConfirmModel.instance().getAttachedCell() != cell) {
            refuseUnless(manager.moveCell(cell, cell.getPoint(), rotated.id), R.string.spot_taken);
        } else if (refuseUnless(manager.canOccupyCell(cell.getPoint(), rotated.id, null), R.string.spot_taken)) {
            cell.setItemId(rotated.id);
        }
        // The view refreshes even when the turn was refused.
        cell.refreshView();
    }

    private void ok() {
        if (ConfirmModel.instance().getAttachedCell() == cell) {
            BoardManager manager = BoardManager.instance();
            // Null means the spot is taken; the item then stays on the cursor with the panel open.
            Cell placed = fromStorage ? manager.unstore(cell.getPoint(), cell.itemId) : manager.addCell(cell.getPoint(), cell.itemId);
            if (!refuseUnless(placed != null, R.string.spot_taken)) {
                return;
            }
            // Cleared so that cancel does not put the old decoration back up as well.
            takenDown = null;
        }
        // OK ends like Cancel: the cell leaves the cursor, the selection ends and the panel hides.
        cancel();
    }

    /** Takes the cell off the cursor; a new one is dropped, a wall decoration taken down goes back up. */
    private void cancel() {
        if (ConfirmModel.instance().getAttachedCell() == cell) {
            ConfirmModel.instance().setAttachedCell(null);
            // The new cell is not on the board, so its view goes.
            cell.clearAssociatedView();
            if (takenDown != null) {
                BoardManager.instance().unstore(takenDown.getPoint(), takenDown.itemId);
            }
        }
        Cursor.instance().setAttachedCell(null);
        GameController.instance().setSelectedCell(null);
        hide();
    }

    /** Shows the message when the action was refused; gives back whether it was done. */
    private static boolean refuseUnless(boolean done, int message) {
        if (!done) {
            CallCenter.getGameActivity().showInfoMessage(message, 0, 3);
        }
        return done;
    }
}
