/*
 * Walks the market from the main screen with experience 50 and 3 favor points. Picking item 4002
 * brings a too-few-favor-points dialog, whose main button opens the pack page. Packs 9201 and 9203
 * are granted at once. Product 9202 first fails while the billing stub does not pay, then succeeds
 * once setPaysForTests(true) is set, and 9204 takes the same paid path. The last wait checks that
 * the local values have reached the fake server and that no change events remain queued.
 */
package com.belratix.dolphin.utilities;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.vending.billing.MarketBillingService;
import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.model.UserInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Too few favor points lead to the packs: packs for coins or favor points are granted; a store
 * product shows the store's price, grants nothing unpaid, and is granted by the server once paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void packsForCoinsFavorPointsAndMoney() throws Exception {
        // The player JSON is edited before start so that the client loads these values.
        JSONObject player = session.server.player();
        player.getJSONObject("userInfo").put("experience", 50).put("favorAmount", 3);
        session.start().findViewById(R.id.market_button).performClick();
        // Views are found by tag: 4 on the category page and 4002 on the market page.
        GameSession.page(CategoryActivity.class).findViewById(R.id.items_layout).findViewWithTag(4).performClick();
        GameSession.page(MarketActivity.class).findViewById(R.id.page_content).findViewWithTag(4002).performClick();
        lastOverlay().findViewById(R.id.main_button).performClick(); // "Get More" of too few favor points

        ViewGroup packs = GameSession.page(MarketActivity.class).findViewById(R.id.page_content);
        UserInfo user = GameContext.instance().userInfo;
        // The asserts show that pack 9201 costs 2 of the 3 favor points and leaves cash at 3500.
        packs.findViewWithTag(9201).performClick();
        assertEquals(1, user.favorAmount);
        assertEquals(3500, user.cash);
        packs.findViewWithTag(9203).performClick();
        assertEquals(1, BoardManager.instance().numberOfItemsInStorage(4001));
        assertEquals(2, BoardManager.instance().numberOfItemsInStorage(4003));

        Button chest = packs.findViewWithTag(9202);
        // The label carries the store's price. Index 2 of getCompoundDrawables is the right-hand
        // drawable (left, top, right, bottom order), and it must be absent.
        assertEquals("Chest of Favor Points   $1.99", chest.getText().toString());
        assertNull(chest.getCompoundDrawables()[2]);
        chest.performClick();
        // Without payment the store answers with a message dialog. The processing indicator must
        // then be gone and favor points must still be 1.
        GameSession.waitUntil("the store's answer", () -> lastOverlay().getClass() == MessageDialogView.class);
        assertFalse(ViewUtil.isProcessingShowing());
        assertEquals(1, user.favorAmount);

        // From here on the billing stub reports purchases as paid.
        MarketBillingService.setPaysForTests(true);
        chest.performClick();
        GameSession.waitUntil("the server's answer", () -> GameSession.withText(lastOverlay(), "Chest of Favor Points is yours.") != null);
        assertFalse(ViewUtil.isProcessingShowing());
        // The 1 favor point left plus the chest's 20 gives 21.
        assertEquals(21, user.favorAmount);
        long cash = user.cash;
        packs.findViewWithTag(9204).performClick();
        GameSession.waitUntil("the server's answer", () -> GameSession.withText(lastOverlay(), "Party Hamper is yours.") != null);
        // Party Hamper adds 3000 cash and one more item 4003, taking it from 2 to 3.
        assertEquals(cash + 3000, user.cash);
        assertEquals(3, BoardManager.instance().numberOfItemsInStorage(4003));
        // hasChangeEvents being false means the client's queue of changes is drained, so the
        // server values can be compared with the local ones.
        GameSession.waitUntil("the packs on the server", () -> !GameContext.instance().hasChangeEvents()
                && session.onServer("userInfo").optLong("cash") == user.cash
                && session.onServer("userInfo").optInt("favorAmount") == 21
                && session.onServer("storedItems").optJSONObject("4001").optInt("count") == 2
                && session.onServer("storedItems").optJSONObject("4003").optInt("count") == 3);
    }

    /**
     * The newest overlay is the last one in getShowingOverlays. With no overlay showing, get(-1)
     * throws IndexOutOfBoundsException.
     */
    private static View lastOverlay() {
        return ViewUtil.getShowingOverlays().get(ViewUtil.getShowingOverlays().size() - 1);
    }
}
