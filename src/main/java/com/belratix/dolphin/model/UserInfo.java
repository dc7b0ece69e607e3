package com.belratix.dolphin.model;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.JsonParserJackson;
import com.belratix.base.StormHashMap;
import com.belratix.dolphin.utilities.LevelScheduleMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** The player: money, experience, statistics, settings and quest progress, sent as "userInfo". */
public class UserInfo {
    public long cash;
    public int favorAmount;
    public int groupSize;
    public int experience;
    /** The experience shown: it trails experience while experience rewards wait to be collected. */
    public int displayExperience;
    public int happiness;
    public int karmaAmount;
    public int food;
    public int pendingFood;
    public int population;
    public int energy;
    public int energyLastCheckpoint;
    public int maxEnergy;
    /** Cash kept in the bank, which a server checkpoint never takes. */
    public long bankBalance;
    public int slotsUnlocked;
    public int dailyBonusCount;
    public int tutorialState;

    public int totalSpentCash;
    public int totalSpentFavorPoints;
    public int totalWaterings;
    public int totalHarvestings;
    public int totalSentGifts;
    public int totalCollectedGifts;
    public int totalCollectedFood;

    public String name;
    public String accountName;
    public boolean hasPassword;
    public boolean isMultiDeviceEnabled;
    public boolean shouldAutoDetectPlatforms;
    /** The avatar as JSON text, such as {"gender":"male"}. */
    public String avatar;
    public boolean effectsSoundEnabled = true;

    /** Free values the client keeps on the server, such as "loggedOffTime". */
    public StormHashMap savedState;
    /** Quest id (text) to {startTime, progress, customTargets, skippedTasks, tracking}. */
    public StormHashMap questProgressMap;
    public ArrayList<Integer> completedQuestIds;
    public ArrayList<Integer> unlockedItemIds;
    /** Achievement type to rank. */
    public HashMap<Integer, Integer> achievementRanks;

    private final LevelScheduleMap factorySchedule = new LevelScheduleMap();

    public UserInfo() {
    }

    /** Achievement ranks arrive as an object keyed by the type as text. */
    public void setAchievementRanks(Map<String, Object> ranks) {
        // Replaces the whole map. Keys and values must be decimal integers or Integer.valueOf
        // throws. For example {"3": 2} maps type 3 to rank 2.
        achievementRanks = new HashMap<Integer, Integer>();
        for (Map.Entry<String, Object> e : ranks.entrySet()) {
            achievementRanks.put(Integer.valueOf(e.getKey()), Integer.valueOf(e.getValue().toString()));
        }
    }

    /** The level whose start (appConstants.levelExperience) the experience has reached; at least 1. */
    public int getLevel() {
        // Index i holds the experience where level i + 1 starts. With [0, 100, 250], 120 gives
        // level 2 and 250 gives level 3.
        AppConstants constants = GameContext.instance().appConstants;
        int level = 1;
        if (constants != null && constants.levelExperience != null) {
            // The loop has no early exit, so the highest index whose threshold is reached wins.
            for (int i = 1; i < constants.levelExperience.size(); i++) {
                if (experience >= constants.levelExperience.get(i)) {
                    level = i + 1;
                }
            }
        }
        return level;
    }

    /**
     * Sets the experience and the shown experience. When the player's own experience rises to a new
     * level, the quests of that level become available.
     */
    public void setExperience(int newExperience) {
        // Taken before the change so that a rise in level can be seen.
        int oldLevel = getLevel();
        experience = newExperience;
        displayExperience = newExperience;
        // Only the player's own UserInfo unlocks quests, not a visited player's. A jump of several
        // levels calls levelUp once.
        if (this == GameContext.instance().userInfo && getLevel() > oldLevel) {
            QuestManager.instance().levelUp();
        }
    }

    /**
     * Sets the shown experience, as collected experience rewards raise it; shown experience past
     * the real one (rewards of actions the client counts itself) raises the real one too.
     */
    public void setDisplayExperience(int value) {
        // With experience 500, a value of 480 moves only the shown figure. A value of 520 sets
        // both to 520 and may level up.
        if (value > experience) {
            setExperience(value);
        } else {
            displayExperience = value;
        }
    }

    /** Pays a favor point cost. */
    public void adjustFavorAmount(int cost) {
        // Keeps the lifetime spent total in step with the balance.
        favorAmount -= cost;
        totalSpentFavorPoints += cost;
    }

    /** Pays a cash cost. */
    public void adjustCashAmount(long cost) {
        cash -= cost;
        totalSpentCash += cost;
    }

    public int bankProtection() {
        return (int) bankBalance;
    }

    public int maxEnergy() {
        return maxEnergy;
    }

    /** Factories allowed at this level (appConstants.maxFactoriesSchedule); 0 means no limit. */
    public int maxFactories() {
        // Needs appConstants loaded, or this throws.
        return factorySchedule.maxForLevel(getLevel(), GameContext.instance().appConstants.maxFactoriesSchedule);
    }

