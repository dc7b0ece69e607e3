/*
 * Checks the guest path of the invite page with the player data as loaded: the page shows the
 * no-account view. A name chosen through the header's dialog ends up both in the client's
 * GameContext and on the server's player. The invitePage helper is also used by
 * SocialAccountLoginViewTest, and both tests call it after start(), because it takes the next
 * activity started from CallCenter's game activity.
 */
package com.belratix.dolphin.view;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.SocialActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Without multi-device login a guest's invite page offers an account name, which the header's dialog sets. */
@RunWith(RobolectricTestRunner.class)
public class SocialInviteViewHeaderTest {
    @Rule
    public final GameSession session = new GameSession();

    /** Opens the social page at its invite section, as a part request without neighbours does. */
    static View invitePage() {
        // The section is stored under the SocialActivity key before the page is requested, so it
        // is in place when the activity is built below.
        CallCenter.set("SocialActivity", "currentSection", "inviteFriend");
        AppBase.jumpToPage("SocialActivity", 0, 0, 0);
        // Under Robolectric a started activity is only recorded, not launched, so the intent that
        // jumpToPage left on the game activity is read from its shadow, and SocialActivity is
        // built and set up from it by hand; its whole window is returned.
        return Robolectric.buildActivity(SocialActivity.class, shadowOf(CallCenter.getGameActivity()).getNextStartedActivity())
                .setup().get().getWindow().getDecorView();
    }

    @Test
    public void choosesTheAccountName() throws Exception {
        session.start();
        View social = invitePage();
        assertEquals(View.VISIBLE, social.findViewById(R.id.no_account_view).getVisibility());
        click(social, R.id.choose_account_name_button2);
        type(overlay(ChangeAccountNameDialogView.class), R.id.new_account_name_field, "Ann");
        click(overlay(ChangeAccountNameDialogView.class), R.id.save_button);
        // Waiting on the client's GameContext, rather than on the dialog, means the reply has been
        // applied on the device; the server's copy is checked after that.
        waitUntil("the name", () -> "Ann".equals(GameContext.instance().userInfo.accountName));
        assertEquals("Ann", session.server.player().getJSONObject("userInfo").getString("accountName"));
    }
}
