/*
 * Feeds the neighbour list: positions 0 to members.size()-1 are group members and the rest are
 * pending invitations, all drawn from one row layout. getView decides per row which of the visit,
 * gift and remove buttons to show from whether the row is a member and from the editing flag.
 * Visiting, opening a profile and sending a gift go through CallCenter and AppBase.jumpToPage.
 * Removing calls StormApi and passes the reply to the owning NeighborListView.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.base.util.S8LayoutInflater;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.utilities.ImageUtilExtensions;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the neighbour list: one per group member (its name opens the member's profile; visit,
 * send a gift when the member can take one, or remove in editing mode), then one per pending
 * invitation.
 */
public class NeighborListViewAdapter extends BaseAdapter {
    private final Context context;
    private final NeighborListView neighborListView;
    /**
     * Starts empty so counts and lookups work before setData is called.
     */
    private List<StormHashMap> members = new ArrayList<StormHashMap>();
    private List<Object> invites = new ArrayList<Object>();
    private boolean editing;

    public NeighborListViewAdapter(Context context, NeighborListView neighborListView) {
        this.context = context;
        this.neighborListView = neighborListView;
    }

    /** Null lists show as empty. */
    public void setData(ArrayList<StormHashMap> members, ArrayList<Object> invites) {
        this.members = members != null ? members : new ArrayList<StormHashMap>();
        this.invites = invites != null ? invites : new ArrayList<Object>();
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return members.size() + invites.size();
    }

    @Override
    public Object getItem(int position) {
        // With 3 members and 2 invites, position 3 maps to invites.get(0) and position 4 to
        // invites.get(1).
        return position < members.size() ? members.get(position) : invites.get(position - members.size());
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so every view state below is set on each call and not only for new
        // rows.
        View row = convertView != null ? convertView
                : S8LayoutInflater.getInflater(context).inflate(R.layout.neighbor_row_view, parent, false);
        // Invitations are cast to StormHashMap here as well, so invite entries must be maps.
        final StormHashMap item = (StormHashMap) getItem(position);
        boolean member = position < members.size();
        ((ImageView) row.findViewById(R.id.neighbor_avatar))
                .setImageResource(ImageUtilExtensions.avatarThumbnailImageWithAvatar(item.getString("avatar")));
        TextView name = (TextView) row.findViewById(R.id.neighbor_name);
        // Invite rows use the neighbor_invited string with the name, while member rows show the
        // bare name.
        name.setText(member ? item.getString("name") : context.getString(R.string.neighbor_invited, item.getString("name")));
        // Passing null clears a profile listener left over from a recycled member row.
        name.setOnClickListener(member ? v -> openProfile(item) : null);
        // Visit shows only for members outside editing mode. Gift also needs canSendGift, and
        // Remove shows only in editing mode.
        button(row, R.id.visit_button, member && !editing, v -> visit(item));
        button(row, R.id.gift_button, member && !editing && item.getBoolean("canSendGift"), v -> sendGift(item));
        button(row, R.id.remove_button, member && editing, v -> StormApi.instance().removeNeighbor(
                item.getInt("accountId"), result -> neighborListView.didReceiveNeighborInfo(result)));
        return row;
    }

    /**
     * Sets visibility and listener together, so a hidden button never keeps a listener from
     * another row.
     */
    private static void button(View row, int id, boolean shown, View.OnClickListener listener) {
        View button = row.findViewById(id);
        // GONE rather than INVISIBLE, so hidden buttons take no space in the row.
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(listener);
    }

    private void visit(StormHashMap member) {
        // Switches the game to the member's board before jumping back to the game page.
        CallCenter.getGameActivity().gotoFriendsBoard(member.getString("profileId"));
        AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
    }

    private void openProfile(StormHashMap member) {
        CallCenter.set("ProfileActivity", "profileId", member.getString("profileId"));
        AppBase.jumpToPage("ProfileActivity", R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
    }

    /** Opens the gift page for this member; it comes back to the neighbour list. */
    private void sendGift(StormHashMap member) {
        // The gift page reads its recipient and its return page and animations from CallCenter.
        // That is what brings it back to the social page.
        CallCenter.set("GiftActivity", "recipientAccountId", member.getInt("accountId"));
        CallCenter.set("GiftActivity", "onClosePageName", "SocialActivity");
        CallCenter.set("GiftActivity", "onCloseEnterAnimation", R.anim.slide_right);
        CallCenter.set("GiftActivity", "onCloseExitAnimation", R.anim.slide_in_to_right);
        AppBase.jumpToPage("GiftActivity", R.anim.slide_out_from_right, R.anim.slide_left, AppBase.menuSlideInSound);
    }
}
