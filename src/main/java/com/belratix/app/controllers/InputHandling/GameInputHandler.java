package com.belratix.app.controllers.InputHandling;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.ActionQueue;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.model.AvatarBase;
import com.belratix.dolphin.model.BoardBase;
import com.belratix.dolphin.model.OnBoardExpansion;
import com.belratix.dolphin.promotion.model.PromotionAdBillboardModel;
import com.belratix.dolphin.view.RewardBillboardPrimitive;

import java.util.ArrayList;
import java.util.List;

/**
 * Touches on the board view (screen pixels of that view). onTouch queues them and
 * processInputQueue, ticked by the game loop, handles them: a tap goes to the first thing under
 * it (a reward, the promotion sign, the expansion, an avatar, the placing cursor, a cell: its
 * actions or page when the game screen shows them, else its queued action); a drag
 * moves the placing cursor.
 */
public class GameInputHandler implements View.OnTouchListener {
    private static final float DRAG_SLOP = 10;

    private static GameInputHandler instance;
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
            float[] touch = touches.remove(0);
            int action = (int) touch[0];
            CGPoint p = new CGPoint(touch[1], touch[2]);
            if (action == MotionEvent.ACTION_DOWN) {
                down = p;
                dragging = false;
            } else if (down != null && action == MotionEvent.ACTION_MOVE) {
                dragging |= Math.hypot(p.x - down.x, p.y - down.y) > DRAG_SLOP;
                if (dragging) {
                    moveCursor(p);
                }
            } else if (down != null && action == MotionEvent.ACTION_UP) {
                down = null;
                if (!dragging) {
                    tap(p);
                }
            } else if (action == MotionEvent.ACTION_CANCEL) {
                down = null;
            }
        }
    }

    private void tap(CGPoint p) {
        RewardBillboardPrimitive reward = InteractiveReward.instance().interactiveRewardDriveStar().selectRewardAtScreenPoint(p);
        if (reward != null) {
            reward.startCollectAnimation();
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
        if (Cursor.instance().getAttachedCell() != null) {
            moveCursor(p);
            return;
        }
        Cell cell = BoardBase.selectAtScreenPoint(p);
        GameController.instance().setSelectedCell(cell);
        if (cell != null && !CallCenter.getGameActivity().showCellActions(cell)) {
            ActionQueue.instance().add(cell);
        }
    }

    /**
     * Puts the cell on the cursor on the tile under p: a new item (not on the board yet) just
     * moves; a board cell moves through BoardManager, which checks the place and records the move.
     */
    private void moveCursor(CGPoint p) {
        Cell cell = Cursor.instance().getAttachedCell();
        Vertex v = DriveEngine.currentScene.worldPointFromScreenPoint(p);
        Vertex tile = Vertex.make((float) Math.floor(v.x), 0, (float) Math.floor(v.z));
        if (cell == null || tile.equals(cell.getPoint())) {
            return;
        }
        if (Board.currentBoard().getCells().contains(cell)) {
            BoardManager.instance().moveCell(cell, tile, 0);
        } else {
            cell.x = (int) tile.x * 120;
            cell.z = (int) tile.z * 120;
        }
        cell.refreshView();
    }
}
