package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.ListView;

import com.belratix.base.view.Refreshable;

/** The news list of a profile ("me" for the player's own): received gifts, part requests, news. */
public class NewsFeedListView extends ListView implements Refreshable {
    private final NewsFeedListViewAdapter adapter;

    public NewsFeedListView(Context context, String profileId) {
        super(context);
        // The profile is fixed for the life of this view.
        adapter = new NewsFeedListViewAdapter(context, profileId);
        setAdapter(adapter);
    }

    /** Fetches the news when the copy in GameContext is old, else shows that copy. */
    public void refresh() {
        adapter.refresh();
    }

    /** Shows the lists again after they changed in place. */
    public void reload() {
        // This does not fetch anything; it only redraws what the adapter already holds.
        adapter.notifyDataSetChanged();
    }
}
