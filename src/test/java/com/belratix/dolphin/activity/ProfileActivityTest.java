/*
 * Opens the social page, waits for the neighbour list to hold its one test neighbour, and taps the
 * name in that row to open the profile. The profile page is then checked for the name, a level
 * line built from the header_level string with 4, and an avatar image created from the boy
 * thumbnail drawable.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A neighbour's name in the neighbour list opens their profile. */
@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void neighbourProfile() throws Exception {
        session.start();
        session.activity.findViewById(R.id.social_button).performClick();
        ListView list = GameSession.page(SocialActivity.class).findViewById(R.id.neighbors_list_table);
        // The list fills after a load, so its count is polled rather than read once.
        GameSession.waitUntil("the neighbours", () -> list.getCount() == 1);
        // The adapter builds a fresh first row, and the click goes to the name view inside it
        // rather than to the list item.
        list.getAdapter().getView(0, null, list).findViewById(R.id.neighbor_name).performClick();

        ProfileActivity profile = GameSession.page(ProfileActivity.class);
        assertEquals("Sam", ((TextView) profile.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(profile.getString(R.string.header_level, 4), ((TextView) profile.findViewById(R.id.profile_level)).getText().toString());
        assertEquals(R.drawable.avatar_boy_thumb,
                shadowOf(((ImageView) profile.findViewById(R.id.profile_avatar)).getDrawable()).getCreatedFromResId());
    }
}
