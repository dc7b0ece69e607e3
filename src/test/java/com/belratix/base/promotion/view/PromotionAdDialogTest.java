/*
 * Offers two dialog ads at login and checks which one shows, what its button does and that it does
 * not come back. The ad list is set on the server before start; the test clicks the button and
 * waits five seconds.
 */
package com.belratix.base.promotion.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.util.ViewUtil;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After login the first ready dialog ad shows, once; its button performs its action. */
@RunWith(RobolectricTestRunner.class)
public class PromotionAdDialogTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void readyAdShowsOnceAfterLogin() throws Exception {
        // The first ad has only a type; the second has the text and action the checks below
        // expect.
        session.server.player().getJSONObject("ads").getJSONObject("dialog").put("ads", new JSONArray(
                "[{'type':'PromotionAdDialog'}, {'type':'PromotionAdDialog','imageUrl':'promo_ad.png','text':'Cook with friends!',"
                + "'buttonText':'Get it','action':'goToUrl:market://details?id=com.example.cook'}]"));
        GameActivity activity = session.start();
        GameSession.waitUntil("the ad", () -> ViewUtil.showingOverlay(PromotionAdDialogView.class));
        assertEquals("Cook with friends!", ((TextView) activity.findViewById(R.id.description_label)).getText().toString());

        activity.findViewById(R.id.main_button).performClick();
        // The started intent carries the part of the action after "goToUrl:".
        assertEquals("market://details?id=com.example.cook", shadowOf(activity).getNextStartedActivity().getDataString());
        assertFalse(ViewUtil.showingOverlay(PromotionAdDialogView.class));
        long end = System.currentTimeMillis() + 5000;
        // Five seconds give the login dialogs time to run again, so a second showing would be
        // caught.
        GameSession.waitUntil("two more ticks of the login dialogs", () -> System.currentTimeMillis() > end);
        assertFalse(ViewUtil.showingOverlay(PromotionAdDialogView.class));
        // the login brought the ads: no refresh right after it
        assertFalse(session.server.calls.contains("getAds"));
    }
}
