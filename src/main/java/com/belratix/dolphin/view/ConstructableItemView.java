/*
 * Wraps one part slot of the construction screen: the constructor inflates the slot layout into
 * this LinearLayout and keeps its label, image, quantity, buy, ask-friends and completed views in
 * public fields for the screen to fill and wire.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.view.S8ImageView;

/** One part slot of the construction screen; ConstructableActivity fills and wires its views. */
public class ConstructableItemView extends LinearLayout {

    public TextView partLabel;
    public S8ImageView partImageView;
    public TextView quantityLabel;
    public Button buyOneButton;
    public Button askFriendsButton;
    public ImageView completedImageView;

    /**
     * The two-argument constructor lets the slot be declared in XML. Every id looked up below must
     * exist in the layout, or that field is null.
     */
    public ConstructableItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.constructable_item_view, this);
        partLabel = (TextView) findViewById(R.id.part_label);
        partImageView = (S8ImageView) findViewById(R.id.part_image_view);
        quantityLabel = (TextView) findViewById(R.id.quantity_label);
        buyOneButton = (Button) findViewById(R.id.buy_one_button);
        askFriendsButton = (Button) findViewById(R.id.ask_friends_button);
        completedImageView = (ImageView) findViewById(R.id.completed_image_view);
    }
}
