package com.belratix.app.model;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.WallFeature;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A bought clock goes up on a free wall tile (rw); a clock is moved to the other wall, then sold (swd). */
@RunWith(RobolectricTestRunner.class)
public class WallDecorationTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void placeMoveAndSellOnTheWalls() throws Exception {
        session.start();
        WallFeature walls = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);
        session.buy(3, 3003);
        // Slot 5 of the x wall already holds decoration 3002 (the server string has "5001,3002"
        // there), so this tap is refused and the cursor keeps the clock at x 0.
        session.tap(Vertex.make(5.5f, 1, 0));
        assertEquals(0, Cursor.instance().getAttachedCell().x);
        session.tap(Vertex.make(7.5f, 1, 0));
        GameSession.press(R.id.modify_ok);
        assertEquals(3003, walls.wallx().getDecorationItemId(7));

        // The decoration on the z wall reads 3103; after the move to the x wall the same piece
        // reads 3003, as the assert at slot 1 shows.
        session.tap(Vertex.make(0, 1, 4.5f));
        assertEquals(3103, GameController.instance().selectedCell.itemId);
        GameSession.press(R.id.modify_move);
        // Pressing move clears the old slot at once, before any new spot is chosen.
        assertEquals(0, walls.wallz().getDecorationItemId(4));
        session.tap(Vertex.make(1.5f, 1, 0));
        GameSession.press(R.id.modify_ok);
        assertEquals(3003, walls.wallx().getDecorationItemId(1));

        session.tap(Vertex.make(7.5f, 1, 0));
        GameSession.press(R.id.modify_sell);
        assertEquals(0, walls.wallx().getDecorationItemId(7));

        // The expected strings follow the slot order: slot 1 now has 3003, slot 7 is bare after
        // the sale, and no z slot keeps a decoration.
        GameSession.waitUntil("the walls on the server", () -> {
            JSONObject board = session.server.player().optJSONObject("board");
            return board.optString("serializedWallx").equals("5001;5001,3003;5001,3001;5001;5001;5001,3002;5001;5001;5001")
                    && board.optString("serializedWallz").equals("5101;5101;5101;5101;5101;5101;5101;5101;5101")
                    && session.server.player().optJSONObject("userInfo").optInt("totalSpentCash") == 120;
        });
    }
}
