/*
 * Walks a guest through the create-account form opened from the account settings, trying an empty
 * name, a name the test server already holds and a new name. The create helper types the same
 * string as both name and password and presses submit, so each attempt is one call. After success
 * the test checks the server's stored name, the saved alert, the closed settings dialog, the
 * social page opened on its invite section, and the settings label on reopening.
 */
package com.belratix.base.view.dialogs;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.view.SocialInviteViewHeader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A guest creates an account from the settings, then lands on the invitations; empty fields and a taken name are refused. */
@RunWith(RobolectricTestRunner.class)
public class CreateAccountTest {
    @Rule
    public final GameSession session = new GameSession();

    private static void create(View view, String name) {
        type(view, R.id.s8account_name, name);
        type(view, R.id.s8password, name);
        click(view, R.id.s8create_account_view_button002);
    }

    @Test
    public void createsAnAccount() throws Exception {
        View game = session.start().findViewById(R.id.game_layout);
        click(game, R.id.account_button);
        click(overlay(S8AccountSettingDialogView.class), R.id.create_account_button);
        View view = overlay(S8CreateAccountView.class);
        create(view, "");
        // The refusal is asserted without waiting, so it must come before any server round trip.
        assertEquals("Please fill in every field.", alert());
        create(view, "sam");
        // The name sam is also the known login account in the login test; this refusal arrives
        // later, so the alert is polled.
        waitUntil("the refusal", () -> alert().contains("is taken"));
        create(view, "Ann");
        waitUntil("the account", () -> "Ann".equals(GameContext.instance().userInfo.accountName));
        assertEquals("Ann", session.server.player().getJSONObject("userInfo").getString("accountName"));
        assertEquals("Your account has been saved.", alert());
        assertNull(overlay(S8AccountSettingDialogView.class));
        SocialActivity social = page(SocialActivity.class);
        assertEquals("inviteFriend", social.currentSection);
        assertTrue(((ViewGroup) social.findViewById(R.id.social_content)).getChildAt(0) instanceof SocialInviteViewHeader);

        // Reopening the settings shows the saved name, and the button that guests cannot see now
        // reads Set Password.
        click(game, R.id.account_button);
        assertEquals("Ann!", text(overlay(S8AccountSettingDialogView.class), R.id.account_name_label));
        assertEquals("Set Password", text(overlay(S8AccountSettingDialogView.class), R.id.set_password_button));
    }
}
