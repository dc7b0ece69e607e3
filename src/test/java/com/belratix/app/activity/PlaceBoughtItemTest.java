/*
 * Buys a chair and checks it hangs on the cursor, unpaid, until confirmed. A tap on a taken tile
 * shows spot_taken and leaves the chair where it was. A tap on free floor moves it there, and OK
 * places it on the board, detaches it and takes its price. Last, it polls until the server shows
 * both the spend and the new cell.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.controllers.InputHandling.Cursor;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An item bought in the market waits on the cursor, which refuses a taken tile; OK buys it there. */
@RunWith(RobolectricTestRunner.class)
public class PlaceBoughtItemTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void buyMoveAndPlace() throws Exception {
        GameActivity game = session.start();
        UserInfo user = GameContext.instance().userInfo;
        long cash = user.cash;
        // After buying item 2001 from category 2, the chair hangs on the cursor and no cash has
        // been taken yet.
        session.buy(2, 2001);
        Cell chair = Cursor.instance().getAttachedCell();
        assertEquals(2001, chair.itemId);
        assertEquals(cash, user.cash);

        // Board point 960,960 already holds a cell (the one SyncTest sells), so the cursor refuses
        // it and the chair stays at its start, where x plus z is 0.
        session.tap(960, 960);
        assertEquals(game.getString(R.string.spot_taken), ((TextView) game.findViewById(R.id.info_message)).getText());
        assertEquals(0, chair.x + chair.z);
        session.tap(120, 600);
        assertEquals(120, chair.x);
        // Cash is read again just before OK, so the check below measures only the price of 60 paid
        // on confirmation.
        cash = user.cash;
        GameSession.press(R.id.modify_ok);

        Cell placed = Board.currentBoard().getExactCell(120, 600, 2001);
        assertNotNull(placed.associatedView());
        assertNull(Cursor.instance().getAttachedCell());
        assertEquals(cash - 60, user.cash);
        // The server is polled for a total spend of 60 and a cell string starting with
        // 120,600,2001.
        GameSession.waitUntil("the purchase on the server", () -> session.server.player().optJSONObject("userInfo").optInt("totalSpentCash") == 60
                && session.server.player().optJSONObject("board").optString("serializedCells").contains("120,600,2001,"));
    }
}
