/*
 * Seeds the server's player with a stove whose dish was started long ago, then logs in and checks
 * that the cell is spoiled and that a recovery is offered. The test recovers the dish with favor
 * points and serves it by tapping the stove. At the end it checks the harvest total and the favor
 * points on the server.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A dish that spoiled while away is offered for recovery at login; recovered, it is served. */
@RunWith(RobolectricTestRunner.class)
public class SpoiledDishTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void recoverAndServe() throws Exception {
        JSONObject player = session.server.player();
        player.getJSONObject("userInfo").put("experience", 40);
        // The entry follows the server's cell order x,z,itemId,start,flags,secondary,state: the
        // stove 7001 at 720,120 holds dish 10001 in state 1, and its start time is 4000 seconds
        // before now (a clock of 1,000,000 s gives 996,000).
        String spoiled = "720,120,7001," + ((int) (System.currentTimeMillis() / 1000) - 4000) + ",0,10001,1";
        // String.replace leaves the board unchanged unless the player data holds that stove empty,
        // exactly as 720,120,7001,0,0,0,0.
        player.getJSONObject("board").put("serializedCells", player.getJSONObject("board").getString("serializedCells")
                .replace("720,120,7001,0,0,0,0", spoiled));
        session.start();
        assertTrue(Board.currentBoard().getCell(720, 120).isDead());
        ReviveCropsDialogView offer = GameSession.overlay(ReviveCropsDialogView.class);
        assertEquals("5", ((TextView) offer.findViewById(R.id.amount_label)).getText().toString());
        offer.findViewById(R.id.revive_button).performClick();
        // The favor amount is checked right after the click, so the charge for the recovery shows
        // on the client at once; the server's copy is compared with the same 15 only at the end.
        assertEquals(15, GameContext.instance().userInfo.favorAmount);

        session.tap(720, 120);
        // Tapping the recovered stove serves the dish, which empties the cell's dish id.
        assertEquals(0, Board.currentBoard().getCell(720, 120).secondaryItemId);
        // totalHarvestings reaching 1 on the server shows the serving was applied there; the favor
        // check after it confirms that the server ends at the same 15 as the client.
        GameSession.waitUntil("the recovered dish served on the server", () -> session.server.player().optJSONObject("userInfo").optInt("totalHarvestings") == 1);
        assertEquals(15, session.server.player().getJSONObject("userInfo").getInt("favorAmount"));
    }
}
