package com.belratix.app.activity;

import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.ProductInfo;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.utilities.DialogManager;
import com.belratix.dolphin.utilities.PurchaseManager;
import com.belratix.dolphin.utilities.PurchaseManager.CurrencyType;
import com.belratix.dolphin.utilities.PurchaseManager.PurchaseType;

import java.util.ArrayList;
import java.util.List;

/**
 * The market page: the items of one category (and subcategory, 0 for all) as buttons with their
 * price; a bought item is placed on the board and the game screen comes back. With fpStore set it
 * lists the packs instead. Back returns to the page it came from.
 */
public class MarketActivity extends MarketActivityBase implements DialogManager.DialogBuyItemDelegate {
    public int currentCategory;
    public int currentSubcategory;
    public int currentPage;
    public int onBackEnterAnimation;
    public int onBackExitAnimation;
    public String onBackPageName;
    public boolean fpStore;
    /** A method name and its (type, argument) pair, run once the page is built. */
    public List<Object> onCreateCallback;

    @Override
    protected void onCreate() {
        ViewGroup content = showPage(fpStore ? R.string.fp_store_title : R.string.market_button);
        int level = GameContext.instance().userInfo.getLevel();
        for (final Item item : items()) {
            // a store product shows the store's price
            ProductInfo product = GameContext.instance().androidMarketProductInfos.stream()
                    .filter(p -> p.id.equals(item.productId())).findFirst().orElse(null);
            Button button = new Button(this);
            button.setTag(item.id);
            // A positive favorCost takes precedence: the favor price and icon are shown. Otherwise
            // the cash cost and cash icon are shown, for example cost 500 with favorCost 0 shows
            // "500".
            button.setText(item.name + "   " + (product != null ? product.getRegularPrice() : StringUtil.stringWithAmount(item.favorCost > 0 ? item.favorCost : item.cost)));
            button.setCompoundDrawablesWithIntrinsicBounds(0, 0, product != null ? 0 : item.favorCost > 0 ? R.drawable.favor_icon : R.drawable.cash_icon, 0);
            // Packs are always enabled. Other items need the level, or must be unlocked.
            button.setEnabled(fpStore || item.minLevel <= level || item.isUnlocked());
            button.setOnClickListener(v -> {
                if (fpStore) {
                    PurchaseManager.instance().buyPack(item.id);
                } else if (buyItem(item.id)) {
                    AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
                }
            });
            content.addView(button);
        }
        // Runs only for exactly two entries, for example ["goToPageForItemId", Pair(int.class,
        // 42)], which calls goToPageForItemId(42). getMethod finds only public methods and needs
        // the exact parameter type, int.class rather than Integer.class. Any failure aborts
        // onCreate as an IllegalStateException.
        if (onCreateCallback != null && onCreateCallback.size() == 2) {
            Pair<?, ?> argument = (Pair<?, ?>) onCreateCallback.get(1);
            try {
                getClass().getMethod((String) onCreateCallback.get(0), (Class<?>) argument.first).invoke(this, argument.second);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The visible items of the current category and subcategory, or the packs. */
    private List<Item> items() {
        List<Item> items = new ArrayList<Item>();
        for (Item item : GameContext.instance().items.values()) {
            boolean pack = item.info != null && item.info.getDictionary("pack") != null;
            // The packs page ignores category, subcategory and visibility. Other pages exclude
            // packs.
            if (fpStore ? pack : !pack && item.category == currentCategory
                    && (currentSubcategory == 0 || item.subcategory == currentSubcategory) && staticIsItemVisible(item)) {
                items.add(item);
            }
        }
        return items;
    }

    public void goToPageForItemId(int itemId) {
        // Buttons are tagged with the boxed item id, and findViewWithTag compares by equals.
        final View row = findViewById(R.id.page_content).findViewWithTag(itemId);
        if (row != null) {
            final ScrollView scroll = (ScrollView) findViewById(R.id.page_scroll);
            // Posted so the scroll happens after layout. Before layout getTop is still 0.
            scroll.post(() -> scroll.scrollTo(0, row.getTop()));
        }
    }

    public void goToPageForItemRewardType(int rewardType) {
        for (Item item : items()) {
            // The first match in the items' map order wins.
            if (item.rewardType == rewardType) {
                goToPageForItemId(item.id);
                return;
            }
        }
    }

    @Override
    public void onBackPressed() {
        AppBase.jumpToPage(onBackPageName != null ? onBackPageName : "GameActivity",
                onBackEnterAnimation, onBackExitAnimation, AppBase.menuFlipOverSound);
    }

    /** Shown in the market: real items, one per rotation. */
    public static boolean staticIsItemVisible(Item item) {
        // Only the unrotated variant of an item appears, so each item is listed once.
        return !item.isVirtual() && !item.isLoot() && item.id == item.getUnrotatedItemId();
    }

    public void buyItemDirect(int itemId) {
        buyItem(itemId);
    }

    /** Buys the item and places it on the board (see placeItem); true when it was placed. */
    public static boolean buyItem(int itemId) {
        // Short-circuits: an item that cannot be afforded is never placed.
        return canAfford(Item.loadById(itemId)) && placeItem(itemId, false) != null;
    }

    /** Buys a crate into storage (event "bi"); it is opened from there. */
    public static void buyCrate(int itemId) {
        Item item = Item.loadById(itemId);
        if (canAfford(item)) {
            ChangeEvent.BuyItem event = new ChangeEvent.BuyItem();
            event.time = GameContext.instance().now();
            event.itemId = itemId;
            event.quantity = 1;
            // The change event is queued before the local balances change. Both cash and favor
            // cost are taken, and the crate goes to storage, not the board.
            GameContext.instance().addChangeEvent(event);
            UserInfo userInfo = GameContext.instance().userInfo;
            userInfo.cash -= item.cost;
            userInfo.favorAmount -= item.favorCost;
            BoardManager.instance().storeItem(itemId);
        }
    }

    /** Opens the packs page. */
    public static void goToFPStore(View sender) {
        CallCenter.set("MarketActivity", "fpStore", true);
        AppBase.jumpToPage("MarketActivity", R.anim.slide_up, 0, AppBase.menuSlideOutSound);
    }

    /** Cash is bought with favor points through the cash packs of the packs page. */
    public static void buyCash(int favors) {
        goToFPStore(null);
    }

    private static boolean canAfford(Item item) {
        PurchaseManager manager = PurchaseManager.instance();
        // Both currencies must pass. The favor check is skipped when the cash check fails.
        return manager.checkIfUserCanAfford(PurchaseType.BUY_MARKET_ITEM, item.cost, CurrencyType.CASH, item.id)
                && manager.checkIfUserCanAfford(PurchaseType.BUY_MARKET_ITEM, item.favorCost, CurrencyType.FAVORPOINTS, item.id);
    }
}
