/*
 * Places a building under construction on the test board, opens its parts page by tapping it, and
 * drives the page's buy, ask and build buttons. The part helper finds a visible part row by its
 * label. State is checked at three levels: the row labels and buttons, the client's user info and
 * board, and finally the server player JSON, which is polled because saves reach it later.
 */
package com.belratix.dolphin.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.ConstructableItemView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A tapped building under construction shows its parts; they are bought one or all at once, asked for, and built. */
@RunWith(RobolectricTestRunner.class)
public class ConstructableActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void buyPartsAskForOneAndBuild() throws Exception {
        JSONObject player = session.server.player(), board = player.getJSONObject("board");
        // The appended cell puts item 4010 at server point (120, 960); at 120 server pixels per
        // grid unit that is grid (1, 8), next to the point tapped below.
        board.put("serializedCells", board.getString("serializedCells") + ";120,960,4010,0,256,0,0");
        player.put("groupMembers", new JSONArray());
        // The one stored unit of item 22001 is expected to count toward a part and to be used up
        // by the build, which the storage count of 0 checks later.
        player.getJSONObject("storedItems").put("22001", new JSONObject("{\"type\":\"UserItem\",\"itemId\":22001,\"count\":1}"));
        session.start();
        session.tap(Vertex.make(1.5f, 0, 8.5f));
        // The tap opens the parts page as a new activity, so the test waits until Robolectric
        // records a started activity before fetching it.
        GameSession.waitUntil("the parts page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        ConstructableActivity page = GameSession.page(ConstructableActivity.class);
        ConstructableItemView bricks = part(page, "Bricks"), timber = part(page, "Timber");
        assertEquals("1 / 2", bricks.quantityLabel.getText().toString());
        assertEquals("0 / 1", timber.quantityLabel.getText().toString());
        // While a part is still short, build is expected to be disabled.
        assertFalse(page.buildButton.isEnabled());

        bricks.buyOneButton.performClick();
        assertEquals(View.VISIBLE, bricks.completedImageView.getVisibility());
        // Asking for a part hands over to the social page on its invite section, which is read
        // here through CallCenter.
        timber.askFriendsButton.performClick();
        assertEquals("inviteFriend", CallCenter.get("SocialActivity", "currentSection"));
        page.buyAllButton.performClick();
        assertEquals("1 / 1", timber.quantityLabel.getText().toString());
        // Buy all fills the remaining timber row, and the favour total it leaves is checked
        // against 17.
        assertEquals(17, GameContext.instance().userInfo.favorAmount);

        page.buildButton.performClick();
        assertTrue(page.isFinishing());
        assertFalse(page.cell.isUnderConstruction());
        assertEquals(0, BoardManager.instance().numberOfItemsInStorage(22001));
        // Three saves are polled together: the cell no longer carrying its construction fields,
        // the stored item removed, and the server's favour total matching the client's.
        GameSession.waitUntil("the building on the server", () -> !session.onServer("board").optString("serializedCells").contains(",4010,0,256,")
                && !session.onServer("storedItems").has("22001") && session.onServer("userInfo").optInt("favorAmount") == 17);
    }

    /**
     * Returns the first visible part row whose label equals name, or null when none matches;
     * hidden rows are skipped.
     */
    private static ConstructableItemView part(ConstructableActivity page, String name) {
        for (ConstructableItemView view : page.partViews) {
            if (view.getVisibility() == View.VISIBLE && view.partLabel.getText().toString().equals(name)) {
                return view;
            }
        }
        return null;
    }
}
