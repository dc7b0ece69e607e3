package com.belratix.app.activity;

import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.StormApi;

import java.util.List;

/**
 * The message center: the news feed the server sent (GameContext.news). It is new while gifts or
 * part requests wait in it.
 */
public class MessageCenterActivity extends S8Activity {

    /** Asks the server for the news feed, which its reply merges into GameContext.news. */
    public static void fetchAll() {
        StormApi.instance().getNewsFeed(null);
    }

    public static boolean hasNewMessages() {
        StormHashMap news = GameContext.instance().news;
        return news != null && (!isEmpty(news.get("receivedGifts")) || !isEmpty(news.get("partRequests")));
    }

    private static boolean isEmpty(Object list) {
        return list == null || ((List<?>) list).isEmpty();
    }

    @Override
    protected void onCreate() {
        ViewGroup content = showPage(R.string.message_center_title);
        StormHashMap news = GameContext.instance().news;
        Object stories = news == null ? null : news.get("content");
        if (isEmpty(stories)) {
            TextView none = new TextView(this);
            none.setText(R.string.no_new_messages);
            content.addView(none);
            return;
        }
        for (Object story : (List<?>) stories) {
            StormHashMap entry = (StormHashMap) story;
            TextView line = new TextView(this);
            line.setText(entry.getString("fromName") + ": " + entry.getString("content"));
            content.addView(line);
        }
    }
}
