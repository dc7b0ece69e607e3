/*
 * Shows one collection item as a picture, a name and an "x" count of how many the player holds in
 * storage. The constructor inflates the layout and keeps its views, and setup fills them from an
 * Item.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Item;
import com.belratix.base.view.S8ImageView;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

/** One item of a collection row: its picture, its name and how many the player has stored. */
public class EnsembleItemView extends FrameLayout {

    protected S8ImageView itemImageView;
    protected TextView itemNameLabel;
    protected TextView quantityLabel;

    public EnsembleItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.ensemble_item_view, this);
        itemImageView = (S8ImageView) findViewById(R.id.thumbnail_view);
        itemNameLabel = (TextView) findViewById(R.id.item_name_label);
        quantityLabel = (TextView) findViewById(R.id.quantity_label);
    }

    /**
     * The count is read once here, so it changes on screen only when setup is called again.
     */
    public void setup(Item item) {
        itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
        itemNameLabel.setText(item.name);
        // Holding 3 in storage shows "x3".
        quantityLabel.setText("x" + BoardManager.instance().numberOfItemsInStorage(item.id));
    }
}
