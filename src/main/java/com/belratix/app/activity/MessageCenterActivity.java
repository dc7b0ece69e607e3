package com.belratix.app.activity;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.view.SectionAdapter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ReceivedGiftItem;
import com.belratix.dolphin.view.PartRequestRowView;
import com.belratix.dolphin.view.ReceivedGiftRowView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

/**
 * The message center: the news feed the server sent (GameContext.news) in sections under their
 * header images: received gifts and part requests as rows to act on, then the stories. It is new
 * while gifts or part requests wait in it. Pages a gift row opens come back here.
 */
public class MessageCenterActivity extends S8Activity implements ReceivedGiftRowView.PageSource {
    private ViewGroup content;

    /** Asks the server for the news feed, which its reply merges into GameContext.news; a message center on show lists it again. */
    public static void fetchAll() {
        // Only a message center that is already on show relists. Otherwise the next one reads the
        // merged news in onCreate.
        StormApi.instance().getNewsFeed(result -> {
            Activity page = AppBase.instance().currentActivity();
            if (page instanceof MessageCenterActivity) {
                ((MessageCenterActivity) page).refresh();
            }
        });
    }

    public static boolean hasNewMessages() {
        StormHashMap news = GameContext.instance().news;
        // No news yet counts as nothing new. Stories alone never make the center new.
        return news != null && (!isEmpty(news.get("receivedGifts")) || !isEmpty(news.get("partRequests")));
    }

    private static boolean isEmpty(Object list) {
        // A missing list counts as empty.
        return list == null || ((List<?>) list).isEmpty();
    }

    @Override
    protected void onCreate() {
        content = showPage(R.string.message_center_title);
        refresh();
    }

    @Override
    public void refresh() {
        content.removeAllViews();
        // Without news, an empty map stands in and the page shows no_new_messages.
        StormHashMap news = GameContext.instance().news != null ? GameContext.instance().news : new StormHashMap();
        // Default for feed keys that are missing.
        List<?> none = Collections.emptyList();
        SectionAdapter sections = new SectionAdapter(this);
        section(sections, R.drawable.section_header_pending_gifts, news.getArray("receivedGifts", none), gift -> {
            ReceivedGiftRowView row = new ReceivedGiftRowView(this);
            row.pageSource = this;
            row.setWithReceivedGiftItem((ReceivedGiftItem) gift);
            return row;
        });
        section(sections, R.drawable.section_header_materials_requests, news.getArray("partRequests", none), request -> {
            PartRequestRowView row = new PartRequestRowView(this);
            row.setWithRequestItem((StormHashMap) request);
            return row;
        });
        section(sections, R.drawable.section_header_news_feed, news.getArray("content", none), story -> {
            TextView line = new TextView(this);
            line.setText(((StormHashMap) story).getString("fromName") + ": " + ((StormHashMap) story).getString("content"));
            return line;
        });
        for (int i = 0; i < sections.getCount(); i++) {
            content.addView(sections.getView(i, null, content));
        }
        // Sections are added only for non-empty lists, so 0 means all three lists were empty.
        if (sections.getCount() == 0) {
            TextView line = new TextView(this);
            line.setText(R.string.no_new_messages);
            content.addView(line);
        }
    }

    /** A section of one row per entry under its header image, when there are entries. */
    private void section(SectionAdapter sections, int header, List<?> entries, final Function<Object, View> row) {
        if (!entries.isEmpty()) {
            // The entries are copied into the adapter. Resource 0 is never inflated because
            // getView is overridden.
            sections.addSection(header, new ArrayAdapter<Object>(this, 0, new ArrayList<Object>(entries)) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    return row.apply(getItem(position));
                }
            });
        }
    }

    public String pageNameToReturn(View fromButton, ReceivedGiftRowView.ActionType actionType) {
        return "MessageCenterActivity";
    }

    /** A row left for a neighbour's board. */
    public void dismissed(View source) {
        // Closes the message center.
        finish();
    }
}
