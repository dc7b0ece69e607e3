package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/** An ImageView that shows images named by URL or file name (see ImageUtil). */
public class S8ImageView extends ImageView {
    protected final ViewHolder holder = new ViewHolder(this);

    public S8ImageView(Context context) {
        super(context);
    }

    public S8ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String url) {
        // A url already shown or loading here is ignored, so rebinding list rows costs little.
        ImageUtil.setImage(holder, url);
    }
}
