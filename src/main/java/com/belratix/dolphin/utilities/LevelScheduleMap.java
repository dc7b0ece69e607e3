/*
 * Finds the scheduled value in effect at a level, from a map whose keys are level numbers as
 * strings, plus the next level where it changes, caching both for the last level asked.
 */
package com.belratix.dolphin.utilities;

import com.belratix.base.StormHashMap;

public class LevelScheduleMap {
    public final static int kInvalidLevel = 999999;
    /**
     * The cache is keyed on level only, so asking with another map at the same level returns the
     * earlier answer unless updateMaxForLevel is called directly.
     */
    private int cachedLevel = kInvalidLevel;
    private int maxValue;
    private int nextIncreaseLevel;

    public LevelScheduleMap() { }

    public int maxForLevel(int level, StormHashMap scheduleMap) {
        if (level != cachedLevel) {
            updateMaxForLevel(level, scheduleMap);
        }
        return maxValue;
    }

    public int nextIncreaseLevel(int level, StormHashMap scheduleMap) {
        if (level != cachedLevel) {
            updateMaxForLevel(level, scheduleMap);
        }
        return nextIncreaseLevel;
    }

    public void updateMaxForLevel(int level, StormHashMap scheduleMap) {
        if (scheduleMap != null) {
            int maxLevel = 0;
            int nextLevel = kInvalidLevel;
            // Keys "1", "5", "10" with level 7 give maxLevel 5 and nextLevel 10; with no key above
            // level, nextIncreaseLevel becomes -1. Keys must parse as integers.
            for (String levelStr : scheduleMap.keySet()) {
                int keyLevel = Integer.parseInt(levelStr);

                if (keyLevel > maxLevel && keyLevel <= level) {
                    maxLevel = keyLevel;
                }
                else if (keyLevel > level && keyLevel < nextLevel) {
                    nextLevel = keyLevel;
                }
            }

            // If every key is above level, maxLevel stays 0 and key "0" is looked up.
            maxValue = scheduleMap.getInt(Integer.toString(maxLevel));
            nextIncreaseLevel = (nextLevel == kInvalidLevel) ? -1 : nextLevel;
            cachedLevel = level;
        }
    }
}
