/*
 * Seeds storage with a part (22001) and a collection piece (70001), then adds an item unknown to
 * the game straight into the context after login. It opens storage and reads its grid of tiles.
 * Tapping the part, the piece or the unknown item leaves storage open with the counts unchanged,
 * while tapping the chair closes storage. OK then places one chair and keeps the other stored, on
 * the client and on the server. A final unstore call checks that a widened item is refused where
 * it would overlap.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.StorageItemView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Storage shows the stored items with their counts; a tapped one goes onto the board, unless it is a part or a collection piece. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StorageActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void storedChairGoesOntoTheBoardButNotAPartOrACollectionPiece() throws Exception {
        JSONObject stored = session.server.player().getJSONObject("storedItems");
        // Bricks (22001) and Silver Spoon (70001), one of each, are added to the server's stored
        // items before login.
        stored.put("22001", new JSONObject("{\"type\":\"UserItem\",\"itemId\":22001,\"count\":1}"));
        stored.put("70001", new JSONObject("{\"type\":\"UserItem\",\"itemId\":70001,\"count\":1}"));
        session.start();
        UserItem gone = new UserItem(); // an item the game no longer has
        gone.itemId = 99999;
        gone.count = 1;
        // The unknown item's tile shows an empty name, which is how item(grid, "") finds it below.
        GameContext.instance().storedItems().put("99999", gone);
        session.activity.findViewById(R.id.storage_button).performClick();
        StorageActivity storage = GameSession.page(StorageActivity.class);
        ViewGroup grid = (ViewGroup) ((ViewGroup) storage.findViewById(R.id.page_content)).getChildAt(0);
        assertEquals(5, grid.getChildCount());
        // With the xhdpi qualifier the density is 2, so a 14sp label at normal font scale measures
        // 14 × 2 = 28 pixels.
        assertEquals(28f, ((TextView) item(grid, "Silver Spoon").findViewById(R.id.item_name_label)).getTextSize(), 0); // 14sp: it fits
        item(grid, "Bricks").findViewById(R.id.item_button).performClick();
        item(grid, "Silver Spoon").findViewById(R.id.item_button).performClick();
        item(grid, "").findViewById(R.id.item_button).performClick();
        // None of the three taps leaves storage, and the part and the piece each stay stored once.
        assertFalse(storage.isFinishing());
        assertEquals(1, BoardManager.instance().numberOfItemsInStorage(22001));
        assertEquals(1, BoardManager.instance().numberOfItemsInStorage(70001));
        View chair = item(grid, "Cushioned Chair");
        assertTrue(chair instanceof StorageItemView);
        // The quantity label reads "x" followed by the stored count, here two chairs.
        assertEquals("x2", text(chair, R.id.quantity_label));

        chair.findViewById(R.id.item_button).performClick();
        assertTrue(storage.isFinishing());
        // The chair waits for OK; once pressed, one chair stays stored and exactly one cell with
        // item 2002 stands on the board.
        GameSession.press(R.id.modify_ok);
        assertEquals(1, BoardManager.instance().numberOfItemsInStorage(2002));
        assertEquals(1, Board.currentBoard().getCells().stream().filter(c -> c.itemId == 2002).count());
        // The server's copy is polled until it shows the same split, and the bricks must still be
        // stored there.
        GameSession.waitUntil("the chair on the server", () -> session.onServer("storedItems").optJSONObject("2002").optInt("count") == 1
                && session.onServer("board").optString("serializedCells").contains(",2002,"));
        assertEquals(1, session.onServer("storedItems").optJSONObject("22001").optInt("count"));

        Item.loadById(2102).width = 240; // the chair turned once is two tiles wide: the stove is in its way
        // unstore returns null when the item cannot be put at the vertex, here tile (5, 1) for the
        // widened item 2102.
        assertNull(BoardManager.instance().unstore(Vertex.make(5, 0, 1), 2102));
    }

    /**
     * Returns the first tile whose name label equals the name, or null when none matches.
     */
    private static View item(ViewGroup grid, String name) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (text(grid.getChildAt(i), R.id.item_name_label).equals(name)) {
                return grid.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Reads the text of the TextView with the given id inside the view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
