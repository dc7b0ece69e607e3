/*
 * Tracks the rank reached for each achievement type and raises it as the player's progress grows.
 * Progress comes from currentValueForType, either a running counter in userInfo or a sum of board
 * item counts. increaseRankIfNeeded climbs one rank at a time while that value meets the next
 * threshold, applying rewards, optionally showing an unlock dialog and mirroring the rank into
 * userInfo.achievementRanks. checkForServerUpdate moves client ranks up to the server's, and
 * increaseItemCountRankIfNeeded runs the climb for every item-count achievement and records the
 * total gain as a change event. The static methods act on the shared instance held by GameContext.
 */
package com.belratix.dolphin.model;

import android.util.Log;

import com.belratix.app.model.BoardManager;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.view.AchievementUnlockedDialogView;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UserAchievement {
    
    /**
     * Rank per achievement type; a type with no entry is treated as rank 0 by rankForType.
     */
    protected Map<Integer, Integer> rankByAchievementType;
    
    
    public UserAchievement(Map<Integer, Integer> achievements) {
        if (achievements != null)
        {
            // A new map is built from the given one, so later setRank calls do not write into the
            // caller's map; a null argument gives an empty map and every type starts at rank 0.
            rankByAchievementType = new HashMap<Integer, Integer>(achievements);
        } else {
            rankByAchievementType = new HashMap<Integer, Integer>();
        }
    }
    
    /**
     * A type never seen reads as rank 0, so its next rank is 1.
     */
    public int rankForType(int type) {
        Integer value = rankByAchievementType.get(type);
        if (value == null)
            return 0;
        return value;
    }
    
    /**
     * Arguments come rank first, then type, the reverse of the map's key and value order.
     */
    public void setRank(int rank, int type) {
        rankByAchievementType.put(type, rank);
    }
    
    /**
     * Only raises client ranks toward the server ranks stored in userInfo: where the server is
     * higher it shows an unlock dialog at the server rank and stores that rank, and where the
     * client is higher it only logs.
     */
    public void checkForServerUpdate(boolean animated) {
        UserInfo userInfo = GameContext.instance().userInfo;
        if(userInfo == null) {
            Log.d("Storm8", "No userInfo present");
            return;
        }

        HashMap<Integer, Integer> serverRankByAchievementType = userInfo.achievementRanks;
        
        // Set only when the server map exists and differs from the client map by equals; a null
        // server map skips all work.
        boolean needsSync = false;

        // help with discovering potential sync problems
        if (serverRankByAchievementType != null && !serverRankByAchievementType.equals(rankByAchievementType))
        {
            needsSync = true;
        }
        
        if (needsSync) {
            
            for (Integer type : serverRankByAchievementType.keySet())
            {
                if (type != null)
                {
                    Integer serverRank = serverRankByAchievementType.get(type);
                    Integer clientRank = rankByAchievementType.get(type);
                    
                    // server rank is present
                    if (serverRank != null)
                    {
                        // client rank is not present
                        if (clientRank == null)
                        {
                            // A type missing on the client counts as rank 0, so any positive
                            // server rank for it takes the unlock path.
                            clientRank = 0;
                        }
                        
                        // Example: client rank 2, server rank 4 shows one dialog at rank 4 and
                        // stores 4; rank 3 gets no dialog of its own.
                        if (clientRank < serverRank) {
                            // we got an achievement from the server
                            Achievement achievement = Achievement.achievementForType(type);
                            AchievementUnlockedDialogView view;
                            if (achievement != null)
                            {
                                view = AchievementUnlockedDialogView.viewWithAchievement(AppBase.instance().currentActivity(), achievement, serverRank);
                                view.show();
                            } else {
                                Log.d("Storm8", String.format(Locale.ENGLISH, "Unable to get view with achievements: client='%s' server='%s'", rankByAchievementType.toString(), serverRankByAchievementType.toString()));
                            }
                            // Runs whether or not a dialog could be built, so the client catches
                            // up even for types with no Achievement definition.
                            setRank(serverRank, type);
                        } else if (clientRank > serverRank) {
                            Log.d("Storm8", String.format(Locale.ENGLISH, "Discovered an achievement rank sync error: client='%s' server='%s'", rankByAchievementType.toString(), serverRankByAchievementType.toString()));
                        }
                    }
                }
            }
            // if client has additional ranks
            
            if (rankByAchievementType.size() > serverRankByAchievementType.size())
            {
                // The loop walks only server keys, so client-only types are never removed or
                // lowered here; a larger client map is only logged.
                Log.d("Storm8", String.format(Locale.ENGLISH, "Discovered an achievement rank sync error: client='%s' server='%s'", rankByAchievementType.toString(), serverRankByAchievementType.toString()));
            }
        }
    }
    
    /**
     * Types 10 to 80 in steps of ten read a running counter from userInfo; any other type sums the
     * board item counts that its Achievement counts.
     */
    public int currentValueForType(int type) {
        int value = 0;
        switch (type) {
            case 10:
                value = GameContext.instance().userInfo.totalHarvestings;
                break;
            case 20:
                // A groupSize of 5 gives a value of 4.
                value = GameContext.instance().userInfo.groupSize - 1;
                break;
            case 30:
                value = GameContext.instance().userInfo.totalSentGifts;
                break;
            case 40:
                value = GameContext.instance().userInfo.totalCollectedGifts;
                break;
            case 50:
                value = GameContext.instance().userInfo.totalWaterings;
                break;
            case 60:
                value = GameContext.instance().userInfo.totalSpentFavorPoints;
                break;
            case 70:
                value = GameContext.instance().userInfo.totalSpentCash;
                break;
            case 80:
                value = GameContext.instance().userInfo.totalCollectedFood;
                break;
            default: // count the board items this achievement covers
            {
                Achievement achievement = Achievement.achievementForType(type);
                // Maps category to subcategory to count; for example, category 3 holding {1: 2, 4:
                // 5}, where the achievement counts only subcategory 4, adds 5.
                HashMap<Integer, HashMap<Integer, Integer>> itemCount = BoardManager.instance().itemCountByCategory();
                value = 0;
                for (Integer category : itemCount.keySet()){
                    HashMap<Integer, Integer> countsForCategory = itemCount.get(category);
                    for (Integer subcategory : countsForCategory.keySet()) {
                        if (achievement.isItemCounted(category, subcategory)) {
                            value += countsForCategory.get(subcategory);
                        }
                    }
                }
                break;
            }
        }
       
        return value;
    }

    /**
     * Distance to the next rank's threshold: a threshold of 50 with a current value of 38 gives
     * 12. The result is 0 when the threshold is not positive or is already met. The rank is read
     * from GameContext's instance, not from this one.
     */
    public int valueIncreaseNeededForType(int type) {
        int nextRank = GameContext.instance().userAchievements.rankForType(type) + 1;
        Achievement achievement = Achievement.achievementForType(type);
        AchievementRank nextAchievementRank = achievement.achievementRank(nextRank);
        int threshold = nextAchievementRank.threshold;
        
        if (threshold > 0) {
            int currentValue = currentValueForType(type);
            int needed = threshold - currentValue;
            if (needed > 0)
                return needed;
        }
        
        return 0;
    }

    // will update the rank if needed
    public static void increaseRankIfNeeded(int type, boolean applyRewards, boolean animated) {
        // get current value
        int currentValue = GameContext.instance().userAchievements().currentValueForType(type);
        // The value is computed once and passed in, so every recursive step compares each further
        // rank against the same number.
        increaseRankIfNeeded(type, currentValue, applyRewards, animated);
    }
    
    // helper that checks the given value against the next rank
    private static void increaseRankIfNeeded(int type, int currentValue, boolean applyRewards, boolean animated) {
        // Reads and writes the shared instance from GameContext, so the rank set here is what
        // rankForType returns elsewhere.
        UserAchievement userAchievement = GameContext.instance().userAchievements();
        
        int currentRank = userAchievement.rankForType(type);
        int nextRank = currentRank + 1;
        
        Achievement achievement = Achievement.achievementForType(type);
        
        if (achievement == null) {
            return;
        }
        
        // A missing rank definition ends the climb; this is how the recursion stops above the top
        // rank.
        AchievementRank achievementRank = achievement.achievementRank(nextRank);
        if (achievementRank == null) {
            return;
        }
        
        int threshold = achievementRank.threshold;
        // A threshold of 0 or less never qualifies, so such a rank also halts further progress.
        boolean qualifies = (threshold > 0 && currentValue >= threshold);
        
        if (qualifies) {
            // The rank is set before recursing so the recursive call reads it back and tests the
            // following rank.
            userAchievement.setRank(nextRank, type); // we always want to track internally even if we don't want to show UI changes 
            
            if (applyRewards) {
                // Each recursion level applies the rewards of its own rank, so jumping two ranks
                // applies both ranks' rewards.
                achievementRank.applyRewards();

            }
            // we attain a higher level
            // just do it again recursively to progress to next level
            increaseRankIfNeeded(type, currentValue, applyRewards, false);
            
            // Example: thresholds 10, 25 and 50 with value 30 and rank 0 give rank 1, then rank 2
            // in the recursion, which stops at 50. Recursive calls pass animated as false, so only
            // the outermost call shows a single dialog, at rank 2.
            int newRank = userAchievement.rankForType(type);

            if (animated) {
                AchievementUnlockedDialogView.viewWithAchievement(AppBase.instance().currentActivity(), achievement, newRank).show();
            }
            
            // Mirrors the final rank into the map that checkForServerUpdate compares against;
            // skipped when that map is null.
            if (GameContext.instance().userInfo.achievementRanks != null) {                
                // Save the ranks in userInfo
                GameContext.instance().userInfo.achievementRanks.put(type, newRank);
            }
        }
    }
    
    /**
     * For every item-count achievement, sums the board counts it covers, raises its rank as far as
     * that sum allows and totals the rank gains; showRewardDialog is passed on as the animated
     * flag.
     */
    public static void increaseItemCountRankIfNeeded(boolean applyRewards, boolean showRewardDialog) {
        if (GameContext.instance().achievements == null) {
            return;
        }
        // first need to compute the number of items
        // get the delta as well so we can emit an addition to the change feed

        HashMap<Integer, HashMap<Integer, Integer>> itemCount = BoardManager.instance().itemCountByCategory();
        
        // delta so we can add to change feed
        int delta = 0;
        
        UserAchievement userAchievements = GameContext.instance().userAchievements;
        
        for (Achievement achievement : GameContext.instance().achievements.values())
        {
            if (achievement.isItemCountAchievement()) {
                int value = 0;
                // count the number of items
                for (Integer category : itemCount.keySet()){
                    HashMap<Integer, Integer> countsForCategory = itemCount.get(category);
                    for (Integer subcategory : countsForCategory.keySet()) {
                        if (achievement.isItemCounted(category, subcategory)) {
                            value += countsForCategory.get(subcategory);
                        }
                    }
                }
                
                // Skipping zero counts loses nothing, since a qualifying threshold is always
                // positive.
                if (value > 0)
                {
                    // Ranks are read before and after the update: a rise from 1 to 3 adds 2 to
                    // delta. When userAchievements is null both reads stay 0 and delta is
                    // unchanged.
                    int beforeRank = 0;
                    if(userAchievements != null) beforeRank = userAchievements.rankForType(achievement.type());
                    increaseRankIfNeeded(achievement.type(), value, applyRewards, showRewardDialog);
                    int afterRank = 0;
                    if(userAchievements != null) afterRank = userAchievements.rankForType(achievement.type());
                    delta = delta + (afterRank - beforeRank); 
                }
            }
        }
        
        // One event carries the summed gain across all achievements and is stamped with the game
        // clock; no event is added when no rank changed.
        if (delta != 0) {
            ChangeEvent.CheckForItemCountAchievement changeEvent = new ChangeEvent.CheckForItemCountAchievement();
            GameContext gameContext = GameContext.instance();
            changeEvent.time = gameContext.now();
            changeEvent.newRanks = delta;
            gameContext.addChangeEvent(changeEvent);
        }
    }
    
    
}
