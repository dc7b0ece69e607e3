/*
 * Shows one section at a time in the content frame and builds its view anew on each tab tap, so a
 * section keeps no state between visits. The edit button belongs only to the neighbour section and
 * toggles that list's editing. The invite tab shows an account login view when the config flag and
 * the player's multi-device setting are both on. The karma board ranks the player together with
 * the group members. After the server answers an invitation, invite can switch back to the
 * neighbour list.
 */
package com.belratix.dolphin.activity;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.view.NeighborListView;
import com.belratix.dolphin.view.SocialAccountLoginView;
import com.belratix.dolphin.view.SocialInviteViewHeader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The social page. Its sections, chosen by currentSection or by its tabs: "neighborList" (the
 * neighbours, with an edit mode that removes them), "karmaBoard" (the player and the neighbours,
 * most karma first) and "inviteFriend" (invitations by account name, text or mail).
 */
public class SocialActivity extends S8Activity {
    /**
     * Set before onCreate to open on another section; any name other than the first two opens the
     * invite branch.
     */
    public String currentSection = "neighborList";
    private FrameLayout content;
    private Button editButton;
    /**
     * Null until the neighbour section is first shown; the edit button is visible only then, so
     * its click handler always finds a list.
     */
    private NeighborListView neighborList;

    @Override
    protected void onCreate() {
        setContentView(R.layout.social_activity);
        findViewById(R.id.page_close_button).setOnClickListener(v -> finish());
        findViewById(R.id.neighbors_tab).setOnClickListener(v -> showSection("neighborList"));
        findViewById(R.id.karma_tab).setOnClickListener(v -> showSection("karmaBoard"));
        findViewById(R.id.invite_tab).setOnClickListener(v -> showSection("inviteFriend"));
        content = (FrameLayout) findViewById(R.id.social_content);
        editButton = (Button) findViewById(R.id.edit_button);
        editButton.setOnClickListener(v -> {
            neighborList.setEditing(!neighborList.getEditing());
            editButton.setText(neighborList.getEditing() ? R.string.done_button : R.string.edit_button);
        });
        // Runs last because showSection needs content and editButton already found.
        showSection(currentSection);
    }

    public void showSection(String section) {
        currentSection = section;
        // Drops the previous section's view; with the label reset below, leaving the neighbour
        // section ends its edit mode.
        content.removeAllViews();
        editButton.setVisibility(section.equals("neighborList") ? View.VISIBLE : View.GONE);
        editButton.setText(R.string.edit_button);
        if (section.equals("neighborList")) {
            neighborList = new NeighborListView(this);
            content.addView(neighborList);
            neighborList.refresh();
        } else if (section.equals("karmaBoard")) {
            content.addView(karmaBoard());
        } else if (ConfigManager.instance().boolValue("MULTI_DEVICE_LOGIN") && GameContext.instance().userInfo.isMultiDeviceEnabled) {
            SocialAccountLoginView view = new SocialAccountLoginView(this);
            content.addView(view);
            view.refresh();
        } else {
            SocialInviteViewHeader view = new SocialInviteViewHeader(this);
            content.addView(view);
            view.refresh();
        }
    }

    private View karmaBoard() {
        UserInfo userInfo = GameContext.instance().userInfo;
        StormHashMap me = new StormHashMap();
        me.put("name", userInfo.name);
        me.put("karmaAmount", userInfo.karmaAmount);
        List<StormHashMap> people = new ArrayList<StormHashMap>();
        people.add(me);
        // With no group data the board lists only the player.
        if (GameContext.instance().groupMembers != null) {
            people.addAll(GameContext.instance().groupMembers);
        }
        // Sorts by karma, highest first: for a at 30 and b at 50 the result is 20, so b comes
        // first; the sort is stable, so the player stays ahead of neighbours with equal karma.
        Collections.sort(people, (a, b) -> b.getInt("karmaAmount") - a.getInt("karmaAmount"));
        List<String> lines = new ArrayList<String>();
        for (StormHashMap person : people) {
            // The rank is the line count before adding, giving 1, 2, 3, and equal karma still gets
            // different ranks.
            lines.add(getString(R.string.karma_line, lines.size() + 1, person.getString("name"), person.getInt("karmaAmount")));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
        return list;
    }

    /** Asks the server to invite the player with this account name; shows its answer and, on success, the neighbour list with the invitation. */
    public static void invite(final SocialActivity activity, String friendId) {
        StormApi.instance().inviteFriend(friendId, result -> {
            ViewUtil.showAlert(result);
            // On failure the page stays on its current section after the alert.
            if (result.getBoolean("success")) {
                activity.showSection("neighborList");
            }
        });
    }
}
