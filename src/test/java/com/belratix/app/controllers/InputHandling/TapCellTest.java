/*
 * Rewrites the stove cell at 720,120 so it started cooking dish 10002 a minute ago, then starts
 * the game. A tap on it makes it the selected cell and shows the details view with its name and
 * time left. A tap on the empty floor at 120,600 clears the selection and hides the view.
 */
package com.belratix.app.controllers.InputHandling;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.view.ItemDetailsView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A tap on a cooking stove selects it and shows its name and time left; a tap on bare floor drops it. */
@RunWith(RobolectricTestRunner.class)
public class TapCellTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void tapSelectsAndShowsDetails() throws Exception {
        JSONObject board = session.server.player().getJSONObject("board");
        // Seconds since the epoch, less 60, become the stove cell's start field, and 10002 its
        // dish field.
        long started = System.currentTimeMillis() / 1000 - 60;
        board.put("serializedCells", board.getString("serializedCells").replace("720,120,7001,0,0,0,0", "720,120,7001," + started + ",0,10002,2"));
        session.start();

        session.tap(720, 120);
        assertEquals(7001, GameController.instance().selectedCell.itemId);
        ItemDetailsView details = session.activity.getItemDetailsView();
        assertEquals(View.VISIBLE, details.getVisibility());
        assertEquals("Basic Stove", ((TextView) details.findViewById(R.id.name_label)).getText().toString());
        // Either 3 or 4 minutes is accepted, as time passes between writing the start time and
        // reading the label.
        assertTrue(((TextView) details.findViewById(R.id.percentage_label)).getText().toString().matches("[34] mins.* left"));

        // 120,600 is bare floor (PlaceBoughtItemTest places a chair there), so the tap drops the
        // selection.
        session.tap(120, 600);
        assertNull(GameController.instance().selectedCell);
        assertEquals(View.GONE, details.getVisibility());
    }
}
