/*
 * Drives the billboard ad from start to finish. After half a second of run time two billboards
 * must be on screen. A down and up touch pair is then sent at the second billboard's projected
 * anchor. After more run time the test checks the ad dialog and its text, and that both the stored
 * billboard ad list and the drawn billboards are empty.
 */
package com.belratix.dolphin.promotion.model;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.app.model.GameContext;
import com.belratix.base.promotion.view.PromotionAdDialogView;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The billboard ad stands beyond the board; tapped, it shows its ad and goes. */
@RunWith(RobolectricTestRunner.class)
public class PromotionAdBillboardTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void tappedBillboardShowsItsAd() throws Exception {
        GameActivity activity = session.start();
        // Running 500 ms gives the scene time to build its billboards before they are counted.
        GameSession.run(500);
        BillboardPrimitive[] shown = PromotionAdBillboardModel.instance().associatedView().billboardList();
        assertEquals(2, shown.length);
        // The anchor vertex is projected through the current scene to screen pixels, so the touch
        // lands on the billboard as drawn.
        CGPoint at = DriveEngine.currentScene.screenCoordinatesForVertex(shown[1].anchor());
        // A down event and an up event make one tap, and each one uses the current uptime as both
        // its down time and its event time.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            activity.glview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, at.x, at.y, 0));
        }
        // Another 200 ms lets the tap be handled before the dialog is checked.
        GameSession.run(200);

        assertTrue(ViewUtil.showingOverlay(PromotionAdDialogView.class));
        assertEquals("Bake pies in our bakery game!", ((TextView) activity.findViewById(R.id.description_label)).getText().toString());
        // After the tap both the stored ad array and the drawn billboards must be empty.
        assertTrue(GameContext.instance().ads.getDictionary("billboard").getArray("ads").isEmpty());
        assertEquals(0, PromotionAdBillboardModel.instance().associatedView().billboardList().length);
    }
}
