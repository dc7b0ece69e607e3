/*
 * Buys from the market through the category page, first an item paid with favor points and then
 * one the player cannot afford. openCategory taps the market button, picks a category tile by its
 * tag and returns the market page. A tapped item tag closes that page, and the modify OK button
 * confirms the placement. cell scans the current board so each purchase can be checked as placed
 * or not.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import android.view.ViewGroup;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.RedeemDialogView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An item bought in the market is paid and placed; with too little cash the offer shows and nothing is bought. */
@RunWith(RobolectricTestRunner.class)
public class MarketActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void buyWithFavorPointsThenTooLittleCash() throws Exception {
        JSONObject player = session.server.player();
        // Favor 12 less the 10 points the fountain (4002) costs gives the 2 asserted after the
        // purchase; cash 100 is what makes item 1002 unaffordable later.
        player.getJSONObject("userInfo").put("experience", 50).put("cash", 100).put("favorAmount", 12);
        session.start();
        UserInfo user = GameContext.instance().userInfo;

        MarketActivity market = openCategory(4);
        market.findViewById(R.id.page_content).findViewWithTag(4002).performClick();
        // Tapping an item closes the market at once; the OK press that follows completes the
        // purchase.
        assertTrue(market.isFinishing());
        GameSession.press(R.id.modify_ok);
        assertEquals(2, user.favorAmount);
        assertNotNull(cell(4002));
        // The server side is polled until both the favor balance and the serialized board agree;
        // ",4002," matches the item id field of a cell string.
        GameSession.waitUntil("the purchase on the server", () -> session.onServer("userInfo").optInt("favorAmount") == 2
                && session.onServer("board").optString("serializedCells").contains(",4002,"));

        long cash = user.cash; // 100, and the reward of an achievement for the third decoration
        openCategory(1).findViewById(R.id.page_content).findViewWithTag(1002).performClick();
        assertTrue(ViewUtil.showingOverlay(RedeemDialogView.class));
        // With too little cash the redeem overlay shows instead, and neither the cash nor the
        // board changes.
        assertEquals(cash, user.cash);
        assertNull(cell(1002));
    }

    /**
     * Opens the given market category from the home screen, finding each category tile by its
     * integer tag.
     */
    private MarketActivity openCategory(int category) {
        session.activity.findViewById(R.id.market_button).performClick();
        ViewGroup slots = GameSession.page(CategoryActivity.class).findViewById(R.id.items_layout);
        slots.findViewWithTag(category).performClick();
        return GameSession.page(MarketActivity.class);
    }

    /**
     * Returns the first cell on the current board holding the item, or null when none does.
     */
    private static Cell cell(int itemId) {
        for (Cell c : Board.currentBoard().getCells()) {
            if (c.itemId == itemId) {
                return c;
            }
        }
        return null;
    }
}
