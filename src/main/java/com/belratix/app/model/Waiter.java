package com.belratix.app.model;

import com.belratix.dolphin.model.ItemBase;

import java.util.List;

/**
 * Serves seated customers: takes one serving from a stocked counter and puts the dish on the
 * customer's table, and clears the table once the customer has left.
 */
public class Waiter {
    /**
     * The one shared waiter, made on first use.
     */
    private static Waiter instance;

    public static Waiter instance() {
        if (instance == null) {
            instance = new Waiter();
        }
        return instance;
    }

    public boolean canServeCustomer() {
        return !BoardManager.instance().nonEmptyCounters().isEmpty();
    }

    /** Returns the dish served on the table, or null when no counter has food. */
    public Item orderFood(Cell table) {
        List<Cell> counters = BoardManager.instance().nonEmptyCounters();
        if (counters.isEmpty() || table == null) {
            return null;
        }
        // The first counter with food serves, whatever the order of the list.
        Cell counter = counters.get(0);
        Item dish = counter.getSecondaryItem();
        // A counter's state counts its servings, so serving takes one off.
        BoardManager.instance().updateCounter(counter, counter.getState() - 1);
        table.secondaryItemId = dish.id;
        // A table that gets a fresh dish is no longer dirty.
        table.flags &= ~ItemBase.CELL_FLAG_DIRTY;
        return dish;
    }

    /** Takes the dish and the dirty mark off the table; a null table is ignored. */
    public void cleanup(Cell table) {
        if (table != null) {
            table.secondaryItemId = 0;
            table.flags &= ~ItemBase.CELL_FLAG_DIRTY;
            table.refreshView();
        }
    }
}
