/*
 * Sells a cell and waits until the server no longer has it, the change queue is empty and the
 * local cash equals the server's. It then points the app at an unreachable address, sells a second
 * cell and waits for the connection error. The real address is restored before Try Again is
 * pressed. The test waits for a new board object, then checks that the sale reached the server and
 * that nothing is left queued.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import com.belratix.app.AppConfig;
import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.ConnectionErrorDialogView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A change made on the board reaches the server stand-in, and its answer is applied; a change made
 * while the connection is down reaches it after "Try Again".
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final GameSession session = new GameSession();

    /**
     * True while the server's serialized board contains the text, such as "960,960," for the cell
     * at that point.
     */
    private boolean onServer(String cell) {
        return session.onServer("board").optString("serializedCells").contains(cell);
    }

    @Test
    public void soldDecorationReachesTheServer() throws Exception {
        session.start();
        assertTrue(BoardManager.instance().sellCell(Board.currentBoard().getCell(960, 960)));
        // The sale is kept locally as a change event until it is sent.
        assertTrue(GameContext.instance().hasChangeEvents());

        GameSession.waitUntil("the sale on the server", () -> !onServer("960,960,"));
        GameSession.waitUntil("the server's answer", () -> !GameContext.instance().hasChangeEvents()
                && GameContext.instance().userInfo.cash == session.server.player().optJSONObject("userInfo").optInt("cash"));
        // The player starts with 2500 cash, so a higher value shows that the sale's proceeds came
        // back.
        assertTrue(GameContext.instance().userInfo.cash > 2500);

        String serverUrl = AppConfig.serverUrl;
        // Nothing is expected to listen on port 1 of the local host, so the next send fails and
        // the change stays queued.
        AppConfig.serverUrl = "http://127.0.0.1:1";
        assertTrue(BoardManager.instance().sellCell(Board.currentBoard().getCell(480, 840)));
        GameSession.waitUntil("the connection error", ViewUtil::isConnectionErrorShowing);
        assertTrue(GameContext.instance().hasChangeEvents());
        // The address is restored before Try Again, so the retry reaches the server.
        AppConfig.serverUrl = serverUrl;
        // Try Again logs in again and replaces the board object, so a change of identity shows the
        // retry has finished.
        Board before = Board.currentBoard();
        GameSession.overlay(ConnectionErrorDialogView.class).findViewById(R.id.main_button).performClick();
        GameSession.waitUntil("the board of the new login", () -> Board.currentBoard() != before);
        // The queued sale reached the server: the cell is absent there and on the new board, and
        // no change remains.
        assertFalse(onServer("480,840,"));
        assertNull(Board.currentBoard().getCell(480, 840));
        assertFalse(GameContext.instance().hasChangeEvents());
    }
}
