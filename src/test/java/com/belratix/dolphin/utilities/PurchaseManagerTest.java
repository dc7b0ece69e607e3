package com.belratix.dolphin.utilities;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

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

/** Too few favor points lead to the packs: packs for coins or favor points are granted, a store product is not paid. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseManagerTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void packsForCoinsAndFavorPointsButNotForUnpaidMoney() throws Exception {
        JSONObject player = session.server.player();
        player.getJSONObject("userInfo").put("experience", 50).put("favorAmount", 3);
        session.start().findViewById(R.id.market_button).performClick();
        GameSession.page(CategoryActivity.class).findViewById(R.id.items_layout).findViewWithTag(4).performClick();
        GameSession.page(MarketActivity.class).findViewById(R.id.page_content).findViewWithTag(4002).performClick();
        lastOverlay().findViewById(R.id.main_button).performClick(); // "Get More" of too few favor points

        ViewGroup packs = GameSession.page(MarketActivity.class).findViewById(R.id.page_content);
        UserInfo user = GameContext.instance().userInfo;
        packs.findViewWithTag(9201).performClick();
        assertEquals(1, user.favorAmount);
        assertEquals(3500, user.cash);
        packs.findViewWithTag(9203).performClick();
        assertEquals(1, BoardManager.instance().numberOfItemsInStorage(4001));
        assertEquals(2, BoardManager.instance().numberOfItemsInStorage(4003));

        packs.findViewWithTag(9202).performClick();
        GameSession.waitUntil("the store's answer", () -> lastOverlay().getClass() == MessageDialogView.class);
        assertFalse(ViewUtil.isProcessingShowing());
        assertEquals(1, user.favorAmount);
        GameSession.waitUntil("the packs on the server", () -> !GameContext.instance().hasChangeEvents()
                && session.onServer("userInfo").optLong("cash") == user.cash
                && session.onServer("userInfo").optInt("favorAmount") == 1
                && session.onServer("storedItems").has("4001"));
    }

    private static View lastOverlay() {
        return ViewUtil.getShowingOverlays().get(ViewUtil.getShowingOverlays().size() - 1);
    }
}
