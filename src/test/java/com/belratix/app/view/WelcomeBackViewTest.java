/*
 * Sets the last logout one hour back and checks that login adds and shows the income earned while
 * away. The added cash, the dialog's text and the server's cash and counter cell are all checked.
 */
package com.belratix.app.view;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After an hour away the customers have eaten the counter's 6 servings: 60 coins, shown at login. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeBackViewTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void catchUpIncomeIsAddedAndShown() throws Exception {
        JSONObject user = session.server.player().getJSONObject("userInfo");
        // loggedOffTime is in seconds, so 3600 is one hour.
        user.getJSONObject("savedState").put("loggedOffTime", System.currentTimeMillis() / 1000 - 3600);
        session.start();
        // 2560 already includes the 60 coins earned while away.
        assertEquals(2560, GameContext.instance().userInfo.cash);
        View dialog = null;
        // Keeps the last welcome-back view among the showing overlays; with none, dialog stays
        // null.
        for (View v : ViewUtil.getShowingOverlays()) {
            dialog = v instanceof WelcomeBackView ? v : dialog;
        }
        assertEquals("+60 coins", ((TextView) dialog.findViewById(R.id.offer_title_label)).getText().toString());

        // user is the server's own object, so this waits until the game writes its cash back.
        GameSession.waitUntil("the servings on the server", () -> user.optLong("cash") == 2560);
        String cells = session.server.player().getJSONObject("board").getString("serializedCells");
        // The counter cell comes back with its trailing fields zeroed once its servings are eaten.
        assertTrue(cells.contains("720,360,8001,0,0,0,0"));
    }
}
