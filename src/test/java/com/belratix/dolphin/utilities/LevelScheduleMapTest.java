/*
 * Plain JUnit test of the level-keyed schedule lookups, with no session rule and no Robolectric
 * runner.
 */
package com.belratix.dolphin.utilities;

import static org.junit.Assert.assertEquals;

import com.belratix.base.StormHashMap;

import org.junit.Test;

public class LevelScheduleMapTest {

    @Test
    public void valueOfHighestLevelReachedAndNextIncrease() {
        StormHashMap schedule = new StormHashMap();
        schedule.put("1", 10);
        schedule.put("5", 20);
        schedule.put("10", 30);
        LevelScheduleMap map = new LevelScheduleMap();
        // Level 7 falls between keys 5 and 10, so maxForLevel gives the value at key 5 (20) and
        // nextIncreaseLevel gives 10. At level 12, past the last key, they give 30 and -1.
        assertEquals(20, map.maxForLevel(7, schedule));
        assertEquals(10, map.nextIncreaseLevel(7, schedule));
        assertEquals(30, map.maxForLevel(12, schedule));
        assertEquals(-1, map.nextIncreaseLevel(12, schedule));
        assertEquals(10, new LevelScheduleMap().maxForLevel(1, schedule));
    }
}
