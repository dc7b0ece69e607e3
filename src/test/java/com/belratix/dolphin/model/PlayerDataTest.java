/*
 * Builds GameContext by hand, without a game session, and checks PlayerData's energy figures
 * against chosen constants: an increment of 1 every 300 seconds, a default maximum of 10, a
 * schedule value of 5 under key 1, and energy 5 with the last checkpoint 700 seconds ago.
 */
package com.belratix.dolphin.model;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.belratix.app.model.AppConstants;
import com.belratix.app.model.GameContext;
import com.belratix.base.StormHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Energy recovers one increment per recovery time, up to the level's maximum. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PlayerDataTest {

    @Test
    public void energyRecoversAndIsCapped() {
        GameContext gc = GameContext.instance();
        gc.appConstants = new AppConstants();
        gc.appConstants.energyIncrement = 1;
        gc.appConstants.energyRecoveryTime = 300;
        gc.appConstants.defaultMaxEnergy = 10;
        gc.energySchedule = new StormHashMap();
        gc.energySchedule.put("1", 5);
        gc.userInfo = new UserInfo();
        gc.userInfo.energy = 5;
        gc.userInfo.energyLastCheckpoint = gc.now() - 700;

        PlayerData data = PlayerData.instance();
        // 15 is the default 10 plus the schedule's 5 under key 1.
        assertEquals(15, data.maxEnergy());
        // 700 s holds two full 300 s steps, so 5 + 2 = 7.
        assertEquals(7, data.energy());
        // 100 s have passed since the last step, which leaves 300 - 100 = 200 s until the next
        // one.
        assertEquals(200, data.energyNextUpdateInSeconds());
        // 7 + 20 = 27 is capped at 15; then 15 - 3 = 12, so a negative amount subtracts.
        assertEquals(15, data.addToEnergy(20));
        assertEquals(12, data.addToEnergy(-3));
    }
}
