package com.belratix.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.belratix.base.util.ViewUtil;

/** An ImageButton with touch feedback that shows images named by URL or file name. */
public class S8ImageButton extends ImageButton {
    protected final ViewHolder holder = new ViewHolder(this);

    public S8ImageButton(Context context) {
        super(context);
        // Added in both constructors, so buttons built in code and from layouts give the same
        // feedback.
        ViewUtil.addTouchFeedback(this);
    }

    public S8ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtil.addTouchFeedback(this);
    }

    public void setImageUrl(String url) {
        ImageUtil.setImage(holder, url);
    }

    /** With private drawables, alpha set on this button's image or background leaves others alone. */
    public void setUsePrivateDrawable(boolean usePrivateDrawable) {
        holder.setUsePrivateDrawable(usePrivateDrawable);
        if (usePrivateDrawable && getBackground() != null) {
            // mutate() gives this button its own drawable state, so alpha changes stop reaching
            // drawables from the same resource.
            getBackground().mutate();
        }
    }
}
