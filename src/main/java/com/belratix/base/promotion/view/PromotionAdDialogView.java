/*
 * Builds a promotion dialog from a PromotionAdDialog; the constructor keeps the ad and fills the
 * inherited dialog layout at once through refresh, which reads the ad's fields anew each time it
 * runs.
 */
package com.belratix.base.promotion.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.promotion.model.PromotionAdDialog;
import com.belratix.base.view.MessageDialogView;
import com.belratix.base.view.S8ImageView;

/** A promotion: its image and text, and a button that performs its action. */
public class PromotionAdDialogView extends MessageDialogView {

    protected PromotionAdDialog ad;

    public PromotionAdDialogView(Context context, PromotionAdDialog ad) {
        super(context);
        this.ad = ad;
        refresh();
    }

    /** Shows the ad's current content. */
    public void refresh() {
        S8ImageView image = (S8ImageView) findViewById(R.id.header_image);
        // A null or empty URL hides the header image with GONE, so it takes no space and no image
        // is loaded.
        boolean hasImage = ad.imageUrl != null && ad.imageUrl.length() > 0;
        image.setVisibility(hasImage ? VISIBLE : GONE);
        if (hasImage) {
            image.setImageUrl(ad.imageUrl);
        }
        label(R.id.description_label, ad.text);
        setButton(ad.buttonText, 0);
        action = ad.action;
    }
}
