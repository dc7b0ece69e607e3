/*
 * Inflates a list layout and attaches a NeighborListViewAdapter, which it feeds group members and
 * group invites. refresh() reads cached data from GameContext when the "groupMarker" key is valid
 * for 30. Otherwise it starts a group-data request and shows empty data until the callback reloads
 * the adapter. The editing flag is kept here and forwarded to the adapter.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.base.view.Refreshable;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.QuestManager;

import java.util.ArrayList;

public class NeighborListView extends FrameLayout implements Refreshable {
  boolean editing;
  ListView neighborsListTable;
  ArrayList<StormHashMap> groupMembers;
  ArrayList<Object> groupInvites;

  public NeighborListView(Context context) {
    super(context);
    init();
  }

  public NeighborListView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  void init() {
    System.gc();
    LayoutInflater li = S8LayoutInflater.getInflater(this.getContext());
    li.inflate(R.layout.neighbor_list_view, this, true);

    neighborsListTable = (ListView) findViewById(R.id.neighbors_list_table);
    // The adapter receives this view so it can call back into it.
    neighborsListTable.setAdapter(new NeighborListViewAdapter(getContext(), this));
  }

  NeighborListViewAdapter getAdapter() {
    return (NeighborListViewAdapter) neighborsListTable.getAdapter();
  }

  /**
   * Null lists in GameContext become empty lists, so the adapter gets non-null data from this
   * path.
   */
  void fetchGroupData() {
    groupMembers = GameContext.instance().groupMembers;
    if (groupMembers == null) {
      groupMembers = new ArrayList<StormHashMap>();
    }

    groupInvites = GameContext.instance().groupInvites;
    if (groupInvites == null) {
      groupInvites = new ArrayList<Object>();
    }
  }

  /**
   * Server callback: the result argument is unused, and members and invites are read again from
   * GameContext.
   */
  void didReceiveNeighborInfo(StormHashMap callResult) {

    fetchGroupData();

    getAdapter().setData(groupMembers, groupInvites);

    // Also asks user achievements to check for a server update.
    GameContext.instance().userAchievements().checkForServerUpdate(true);

    getAdapter().notifyDataSetChanged();
  }

  public void refresh() {
    if (GameContext.instance().isKeyValid("groupMarker", 30) == false) {
      StormApi.instance()
          .getGroupData(
              new StormApiRequestDelegate() {
                public void apiCalledWithResult(StormHashMap callResult) {
                  didReceiveNeighborInfo(callResult);
                }
              });

      // Cleared so that the adapter shows no stale members until didReceiveNeighborInfo fills them
      // in.
      groupMembers = null;
      groupInvites = null;
    } else {
      // use locally cached data
      fetchGroupData();
    }

    getAdapter().setData(groupMembers, groupInvites);
    getAdapter().setEditing(this.editing);
    getAdapter().notifyDataSetChanged();

    // Reported to the quest manager on every refresh, whichever data source was used.
    QuestManager.instance().haveNeighbors();
  }

  public boolean getEditing() {
    return editing;
  }

  /**
   * Stored as well as forwarded, so later refresh() calls reapply it to the adapter.
   */
  public void setEditing(boolean editing) {
    this.editing = editing;
    getAdapter().setEditing(editing);
  }

  public void reloadData() {
    getAdapter().notifyDataSetChanged();
  }
}
