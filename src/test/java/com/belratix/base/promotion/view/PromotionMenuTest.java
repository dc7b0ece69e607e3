/*
 * Opens the promotion menu from its button and uses one row. The test checks the badge, the order
 * of rows and the intent a row starts. It then checks that the menu closes and the button works
 * again.
 */
package com.belratix.base.promotion.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.GameActivity;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.components.S8AccountSettingItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The promotion button shows with its badge, opens the menu (account row first), and a row acts. */
@RunWith(RobolectricTestRunner.class)
public class PromotionMenuTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void buttonOpensTheMenuAndARowActs() throws Exception {
        // Set before start, along with the account row the menu is checked for below.
        session.server.player().getJSONObject("userInfo").put("isMultiDeviceEnabled", true);
        GameActivity activity = session.start();
        View button = activity.findViewById(R.id.promotion_button_view);
        assertEquals(View.VISIBLE, button.getVisibility());
        // The badge shows the count "1".
        assertEquals("1", ((TextView) button.findViewById(R.id.promotion_notification_button)).getText().toString());

        button.findViewById(R.id.promotion_button).performClick();
        // The menu needs time on the clock before it is shown.
        GameSession.run(1000);
        assertTrue(ViewUtil.showingOverlay(PromotionMenuView.class));
        ListView list = (ListView) activity.findViewById(R.id.promotion_menu_list);
        assertEquals(3, list.getChildCount()); // the section's header, the account row, the item
        assertTrue(list.getChildAt(1) instanceof S8AccountSettingItemView);
        View row = list.getChildAt(2);
        assertEquals("Crumbly Corners", ((TextView) row.findViewById(R.id.promotion_item_name)).getText().toString());

        row.findViewById(R.id.promotion_item_button).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The row button opens its store link as a view intent.
        assertEquals("market://details?id=com.example.bakery", intent.getDataString());
        GameSession.run(1000);
        assertFalse(ViewUtil.showingOverlay(PromotionMenuView.class));
        // The button must be enabled again after the menu closes.
        assertTrue(button.isEnabled());
    }
}
