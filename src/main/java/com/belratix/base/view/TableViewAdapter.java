package com.belratix.base.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * A list made of sections, each a header row followed by its rows. Each section's header and rows
 * have view types of their own, so a recycled view always comes from the same place.
 */
public abstract class TableViewAdapter extends BaseAdapter {

    protected abstract int getSections();

    protected abstract int getRows(int section);

    protected abstract View getHeader(int section, View convertView, ViewGroup parent);

    protected abstract View getView(int section, int row, View convertView, ViewGroup parent);

    /** The section and row of a list position; row -1 is the section's header. */
    private int[] locate(int position) {
        // Example with sections of 2 and 3 rows: position 0 gives {0,-1}, 2 gives {0,1}, 3 gives
        // {1,-1}, 4 gives {1,0}. The position must be below getCount(), or the loop runs past the
        // last section.
        int section = 0;
        while (position > getRows(section)) {
            position -= getRows(section) + 1;
            section++;
        }
        return new int[] {section, position - 1};
    }

    @Override
    public int getCount() {
        int count = 0;
        for (int section = 0; section < getSections(); section++) {
            count += getRows(section) + 1;
        }
        return count;
    }

    @Override
    public int getViewTypeCount() {
        // Two types per section, one for its header and one for its rows.
        return 2 * getSections();
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        // Section 1's header gets type 2 and its rows type 3.
        return 2 * at[0] + (at[1] < 0 ? 0 : 1);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** Headers cannot be selected. */
    @Override
    public boolean isEnabled(int position) {
        return locate(position)[1] >= 0;
    }

    @Override
    public Object getItem(int position) {
        return locate(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        return at[1] < 0 ? getHeader(at[0], convertView, parent) : getView(at[0], at[1], convertView, parent);
    }
}