    /** Takes quantity of the item out of storage; an entry that reaches 0 is removed. */
    public void unstoreItem(int itemId, int quantity) {
        // Storage is keyed by the item id as text, such as "42". An item not in storage is
        // ignored. Taking more than is stored just removes the entry.
        HashMap<String, UserItem> storedItems = GameContext.instance().storedItems();
        String key = String.valueOf(itemId);
        UserItem userItem = storedItems.get(key);
        if (userItem != null) {
            userItem.count -= quantity;
            if (userItem.count <= 0) {
                storedItems.remove(key);
            }
        }
    }

    public boolean hasAccountName() {
        return accountName != null && accountName.length() > 0;
    }

    public boolean isEffectsSoundEnabled() {
        return effectsSoundEnabled;
    }

    /** Sets the user setting (a field of this class) named by setting. */
    public void setValue(String setting, boolean value) {
        // setting must match a field name of this class, such as "effectsSoundEnabled".
        StormHashMap change = new StormHashMap();
        change.put(setting, value);
        JsonParserJackson.instance().setObjectFields(this, change);
    }

    /** True when the profile belongs to one of the player's group members. */
    public boolean isNeighborProfile(ProfileInfo profile) {
        ArrayList<StormHashMap> members = GameContext.instance().groupMembers;
        if (profile == null || profile.profileId == null || members == null) {
            return false;
        }
        // Ids compare on the part before the first '/', so "abc/2" matches "abc/7".
        String profileId = profile.profileId.split("/")[0];
        for (StormHashMap member : members) {
            String memberProfileId = member.getString("profileId");
            if (memberProfileId != null && memberProfileId.split("/")[0].equals(profileId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds mastery points to the item. With enough points for its next rank the item ranks up.
     * Items without mastery ranks, and players below appConstants.minimumLevelForItemMastery, gain
     * nothing (success false).
     */
    public GainMasteryResult gainMastery(int itemId, int points) {
        GameContext gc = GameContext.instance();
        GainMasteryResult result = new GainMasteryResult();
        result.itemId = itemId;
        String key = String.valueOf(itemId);
        // Rank lists are keyed by the item id as text.
        ArrayList<ItemMastery> ranks = gc.itemMastery == null ? null : gc.itemMastery.get(key);
        // success stays false here, and no mastery entry is made.
        if (ranks == null || ranks.isEmpty() || getLevel() < gc.appConstants.minimumLevelForItemMastery) {
            return result;
        }
        if (gc.userItemMastery == null) {
            gc.userItemMastery = new HashMap<String, UserItemMastery>();
        }
        UserItemMastery mastery = gc.userItemMastery.get(key);
        if (mastery == null) {
            mastery = new UserItemMastery();
            mastery.itemId = itemId;
            gc.userItemMastery.put(key, mastery);
        }
        result.success = true;
        // At the top rank (masteryLevel equal to ranks.size()) points are no longer added.
        if (mastery.masteryLevel < ranks.size()) {
            // Ranks rise by at most one per call, and the surplus carries over. With thresholds
            // [100, 50], progress 90 and a gain of 80, the item reaches rank 1 with 70. That is
            // past 50, but the next rank waits for the next gain.
            mastery.masteryProgress += points;
            // Index n holds rank n + 1, the one to reach from rank n.
            ItemMastery next = ranks.get(mastery.masteryLevel);
            if (mastery.masteryProgress >= next.masteryThreshold) {
                mastery.masteryProgress -= next.masteryThreshold;
                mastery.masteryLevel++;
                result.rankedUp = true;
            }
        }
        return result;
    }

    /**
     * Adds mastery points to the ensemble's current mastery level and returns that level when the
     * points complete it, otherwise null.
     */
    public EnsembleMastery gainMasteryForEnsemble(Ensemble ensemble, int points) {
        GameContext gc = GameContext.instance();
        if (gc.userEnsembleMastery == null) {
            gc.userEnsembleMastery = new HashMap<String, UserEnsembleMastery>();
        }
        String key = String.valueOf(ensemble.id);
        UserEnsembleMastery mastery = gc.userEnsembleMastery.get(key);
        if (mastery == null) {
            mastery = new UserEnsembleMastery();
            // Collection levels start at 1, unlike item ranks, which start at 0.
            mastery.masteryLevel = 1;
            gc.userEnsembleMastery.put(key, mastery);
        }
        EnsembleMastery current = ensemble.getMasteryAtLevel(mastery.masteryLevel);
        // Past the last level, or at a level with no entry, points are dropped.
        if (current == null) {
            return null;
        }
        mastery.masteryProgress += points;
        // One level per call here too, with the surplus kept for the next level.
        if (mastery.masteryProgress < current.masteryThreshold) {
            return null;
        }
        mastery.masteryProgress -= current.masteryThreshold;
        mastery.masteryLevel++;
        return current;
    }

    /** The outcome of gainMastery. */
    public static class GainMasteryResult {
        public boolean success;
        public boolean rankedUp;
        public int itemId;
    }
}
