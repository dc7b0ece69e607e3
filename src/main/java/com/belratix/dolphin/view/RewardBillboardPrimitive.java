package com.belratix.dolphin.view;

import com.belratix.dolphin.controllers.InputHandling.InteractiveReward.RewardType;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.Rect;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A reward that flies out of a board rectangle to a landing point (then it is "rewarded") and
 * from there to its counter on the screen (then it is "collected" and can be removed).
 */
public class RewardBillboardPrimitive extends AnimatedBillboardPrimitive {
    public static final float SIZE = 0.5f;

    public RewardType rewardType;
    public int value;
    /** Drawn at the same size on the screen at any zoom. */
    public boolean constantSize;
    public boolean visible = true;
    public boolean rewarded;
    public boolean collected;
    public boolean sentToServer;

    /** The board rectangle (grid units; x across, y along z) the reward comes out of. */
    protected final Rect collisionRect;
    private boolean collecting;

    public RewardBillboardPrimitive(InteractiveRewardDriveStar owner, RewardType rewardType, int value, Rect collisionRect) {
        super(owner);
        this.rewardType = rewardType;
        this.value = value;
        this.collisionRect = new Rect(collisionRect);
        width = SIZE;
        height = SIZE;
        setLayer(1000);
        setTextureFile(InteractiveRewardDriveStar.texture(rewardType, value));
        // Starts at the rectangle's middle at height 0: a rect at (2, 3) sized 2 by 2 starts at
        // (3, 0, 4).
        setPosition(Vertex.make(collisionRect.x + collisionRect.width / 2f, 0, collisionRect.y + collisionRect.height / 2f));
    }

    /**
     * The first leg; collecting is still false, so its end marks the reward as rewarded.
     */
    public void startRewardAnimation() {
        animateTo(InteractiveRewardDriveStar.rewardTargetPoint(rewardType, collisionRect),
                InteractiveRewardDriveStar.rewardAnimationDuration(rewardType));
    }

    /** Flies to the reward's counter; does nothing once collecting has begun. */
    public void startCollectAnimation() {
        if (collecting || collected) {
            return;
        }
        // Set before the flight starts so animationDidEnd knows this end belongs to the collect
        // leg.
        collecting = true;
        animateTo(collectTarget(), InteractiveRewardDriveStar.collectAnimationDuration(rewardType));
    }

    /** Follows the counter when it has moved on the screen. */
    public void updateCollectionTarget() {
        // Only during the collect leg; before and after it this does nothing.
        if (collecting) {
            retarget(collectTarget());
        }
    }

    private Vertex collectTarget() {
        // The counter is a screen point, turned into a world point through the current scene on
        // each call, so a moved view is followed.
        return DriveEngine.currentScene.worldPointFromScreenPoint(InteractiveRewardDriveStar.collectTargetPoint(rewardType));
    }

    /**
     * True until collecting starts, and never true again afterwards.
     */
    public boolean canCollect() {
        return !collecting && !collected;
    }

    public boolean canRemove() {
        return collected;
    }

    @Override
    protected void animationDidEnd() {
        if (collecting) {
            collecting = false;
            collected = true;
        } else {
            rewarded = true;
        }
    }

    @Override
    public void setHidden(boolean hidden) {
        super.setHidden(hidden);
        // Keeps visible in step with every hide or show that goes through here.
        visible = !hidden;
    }
}
