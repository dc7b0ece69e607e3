/*
 * Starts the game as a named account by editing the test server's player data before start. It
 * then sets a password through the reset-password form and changes the email through the account
 * info form. Both forms are reached from the same settings button, whose label and target change
 * once the user info reports a password. Each step polls the client state or the overlay until the
 * reply is handled, then reads the stored player JSON.
 */
package com.belratix.base.view.dialogs;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An account sets its password from the settings, then changes its email there. */
@RunWith(RobolectricTestRunner.class)
public class PasswordAndEmailTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void setsThePasswordAndChangesTheEmail() throws Exception {
        JSONObject player = session.server.player();
        // The name must be in place before start, because the client reads the player data at
        // login.
        player.getJSONObject("userInfo").put("accountName", "Ann");
        View game = session.start().findViewById(R.id.game_layout);
        click(game, R.id.account_button);
        click(overlay(S8AccountSettingDialogView.class), R.id.set_password_button);
        View password = overlay(S8ResetPasswordView.class);
        type(password, R.id.s8password, "secret");
        type(password, R.id.confirm_password, "secret");
        click(password, R.id.set_password_button);
        waitUntil("the password", () -> GameContext.instance().userInfo.hasPassword);
        assertTrue(player.getJSONObject("userInfo").getBoolean("hasPassword"));

        click(game, R.id.account_button);
        // With hasPassword now true, the same button reads Change Password and opens the
        // info-change form instead of the password form.
        assertEquals("Change Password", text(overlay(S8AccountSettingDialogView.class), R.id.set_password_button));
        click(overlay(S8AccountSettingDialogView.class), R.id.set_password_button);
        View info = overlay(S8AccountInfoChangeView.class);
        type(info, R.id.s8email_field, "ann@example.com");
        click(info, R.id.s8account_info_change_view_button002);
        waitUntil("the email", () -> overlay(S8AccountInfoChangeView.class) == null);
        assertEquals("ann@example.com", player.getJSONObject("account").getString("email"));
    }
}
