/*
 * Opens the social page, waits for its one neighbour row and visits that board, where the home
 * button and the visit bonus show. It waters two tiles, though the day's water runs out after the
 * first. The home button then brings back the same home board object. Last, visiting an unknown
 * board id shows an error dialog above the overlay already showing.
 */
package com.belratix.app.activity;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.activity.SocialActivity;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.NeighborVisitBonusView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A visit: the neighbour's board with its bonus, watering while the day's water lasts, and home again. */
@RunWith(RobolectricTestRunner.class)
public class VisitNeighborTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void visitWaterAndGoHome() throws Exception {
        session.start();
        // Kept to check that going home restores this same instance.
        Board home = Board.currentBoard();
        session.activity.findViewById(R.id.social_button).performClick();
        ListView list = GameSession.page(SocialActivity.class).findViewById(R.id.neighbors_list_table);
        GameSession.waitUntil("the neighbours", () -> list.getCount() == 1);
        // Builds row 0 from the adapter and presses its visit button.
        list.getAdapter().getView(0, null, list).findViewById(R.id.visit_button).performClick();
        GameSession.waitUntil("Sam's board", () -> GameContext.instance().isCurrentBoardForeign());
        assertEquals(View.VISIBLE, session.activity.findViewById(R.id.home_button).getVisibility());
        assertTrue(ViewUtil.showingOverlay(NeighborVisitBonusView.class));

        // Aims at the centre of tile (2, 3), board point 240,360.
        tap(2, 3);
        tap(4, 3); // the day's water is gone
        JSONObject sam = session.server.player().getJSONObject("neighbors").getJSONObject("1002");
        // optInt with -1 tells a missing water field apart from one that reached zero.
        GameSession.waitUntil("the watering on the server", () -> sam.optInt("water", -1) == 0);
        // The cell at 240,360 now has its fifth field set to 1, while the one at 480,360, tapped
        // after the water ran out, keeps 0.
        assertTrue(sam.getJSONObject("board").getString("serializedCells").contains("240,360,1001,0,1,0,0;360,360,2101,0,0,0,0;480,360,1002,0,0,0,0"));

        session.activity.findViewById(R.id.home_button).performClick();
        assertSame(home, Board.currentBoard());
        assertTrue(GameContext.instance().isCurrentBoardHome());

        // No neighbour has this id, so the load fails; the same overlay list object is polled
        // until the error dialog joins it.
        session.activity.gotoFriendsBoard("9999");
        List<View> shown = ViewUtil.getShowingOverlays();
        GameSession.waitUntil("the error", () -> shown.size() == 2);
        assertEquals(session.activity.getString(R.string.error_board_not_load),
                ((TextView) shown.get(1).findViewById(R.id.description_label)).getText().toString());
    }

    /**
     * Converts the centre of a tile to screen coordinates with the current scene. It then sends a
     * down and an up touch at that point to the GL view and lets the app run so the tap is
     * handled; tap(2, 3) uses vertex (2.5, 0, 3.5).
     */
    private void tap(float x, float z) {
        CGPoint p = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x + 0.5f, 0, z + 0.5f));
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            session.activity.glview.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, p.x, p.y, 0));
        }
        GameSession.run(1000);
    }
}
