package com.belratix.dolphin.controllers.InputHandling;

import com.belratix.app.model.Cell;
import com.belratix.app.model.Item;
import com.belratix.dolphin.drive.DriveModel;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.dolphin.view.InteractiveRewardDriveStar;

/**
 * Tap rewards: each reward a game action earns floats up from its cell as billboards of the
 * InteractiveRewardDriveStar, and is credited through the delegate only when it is collected (or
 * collected instantly). Cancelled rewards are never credited.
 */
public class InteractiveReward extends DriveModel {
    public enum RewardType { Cash, Experience, Karma, Food, Item, Collection }

    public interface Delegate {
        void rewardCollected(RewardType type, int value);
    }

    /** Cash is shown in piles of this amount, doubling for each further pile. */
    private static final int CASH_PILE_AMOUNT = 10;
    private static InteractiveReward instance;

    public Delegate delegate;
    private InteractiveRewardDriveStar rewardDriveStar;

    public static InteractiveReward instance() {
        if (instance == null) {
            instance = new InteractiveReward();
        }
        return instance;
    }

    public static int cashRewardPileAmount() {
        return CASH_PILE_AMOUNT;
    }

    /**
     * One star is made and reused. driveStarInstanceForThisModel returns it too, so refreshView()
     * adopts this same star.
     */
    public InteractiveRewardDriveStar interactiveRewardDriveStar() {
        if (rewardDriveStar == null) {
            rewardDriveStar = new InteractiveRewardDriveStar(this);
        }
        return rewardDriveStar;
    }

    @Override
    public DriveStar driveStarInstanceForThisModel() {
        return interactiveRewardDriveStar();
    }

    /** Shows the reward over the cell's footprint (grid units); nothing is shown for 0 or less. */
    public void addReward(RewardType type, int value, Cell cell) {
        // A reward of 0 or less is never shown, and so is never credited either.
        if (value <= 0) {
            return;
        }
        // Without a cell, the reward uses an empty Rect.
        Rect collisionRect = new Rect();
        if (cell != null) {
            Item item = cell.getItem();
            // Cell and item sizes are in pixels and are turned into grid units here. A cell
            // without an item counts as one grid unit square.
            collisionRect = new Rect(cell.x / Vertex.PIXELS_PER_GRID, cell.z / Vertex.PIXELS_PER_GRID, item == null ? 1 : item.width / Vertex.PIXELS_PER_GRID, item == null ? 1 : item.height / Vertex.PIXELS_PER_GRID);
        }
        // This makes the star this model's view and refreshes it before the reward is added.
        refreshView();
        interactiveRewardDriveStar().showReward(type, value, collisionRect);
    }

    public void instantlyCollectAll() {
        // Types are collected in enum order, Cash first.
        for (RewardType type : RewardType.values()) {
            instantlyCollectAll(type);
        }
    }

    public void instantlyCollectAll(RewardType type) {
        interactiveRewardDriveStar().instantlyCollectAll(type);
    }

    public void cancelAll() {
        for (RewardType type : RewardType.values()) {
            interactiveRewardDriveStar().cancelAll(type);
        }
    }
}
