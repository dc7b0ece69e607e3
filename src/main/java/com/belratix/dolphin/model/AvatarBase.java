package com.belratix.dolphin.model;

import com.belratix.app.model.AvatarEmotionState;
import com.belratix.app.model.Board;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.PathFinder;
import com.belratix.dolphin.drive.geometry.Vertex;

import java.util.List;

/**
 * A person walking on the board, in tile units. It follows a path of tiles from the board's path
 * finder, appConstants.avatarStepSize tiles per animation step, facing 0 (+z), 1 (+x), 2 (-z) or
 * 3 (-x). Subclasses decide what it does in act().
 */
public class AvatarBase extends DriveModel {
    /**
     * In tiles, and fractional while walking between two tiles.
     */
    protected float x;
    protected float z;
    /** True when there is no path left to walk. */
    protected boolean reachedDestination = true;
    /** How far along the current step of the path, from 0 to 1. */
    protected float stepProgress;
    protected PathFinder.Path path = new PathFinder.Path();
    protected int avatarOrientation;
    protected AvatarEmotionState emotionState = AvatarEmotionState.None;
    protected boolean hide;
    protected int itemId;
    protected String action;
    private Board associatedBoard;

    public void randomizeType() {
    }

    public boolean act() {
        return false;
    }

    public boolean processActionAnimation() {
        return false;
    }

    public void openDoorToEnter(boolean enter) {
    }

    public List<String> getTextures() {
        return null;
    }

    public boolean isActive() {
        return true;
    }

    public boolean walking() {
        return false;
    }

    public boolean isTappable() {
        return false;
    }

    public void tapped() {
    }

    public boolean isPromoter() {
        return false;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public Board associatedBoard() {
        // Falls back to the current board when none has been set.
        return associatedBoard != null ? associatedBoard : Board.currentBoard();
    }

    public void setAssociatedBoard(Board board) {
        associatedBoard = board;
    }

    /** Drops the path and feelings; the avatar stands where it is. */
    public void reset() {
        path = new PathFinder.Path();
        stepProgress = 0;
        reachedDestination = true;
        emotionState = AvatarEmotionState.None;
    }

    /**
     * Replaces the path with the tiles from start to destination (solid ends allowed); false, with
     * an empty path, when there is none.
     */
    public boolean setPath(Vertex start, Vertex destination, PathFinder pathFinder) {
        // The path is replaced first, so a failed search leaves it empty. reachedDestination is
        // not changed; step() walks only while it is false.
        path = new PathFinder.Path();
        // The coordinates are rounded to the nearest tile (halves up). A null pathFinder gives
        // false.
        return pathFinder != null && pathFinder.findPath(Math.round(start.x), Math.round(start.z), Math.round(destination.x), Math.round(destination.z), path);
    }

    /** Faces the cell: 0 when it lies in +z, 1 in +x, 2 in -z, 3 in -x. */
    public void turnToCell(Cell cell) {
        // Cell coordinates are server pixels; integer division by 120 truncates them to a tile
        // (250 gives 2). z is checked first, so a diagonal cell faces +z, and the same tile leaves
        // the facing unchanged.
        if (cell.z / 120 > z) {
            avatarOrientation = 0;
        } else if (cell.x / 120 > x) {
            avatarOrientation = 1;
        } else if (cell.z / 120 < z) {
            avatarOrientation = 2;
        } else if (cell.x / 120 < x) {
            avatarOrientation = 3;
        }
    }

    /**
     * One animation step: moves along the path (its first point is where the avatar stands) and
     * sets reachedDestination at its last point, then runs the action animation.
     */
    public void step() {
        List<Vertex> points = path == null ? null : path.points;
        if (points != null && !points.isEmpty() && !reachedDestination) {
            // avatarStepSize is the fraction of a tile per call: 0.25 takes four calls per tile.
            stepProgress += GameContext.instance().appConstants.avatarStepSize;
            // A step of 1 or more can pass several tiles in one call, but never beyond the last
            // point.
            while (stepProgress >= 1 && points.size() > 1) {
                points.remove(0);
                stepProgress -= 1;
            }
            Vertex from = points.get(0);
            // At the last point, the avatar snaps onto that tile and the path is emptied.
            if (points.size() == 1) {
                x = from.x;
                z = from.z;
                points.clear();
                stepProgress = 0;
                reachedDestination = true;
            } else {
                Vertex to = points.get(1);
                x = from.x + (to.x - from.x) * stepProgress;
                z = from.z + (to.z - from.z) * stepProgress;
                // The facing follows the step direction; 3 (-x) is also the fallback.
                avatarOrientation = to.z > from.z ? 0 : to.x > from.x ? 1 : to.z < from.z ? 2 : 3;
            }
            refreshView();
        }
        // Runs on every call, whether or not the avatar walked.
        processActionAnimation();
    }
}
