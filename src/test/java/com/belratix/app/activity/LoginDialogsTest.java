package com.belratix.app.activity;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MandatoryDialogView;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.DailyBonusView;
import com.belratix.dolphin.view.LimitedTimeItemDialogView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * After login the daily bonus shows, paid by the server once a day, then the queued notices that
 * are ready to show, one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginDialogsTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void dailyBonusThenNotices() throws Exception {
        JSONObject player = session.server.player();
        // The cash checks below expect bonusCash (100) to be the amount paid, not baseBonusCash
        // (50).
        player.getJSONObject("loginInfo").put("bonusCash", 100).put("baseBonusCash", 50);
        player.getJSONObject("userInfo").put("favorAmount", 3);
        player.put("mandatoryNotices", new JSONArray()
                .put(new JSONObject("{\"type\":\"LimitedTimeItemNotice\",\"itemId\":4002,\"details\":\"Fountain week\"}"))
                .put(new JSONObject("{\"type\":\"LimitedTimeItemNotice\",\"itemId\":2003,\"details\":\"Chair week\"}"))
                .put(new JSONObject("{\"type\":\"MandatoryNotice\",\"text\":\"Closed on Monday\",\"hasButton\":true}")));
        session.start();
        assertEquals(2600, GameContext.instance().userInfo.cash); // the bonus, paid by the server at login
        assertEquals(2600, session.onServer("userInfo").optLong("cash"));

        GameSession.waitUntil("the daily bonus", () -> ViewUtil.showingOverlay(DailyBonusView.class));
        // Only one dialog shows at a time: the notices wait until the bonus dialog is closed.
        assertTrue(!ViewUtil.showingOverlay(MandatoryDialogView.class));
        ViewUtil.handleConfirmPressed();
        // the fountain (10 favor points) is no offer for a player with 3; the chair (3) is
        GameSession.waitUntil("the offer", () -> ViewUtil.showingOverlay(LimitedTimeItemDialogView.class));
        assertEquals("Velvet Chair", GameSession.text(GameSession.overlay(LimitedTimeItemDialogView.class), R.id.offer_title_label));
        ViewUtil.handleBackPressed();
        GameSession.waitUntil("the notice", () -> ViewUtil.showingOverlay(MessageDialogView.class));
        assertEquals("Closed on Monday", GameSession.text(GameSession.overlay(MessageDialogView.class), R.id.description_label));
        ViewUtil.handleBackPressed();
        assertFalse(ViewUtil.showingOverlay(MessageDialogView.class));
        // Waits five seconds of wall-clock time so the dialog queue is checked again; the fountain
        // offer, left in the queue, must still not show.
        long end = System.currentTimeMillis() + 5000;
        GameSession.waitUntil("two more ticks of the login dialogs", () -> System.currentTimeMillis() > end);
        assertFalse(ViewUtil.showingOverlay(LimitedTimeItemDialogView.class));

        // a second login on the same day announces no bonus, and the server pays what it announces
        AppBase.instance().login();
        // baseBonusCash was 50 after the first login, so 0 can only come from the second login's
        // answer.
        GameSession.waitUntil("the second login", () -> GameContext.instance().loginInfo.baseBonusCash == 0);
        assertEquals(0, GameContext.instance().loginInfo.bonusCash);
        // Cash is unchanged at 2600: the server paid nothing for the second login.
        assertEquals(2600, session.onServer("userInfo").optLong("cash"));
    }
}
