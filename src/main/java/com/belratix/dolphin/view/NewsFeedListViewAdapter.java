/*
 * Feeds a three-section table: section 0 lists received gifts, section 1 lists part requests and
 * section 2 lists news comments. All three lists come from GameContext.news. refresh() reads that
 * cache directly when the "news" key is valid for 30, and otherwise hardRefresh() requests the
 * feed from the server and rebuilds from the cache in the callback. The loaded flag lets the news
 * section tell a pending load apart from an empty feed.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8Bitmap;
import com.belratix.base.view.TableViewAdapter;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.ReceivedGiftItem;

import java.util.List;

class NewsFeedListViewAdapter extends TableViewAdapter {
  private Context context;
  private List<?> commentList = null;
  private List<?> receivedGifts = null;
  private List<?> partRequests = null;
  private String profileId;

  /**
   * False between hardRefresh() and the server callback; the news row shows "Loading..." while it
   * is false.
   */
  private boolean loaded;

  public NewsFeedListViewAdapter(Context context, String profileId) {
    this.context = context;
    this.profileId = profileId;
  }

  /**
   * Ignores callResult and reads GameContext.news, which is why refresh() can pass null on the
   * cached path.
   */
  protected void refreshFromServerCallResult(StormHashMap callResult) {
    loaded = true;
    StormHashMap newsData = GameContext.instance().news;
    if (newsData == null) {
      commentList = null;
      receivedGifts = null;
      partRequests = null;
    } else {
      commentList = newsData.getArray("content");
      receivedGifts = newsData.getArray("receivedGifts");
      partRequests = newsData.getArray("partRequests");
    }

    notifyDataSetChanged();
  }

  /**
   * Clears comments and gifts and notifies at once, so the news section shows its "Loading..." row
   * while the request is pending.
   */
  public void hardRefresh() {
    loaded = false;
    commentList = null;
    receivedGifts = null;

    StormApi.instance()
        .getNewsFeed(
            new StormApiRequestDelegate() {
              public void apiCalledWithResult(StormHashMap callResult) {
                refreshFromServerCallResult(callResult);
              }
            });

    notifyDataSetChanged();
  }

  public void refresh() {
    if (GameContext.instance().isKeyValid("news", 30) == false) {
      hardRefresh();
    } else {
      refreshFromServerCallResult(null);
    }
  }

  protected View getHeader(int section, View convertView, ViewGroup parent) {
    // Return the view that will act as a section separator
    View rowView;
    // Gift and request sections show a header image only when their list is non-empty; otherwise
    // an empty View keeps the section slot.
    if (section == 0) {
      if (receivedGifts != null && receivedGifts.isEmpty() == false) {
        ImageView imageView = new ImageView(context);
        rowView = imageView;
        S8Bitmap.setImageResource(imageView, R.drawable.section_header_pending_gifts);
      } else {
        rowView = new View(context);
      }
    } else if (section == 1) {
      if (partRequests != null && partRequests.isEmpty() == false) {
        ImageView imageView = new ImageView(context);
        rowView = imageView;
        S8Bitmap.setImageResource(imageView, R.drawable.section_header_materials_requests);
      } else {
        rowView = new View(context);
      }
    } else {
      ImageView imageView = new ImageView(context);
      rowView = imageView;
      S8Bitmap.setImageResource(imageView, R.drawable.section_header_news_feed);
    }
    return rowView;
  }

  protected int getRows(int section) {
    // Return the # of rows in the section
    int rows = 0;
    // Example: null gifts give 0 rows, while a news list that is null or empty gives 1 placeholder
    // row and 5 comments give 5 rows.
    if (section == 0) {
      if (receivedGifts != null) {
        rows = receivedGifts.size();
      }
    } else if (section == 1) {
      if (partRequests != null) {
        rows = partRequests.size();
      }
    } else {
      // News section; a single placeholder row when there are no comments.
      rows = (commentList != null && commentList.size() != 0) ? commentList.size() : 1;
    }

    return rows;
  }

  protected int getSections() {
    // Return the # of sections
    return 3;
  }

  protected View getView(int section, int row, View convertView, ViewGroup parent) {
    // Return a view for the indicated row
    View rowView;
    if (section == 0) {
      // A recycled convertView is cast to the section's row type, so reuse relies on views being
      // passed back to the same section type.
      ReceivedGiftRowView giftRowView =
          (ReceivedGiftRowView)
              ((convertView == null) ? new ReceivedGiftRowView(context) : convertView);
      rowView = giftRowView;
      giftRowView.setWithReceivedGiftItem((ReceivedGiftItem) receivedGifts.get(row));
    } else if (section == 1) {
      PartRequestRowView prrv =
          (PartRequestRowView) ((convertView == null) ? new PartRequestRowView(context) : convertView);
      prrv.setWithRequestItem((StormHashMap) partRequests.get(row));
      rowView = prrv;
    } else {
      NewsFeedRowView nfrv =
          (NewsFeedRowView) ((convertView == null) ? new NewsFeedRowView(context) : convertView);
      rowView = nfrv;
      if (loaded == false) {
        // Empty profile id and zero time make the row hide the name and arrow and leave the date
        // blank.
        nfrv.setUp("", "", "", "Loading...", "", 0);
      } else {
        if (commentList == null || commentList.size() == 0) {
          nfrv.setUp("", "", "", "No news yet.", "", 0);
        } else {
          // Fill in the actual information.
          StormHashMap item = (StormHashMap) commentList.get(row);
          // createdTime is passed through so the row can show the age of the news item.
          nfrv.setUp(
              profileId,
              item.getName("fromName"),
              item.getString("fromId"),
              item.getString("content"),
              item.getString("storyId"),
              item.getInt("createdTime"));
        }
      }
    }
    return rowView;
  }
}
