package com.belratix.base.view;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/** A full-screen overlay with a spinner that holds back touches while a request runs. */
public class ProcessingView extends RelativeLayout {

    public ProcessingView(Context context) {
        super(context);
        // Lighter than the dialog backdrop; clickable, so touches on the overlay never reach the
        // views under it.
        setBackgroundColor(0x66000000);
        setClickable(true);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        addView(new ProgressBar(context), params);
    }
}
