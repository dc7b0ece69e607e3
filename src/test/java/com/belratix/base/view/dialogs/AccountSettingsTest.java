/*
 * Opens the account settings from the game screen's account button with the default test player
 * and checks what a player with no account name sees: the label reads Guest!, the create-account
 * button is shown, and the set-password button is hidden but still keeps its layout space
 * (INVISIBLE, not GONE).
 */
package com.belratix.base.view.dialogs;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The game screen's account button opens the settings; a guest is greeted as one. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void guestIsOfferedAnAccount() throws Exception {
        click(session.start().findViewById(R.id.game_layout), R.id.account_button);
        View settings = overlay(S8AccountSettingDialogView.class);
        assertEquals("Guest!", text(settings, R.id.account_name_label));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.create_account_button).getVisibility());
        assertEquals(View.INVISIBLE, settings.findViewById(R.id.set_password_button).getVisibility());
    }
}
