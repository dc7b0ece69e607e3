/*
 * Sets the test player's experience to 38 and rewrites one board cell so its dish counts as
 * already cooked, then taps that cell to serve it. The level-up message, the local experience of
 * 40 and the server's stored experience are checked in turn, the last by polling.
 */
package com.belratix.dolphin.controllers;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Two experience short of level 2, the player serves a cooked dish: the level-up message shows. */
@RunWith(RobolectricTestRunner.class)
public class LevelUpTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void servingADishReachesLevelTwo() throws Exception {
        JSONObject player = session.server.player();
        player.getJSONObject("userInfo").put("experience", 38);
        JSONObject board = player.getJSONObject("board");
        // The cooking start is in seconds and one minute in the past, so the dish is done when the
        // game starts.
        long cooked = System.currentTimeMillis() / 1000 - 60;
        // String.replace leaves the text unchanged when the exact cell string is absent, so this
        // only takes effect while the stock board holds that cell.
        board.put("serializedCells", board.getString("serializedCells").replace("720,120,7001,0,0,0,0", "720,120,7001," + cooked + ",0,10001,1"));
        session.start();
        assertEquals(1, GameContext.instance().userInfo.getLevel());

        // (6.5, 1.5) aims at the cell at server point (720, 120), which is grid (6, 1) at 120
        // pixels per unit.
        session.tap(Vertex.make(6.5f, 0, 1.5f));
        TextView message = (TextView) session.activity.findViewById(R.id.info_message);
        GameSession.waitUntil("the level-up message", () -> message.getText().toString().equals("Level up! You reached level 2."));
        assertEquals(40, GameContext.instance().userInfo.experience);
        GameSession.waitUntil("the experience on the server", () -> player.optJSONObject("userInfo").optInt("experience") == 40);
    }
}
