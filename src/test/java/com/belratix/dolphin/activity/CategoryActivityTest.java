/*
 * Opens the category page from the market button and checks that it lays out eight category slots.
 * Tapping the slot tagged 2 closes that page and opens the market, whose content holds three item
 * buttons tagged by item id. Each label joins name and price with three spaces, and one chair is
 * expected enabled and the other disabled.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.Button;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The market button shows the server's categories; a category opens the market with its items in place of the categories. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void categoryOpensTheMarketWithItsItems() {
        session.start().findViewById(R.id.market_button).performClick();
        CategoryActivity page = GameSession.page(CategoryActivity.class);
        ViewGroup slots = page.findViewById(R.id.items_layout);
        assertEquals(8, slots.getChildCount());

        slots.findViewWithTag(2).performClick();
        // The category page finishes once a category is chosen, so the market takes its place.
        assertTrue(page.isFinishing());
        ViewGroup items = GameSession.page(MarketActivity.class).findViewById(R.id.page_content);
        assertEquals(3, items.getChildCount());
        Button wooden = items.findViewWithTag(2001), velvet = items.findViewWithTag(2003);
        assertEquals("Wooden Chair   60", wooden.getText().toString());
        assertTrue(wooden.isEnabled());
        assertEquals("Velvet Chair   3", velvet.getText().toString());
        assertFalse(velvet.isEnabled());
    }
}
