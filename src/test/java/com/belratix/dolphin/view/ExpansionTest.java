/*
 * Edits the system item data before start, then taps the board's expansion arrow. The test checks
 * that the dialog has no second button and buys the next size. It asserts the wider board, the
 * 12-column grid, the hidden arrow and 500 coins left, both locally and on the fake server.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.model.OnBoardExpansion;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The expansion arrow on the board offers the next size; bought with coins, the board grows. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void buyTheNextSize() throws Exception {
        JSONObject items = session.server.system().getJSONObject("items");
        items.getJSONObject("9102").put("rewardValue", 1680); // the next size is sold for coins only
        // Item 9100 is a deep copy of 9102, made through its JSON text with only the id changed,
        // so both ids carry the same settings.
        items.put("9100", new JSONObject(items.getJSONObject("9102").toString()).put("id", 9100));
        session.start();
        OnBoardExpansionDriveStar star = (OnBoardExpansionDriveStar) OnBoardExpansion.instance().associatedView();
        assertFalse(star.arrow.isHidden());
        session.tap(star.arrowPosition());
        OnBoardExpansionDialogView dialog = GameSession.overlay(OnBoardExpansionDialogView.class);
        // With the second button gone, the main button is the only way to buy.
        assertEquals(View.GONE, dialog.findViewById(R.id.second_button).getVisibility());
        dialog.findViewById(R.id.main_button).performClick();
        // 1440 / 12 gives 120 units per grid column.
        assertEquals(1440, Board.currentBoard().width);
        assertEquals(12, DriveEngine.currentScene.getGridWidth());
        assertTrue(star.arrow.isHidden());
        assertEquals(500, GameContext.instance().userInfo.cash);
        // The server's width is polled first; its cash and wall string are read only once the new
        // width has arrived.
        GameSession.waitUntil("the bigger board on the server", () -> session.server.player().optJSONObject("board").optInt("width") == 1440);
        assertEquals(500, session.server.player().getJSONObject("userInfo").getInt("cash"));
        assertTrue(session.server.player().getJSONObject("board").getString("serializedWallx").endsWith(";0;0;0"));
    }
}
