/*
 * Flattens an ordered set of sections into one list for an Android list view, each section taking
 * one header row followed by the rows of its own adapter. addSection adds a header entry and a map
 * entry in the same call order, so the n-th section's header is entry n of headers. Each position
 * lookup walks the sections and subtracts each section's size until the position falls inside one.
 * View types are offset so that every child's types stay apart from the header type 0.
 */
package com.belratix.base.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import com.belratix.base.util.ResourceHelper;

import java.util.LinkedHashMap;
import java.util.Map;

public class SectionAdapter extends BaseAdapter
{
    /**
     * Iteration follows insertion order, and that order fixes the order of sections on screen.
     */
    public final Map<Integer,Adapter> sections = new LinkedHashMap<Integer,Adapter>();
    public final ImageAdapter headers;
    public final static int TYPE_SECTION_HEADER = 0;

    public SectionAdapter(Context context)
    {
        headers = new ImageAdapter(context,ResourceHelper.getLayout("section_header"),ResourceHelper.getId("image_view"));
    }

    public void addSection(Integer section,Adapter adapter)
    {
        headers.add(section);
        sections.put(section,adapter);
    }

    @Override
    public Object getItem(int position)
    {
        for(Integer section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            // Worked: sections A with 2 items and B with 3 have sizes 3 and 4. Position 4 skips A
            // (4 - 3 = 1), and row 1 of B is B.getItem(0). Null means past the end.
            int size = adapter.getCount() + 1;

            if(position == 0) return section;
            if(position < size) return adapter.getItem(position - 1);

            position -= size;
        }
        return null;
    }

    @Override
    public int getCount()
    {
        int total = 0;
        for(Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public int getViewTypeCount()
    {
        // Starting at 1 reserves type 0 for headers. Children A with 1 type and B with 2 give 4
        // types, and B's own types 0 and 1 come out as 2 and 3 in getItemViewType.
        int total = 1;
        for(Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position)
    {
        int type = 1;
        for(Integer section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            if(position == 0) return TYPE_SECTION_HEADER;
            if(position < size) return type + adapter.getItemViewType(position - 1);

            position -= size;
            type += adapter.getViewTypeCount();
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled()
    {
        // False makes the list ask isEnabled for each row, and that turns header rows off.
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        return (getItemViewType(position) != TYPE_SECTION_HEADER);
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
        int sectionnum = 0;
        for(Integer section : sections.keySet()) {
            Adapter adapter = sections.get(section);
            int size = adapter.getCount() + 1;

            // sectionnum counts sections walked, which is the header's index in headers because
            // both were filled in the same order.
            if(position == 0) return headers.getView(sectionnum, convertView, parent);
            if(position < size) return adapter.getView(position - 1, convertView, parent);

            position -= size;
            sectionnum++;
        }
        return null;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
}
