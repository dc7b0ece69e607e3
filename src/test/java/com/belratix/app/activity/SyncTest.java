package com.belratix.app.activity;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A change made on the board reaches the server stand-in, and its answer is applied. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void soldDecorationReachesTheServer() throws Exception {
        session.start();
        Cell decoration = null;
        for (Cell c : Board.currentBoard().getCells()) {
            if (c.x == 960 && c.z == 960) {
                decoration = c;
            }
        }
        assertTrue(BoardManager.instance().sellCell(decoration));
        assertTrue(GameContext.instance().hasChangeEvents());

        GameSession.waitUntil("the sale on the server", () -> {
            try {
                return !session.server.player().getJSONObject("board").getString("serializedCells").contains("960,960,");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        GameSession.waitUntil("the server's answer", () -> !GameContext.instance().hasChangeEvents()
                && GameContext.instance().userInfo.cash == session.server.player().optJSONObject("userInfo").optInt("cash"));
        assertTrue(GameContext.instance().userInfo.cash > 2500);
    }
}
