/*
 * Opens the profile page and waits for a news list of seven rows, then works through it. It
 * accepts the vase gift, accepts again to get the already-accepted message, and ignores the second
 * gift, then waits for the fake server to record both. It then gives the vase back, which opens
 * the gift page for account 2, and uses the gift from storage. Last, it taps the story's name to
 * visit the sender's board, which must close the profile page.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GiftActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.ProfileActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The profile's news: gifts accepted, used, ignored and given back; a story's name visits its sender. */
@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void giftsAndNews() throws Exception {
        session.start();
        session.activity.findViewById(R.id.profile_button).performClick();
        ProfileActivity profile = GameSession.page(ProfileActivity.class);
        // The news ListView is the first child of the profile_news container.
        ListView feed = (ListView) ((ViewGroup) profile.findViewById(R.id.profile_news)).getChildAt(0);
        GameSession.waitUntil("the news", () -> feed.getCount() == 7); // 3 headers, 2 gifts, 1 request, 1 story
        // Rows are built on demand through the adapter, and index 4 must be the request row in the
        // seven-row layout.
        assertTrue(feed.getAdapter().getView(4, null, feed) instanceof PartRequestRowView);

        View vase = feed.getAdapter().getView(1, null, feed);
        // Accepting adds one item 4003 to storage, taking it to 2.
        vase.findViewById(R.id.accept_gift_button).performClick();
        assertEquals(2, GameContext.instance().storedItems().get("4003").count);
        // A second accept on the same row shows a message overlay instead of adding the item
        // again; the newest overlay is the last in the list.
        vase.findViewById(R.id.accept_gift_button).performClick();
        List<View> shown = ViewUtil.getShowingOverlays();
        assertEquals("You have already accepted the gift.",
                ((TextView) shown.get(shown.size() - 1).findViewById(R.id.description_label)).getText().toString());
        feed.getAdapter().getView(2, null, feed).findViewById(R.id.ignore_gift_button).performClick();
        JSONObject news = session.server.player().getJSONObject("news");
        // Both conditions are read from the server's news object: one gift is marked accepted and
        // only one of the two remains in receivedGifts.
        GameSession.waitUntil("the server's gifts", () -> news.toString().contains("\"hasAcceptedGift\":true")
                && news.optJSONArray("receivedGifts").length() == 1);
        assertEquals(2, session.server.player().getJSONObject("storedItems").getJSONObject("4003").getInt("count"));

        vase.findViewById(R.id.gift_back_button).performClick();
        assertEquals(2, GameSession.page(GiftActivity.class).recipientAccountId);
        vase.findViewById(R.id.use_gift_button).performClick();
        // press clicks the view with this id to confirm the use, after which storage is back to 1.
        GameSession.press(R.id.modify_ok);
        assertEquals(1, GameContext.instance().storedItems().get("4003").count);

        // The last row is the story; its name button loads the sender's board.
        feed.getAdapter().getView(feed.getCount() - 1, null, feed).findViewById(R.id.name_button).performClick();
        GameSession.waitUntil("Sam's board", () -> GameContext.instance().isCurrentBoardForeign());
        assertEquals("Sam", GameContext.instance().foreignProfileInfo.name);
        assertTrue(profile.isFinishing());
    }
}
