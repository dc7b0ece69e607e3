/*
 * Changes the server profile while the game is in the background and checks that coming back to
 * the front loads it.
 */
package com.belratix.base.service;

import static org.junit.Assert.assertEquals;

import com.belratix.app.GameSession;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back in front, the game asks the server for updates and loads a profile changed on another device. */
@RunWith(RobolectricTestRunner.class)
public class PollForUpdatesTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void updateMadeOnAnotherDeviceIsLoaded() throws Exception {
        // put returns the same object, so user is the userInfo held by the server.
        JSONObject user = session.server.player().getJSONObject("userInfo").put("isMultiDeviceEnabled", true);
        session.start();
        session.controller.pause().stop();
        // Edits made while the game is stopped stand for changes from another device.
        user.put("cash", 7777).put("accountName", "Ann");
        session.controller.start().resume();
        // Waits on the name; cash is then checked, since both come in the same update.
        GameSession.waitUntil("the update", () -> "Ann".equals(GameContext.instance().userInfo.accountName));
        assertEquals(7777, GameContext.instance().userInfo.cash);
    }
}
