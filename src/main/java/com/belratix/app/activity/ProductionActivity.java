/*
 * The stove page shows one of two button sets, picked from the cell's state when onCreate runs, so
 * factoryCell must be set first. Each button wraps a BoardManager call that returns whether the
 * change happened. Only a true result redraws the cell and leaves the page; a false one leaves it
 * open.
 */
package com.belratix.app.activity;

import android.view.ViewGroup;
import android.widget.Button;

import com.belratix.app.R;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.activity.S8Activity;

import java.util.function.BooleanSupplier;

/**
 * The page of a stove (factoryCell). With a dish on it, the dish can be cancelled (part of its
 * price back) or, once spoiled, cleared; an idle stove lists the dishes it can cook and the stoves
 * it can be changed into in place. A choice that is carried out returns to onClosePageName.
 */
public class ProductionActivity extends S8Activity {
    /**
     * It is read both when the buttons are built and on every click, to redraw it.
     */
    public Cell factoryCell;
    /**
     * Null falls back to "GameActivity" in onBackPressed.
     */
    public String onClosePageName;

    @Override
    protected void onCreate() {
        ViewGroup content = showPage(R.string.production_title);
        final BoardManager manager = BoardManager.instance();
        final Cell cell = factoryCell;
        // A stove with a dish gets exactly one button, and the return skips the menu of dishes and
        // stoves.
        if (cell.secondaryItemId > 0) {
            if (cell.isDead()) {
                // Icon 0 leaves the button without a drawable.
                addButton(content, getString(R.string.fertilize_clear_this_contract), 0, () -> manager.clearContractCell(cell));
            } else {
                addButton(content, getString(R.string.fertilize_cancel_this_contract), 0, () -> manager.cancelContract(cell));
            }
            return;
        }
        // Buttons follow the order of the items map. An item that fits but is not affordable is
        // still listed, only disabled by the canStart or canUpdate check.
        for (final Item item : GameContext.instance().items.values()) {
            if (item.isContract() && cell.canStartContractWithSecondaryItemId(item.id)) {
                addButton(content, item, manager.canStartContractCell(cell, item.id), () -> manager.startContractCell(cell, item.id));
            } else if (item.isFactory() && cell.canTransitionToItemId(item.id)) {
                addButton(content, item, manager.canUpdateCell(cell, item.id), () -> manager.updateCell(cell, item.id));
            }
        }
    }

    private void addButton(ViewGroup content, Item item, boolean enabled, BooleanSupplier action) {
        // A favor price wins over cash: with favorCost 5 and cost 200, the button shows 5 with the
        // favor icon.
        boolean favor = item.favorCost > 0;
        Button button = addButton(content, item.name + "   " + StringUtil.stringWithAmount(favor ? item.favorCost : item.cost),
                favor ? R.drawable.favor_icon : R.drawable.cash_icon, action);
        button.setTag(item.id);
        button.setEnabled(enabled);
    }

    private Button addButton(ViewGroup content, String text, int icon, BooleanSupplier action) {
        Button button = new Button(this);
        button.setText(text);
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0);
        // Leaving goes through onBackPressed, so it uses the same page and animation as back.
        button.setOnClickListener(v -> {
            if (action.getAsBoolean()) {
                factoryCell.refreshView();
                onBackPressed();
            }
        });
        content.addView(button);
        return button;
    }

    @Override
    public void onBackPressed() {
        AppBase.jumpToPage(onClosePageName != null ? onClosePageName : "GameActivity", 0, R.anim.slide_down, AppBase.menuSlideInSound);
    }
}
