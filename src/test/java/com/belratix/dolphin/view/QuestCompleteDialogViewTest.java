/*
 * Seeds quest 1 with two of its three tasks done, then pays 500 for the last task from the quest
 * dialog and waits for the completion dialog. Local cash and experience must show the cost and the
 * rewards, and the strip must show the next quest. The fake server must drop quest 1's progress,
 * list it as completed and agree on cash. Closing the completion dialog then leads to the next
 * quest's alert.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying the last task finishes the quest: its dialog shows, its rewards are paid once and the next quest opens. */
@RunWith(RobolectricTestRunner.class)
public class QuestCompleteDialogViewTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void finishedQuestPaysOnceAndOpensTheNext() throws Exception {
        JSONObject user = session.server.player().getJSONObject("userInfo");
        // The progress map goes from task index to count; tasks 0 and 1 at 1 leave only task 2 to
        // buy, shown as 2/3.
        user.getJSONObject("questProgressMap").put("1", new JSONObject("{\"startTime\":1000,\"progress\":{\"0\":1,\"1\":1}}"));
        session.start();
        View strip = session.activity.findViewById(R.id.quest_view);
        GameSession.withText(strip, "Grand Opening  2/3").performClick();
        GameSession.withText(ViewUtil.getShowingOverlays().get(ViewUtil.getShowingOverlays().size() - 1), "Pay 500").performClick();

        GameSession.waitUntil("the quest complete dialog", () -> ViewUtil.showingOverlay(QuestCompleteDialogView.class));
        // 2500 at the start, minus 500 for the task, plus the quest's 100 reward gives 2100.
        assertEquals(2500 - 500 + 100, GameContext.instance().userInfo.cash);
        assertEquals(10, GameContext.instance().userInfo.experience);
        assertNotNull(GameSession.withText(strip, "Busy Kitchen  0/1"));
        GameSession.waitUntil("the completion on the server", () -> user.optJSONArray("completedQuestIds").length() == 1);
        assertFalse(user.getJSONObject("questProgressMap").has("1"));
        assertEquals(2100, user.getLong("cash"));
        // Local cash is checked again after the server round trip, so a second payment of the
        // reward would show here as 2200.
        assertEquals(2100, GameContext.instance().userInfo.cash);

        // The completion dialog is taken as the first overlay, at index 0, and closed with its
        // main button.
        ViewUtil.getShowingOverlays().get(0).findViewById(R.id.main_button).performClick();
        GameSession.waitUntil("the next quest's alert", () -> ViewUtil.showingOverlay(QuestAlertDialogView.class));
    }
}
