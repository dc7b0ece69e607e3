package com.belratix.app.activity;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An idle stove's page offers the stove that replaces it; bought, it takes the old one's place. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeInPlaceTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void upgradeStove() throws Exception {
        session.server.player().getJSONObject("userInfo").put("experience", 120);
        session.start();
        session.tap(720, 120);
        GameSession.page(ProductionActivity.class).findViewById(R.id.page_content).findViewWithTag(7002).performClick();
        assertEquals(7002, Board.currentBoard().getCell(720, 120).itemId);
        assertEquals(500, GameContext.instance().userInfo.cash);
        GameSession.waitUntil("the new stove on the server", () -> session.server.player().optJSONObject("board")
                .optString("serializedCells").contains("720,120,7002,"));
        assertEquals(500, session.server.player().getJSONObject("userInfo").getInt("cash"));
    }
}
