package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

import java.util.ArrayList;

/** The player's mastery of one item. */
public class UserItemMastery {
    public int itemId;
    /** Ranks reached (0: none). */
    public int masteryLevel;
    /** Points toward the next rank. */
    public int masteryProgress;

    public UserItemMastery() {
    }

    /** The income factor of the rank the player has reached with the item; 1 without one. */
    public static float incomeMultiplier(int itemId) {
        GameContext gc = GameContext.instance();
        String key = String.valueOf(itemId);
        UserItemMastery mastery = gc.userItemMastery == null ? null : gc.userItemMastery.get(key);
        ArrayList<ItemMastery> ranks = gc.itemMastery == null ? null : gc.itemMastery.get(key);
        // A rank of 0, or one beyond the ranks known, gives 1.
        if (mastery == null || ranks == null || mastery.masteryLevel <= 0 || mastery.masteryLevel > ranks.size()) {
            return 1;
        }
        // Rank n reads index n - 1, so rank 2 with [1.1, 1.25] gives 1.25.
        float multiplier = ranks.get(mastery.masteryLevel - 1).incomeMultiplier;
        // A factor of 0 or below counts as 1.
        return multiplier > 0 ? multiplier : 1;
    }
}
