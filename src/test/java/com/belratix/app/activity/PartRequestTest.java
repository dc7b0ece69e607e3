/*
 * Adds a building under construction to the board, taps it to open its parts page, and asks
 * neighbours for its parts. The first part's request page is left with Back, and the parts page
 * must show the same description. The second part's page lists the neighbour Sam. Asking closes
 * the page once answered and stores the request in that neighbour's data on the server.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.dolphin.activity.ConstructableActivity;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A part of a building under construction is asked of the neighbours: each one's data holds the request; Back returns to the parts. */
@RunWith(RobolectricTestRunner.class)
public class PartRequestTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void askNeighborsForAPart() throws Exception {
        JSONObject board = session.server.player().getJSONObject("board");
        // Cells are separated by semicolons. Board points are 120 per tile, so x 120, z 960 is
        // tile (1, 8), and the tap at (1.5, 8.5) below hits the centre of this item 4010.
        board.put("serializedCells", board.getString("serializedCells") + ";120,960,4010,0,256,0,0");
        session.start();
        session.tap(Vertex.make(1.5f, 0, 8.5f));
        // The tap starts the parts page as a new activity; waiting for Robolectric's next started
        // activity makes sure it exists before the page is looked up.
        GameSession.waitUntil("the parts page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ConstructableActivity parts = GameSession.page(ConstructableActivity.class);
        // Kept to check that coming back with Back restores the same page text.
        String description = parts.descriptionLabel.getText().toString();
        parts.partViews[0].askFriendsButton.performClick();
        PartRequestActivity page = GameSession.page(PartRequestActivity.class);
        assertEquals("Bricks", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
        page.onBackPressed();
        // The parts page is fetched again so the check reads the page now shown.
        parts = GameSession.page(ConstructableActivity.class);
        assertEquals(description, parts.descriptionLabel.getText().toString());

        parts.partViews[1].askFriendsButton.performClick();
        page = GameSession.page(PartRequestActivity.class);
        assertEquals("Timber", ((TextView) page.findViewById(R.id.page_title)).getText().toString());
        // Searching from the ask button's root view finds the neighbour name anywhere on the page.
        assertNotNull(GameSession.withText(page.askButton.getRootView(), "Sam"));
        page.askButton.performClick();
        GameSession.waitUntil("the page closed on the answer", page::isFinishing);
        JSONArray requests = session.server.player().getJSONObject("neighbors").getJSONObject("1002").getJSONArray("partRequests");
        // The stored request names item 22002, the Timber part asked for, and the asking player,
        // account 1 named Chef, as sender.
        assertEquals("{\"itemId\":22002,\"senderAccountId\":1,\"senderName\":\"Chef\"}", requests.get(0).toString());
    }
}
