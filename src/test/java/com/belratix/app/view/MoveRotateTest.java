/*
 * Moves and turns one chair through the modify panel and checks both locally and on the server. A
 * tap selects the chair, move attaches it to the cursor, a second tap shifts it, and rotate turns
 * it before OK commits.
 */
package com.belratix.app.view;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Cell;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A chair is moved with taps and turned, and the server gets both moves (m). */
@RunWith(RobolectricTestRunner.class)
public class MoveRotateTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void moveAndRotateAChair() throws Exception {
        session.start();
        session.tap(360, 480);
        Cell chair = GameController.instance().selectedCell;
        assertEquals(2101, chair.itemId);
        // Kept here to check later that OK hides the panel.
        View panel = ItemModifyView.instance();
        GameSession.press(R.id.modify_move);
        assertSame(chair, Cursor.instance().getAttachedCell());

        session.tap(240, 720);
        GameSession.press(R.id.modify_rotate);
        assertEquals(240, chair.x);
        // Turning shows up as a new item id: 2101 becomes 2201.
        assertEquals(2201, chair.itemId);
        GameSession.press(R.id.modify_ok);
        assertNull(Cursor.instance().getAttachedCell());
        assertEquals(View.GONE, panel.getVisibility());

        GameSession.waitUntil("the moves on the server", () -> {
            String cells = session.server.player().optJSONObject("board").optString("serializedCells");
            // The old spot must be gone too, so a copy left at 360,480 would fail the check.
            return cells.contains("240,720,2201,") && !cells.contains("360,480,");
        });
    }
}
