package com.belratix.dolphin.activity;

import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.SoundEffect;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardManagerBase;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.utilities.DialogManager;

/** The market's actions on the board: placing bought or stored items, finishing all at once. */
public class MarketActivityBase extends S8Activity {

    /** Finishes every growing cell at the fixed favor price (the "revive" offer). */
    public static void fertilizeAll() {
        int result = BoardManager.instance().fertilizeAll();
        // Any result other than these two shows no dialog and plays no sound.
        if (result == BoardManagerBase.BoardManagerResultInsufficientFavor) {
            DialogManager.instance().showDialog(AppBase.instance().currentActivity(), "dialogInsufficientFP");
        } else if (result == BoardManagerBase.BoardManagerResultSuccess) {
            SoundEffect.play("fertilize_all");
        }
    }

    /**
     * Puts the item on the cursor on the first free tile of the board, scanning row by row (a wall
     * decoration or tile: on the first wall tile that takes it), where the player moves it and confirms it
     * (ItemModifyView): a new one is then bought (BoardManager.addCell), a stored one taken out of
     * storage (unstore). Null, with a message on the game screen, when no tile takes it.
     */
    public static Cell placeItem(int itemId, boolean fromStorage) {
        BoardManager boardManager = BoardManager.instance();
        Board board = Board.currentBoard();
        boolean onWall = BoardManager.onWall(itemId);
        // Tiles are 120 pixels, and a partial tile at the edge is not scanned; a width of 1000
        // gives 8 columns. Rows (z) form the outer loop, so the lowest free z wins, then the
        // lowest x.
        for (int z = 0; z < board.height / 120; z++) {
            for (int x = 0; x < board.width / 120; x++) {
                Vertex point = Vertex.make(x, 0, z);
                Cell cell = null;
                // Wall items are tried only on edge tiles. Row z 0 uses the X wall at position x,
                // and column x 0 uses the Z wall at position z; the corner goes to the X wall.
                if (onWall && (z == 0 || x == 0)) {
                    cell = boardManager.wallCell(z == 0 ? Wall.WALL_TYPE_X : Wall.WALL_TYPE_Z, z == 0 ? x : z, itemId);
                } else if (!onWall && (fromStorage ? boardManager.canUnstore(point, itemId) : boardManager.canAddCell(point, itemId))) {
                    // The cell is placed in pixels while point is in tiles, so tile (2, 3) gives a
                    // cell at (240, 360).
                    cell = new Cell(x * 120, z * 120, itemId, 0);
                }
                // The item is loaded only once a tile has been found for it.
                if (cell != null && Item.loadById(itemId).rewardType == Item.ITEM_REWARD_TYPE_EXPAND_BOARD) {
                    // a bigger restaurant takes no tile: it is bought at once
                    return boardManager.addCell(point, itemId);
                } else if (cell != null) {
                    ItemModifyView.instance().place(cell, fromStorage);
                    return cell;
                }
            }
        }
        CallCenter.getGameActivity().showInfoMessage(R.string.no_room_for_item, 0, 3);
        return null;
    }
}
