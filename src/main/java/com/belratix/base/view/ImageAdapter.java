/*
 * Fills list rows from drawable ids: getView reuses a recycled row or inflates the given layout
 * with S8LayoutInflater, then puts the item's drawable into the view found by imageViewId.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.belratix.base.util.S8Bitmap;
import com.belratix.base.util.S8LayoutInflater;

/** Rows that each show one image: the item is a drawable id, shown in the layout's image view. */
public class ImageAdapter extends ArrayAdapter<Integer> {
    private final int layout;
    private final int imageViewId;

    public ImageAdapter(Context context, int layout, int imageViewId) {
        super(context, layout);
        this.layout = layout;
        this.imageViewId = imageViewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflated with attachToRoot false, since the list adds the row to parent itself; a
        // recycled row already holds the image view.
        View view = convertView != null ? convertView
                : S8LayoutInflater.getInflater(getContext()).inflate(layout, parent, false);
        S8Bitmap.setImageResource((ImageView) view.findViewById(imageViewId), getItem(position));
        return view;
    }
}
