/*
 * Shows one stored user item as a fixed-size tile: thumbnail button, name, quantity, optional gift
 * tag, build marker and energy text. setup looks up the item definition for a UserItem, fills the
 * views and shrinks the name font until the name fits. Clicking the tile passes the item id to the
 * current StorageActivity.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.Item;
import com.belratix.base.util.ResourceHelper;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.S8ImageButton;
import com.belratix.base.view.S8ImageView;
import com.belratix.base.view.Setupable;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

public class StorageItemView extends RelativeLayout implements Setupable {

    /**
     * Tile size in density-independent units, converted to pixels in the constructor.
     */
    public static final float ITEM_WIDTH = 140f;
    public static final float ITEM_HEIGHT = 120f;

    protected TextView giftTagLabel;
    protected View giftTagView;

    protected S8ImageButton itemButton;
    protected S8ImageView itemImageView;

    protected TextView itemNameLabel;
    protected TextView quantityLabel;

    public int getLayout()
    {
        return ResourceHelper.getLayout("storage_item_view");
    }

    public StorageItemView(Context context) {
        super(context);
        LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
        li.inflate(getLayout(), this, true);

        float density = getResources().getDisplayMetrics().density;
        // On a screen with density 2.0 the tile becomes 280 by 240 pixels. The casts truncate
        // fractional pixels.
        this.setLayoutParams(new RelativeLayout.LayoutParams((int) (ITEM_WIDTH * density), (int) (ITEM_HEIGHT * density)));

        this.itemButton = (S8ImageButton) this.findViewById(R.id.item_button);
        this.itemButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View sender) {
                itemButtonClicked(sender);
            }
        });

        this.itemImageView  = (S8ImageView) findViewById(ResourceHelper.getId("item_image_view"));
        this.itemNameLabel  = (TextView) findViewById(ResourceHelper.getId("item_name_label"));
        this.giftTagView    = findViewById(ResourceHelper.getId("gift_tag_view"));
        this.giftTagLabel   = (TextView) findViewById(ResourceHelper.getId("gift_tag_label" ));
        this.quantityLabel  = (TextView) findViewById(ResourceHelper.getId("quantity_label"));
        // buildImageView and itemImageView may be null; setup checks them before use.
        this.buildImageView = (ImageView)  findViewById(ResourceHelper.getId("build_image_view"));

        try
        {
            // energy_label is optional and only present in some layouts
            int R_id_energy_label = R.id.class.getField("energy_label").getInt(null);

            this.energyLabel = (TextView) findViewById(R_id_energy_label);
        }
        catch (Exception e)
        {
            // getField throws when the generated R.id class has no "energy_label" field, and that
            // lands here and leaves the label null.
            this.energyLabel = null;
        }
    }

    protected Item item;

    protected ImageView buildImageView;
    protected TextView energyLabel;

    @Override
    public void setup(Object object) {
        // Objects that are not a UserItem are ignored and leave the tile unchanged.
        if(object instanceof UserItem) {
            UserItem itemInfo = (UserItem) object;
            this.item = Item.loadById(itemInfo.itemId);
            // An unknown item id leaves the labels as they were, but the item field is now null.
            if(this.item == null ) {
                return;
            }

            this.itemNameLabel.setText(item.name);

            if (this.giftTagLabel != null) {
                this.giftTagLabel.setText(itemInfo.giftName);
            }
            // A count of 3 shows as "x3".
            this.quantityLabel.setText("x" + itemInfo.count);
            // The gift tag is shown only for a non-empty gift name.
            this.giftTagView.setVisibility((itemInfo.giftName != null && itemInfo.giftName.length() != 0) ? View.VISIBLE : View.INVISIBLE);
            this.itemButton.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
            if (this.itemImageView != null) {
                this.itemImageView.setImageUrl(ImageUtilExtensions.itemThumbnailImageUrlWithFileName(item.imagePath));
            }

            if (this.buildImageView != null)
            {
                buildImageView.setVisibility(INVISIBLE);
                // Hidden by default and shown only for constructable parts, so a recycled tile
                // does not keep an old marker.
                if (item.isConstructablePart())
                    buildImageView.setVisibility(VISIBLE);
            }

            if (this.energyLabel != null) {
                // Energy text appears only for energy refills with nonzero energy, for example "+5
                // Energy". Any other item hides the label.
                if (item.isEnergyRefill() && item.energy != 0) {
                    int energy = item.energy;
                    this.energyLabel.setVisibility(VISIBLE);
                    this.energyLabel.setText("+" + energy + " Energy");
                }
                else
                    this.energyLabel.setVisibility(INVISIBLE);
            }

            // Shrink the item name font until it fits the label width
            {
                float width  = ITEM_WIDTH;
                float density = getResources().getDisplayMetrics().density;

                {
                    // Leaves 20 dp of margin, so the name must fit in 120 dp. Text width at size N
                    // and that width are both scaled by density to compare them in pixels.
                    width -= 20f;
                    int textSize = 14;
                    Paint paint =  new Paint();
                    // Starts at size 14 and steps down by one until the measured name fits or size
                    // 4 is reached, which always ends the loop. If the name measures 130 at size
                    // 14 and 111 at size 13, the label gets 13.
                    while(true) {
                        paint.setTextSize(textSize);
                        float textWidth = paint.measureText(this.item.name) * density;
                        if(textWidth <= width * density || textSize <= 4)
                            break;
                        textSize--;
                    }
                    // The size found by the loop is applied to the label with TextView's default
                    // unit, scaled pixels.
                    this.itemNameLabel.setTextSize(textSize);
                }
            }
        }
    }

    /**
     * item can be null if setup never succeeded; the click then does nothing.
     */
    protected void itemButtonClicked(View sender) {
        if (item != null && AppBase.instance().currentActivity() instanceof StorageActivity) {
            ((StorageActivity) AppBase.instance().currentActivity()).itemSelected(item.id);
        }
    }
}
