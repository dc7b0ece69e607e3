/*
 * Adds an avatar ad to the test player's ads before start, so the game controller spawns a
 * promoter avatar. The test waits for it near the door at (2, 0), then waits until it has walked
 * more than 1.5 units away, then taps its billboard on the GL view. The ad dialog must show the ad
 * text and the ad list must be empty. Pressing the dialog's main button sends the promoter back to
 * the door, hidden and in the Out state.
 */
package com.belratix.dolphin.controllers;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Avatar;
import com.belratix.app.model.GameContext;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.model.PromoterAvatar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The promoter comes in at the door (2,0), walks the board, shows its ad when tapped and walks out. */
@RunWith(RobolectricTestRunner.class)
public class PromoterAvatarTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void promoterWalksInShowsItsAdAndLeaves() throws Exception {
        // The JSON uses single quotes, which org.json's parser accepts.
        session.server.player().getJSONObject("ads").getJSONObject("avatar").getJSONArray("ads").put(new JSONObject(
                "{'type':'PromotionAdAvatar','dialog':{'type':'PromotionAdDialog','text':'Visit our zoo!','buttonText':'Play'}}"));
        GameActivity activity = session.start();
        GameController gc = GameController.instance();
        GameSession.waitUntil("the promoter", () -> gc.promoterAvatar != null);
        PromoterAvatar promoter = gc.promoterAvatar;
        // Math.hypot of the offsets from (2, 0) is the distance on the ground plane, so a value
        // under 0.5 means it starts at the door.
        assertTrue(Math.hypot(promoter.getX() - 2, promoter.getZ()) < 0.5);
        GameSession.waitUntil("a walk", () -> Math.hypot(promoter.getX() - 2, promoter.getZ()) > 1.5);

        // The tap point comes from projecting the billboard's anchor vertex through the current
        // scene into screen coordinates.
        CGPoint at = DriveEngine.currentScene.screenCoordinatesForVertex(promoter.associatedView().billboardList()[0].anchor());
        // A down event and an up event at the same point make a tap, and each uses the current
        // uptime as both its down time and its event time.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            activity.glview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0));
        }
        GameSession.waitUntil("the ad", () -> ViewUtil.showingOverlay(PromotionAdDialogView.class));
        assertEquals("Visit our zoo!", ((TextView) activity.findViewById(R.id.description_label)).getText().toString());
        // Once the ad is shown, the avatar ads list is expected to be empty.
        assertTrue(GameContext.instance().ads.getDictionary("avatar").getArray("ads").isEmpty());

        activity.findViewById(R.id.main_button).performClick();
        GameSession.waitUntil("the promoter gone", () -> promoter.getState() == Avatar.AvatarState.Out);
        // On the way out it must be back within 0.01 of the door point.
        assertEquals(2, promoter.getX(), 0.01);
        assertEquals(0, promoter.getZ(), 0.01);
        assertTrue(promoter.isHidden());
    }
}
