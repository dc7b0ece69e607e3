/*
 * Gives the test player two group members and places decoration 4001, so that the client reaches
 * an achievement rank. It then checks the dialog, the cash paid, and the ranks and cash that come
 * back from the server. Lowering loginTimeout brings another login, after which a neighbour rank
 * raised only by the server must show its own dialog while the earlier rank stays. The shown
 * helper scans the open overlays for an achievement dialog holding a given text.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.AchievementUnlockedDialogView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A third decoration reaches a rank: its dialog shows and its reward is paid once. A rank that
 * only the server raises (neighbours) is taken over at the next login.
 */
@RunWith(RobolectricTestRunner.class)
public class UserAchievementTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void rankReachedPaysOnceAndServerRanksAreKept() throws Exception {
        JSONObject user = session.server.player().getJSONObject("userInfo");
        session.server.player().put("groupMembers", new JSONArray().put(new JSONObject().put("profileId", "2002").put("name", "Ann"))
                .put(new JSONObject().put("profileId", "2003").put("name", "Bo")));
        session.start();
        UserInfo info = GameContext.instance().userInfo;
        assertNotNull(BoardManager.instance().addCell(new Vertex(1, 0, 1), 4001));
        assertTrue(shown("Interior Designer - rank 1"));
        // Right after placing, cash is expected at 2500 - 80 + 200 = 2620.
        assertEquals(2500 - 80 + 200, info.cash);
        // The server must end up with two entries in achievementRanks, with 101 at rank 1.
        GameSession.waitUntil("the ranks on the server", () -> user.optJSONObject("achievementRanks").length() == 2);
        assertEquals(1, user.getJSONObject("achievementRanks").getInt("101"));
        // A further 50 arrives only once the server's reply is applied, which gives 2670.
        GameSession.waitUntil("the server's cash", () -> info.cash == 2500 - 80 + 200 + 50);

        // A loginTimeout of 1 lets the next login come quickly, and the wait ends when the
        // neighbour rank's dialog appears.
        GameContext.instance().appConstants.loginTimeout = 1;
        GameSession.waitUntil("the neighbour rank after the next login", () -> shown("Good Neighbor - rank 1"));
        assertEquals(1, GameContext.instance().userAchievements().rankForType(20));
        assertEquals(1, GameContext.instance().userAchievements().rankForType(101));
        // 2670 is still 2620 + 50, so the new login does not pay the rank reward a second time.
        assertEquals(2670, GameContext.instance().userInfo.cash);
    }

    /**
     * True when any open overlay is an achievement dialog containing text; other overlays are
     * ignored.
     */
    private static boolean shown(String text) {
        for (View overlay : ViewUtil.getShowingOverlays()) {
            if (overlay instanceof AchievementUnlockedDialogView && GameSession.withText(overlay, text) != null) {
                return true;
            }
        }
        return false;
    }
}
