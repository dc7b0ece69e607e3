/*
 * Starts the player with 300 coins and opens the Grand Opening quest from the strip. Paying 500
 * for a task opens the redeem dialog and changes nothing, and back then closes that dialog.
 * Skipping the first task for 2 favor points completes it both locally and on the fake server,
 * with cash unchanged.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.Quest;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A task is skipped for favor points; buying one with too few coins says so and buys nothing. */
@RunWith(RobolectricTestRunner.class)
public class QuestAlertDialogViewTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void skipForFavorPointsAndBuyWithTooFewCoins() throws Exception {
        JSONObject user = session.server.player().getJSONObject("userInfo").put("cash", 300);
        session.start();
        // The double space and the 0/3 count are part of the text that withText matches.
        GameSession.withText(session.activity.findViewById(com.belratix.app.R.id.quest_view), "Grand Opening  0/3").performClick();
        View dialog = ViewUtil.getShowingOverlays().get(ViewUtil.getShowingOverlays().size() - 1);
        assertTrue(dialog instanceof QuestAlertDialogView);

        GameSession.withText(dialog, "Pay 500").performClick();
        // With only 300 coins the 500 cannot be paid, so a RedeemDialogView appears and task 2
        // stays open.
        assertTrue(ViewUtil.showingOverlay(RedeemDialogView.class));
        assertEquals(300, GameContext.instance().userInfo.cash);
        assertFalse(Quest.loadById(1).taskAtIndex(2).displayComplete());
        // Back closes the redeem dialog so the quest dialog beneath can be used again.
        ViewUtil.handleBackPressed();

        GameSession.withText(dialog, "Skip 2 FP").performClick();
        assertTrue(Quest.loadById(1).taskAtIndex(0).displayComplete());
        // 20 favor points minus the 2 for the skip leaves 18.
        assertEquals(18, GameContext.instance().userInfo.favorAmount);
        assertNotNull(GameSession.withText(dialog, "Place a chair  done"));
        GameSession.waitUntil("the skip on the server", () -> user.optInt("favorAmount") == 18);
        // The skipped task's index, 0, must be the first entry of skippedTasks in quest 1's
        // progress.
        assertEquals(0, user.getJSONObject("questProgressMap").getJSONObject("1").getJSONArray("skippedTasks").getInt(0));
        assertEquals(300, user.getLong("cash"));
    }
}
