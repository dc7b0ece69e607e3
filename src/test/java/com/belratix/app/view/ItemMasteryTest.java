/*
 * Makes one dish collectible at login and checks that collecting it raises the item's mastery to
 * rank 1. The server profile is edited before start: experience, one point of progress and a
 * cooked stove cell. The test taps the stove, reads the rank and the dialog title, then waits for
 * the server to store the rank.
 */
package com.belratix.app.view;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Serving a dish raises its mastery; reaching a new rank shows the mastery dialog. */
@RunWith(RobolectricTestRunner.class)
public class ItemMasteryTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void servingRanksUp() throws Exception {
        JSONObject player = session.server.player();
        player.getJSONObject("userInfo").put("experience", 450);
        player.put("userItemMastery", new JSONObject("{\"10001\":{\"type\":\"UserItemMastery\",\"itemId\":10001,\"masteryProgress\":1}}"));
        // Only the fourth and sixth fields are set on purpose: a start time 1000 s in the past and
        // dish 10001, so the stove is ready to serve when the game loads.
        String cooked = "840,120,7001," + ((int) (System.currentTimeMillis() / 1000) - 1000) + ",0,10001,1";
        // The plain stove cell must be in the server's board exactly as written, or replace
        // changes nothing.
        player.getJSONObject("board").put("serializedCells", player.getJSONObject("board").getString("serializedCells")
                .replace("840,120,7001,0,0,0,0", cooked));
        session.start();
        session.tap(840, 120);
        assertEquals(1, GameContext.instance().userItemMastery.get("10001").masteryLevel);
        ItemMasteryDialogView dialog = GameSession.overlay(ItemMasteryDialogView.class);
        assertEquals("Mastery Rank 1", ((TextView) dialog.findViewById(R.id.title_label)).getText().toString());
        GameSession.waitUntil("the rank on the server", () -> session.server.player().optJSONObject("userItemMastery")
                .optJSONObject("10001").optInt("masteryLevel") == 1);
    }
}
