/*
 * Drives the account login flow from the game screen's account button and checks both the client
 * and the test server afterwards. The logIn helper needs the account settings dialog to be open.
 * It fills the login form, waits for the processing indicator to close, and returns whatever
 * confirmation overlay appeared. The test first tries an unknown name, then declines a known
 * account's confirmation, then accepts it and checks the profile switch on both sides.
 */
package com.belratix.base.view.dialogs;

import static com.belratix.app.GameSession.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging in to another account shows its games; confirming switches the game to its profile. */
@RunWith(RobolectricTestRunner.class)
public class AccountLoginTest {
    @Rule
    public final GameSession session = new GameSession();

    /** Logs in from the open settings; returns the confirmation it brings, if any. */
    private static View logIn(String name) {
        click(overlay(S8AccountSettingDialogView.class), R.id.login_account_button);
        View login = overlay(S8LoginView.class);
        type(login, R.id.login_account_name, name);
        type(login, R.id.login_password, "secret");
        click(login, R.id.s8login_view_button002);
        // Waiting for the processing indicator to close keeps the confirmation lookup from running
        // before the login reply has been handled.
        waitUntil("the answer", () -> !ViewUtil.isProcessingShowing());
        return overlay(S8AccountConfirmationView.class);
    }

    @Test
    public void switchesToTheChosenProfile() throws Exception {
        View game = session.start().findViewById(R.id.game_layout);
        click(game, R.id.account_button);
        assertNull(logIn("nobody"));
        assertEquals("Unknown account name.", alert());
        // This button leaves the login form, so the settings dialog that logIn starts from is in
        // reach again.
        click(overlay(S8LoginView.class), R.id.s8login_view_button001);

        View to = logIn("sam").findViewById(R.id.to_acct_view);
        assertEquals("Sam", text(to, R.id.account_name_label));
        assertEquals(1, ((ViewGroup) to.findViewById(R.id.game_icon_long_scroll_view)).getChildCount());
        click(overlay(S8AccountConfirmationView.class), R.id.s8account_confirmation_view_button001);
        // An empty account name after the first confirmation button shows that declining did not
        // switch the profile.
        assertEquals("", GameContext.instance().userInfo.accountName);

        click(logIn("sam"), R.id.s8account_confirmation_view_button002);
        // The switch happens asynchronously, so the test polls the local account name before it
        // reads the server's profile id and the cash label that comes from the new profile.
        waitUntil("the switch", () -> "Sam".equals(GameContext.instance().userInfo.accountName));
        assertEquals("2002", session.server.player().getJSONObject("account").getString("profileId"));
        assertEquals("9,000", text(game, R.id.cash_label));
        assertNull(overlay(S8AccountSettingDialogView.class));
    }
}
