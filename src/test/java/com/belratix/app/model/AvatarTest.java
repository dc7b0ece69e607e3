/*
 * Shortens the customer timings in the app constants until a customer is eating, then slows
 * arrivals. It checks the host at tile (2, 3) and the eating customer's table and board cell. It
 * waits for the customer to leave by tile (2, 0), then checks cash, the counter's servings and the
 * label. After onTerminate the server is polled for the paid cash and happiness. Last, a customer
 * forced back to waiting and turned away adds restaurantFullRating to happiness.
 */
package com.belratix.app.model;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.dolphin.drive.geometry.Vertex;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

/** A customer comes in by the door, walks to a chair, eats a serving of the counter, pays, leaves. */
@RunWith(RobolectricTestRunner.class)
public class AvatarTest {
    @Rule
    public final GameSession session = new GameSession();

    /**
     * Returns the first known avatar in the given state, or null when none is in it.
     */
    private static Avatar find(Avatar.AvatarState state) {
        for (Avatar a : GameController.instance().knownAvatars) {
            if (a.getState() == state) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void customerEatsPaysAndLeaves() throws Exception {
        session.start();
        AppConstants k = GameContext.instance().appConstants;
        // Values of 1 and a wait of 0 make customers arrive and eat at once; they go to 1000 once
        // one eats, keeping the checks to this customer.
        k.avatarFrequency = k.maxAvatarFrequency = k.avatarEatingTime = 1;
        k.maxAvatarWaitTime = 0;
        GameSession.waitUntil("a customer eating", () -> find(Avatar.AvatarState.Eating) != null);
        k.avatarFrequency = k.maxAvatarFrequency = 1000;
        Avatar host = find(Avatar.AvatarState.IsHost);
        assertTrue(host.getX() == 2 && host.getZ() == 3 && !host.isHidden());
        // The host appears exactly once among the known avatars.
        assertEquals(1, Collections.frequency(GameController.instance().knownAvatars, host));
        Avatar customer = find(Avatar.AvatarState.Eating);
        assertEquals(10001, customer.getTable().secondaryItemId);
        // The board cell under the customer holds the same avatar.
        assertSame(customer, Board.currentBoard().getCell(Vertex.make(customer.getX(), 0, customer.getZ())).getAvatar());

        GameSession.waitUntil("the customer gone", () -> customer.getState() == Avatar.AvatarState.Out);
        assertTrue(customer.getX() == 2 && customer.getZ() == 0);
        // 2500 at the start plus 10 for the one serving eaten.
        assertEquals(2510, GameContext.instance().userInfo.cash);
        // Tile (6, 3) is the counter at board point 720,360, whose state counts servings.
        assertEquals(5, Board.currentBoard().getCell(Vertex.make(6, 0, 3)).getState());
        assertEquals("2,510", ((TextView) session.activity.findViewById(R.id.cash_label)).getText().toString());

        RuntimeEnvironment.getApplication().onTerminate();
        JSONObject user = session.server.player().getJSONObject("userInfo");
        GameSession.waitUntil("the serving paid on the server", () -> user.optLong("cash") == 2510);
        // The server's happiness after the serving.
        assertEquals(53, user.getInt("happiness"));

        int happiness = GameContext.instance().userInfo.happiness;
        customer.setState(Avatar.AvatarState.WaitingForTable); // turned away: no table after the wait
        customer.leaveIfRestaurantFull();
        customer.act();
        assertEquals(happiness + k.restaurantFullRating, GameContext.instance().userInfo.happiness);
    }
}
