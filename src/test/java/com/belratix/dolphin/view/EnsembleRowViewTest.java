/*
 * Seeds storage with item 70001 (count 1) and item 70002 (count 3), opens the storage page and
 * takes its last row as the collection row. Before redeeming, the test checks the name, the second
 * item's quantity and the coin and experience rewards. After redeeming, it checks cash,
 * experience, the item counts and the two dialogs. It then waits until the change queue is empty
 * and the server matches.
 */
package com.belratix.dolphin.view;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.model.UserInfo;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A collection in storage shows its items and rewards; redeemed, it pays the rewards and takes the items. */
@RunWith(RobolectricTestRunner.class)
public class EnsembleRowViewTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void redeemPaysTheRewardsAndTakesTheItems() throws Exception {
        JSONObject player = session.server.player(), stored = player.getJSONObject("storedItems");
        stored.put("70001", new JSONObject("{\"type\":\"UserItem\",\"itemId\":70001,\"count\":1}"));
        stored.put("70002", new JSONObject("{\"type\":\"UserItem\",\"itemId\":70002,\"count\":3}"));
        session.start().findViewById(R.id.storage_button).performClick();
        ViewGroup content = GameSession.page(StorageActivity.class).findViewById(R.id.page_content);
        // The collection row must be the last child of the page content; the cast throws if that
        // child is not an EnsembleRowView.
        EnsembleRowView row = (EnsembleRowView) content.getChildAt(content.getChildCount() - 1);
        assertEquals("Fine Cutlery", text(row, R.id.ensemble_name_label));
        assertEquals("x3", text(row.findViewById(R.id.item_view_2), R.id.quantity_label));
        assertEquals("500", text(row, R.id.currency_label));
        assertEquals("20", text(row, R.id.experience_label));

        UserInfo user = GameContext.instance().userInfo;
        row.findViewById(R.id.dialog_button_redeem).performClick();
        // The 500 coin and 20 experience rewards give 3000 and 20, so the player started at 2500
        // cash and 0 experience.
        assertEquals(3000, user.cash);
        assertEquals(20, user.experience);
        // Redeeming takes 1 of item 70001 (1 to 0) and 2 of item 70002 (3 to 1), as the x1 label
        // and the server check both show.
        assertEquals(0, BoardManager.instance().numberOfItemsInStorage(70001));
        assertEquals("x1", text(row.findViewById(R.id.item_view_2), R.id.quantity_label));
        assertTrue(ViewUtil.showingOverlay(RedeemEnsembleDialogView.class));
        assertTrue(ViewUtil.showingOverlay(EnsembleMasteryDialogView.class));
        // On the server the 70001 entry must be gone entirely, not kept with a count of 0.
        GameSession.waitUntil("the collection on the server", () -> !GameContext.instance().hasChangeEvents()
                && session.onServer("userInfo").optLong("cash") == 3000 && session.onServer("userInfo").optInt("experience") == 20
                && !session.onServer("storedItems").has("70001") && session.onServer("storedItems").optJSONObject("70002").optInt("count") == 1);
    }

    /**
     * Reads the label with the given id under view; it throws ClassCastException if that view is
     * not a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
