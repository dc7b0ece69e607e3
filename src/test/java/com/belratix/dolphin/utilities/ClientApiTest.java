/*
 * Turns off effects sound through ClientApi and checks that the game context and AppBase see it at
 * once. It then polls the fake server until the player's userInfo records the value as 0.
 */
package com.belratix.dolphin.utilities;

import static org.junit.Assert.assertFalse;

import com.belratix.app.GameSession;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A user setting is applied at once and reaches the server as a change event. */
@RunWith(RobolectricTestRunner.class)
public class ClientApiTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void soundSettingReachesTheServer() throws Exception {
        session.start();
        ClientApi.instance().setUserInfo(false, "effectsSoundEnabled");
        assertFalse(GameContext.instance().userInfo.isEffectsSoundEnabled());
        assertFalse(AppBase.instance().canPlaySound());
        GameSession.waitUntil("the setting on the server",
                () -> session.server.player().optJSONObject("userInfo").optInt("effectsSoundEnabled", 1) == 0);
    }
}
