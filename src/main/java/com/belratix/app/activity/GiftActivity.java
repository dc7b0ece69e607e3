package com.belratix.app.activity;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.GiftItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * The gift page: the gift items by display order. A chosen item goes to recipientAccountId when a
 * page handed one over; otherwise the neighbours who can take a gift are listed to choose from. The
 * gift is sent through the server, then the page closes to onClosePageName; back goes to
 * onBackPageName (or the close page). As a recipient page it is handed the item (itemId), and the
 * recipient (accountId) when known, and starts at that choice.
 */
public class GiftActivity extends S8Activity {
    public int recipientAccountId;
    public int itemId;
    public int accountId;
    public String onClosePageName = "GameActivity";
    public int onCloseEnterAnimation;
    public int onCloseExitAnimation;
    public String onBackPageName;
    public int onBackEnterAnimation;
    public int onBackExitAnimation;
    protected HashMap<String, GiftItem> giftItems;
    protected int selectedItemId;
    protected ViewGroup content;

    /** Shows getLayout() (a page_title, a page_close_button and a page_content column) with the gift items. */
    @Override
    public void onCreate() {
        setContentView(getLayout());
        ((TextView) findViewById(R.id.page_title)).setText(R.string.gift_title);
        findViewById(R.id.page_close_button).setOnClickListener(v -> close());
        content = (ViewGroup) findViewById(R.id.page_content);
        fetchGiftItems();
        List<GiftItem> gifts = new ArrayList<GiftItem>(giftItems.values());
        // Ascending displayOrder. Equal orders keep HashMap order, which is not fixed.
        Collections.sort(gifts, (a, b) -> a.displayOrder - b.displayOrder);
        for (final GiftItem gift : gifts) {
            String name = Item.loadById(gift.id).name;
            // A quantity above 1 is prefixed: quantity 3 of an item gives "3 " plus its name.
            addButton(gift.quantity > 1 ? gift.quantity + " " + name : name, v -> itemSelected(gift.id, false));
        }
        // 0 means no recipient. A handed-over accountId wins over recipientAccountId.
        recipientAccountId = accountId != 0 ? accountId : recipientAccountId;
        // A handed-over item is chosen at once. With a recipient known, this sends the gift
        // straight from onCreate.
        if (itemId != 0) {
            itemSelected(itemId, false);
        }
    }

    public int getLayout() {
        return R.layout.page_activity;
    }

    public void fetchGiftItems() {
        giftItems = GameContext.instance().giftItems;
    }

    /** Sends the item to the recipient handed over, or lists the neighbours who can take it. */
    public void itemSelected(int itemId, boolean fromCustomizeDialog) {
        selectedItemId = itemId;
        // With a recipient, the gift goes out immediately and no neighbour list is built.
        if (recipientAccountId != 0) {
            sendGift(recipientAccountId, itemId, () -> close());
            return;
        }
        ((TextView) findViewById(R.id.page_title)).setText(R.string.gift_choose_neighbor);
        content.removeAllViews();
        for (final StormHashMap member : GameContext.instance().groupMembers) {
            if (member.getBoolean("canSendGift")) {
                // Only members flagged canSendGift are offered. The list replaces the item
                // buttons.
                addButton(member.getString("name"), v -> sendGift(member.getInt("accountId"), selectedItemId, () -> close()));
            }
        }
    }

    /** Sends one gift through the server; on success shows its message and runs sent, else its alert. */
    public static void sendGift(int accountId, int itemId, final Runnable sent) {
        StormApi.instance().sendGift(accountId, itemId, result -> {
            // sent runs only on success, so a failed send leaves the page open with the alert.
            if (result.getBoolean("success")) {
                Toast.makeText(AppBase.instance(), result.getString("message"), Toast.LENGTH_LONG).show();
                sent.run();
            } else {
                ViewUtil.showAlert(result);
            }
        });
    }

    private void addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        content.addView(button);
    }

    protected void close() {
        AppBase.jumpToPage(onClosePageName, onCloseEnterAnimation, onCloseExitAnimation, AppBase.menuSlideInSound);
    }

    @Override
    public void onBackPressed() {
        // Without a back page, back goes to the close page, using the back animations.
        AppBase.jumpToPage(onBackPageName != null ? onBackPageName : onClosePageName,
                onBackEnterAnimation, onBackExitAnimation, AppBase.menuFlipOverSound);
    }
}
