/*
 * Sets every empty 7001 cell, plus two appended cells at 600,120 and 960,120, to cook dish 10002,
 * started a minute ago. The test then works the stove action view: it finishes the dish at
 * 720,120, cancels the one at 840,120 through the production page, and finishes all dishes from
 * 600,120. The final wait matches the fake server's serialized cells against the expected states,
 * and favor points are compared afterwards.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.ProductionActivity;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tapping cooking stoves: finish one dish for favor points, cancel one, finish all the others. */
@RunWith(RobolectricTestRunner.class)
public class FactoryActionsTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void finishCancelFinishAll() throws Exception {
        JSONObject board = session.server.player().getJSONObject("board");
        // The cooking fields hold a start time 60 seconds before now, in seconds, then dish 10002;
        // the remaining fields are used as they appear.
        String cooking = ",7001," + ((int) (System.currentTimeMillis() / 1000) - 60) + ",0,10002,2";
        // String.replace swaps every empty 7001 cell, so each one starts cooking, and two more
        // cooking cells are appended with ";" as the cell separator.
        board.put("serializedCells", board.getString("serializedCells").replace(",7001,0,0,0,0", cooking)
                + ";600,120" + cooking + ";960,120" + cooking);
        session.start();
        session.tap(720, 120);
        // The action view of the first stove must offer the finish-all option.
        assertEquals(View.VISIBLE, GameSession.overlay(FactoryActionsView.class).findViewById(R.id.fertilize_all_view).getVisibility());
        GameSession.overlay(FactoryActionsView.class).findViewById(R.id.finish_dish_button).performClick();
        assertTrue(Board.currentBoard().getCell(720, 120).readyToServe());

        session.tap(840, 120);
        GameSession.overlay(FactoryActionsView.class).findViewById(R.id.cancel_dish_button).performClick();
        ((ViewGroup) GameSession.page(ProductionActivity.class).findViewById(R.id.page_content)).getChildAt(0).performClick();
        assertEquals(0, Board.currentBoard().getCell(840, 120).secondaryItemId);

        session.tap(600, 120);
        GameSession.overlay(FactoryActionsView.class).findViewById(R.id.finish_all_dishes_button).performClick();
        assertTrue(Board.currentBoard().getCell(960, 120).readyToServe());
        // The regex requires 720, 600 and 960 with the field after the time changed to 2, and 840
        // reset to all zeros, in that order in the player JSON text.
        GameSession.waitUntil("the dishes on the server", () -> session.server.player().toString()
                .matches(".*720,120,7001,\\d+,2,10002,2;840,120,7001,0,0,0,0;.*600,120,7001,\\d+,2,10002,2;960,120,7001,\\d+,2,.*"));
        // The total must have dropped below 20 and must match the server.
        assertTrue(GameContext.instance().userInfo.favorAmount < 20);
        assertEquals(GameContext.instance().userInfo.favorAmount, session.server.player().getJSONObject("userInfo").getInt("favorAmount"));
    }
}
