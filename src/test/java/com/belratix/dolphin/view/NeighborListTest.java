/*
 * Opens the social page and waits for one neighbour from the fake server. It then invites Lee and
 * waits for the list to hold two rows. Finally it checks the row names, the invite recorded on the
 * server with profileId 1003, and that getGroupData was called only once over the whole run.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.dolphin.activity.SocialActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The neighbour list shows the server's neighbours and pending invitations, fetched once while fresh. */
@RunWith(RobolectricTestRunner.class)
public class NeighborListTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void neighboursAndInvitations() throws Exception {
        session.start();
        session.activity.findViewById(R.id.social_button).performClick();
        SocialActivity social = GameSession.page(SocialActivity.class);
        ListView list = social.findViewById(R.id.neighbors_list_table);
        // The list fills only after the server answers, so its adapter count is polled.
        GameSession.waitUntil("the neighbours", () -> list.getAdapter().getCount() == 1);

        SocialActivity.invite(social, "Lee");
        // The list is looked up again by id on each poll and once more below, instead of reusing
        // the first reference.
        GameSession.waitUntil("the invitation", () -> social.<ListView>findViewById(R.id.neighbors_list_table).getCount() == 2);
        ListView again = social.findViewById(R.id.neighbors_list_table);
        assertEquals("Sam", text(again, 0));
        assertEquals("Lee (invited)", text(again, 1));
        assertEquals("1003", session.server.player().getJSONArray("groupInvites").getJSONObject(0).getString("profileId"));
        // Collections.frequency counts the getGroupData entries in the server's call log; 1 means
        // the invite did not fetch the group data a second time.
        assertEquals(1, Collections.frequency(session.server.calls, "getGroupData"));
    }

    /**
     * Builds the row through the adapter with no recycled view and reads its neighbor_name label.
     */
    private static String text(ListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.neighbor_name)).getText().toString();
    }
}
