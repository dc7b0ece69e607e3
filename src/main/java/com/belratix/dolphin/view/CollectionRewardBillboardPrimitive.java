package com.belratix.dolphin.view;

import com.belratix.dolphin.controllers.InputHandling.InteractiveReward.RewardType;
import com.belratix.dolphin.drive.geometry.Rect;

/** A collection piece as a reward; value is the piece's item id. */
public class CollectionRewardBillboardPrimitive extends RewardBillboardPrimitive {

    public CollectionRewardBillboardPrimitive(InteractiveRewardDriveStar owner, int itemId, Rect collisionRect) {
        // For a Collection reward, the reward value is the item id, not an amount.
        super(owner, RewardType.Collection, itemId, collisionRect);
    }
}
