/*
 * Sets showMessageCenterAtLogin in the system constants before starting, then waits until the
 * server has seen a getNewsFeed call. It then reads the message center page row by row. The seven
 * rows hold a header image first, gifts g1 and g2 next, a part request at index 4 and a news line
 * at index 6.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** When the constants ask for it, login fetches the messages and the message center lists them. */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void messagesAtLogin() throws Exception {
        session.server.system().getJSONObject("appConstants").put("showMessageCenterAtLogin", true);
        session.start();
        // session.server.calls records the names of the calls received, so this waits for the
        // fetch itself and not only for the login.
        GameSession.waitUntil("the fetch", () -> session.server.calls.contains("getNewsFeed"));
        ViewGroup rows = GameSession.page(MessageCenterActivity.class).findViewById(R.id.page_content);
        assertEquals(7, rows.getChildCount()); // each section under its header image
        // The image view exposes only its drawable; Robolectric's shadow of it reports the
        // resource id it was created from.
        assertEquals(R.drawable.section_header_pending_gifts, shadowOf(((ImageView) rows.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("g1", ((ReceivedGiftRowView) rows.getChildAt(1)).giftId);
        assertEquals("g2", ((ReceivedGiftRowView) rows.getChildAt(2)).giftId);
        assertTrue(rows.getChildAt(4) instanceof PartRequestRowView);
        // The news line is the sender's name, a colon and the message text.
        assertEquals("Sam: Sam helped out at your restaurant.", ((TextView) rows.getChildAt(6)).getText().toString());
    }
}
