package com.belratix.app.controllers.helpers;

import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.base.activity.CallCenter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The cells the player tapped, worked on one at a time: each tick of handleFrame finishes the
 * action under way and takes the next. The action on a cell is what the cell is ready for:
 * serve a ready dish, take a preparation step, collect a table, or open the parts page of a
 * building under construction on the own board; help out (water) on a neighbour's board.
 */
public class ActionQueue {
    /** A queued action: the cell it works on. */
    public static class Wrapper {
        public final Cell cell;

        Wrapper(Cell cell) {
            this.cell = cell;
        }
    }

    private static ActionQueue instance;
    private final LinkedList<Wrapper> queue = new LinkedList<Wrapper>();
    private final List<Cell> changed = new ArrayList<Cell>();
    private Wrapper current;

    public static ActionQueue instance() {
        if (instance == null) {
            instance = new ActionQueue();
        }
        return instance;
    }

    /** The action under way, or null. */
    public Wrapper getCurrentWrapper() {
        return current;
    }

    /** Queues the cell's action unless the cell is already waiting. */
    public void add(Cell cell) {
        for (Wrapper w : queue) {
            // The match is by identity against waiting entries only. A cell whose action is under
            // way can be queued again.
            if (w.cell == cell) {
                return;
            }
        }
        queue.add(new Wrapper(cell));
        changed.add(cell);
    }

    public void handleFrame() {
        // A taken action runs on the next tick, so it shows as under way for one frame.
        if (current != null) {
            perform(current);
            current = null;
        }
        if (!queue.isEmpty()) {
            current = queue.removeFirst();
            changed.add(current.cell);
        }
    }

    public void instantlyCompleteQueue() {
        if (current != null) {
            // The action under way goes back to the front, so it still runs first and tap order is
            // kept.
            queue.addFirst(current);
            current = null;
        }
        while (!queue.isEmpty()) {
            perform(queue.removeFirst());
        }
    }

    /** Redraws the cells whose actions changed since the last call. */
    public void refreshView() {
        for (Cell cell : changed) {
            if (onBoard(cell)) {
                cell.refreshView();
            }
        }
        changed.clear();
    }

    private static boolean onBoard(Cell cell) {
        return Board.currentBoard() != null && Board.currentBoard().getCells().contains(cell);
    }

    private void perform(Wrapper w) {
        Cell cell = w.cell;
        changed.add(cell);
        // A cell that left the board since the tap is dropped. It is still listed as changed, but
        // refreshView skips it.
        if (!onBoard(cell)) {
            return;
        }
        BoardManager manager = BoardManager.instance();
        // On a neighbour's board every action is watering.
        if (GameContext.instance().isCurrentBoardForeign()) {
            manager.waterCell(cell);
        } else if (cell.isUnderConstruction()) {
            CallCenter.getGameActivity().showConstructableActionsIfNeeded(cell);
        } else if (!manager.harvestContractCell(cell) && !manager.prepareContractCell(cell) && !manager.prepareCell(cell)) {
            manager.harvestCell(cell);
        }
    }
}
