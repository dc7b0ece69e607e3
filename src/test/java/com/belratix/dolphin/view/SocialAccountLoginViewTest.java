/*
 * Turns on multi-device login in the server's player data, starts the session and opens the invite
 * page through the helper shared with SocialInviteViewHeaderTest. It then sets an account name
 * through the dialog opened from the sign-in view. The name is checked twice: on the server's
 * player, and in the switch-account view that the page shows afterwards.
 */
package com.belratix.dolphin.view;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** With multi-device login the invite page shows the sign-in view; a chosen account name shows in it. */
@RunWith(RobolectricTestRunner.class)
public class SocialAccountLoginViewTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void choosesTheAccountName() throws Exception {
        // The flag is set on the server's player before start(), so the login reply already
        // carries it.
        session.server.player().getJSONObject("userInfo").put("isMultiDeviceEnabled", true);
        session.start();
        View social = SocialInviteViewHeaderTest.invitePage();
        assertEquals(View.VISIBLE, social.findViewById(R.id.login_account_view).getVisibility());
        assertEquals(View.VISIBLE, social.findViewById(R.id.settings_button).getVisibility());
        click(social, R.id.social_account_login_view_button001);
        type(overlay(ChangeAccountNameDialogView.class), R.id.new_account_name_field, "Ann");
        click(overlay(ChangeAccountNameDialogView.class), R.id.save_button);
        // The dialog closing is taken as the sign that the save has come back; only then are the
        // server's name and the page's switch-account view checked.
        waitUntil("the name", () -> overlay(ChangeAccountNameDialogView.class) == null);
        assertEquals("Ann", session.server.player().getJSONObject("userInfo").getString("accountName"));
        assertEquals(View.VISIBLE, social.findViewById(R.id.switch_account_view).getVisibility());
        assertEquals("Ann", text(social.findViewById(R.id.switch_account_view), R.id.account_name_label));
    }
}
