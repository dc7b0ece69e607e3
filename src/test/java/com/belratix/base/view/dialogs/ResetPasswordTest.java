/*
 * Reaches the reset form through the login dialog's third button, sends an email address, and
 * waits for the confirmation alert that names it. After that, both the reset form and the login
 * dialog are expected to be closed, so a successful reset dismisses both layers at once.
 */
package com.belratix.base.view.dialogs;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A forgotten password is reset by the account's email, from the login dialog. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void resetsByEmail() throws Exception {
        click(session.start().findViewById(R.id.game_layout), R.id.account_button);
        click(overlay(S8AccountSettingDialogView.class), R.id.login_account_button);
        click(overlay(S8LoginView.class), R.id.s8login_view_button003);
        View reset = overlay(S8ResetPasswordView.class);
        type(reset, R.id.reset_password_email, "sam@example.com");
        click(reset, R.id.reset_password_button);
        waitUntil("the reset", () -> alert().equals("Instructions were sent to sam@example.com."));
        assertNull(overlay(S8ResetPasswordView.class));
        assertNull(overlay(S8LoginView.class));
    }
}
