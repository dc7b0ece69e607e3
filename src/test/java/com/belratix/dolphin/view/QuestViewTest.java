/*
 * Runs one app session from the GameSession rule, which also holds the server the app talks to,
 * and checks the quest strip, then the quest's alert, then the server's record of the quest. The
 * UI is read straight from views and overlays. The server's state is polled with waitUntil, so the
 * test does not assume the start has reached the server when the click returns.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.Quest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After login the strip lists the open quest, which announces itself; "Start" starts it on the server too. */
@RunWith(RobolectricTestRunner.class)
public class QuestViewTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void newQuestAnnouncesItselfAndStarts() throws Exception {
        QuestView strip = (QuestView) session.start().findViewById(R.id.quest_view);
        GameSession.waitUntil("the quest alert", () -> ViewUtil.showingOverlay(QuestAlertDialogView.class));
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals(1, strip.getChildCount());
        // The label joins the quest's title and its progress, 0/3, with two spaces; the same quest
        // is later loaded by id 1.
        assertEquals("Grand Opening  0/3", ((TextView) strip.getChildAt(0)).getText().toString());

        View alert = ViewUtil.getShowingOverlays().get(0);
        assertEquals("Grand Opening", ((TextView) alert.findViewById(R.id.title_label)).getText().toString());
        // The click closes the overlay and clears the quest's new mark at once, as the next two
        // asserts check; the server side is only polled for.
        alert.findViewById(R.id.main_button).performClick();
        assertFalse(ViewUtil.showingOverlay());
        assertFalse(Quest.loadById(1).isNew());
        // The server keeps a started quest as an entry under its id in userInfo's
        // questProgressMap, so the key "1" appears once the start has been applied there.
        GameSession.waitUntil("the start on the server", () ->
                session.server.player().optJSONObject("userInfo").optJSONObject("questProgressMap").has("1"));
    }
}
