package com.belratix.base.promotion.view;

import android.content.Context;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.promotion.model.PromotionAdMenuItem;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageView;

/** A row of the promotion menu: an item's icon, name and news badge, and a button that launches it. */
public class PromotionMenuItemView extends FrameLayout {
    /** The menu that performs the item's action. */
    public PromotionMenuView actionDelegate;

    private PromotionAdMenuItem item;
    private final S8ImageView image;
    private final TextView nameLabel;
    private final TextView badgeLabel;
    private final Button openButton;

    public PromotionMenuItemView(Context context) {
        super(context);
        S8LayoutInflater.getInflater(context).inflate(R.layout.promotion_menu_item_view, this, true);
        image = (S8ImageView) findViewById(R.id.promotion_item_image);
        nameLabel = (TextView) findViewById(R.id.promotion_item_name);
        badgeLabel = (TextView) findViewById(R.id.promotion_item_badge);
        openButton = (Button) findViewById(R.id.promotion_item_button);
        // item is read at click time, so the latest setup wins on a reused row. actionDelegate
        // must be set before any click.
        openButton.setOnClickListener(v -> actionDelegate.launch(item));
    }

    /** Shows the item; like the button's badge, only a launchable item shows its count. */
    public void setup(PromotionAdMenuItem item) {
        this.item = item;
        image.setImageUrl(item.imageUrl);
        nameLabel.setText(item.name);
        boolean launchable = item.launchable();
        // The count is written even when hidden, so a reused row never shows a stale number.
        badgeLabel.setText(String.valueOf(item.notificationBubble));
        // A count of 0 or below hides the badge.
        badgeLabel.setVisibility(launchable && item.notificationBubble > 0 ? VISIBLE : GONE);
        // The button is disabled, so launch is never asked for an item without an action.
        openButton.setEnabled(launchable);
    }
}
