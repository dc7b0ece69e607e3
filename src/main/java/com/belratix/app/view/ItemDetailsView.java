package com.belratix.app.view;

import android.content.Context;
import android.util.AttributeSet;

import com.belratix.dolphin.view.ItemDetailsViewBase;

/**
 * The label over the selected cell: the item's name and its state or time left (see
 * ItemDetailsViewBase). GameActivity holds the one instance.
 */
public class ItemDetailsView extends ItemDetailsViewBase {

    /**
     * For building the view in code.
     */
    public ItemDetailsView(Context context) {
        super(context);
    }

    /**
     * For inflating the view from a layout file.
     */
    public ItemDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
