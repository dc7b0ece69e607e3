/*
 * Checks that the game shows its connection error when the server is stopped before launch.
 */
package com.belratix.app.activity;

import com.belratix.app.GameSession;
import com.belratix.base.util.ViewUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A login that cannot reach the server shows the connection error. */
@RunWith(RobolectricTestRunner.class)
public class FailedLoginTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void unreachableServerShowsTheConnectionError() throws Exception {
        // The rule started the server before the test; stopping it here leaves the login with
        // nothing to reach.
        session.server.stop();
        session.launch();
        // waitUntil fails the test if the error is not showing within its 20-second limit.
        GameSession.waitUntil("the connection error", ViewUtil::isConnectionErrorShowing);
    }
}
