/*
 * Sells one cell, stores another, then places the stored one back from the storage page. Each step
 * checks the board's cells and storage. A final poll checks that the server's cells and storage
 * agree.
 */
package com.belratix.app.view;

import static org.junit.Assert.*;

import android.view.View;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.activity.StorageActivity;
import com.belratix.app.controllers.GameController;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** A plant is sold (s), a stove stored (st) and put back from the storage page (ust). */
@RunWith(RobolectricTestRunner.class)
public class SellStoreTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void sellStoreAndPlaceFromStorage() throws Exception {
        session.start();
        View panel = ItemModifyView.instance();
        session.tap(960, 960);
        Cell plant = GameController.instance().selectedCell;
        GameSession.press(R.id.modify_sell);
        assertFalse(Board.currentBoard().getCells().contains(plant));
        // Selling also detaches the plant's view, not just its cell.
        assertNull(plant.associatedView());
        assertEquals(View.GONE, panel.getVisibility());

        session.tap(840, 120);
        Cell stove = GameController.instance().selectedCell;
        GameSession.press(R.id.modify_store);
        assertFalse(Board.currentBoard().getCells().contains(stove));
        // Stored items are keyed by item id as a string.
        assertEquals(1, GameContext.instance().storedItems().get("7001").count);

        session.activity.findViewById(R.id.storage_button).performClick();
        StorageActivity storage = GameSession.page(StorageActivity.class);
        ArrayList<View> labels = new ArrayList<View>();
        storage.getWindow().getDecorView().findViewsWithText(labels, "Basic Stove", View.FIND_VIEWS_WITH_TEXT);
        ((View) labels.get(0).getParent()).findViewById(R.id.item_button).performClick();
        // With no tap after picking it from storage, OK places the stove at 0,0, as getExactCell
        // below confirms.
        GameSession.press(R.id.modify_ok);
        // Once its only copy is placed, the stove's storage entry is removed rather than left at
        // zero.
        assertNull(GameContext.instance().storedItems().get("7001"));
        assertNotNull(Board.currentBoard().getExactCell(0, 0, 7001).associatedView());

        GameSession.waitUntil("the changes on the server", () -> {
            JSONObject player = session.server.player();
            String cells = player.optJSONObject("board").optString("serializedCells");
            // The leading ";" lets the first cell match too and keeps "120,0,7001," and the like
            // from matching.
            return (";" + cells).contains(";0,0,7001,") && !cells.contains("960,960,")
                    && !cells.contains("840,120,") && !player.optJSONObject("storedItems").has("7001");
        });
    }
}
