package com.belratix.base.promotion.view;

import android.content.Context;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.belratix.app.R;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.utilities.DialogManager;

import java.util.List;

/**
 * The cross-promotion menu that PromotionButtonView shows as an overlay: a panel listing the
 * "menu" ads (and the account row, see PromotionMenuViewAdapter) with a close button.
 */
public class PromotionMenuView extends RelativeLayout {
    /** Disabled until PromotionButtonView's slide-in ends, and again once closing starts. */
    public Button closeButton;

    private final PromotionButtonView promotionButtonView;
    private final PromotionMenuViewAdapter adapter;
    private boolean closing;

    public PromotionMenuView(Context context, PromotionButtonView promotionButtonView) {
        super(context);
        this.promotionButtonView = promotionButtonView;
        setBackgroundColor(0x99000000);
        // Touches stop here and do not reach the board under the overlay.
        setClickable(true);
        S8LayoutInflater.getInflater(context).inflate(R.layout.promotion_menu_view, this, true);
        adapter = new PromotionMenuViewAdapter(context, this);
        ((ListView) findViewById(R.id.promotion_menu_list)).setAdapter(adapter);
        closeButton = (Button) findViewById(R.id.promotion_menu_close_button);
        // PromotionButtonView enables it when the slide-in ends. Until then a tap does nothing.
        closeButton.setEnabled(false);
        closeButton.setOnClickListener(v -> closeButtonPressed());
    }

    /** Reloads the rows from the "menu" ads of the game context. */
    @SuppressWarnings("unchecked")
    public void refresh() {
        StormHashMap ads = RootGameContext.instance().ads;
        // Missing ads or a missing "menu" entry hand the adapter null instead of failing.
        StormHashMap menu = ads == null ? null : ads.getDictionary("menu");
        // The cast is unchecked: the list must already hold PromotionAdMenuItem objects, or
        // reading a row fails.
        adapter.setupData(menu == null ? null : (List<PromotionAdMenuItem>) menu.getArray("ads"));
        adapter.notifyDataSetChanged();
    }

    /** Slides the menu out (the close button, or back); later calls while closing do nothing. */
    public void closeButtonPressed() {
        if (!closing) {
            // Set before the slide-out starts, so a second tap or back press does nothing. This
            // class never clears it.
            closing = true;
            closeButton.setEnabled(false);
            promotionButtonView.showPromotionMenu(false, true);
        }
    }

    /** Performs a row's action, closing the menu first (like a message dialog's button). */
    public void launch(PromotionAdMenuItem item) {
        // If the menu is already closing, the action still runs.
        closeButtonPressed();
        DialogManager.instance().handleAction(getContext(), item.action);
    }
}
