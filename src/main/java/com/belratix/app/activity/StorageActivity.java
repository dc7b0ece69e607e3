package com.belratix.app.activity;

import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.MarketActivityBase;
import com.belratix.dolphin.activity.S8Activity;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.view.EnsembleRowView;
import com.belratix.dolphin.view.StorageItemView;

/** The storage page: the stored items in a grid, a tapped one that stands on the board is put there; below them the collections. */
public class StorageActivity extends S8Activity {

    @Override
    protected void onCreate() {
        ViewGroup content = showPage(R.string.storage_title);
        GridLayout grid = new GridLayout(this);
        // The column count is how many items fit across the screen, never below 1. With an
        // ITEM_WIDTH of 90, a 360 dp screen gets 4 columns.
        grid.setColumnCount(Math.max(1, (int) (getResources().getConfiguration().screenWidthDp / StorageItemView.ITEM_WIDTH)));
        for (UserItem stored : GameContext.instance().storedItems().values()) {
            // Entries with a count of 0 stay in storage but are not shown.
            if (stored.count > 0) {
                StorageItemView view = new StorageItemView(this);
                view.setup(stored);
                grid.addView(view);
            }
        }
        // The empty message goes above the grid. The grid itself is still added.
        if (grid.getChildCount() == 0) {
            TextView empty = new TextView(this);
            empty.setText(R.string.storage_empty);
            content.addView(empty);
        }
        content.addView(grid);
        // There may be no collections at all.
        if (GameContext.instance().ensembles != null) {
            for (Ensemble ensemble : GameContext.instance().ensembles.values()) {
                EnsembleRowView row = new EnsembleRowView(this);
                row.setup(ensemble);
                content.addView(row);
            }
        }
    }

    /**
     * Takes one of the item out of storage onto the board and shows the game screen. Building parts
     * and collection pieces stay: their building's parts page and their collection row use them.
     */
    public void itemSelected(int itemId) {
        Item item = Item.loadById(itemId);
        // Parts and collection pieces are ruled out before placeItem runs, so they are never
        // placed. When placeItem returns null, the page stays open.
        if (!item.isConstructablePart() && !item.isCollection() && MarketActivityBase.placeItem(itemId, true) != null) {
            AppBase.jumpToPage("GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
        }
    }
}
