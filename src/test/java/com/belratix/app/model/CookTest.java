/*
 * Rewrites the stove at 840,120 to hold dish 10001 started 1000 seconds ago, and strips the
 * preparation stages from dish 10002. It then turns off customers and micro-tappable spawns so
 * taps land on the stoves. It starts dish 10001 on the idle stove at 720,120, waits for it to cook
 * and reads its timer. It serves the cooked stove to the counter, which gains 6 servings, and
 * polls the server for the new board. Last, dish 10002 started at 840,120 has no preparation step.
 */
package com.belratix.app.model;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.view.FactoryActionsView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A dish is started on an idle stove and cooks with its timer shown; a cooked one is served to a counter. */
@RunWith(RobolectricTestRunner.class)
public class CookTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void startCookAndServe() throws Exception {
        JSONObject board = session.server.player().getJSONObject("board");
        // Seconds since the epoch less 1000, so dish 10001 on that stove is done by the time of
        // login.
        int cooked = (int) (System.currentTimeMillis() / 1000) - 1000;
        board.put("serializedCells", board.getString("serializedCells").replace("840,120,7001,0,0,0,0", "840,120,7001," + cooked + ",0,10001,1"));
        session.server.system().getJSONObject("items").getJSONObject("10002").remove("preparationStages");
        session.start();
        GameContext.instance().appConstants.maxAvatars = 0; // no customer walks in front of a stove
        GameController.instance().removeGameLoopTimerSelector("MicroTappableModel.tick()"); // no micro-tappable spawns beside one to take a tap
        session.tap(720, 120);
        // Tag 10001 on the production page starts that dish on the stove at 720,120.
        GameSession.page(ProductionActivity.class).findViewById(R.id.page_content).findViewWithTag(10001).performClick();
        session.tap(720, 120);
        Cell stove = Board.currentBoard().getCell(720, 120);
        session.collectRewards();
        // Polls until the stove reports some progress, which shows the dish has started cooking.
        GameSession.waitUntil("the dish cooking", () -> stove.percentCompleted() > 0);
        session.tap(720, 120);
        GameSession.run(1000);
        FactoryActionsView actions = GameSession.overlay(FactoryActionsView.class);
        assertEquals("2", ((TextView) actions.findViewById(R.id.timer_text_2)).getText());
        actions.findViewById(R.id.close_button).performClick();

        Cell counter = Board.currentBoard().getCell(720, 360);
        int servings = counter.getState();
        session.tap(840, 120);
        GameSession.waitUntil("the dish served", () -> Board.currentBoard().getCell(840, 120).secondaryItemId == 0);
        // Serving the cooked dish empties the stove's dish field and adds 6 to the counter's
        // servings.
        assertEquals(servings + 6, counter.getState());
        GameSession.waitUntil("the dishes on the server", () -> session.server.player().toString().contains(
                "720,120,7001," + stove.startTime + ",0,10001,1;840,120,7001,0,0,0,0;720,360,8001,0,0,10001,"));
        assertEquals(1, session.server.player().getJSONObject("userInfo").getInt("totalHarvestings"));

        session.tap(840, 120); // a dish cooked with no preparation has no preparation step
        GameSession.page(ProductionActivity.class).findViewById(R.id.page_content).findViewWithTag(10002).performClick();
        // prepareContractCell returns false for the stove cooking dish 10002, whose preparation
        // stages were removed.
        assertFalse(BoardManager.instance().prepareContractCell(Board.currentBoard().getCell(840, 120)));
    }
}
