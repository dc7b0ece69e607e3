package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;
import java.util.List;

/**
 * An achievement and its ranks. Types 10 to 80 count player totals (see
 * UserAchievement.currentValueForType); the others count board items of the listed categories.
 */
public class Achievement {
    public int achievementType;
    public String name;
    public String imagePath;
    /** Rank 1 first. */
    public ArrayList<AchievementRank> ranks;
    /** Item category (text) to the subcategories counted; an empty list counts them all. */
    public StormHashMap itemCategories;

    public Achievement() {
    }

    /** The achievement of the type from GameContext.achievements (keyed by the type as text), or null. */
    public static Achievement achievementForType(int type) {
        GameContext gc = GameContext.instance();
        // The map key is the type as decimal text, so type 30 is "30". The result is null while
        // the achievements are not loaded.
        return gc.achievements == null ? null : gc.achievements.get(String.valueOf(type));
    }

    public int type() {
        return achievementType;
    }

    /** The rank (1 for the first), or null past the last. */
    public AchievementRank achievementRank(int rank) {
        // Rank 0 or below gives null, as does a rank past the last or a missing list.
        if (ranks == null || rank < 1 || rank > ranks.size()) {
            return null;
        }
        return ranks.get(rank - 1);
    }

    public boolean isItemCountAchievement() {
        // A null or empty map marks a player-total achievement.
        return itemCategories != null && !itemCategories.isEmpty();
    }

    public boolean isItemCounted(Integer category, Integer subcategory) {
        if (itemCategories == null) {
            return false;
        }
        // A category missing from the map is never counted; the key is the category as text.
        List subcategories = itemCategories.getArray(String.valueOf(category));
        return subcategories != null && (subcategories.isEmpty() || subcategories.contains(subcategory));
    }
}
