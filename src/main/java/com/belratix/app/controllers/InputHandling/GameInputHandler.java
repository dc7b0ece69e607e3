package com.belratix.app.controllers.InputHandling;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.belratix.app.R;
import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.view.ItemModifyView;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.MicroTappableModel;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;
import com.belratix.dolphin.view.RewardBillboardPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Touches on the board view (screen pixels of that view). onTouch queues them and
 * processInputQueue, ticked by the game loop, handles them: a tap goes to the first thing under
 * it (a reward, the promotion sign, the expansion, an avatar, the placing cursor, a cell: its
 * actions or page when the game screen shows them, else its queued action; or a wall decoration,
 * whose edit panel then shows on the home board); a drag moves the placing cursor.
 */
public class GameInputHandler implements View.OnTouchListener {
    /**
     * In pixels of the view. A move more than 10 px from the down point turns the gesture into a
     * drag.
     */
    private static final float DRAG_SLOP = 10;

    private static GameInputHandler instance;
    /**
     * Each entry is {action, x, y}. The action is stored as a float and cast back when the queue
     * is handled.
     */
    private final List<float[]> touches = new ArrayList<float[]>();
    private CGPoint down;
    private boolean dragging;

    public static GameInputHandler instance() {
        if (instance == null) {
            instance = new GameInputHandler();
        }
        return instance;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        touches.add(new float[] {event.getActionMasked(), event.getX(), event.getY()});
        // Returning true on ACTION_DOWN is what makes Android deliver the gesture's later moves
        // and up to this listener.
        return true;
    }

    /** Drops the touches not handled yet and the gesture under way. */
    public void cancelTouch() {
        touches.clear();
        down = null;
        dragging = false;
    }

    public void processInputQueue() {
        while (!touches.isEmpty()) {
            // Touches are handled in arrival order.
            float[] touch = touches.remove(0);
            int action = (int) touch[0];
            CGPoint p = new CGPoint(touch[1], touch[2]);
            if (action == MotionEvent.ACTION_DOWN) {
                down = p;
                dragging = false;
            } else if (down != null && action == MotionEvent.ACTION_MOVE) {
                // Once set, dragging stays set for the rest of the gesture. From a down at (0,0),
                // a move to (6,8) is 10 px away and is not a drag; (9,8) is about 12 px away and
                // is.
                dragging |= Math.hypot(p.x - down.x, p.y - down.y) > DRAG_SLOP;
                if (dragging) {
                    moveCursor(p);
                }
            } else if (down != null && action == MotionEvent.ACTION_UP) {
                down = null;
                // An up that ends a drag never taps.
                if (!dragging) {
                    tap(p);
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                // A cancel drops the gesture without a tap. The next down resets dragging.
                down = null;
            }
        }
    }

    /**
     * The checks run in order, and the first one that claims the tap ends it.
     */
    private void tap(CGPoint p) {
        RewardBillboardPrimitive reward = InteractiveReward.instance().interactiveRewardDriveStar().selectRewardAtScreenPoint(p);
        if (reward != null) {
            reward.startCollectAnimation();
            return;
        }
        if (MicroTappableModel.instance().collectAtScreenPoint(p)) {
            return;
        }
        PromotionAdBillboardModel sign = PromotionAdBillboardModel.instance();
        if (sign.wasTapped(new Point((int) p.x, (int) p.y))) {
            sign.popAd(CallCenter.getGameActivity()).show(sign);
            return;
        }
        if (OnBoardExpansion.instance().expandIfNeeded(p)) {
            return;
        }
        AvatarBase avatar = GameController.instance().avatarAtPoint(p);
        if (avatar != null) {
            avatar.tapped();
            return;
        }
        // While something is being placed, a tap moves it instead of selecting a cell.
        if (Cursor.instance().getAttachedCell() != null) {
            moveCursor(p);
            return;
        }
        boolean home = GameContext.instance().isCurrentBoardHome();
        Cell cell = BoardBase.selectAtScreenPoint(p);
        // Wall decorations are looked up only on the home board, and only when no cell was hit.
        if (cell == null && home) {
            cell = BoardManager.instance().wallDecorationAtScreenPoint(p);
        }
        // A miss sets null, which clears the selection.
        GameController.instance().setSelectedCell(cell);
        if (cell != null && home) {
            ItemModifyView.instance().show(cell);
        }
        // The cell's action is queued only when the game screen shows no actions for it.
        if (cell != null && !CallCenter.getGameActivity().showCellActions(cell)) {
            ActionQueue.instance().add(cell);
        }
    }

    /**
     * Puts the cell on the cursor on the tile under p, or in wall mode on the wall tile under p; a
     * spot it may not take is refused with a message. A new item (not on the board yet) just
     * moves; a board cell moves through BoardManager, which records the move.
     */
    private void moveCursor(CGPoint p) {
        Cell cell = Cursor.instance().getAttachedCell();
        if (cell == null) {
            return;
        }
        BoardManager manager = BoardManager.instance();
        Cell target;
        boolean wallMode = GameController.instance().placingWallItems;
        if (wallMode) {
            int[] wallTile = Board.currentBoard().wallTileAtScreenPoint(p);
            target = wallTile == null ? null : manager.wallCell(wallTile[0], wallTile[1], cell.itemId);
        } else {
            Vertex v = DriveEngine.currentScene.worldPointFromScreenPoint(p);
            // World units become cell coordinates of 120 per tile, rounded down. A world x of 3.7
            // gives 360, and -0.2 gives -120.
            target = new Cell((int) Math.floor(v.x) * 120, (int) Math.floor(v.z) * 120, cell.itemId, 0);
        }
        // Same spot and same item: there is nothing to do and no message.
        if (target != null && target.x == cell.x && target.z == cell.z && target.itemId == cell.itemId) {
            return;
        }
        boolean moved;
        if (Board.currentBoard().getCells().contains(cell)) {
            moved = manager.moveCell(cell, target.getPoint(), 0);
        } else {
            // A null target (no wall tile hit) refuses the move. In wall mode the occupancy check
            // is skipped.
            moved = target != null && (wallMode || manager.canOccupyCell(target.getPoint(), target.itemId, null));
            if (moved) {
                cell.x = target.x;
                cell.z = target.z;
                cell.setItemId(target.itemId);
            }
        }
        if (moved) {
            cell.refreshView();
        } else {
            CallCenter.getGameActivity().showInfoMessage(R.string.spot_taken, 0, 3);
        }
    }
}
