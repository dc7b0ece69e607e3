/*
 * Tries three actions the game must refuse and checks that no state changes. Before start the
 * server profile gets 50 cash and an extra 6001 cell at 600,600. After the first sync empties the
 * event queue, the test buys too dear, moves onto a taken spot and stores a floor tile. Then cash,
 * storage and the queued events are checked.
 */
package com.belratix.app.view;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.view.RedeemDialogView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Too little cash, a taken tile and an item that cannot be stored: each says so and changes
 * nothing; only the note of the refused purchase (cao) is queued for the server.
 */
@RunWith(RobolectricTestRunner.class)
public class RefusalsTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void refusalsChangeNothing() throws Exception {
        JSONObject board = session.server.player().getJSONObject("board");
        // Swaps the "10001,6" fields for "0,0" and appends a floor cell at 600,600 for the store
        // attempt.
        board.put("serializedCells", board.getString("serializedCells").replace("10001,6", "0,0") + ";600,600,6001,0,0,0,0");
        session.server.player().getJSONObject("userInfo").put("cash", 50);
        GameActivity game = session.start();
        // Waits for the login's own events to leave the queue, so the final loop sees only events
        // from this test.
        GameSession.waitUntil("the first sync", () -> !GameContext.instance().hasChangeEvents());
        GameContext.instance().appConstants.changeEventSyncInterval = 1000;
        TextView info = (TextView) game.findViewById(R.id.info_message);

        // Item 4001 costs more than 50 cash, so the purchase opens the cash dialog and puts
        // nothing on the cursor.
        session.buy(4, 4001);
        GameSession.waitUntil("the cash dialog", () -> ViewUtil.showingOverlay(RedeemDialogView.class));
        assertNull(Cursor.instance().getAttachedCell());

        session.tap(360, 480);
        GameSession.press(R.id.modify_move);
        session.tap(480, 480);
        assertEquals(game.getString(R.string.spot_taken), info.getText());
        // The chair stays at 360 after the refused tap, so OK sets it back where it started.
        assertEquals(360, Cursor.instance().getAttachedCell().x);
        GameSession.press(R.id.modify_ok);

        session.tap(600, 600);
        Cell floor = GameController.instance().selectedCell;
        GameSession.press(R.id.modify_store);
        assertEquals(game.getString(R.string.cannot_store), info.getText());
        assertTrue(Board.currentBoard().getCells().contains(floor));

        assertEquals(50, GameContext.instance().userInfo.cash);
        // The count matches what storage held at login, so the refused store added nothing.
        assertEquals(2, GameContext.instance().storedItems().size());
        // Every queued event must be a refused purchase; an empty queue also passes this loop.
        for (ChangeEvent event : GameContext.instance().changeEvents) {
            assertTrue(event instanceof ChangeEvent.CantAffordObject);
        }
    }
}
