/*
 * Backdates quest 4's start by two days so its chain shows as expired in the quest strip, then
 * opens its dialog and pays the favor-point reward. The test asserts that the dialog is closed,
 * quests 4 and 5 are both completed, favor points and item 4003 are updated and the strip entry is
 * gone. It then polls until the fake server lists two completed quests with the same numbers.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.Quest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An expired quest chain is closed from its dialog, buying the chain's reward with favor points. */
@RunWith(RobolectricTestRunner.class)
public class ExpiredQuestTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void expiredChainIsClosedWithItsReward() throws Exception {
        JSONObject player = session.server.player();
        JSONObject user = player.getJSONObject("userInfo").put("experience", 50);
        // Start times are in seconds: current millis / 1000 minus 2 × 86400 is two days back.
        long twoDaysAgo = System.currentTimeMillis() / 1000 - 2 * 86400;
        user.getJSONObject("questProgressMap").put("4", new JSONObject().put("startTime", twoDaysAgo));
        session.start();
        View strip = session.activity.findViewById(R.id.quest_view);
        // withText finds the view under strip that shows exactly this text; the double space is
        // part of the label.
        GameSession.withText(strip, "Weekend Rush  expired").performClick();
        View dialog = ViewUtil.getShowingOverlays().get(ViewUtil.getShowingOverlays().size() - 1);
        assertNotNull(GameSession.withText(dialog, "Get the Flower Vase anyway."));
        GameSession.withText(dialog, "Get Reward 3 FP").performClick();

        assertFalse(ViewUtil.getShowingOverlays().contains(dialog));
        assertTrue(Quest.loadById(4).isCompleted() && Quest.loadById(5).isCompleted());
        // Paying 3 FP out of 20 leaves 17.
        assertEquals(17, GameContext.instance().userInfo.favorAmount);
        assertEquals(2, GameContext.instance().storedItems().get("4003").count);
        assertNull(GameSession.withText(strip, "Weekend Rush  expired"));
        // The test relies on the server updating this same user object in place, so its fields are
        // read straight from it.
        GameSession.waitUntil("the chain closed on the server", () -> user.optJSONArray("completedQuestIds").length() == 2);
        assertEquals(17, user.getInt("favorAmount"));
        assertEquals(2, player.getJSONObject("storedItems").getJSONObject("4003").getInt("count"));
    }
}
