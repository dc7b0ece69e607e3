/*
 * Checks floor tiles, wallpaper and a move-then-cancel against one live board, tracking cash from
 * the start. Floor tiles are placed in a loop, wallpaper is tried on the floor and then on walls,
 * and the board is expanded so a new x slot exists. Local cells and walls are then turned into
 * strings and polled against the server's board, cash and storage.
 */
package com.belratix.app.model;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.BoardFeature;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.Wall;
import com.belratix.dolphin.model.WallFeature;
import com.belratix.dolphin.view.OnBoardExpansionDialogView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Floor tiles go under a table and onto the door's tile (rg); wallpaper, refused on the floor, goes
 * under the clock of the z wall and onto an empty slot of an expansion (rw); a painting moved and
 * cancelled stays on its wall. The server keeps the same walls and floor.
 */
@RunWith(RobolectricTestRunner.class)
public class WallsAndFloorsTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void paperTheWallsAndTileTheFloor() throws Exception {
        GameActivity game = session.start();
        AppConstants k = GameContext.instance().appConstants;
        k.avatarFrequency = k.maxAvatarFrequency = 1000;
        UserInfo user = GameContext.instance().userInfo;
        // Starting cash, so the check after all purchases can add up every charge.
        long cash = user.cash;
        WallFeature walls = (WallFeature) Board.currentBoard().boardFeatureForType(BoardFeature.FeatureType.WALL_FEATURE_TYPE);

        // Each pair is a cell position; a fresh 6002 is bought for each one, because placing it
        // uses up the purchase.
        for (int[] tile : new int[][] {{480, 720}, {240, 0}}) {
            session.buy(6, 6002);
            assertTrue(GameController.instance().placingGroundTile);
            session.tap(tile[0], tile[1]);
            GameSession.press(R.id.modify_ok);
        }
        // The cell at grid (4,0,6), the same place as tile (480,720), still answers with the
        // table's id 1001, so the tile lies under it instead of replacing it.
        assertEquals(1001, Board.currentBoard().getCell(Vertex.make(4, 0, 6)).itemId);

        session.buy(5, 5002);
        session.tap(600, 600);
        // Wallpaper 5002 tapped onto the floor is refused with the spot-taken text and stays on
        // the cursor for the next tap.
        assertEquals(game.getString(R.string.spot_taken), ((TextView) game.findViewById(R.id.info_message)).getText());
        session.tap(Vertex.make(0, 1, 4.5f));
        GameSession.press(R.id.modify_ok);
        assertEquals(5102, walls.wallz().getItemId(4));
        // The slot's tile becomes 5102 while its decoration 3103 stays put.
        assertEquals(3103, walls.wallz().getDecorationItemId(4));

        OnBoardExpansion.instance().expand();
        // The expansion must be confirmed in its dialog before slot 10 of the x wall exists for
        // the next wallpaper.
        GameSession.overlay(OnBoardExpansionDialogView.class).findViewById(R.id.main_button).performClick();
        session.buy(5, 5001);
        session.tap(Vertex.make(10.5f, 1, 0));
        GameSession.press(R.id.modify_ok);
        assertEquals(5001, walls.wallx().getItemId(10));

        session.tap(Vertex.make(5.5f, 1, 0));
        GameSession.press(R.id.modify_move);
        // Cancel puts the painting back where it was, so slot 5 still reads 3002.
        GameSession.press(R.id.modify_cancel);
        assertEquals(3002, walls.wallx().getDecorationItemId(5));
        assertFalse(walls.doors().get(0).isBlocked);
        // The doubled 35 matches the two 6002 floor tiles; the cancelled move adds no charge.
        assertEquals(cash - 2000 - 2 * 35 - 50 - 30, user.cash);

        // Gives "x,z,itemId" for each ground-tile cell, in board order, to compare with the
        // server's cells.
        String ground = Board.currentBoard().getCells().stream().filter(c -> c.getItem().isGroundTile())
                .map(c -> c.x + "," + c.z + "," + c.itemId).collect(Collectors.joining(";"));
        assertEquals("480,720,6002;240,0,6002", ground);
        GameSession.waitUntil("the walls and floor on the server", () -> {
            JSONObject board = session.onServer("board");
            // The server's cells are filtered the same way, by loading each item id and keeping
            // only ground tiles.
            return board.optString("serializedWallx").equals(serialized(walls.wallx())) && board.optString("serializedWallz").equals(serialized(walls.wallz()))
                    && ground.equals(Arrays.stream(board.optString("serializedCells").split(";")).map(c -> c.split(","))
                            .filter(c -> Item.loadById(Integer.parseInt(c[2])).isGroundTile()).map(c -> c[0] + "," + c[1] + "," + c[2]).collect(Collectors.joining(";")))
                    && session.onServer("userInfo").optLong("cash") == user.cash && session.onServer("storedItems").optJSONObject("3002") == null;
        });
    }

    /** The wall as the server keeps it: "tile,decoration;..." (no decoration: just the tile). */
    private static String serialized(Wall wall) {
        // For example, a tile 5001 with decoration 3002 gives "5001,3002", and a bare tile gives
        // just "5001".
        return wall.getTiles().stream().map(t -> t.getItemId() + (t.getDecorationItemId() > 0 ? "," + t.getDecorationItemId() : "")).collect(Collectors.joining(";"));
    }
}
