package com.belratix.app.activity;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.GameSession;
import com.belratix.app.R;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.dolphin.view.StorageItemView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Storage shows the stored items with their counts; a tapped one goes onto the board. */
@RunWith(RobolectricTestRunner.class)
public class StorageActivityTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void storedChairGoesOntoTheBoard() throws Exception {
        session.start().findViewById(R.id.storage_button).performClick();
        StorageActivity storage = GameSession.page(StorageActivity.class);
        ViewGroup grid = (ViewGroup) ((ViewGroup) storage.findViewById(R.id.page_content)).getChildAt(0);
        assertEquals(2, grid.getChildCount());
        View chair = grid.getChildAt(text(grid.getChildAt(0), R.id.item_name_label).equals("Cushioned Chair") ? 0 : 1);
        assertTrue(chair instanceof StorageItemView);
        assertEquals("x2", text(chair, R.id.quantity_label));

        chair.findViewById(R.id.item_button).performClick();
        assertTrue(storage.isFinishing());
        GameSession.press(R.id.modify_ok);
        assertEquals(1, BoardManager.instance().numberOfItemsInStorage(2002));
        assertEquals(1, Board.currentBoard().getCells().stream().filter(c -> c.itemId == 2002).count());
        GameSession.waitUntil("the chair on the server", () -> session.onServer("storedItems").optJSONObject("2002").optInt("count") == 1
                && session.onServer("board").optString("serializedCells").contains(",2002,"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
