package com.belratix.dolphin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.belratix.app.GameSession;
import com.belratix.app.model.GameContext;
import com.belratix.base.util.GameContextOfflineCacheManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** New system data is cached on disk; a later start's login, which leaves it out, uses the cache. */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void laterLoginReadsItemsFromTheCache() throws Exception {
        session.start();
        GameContext gc = GameContext.instance();
        int items = gc.items.size();
        assertEquals(gc.systemDataVersion, AppBase.preferences().getString("systemDataVersion", ""));

        // as at a new start of the app: nothing in memory, the cache read from disk
        gc.items = null;
        gc.cachedItems = null;
        AppBase.instance().populateCachedData(GameContextOfflineCacheManager.instance().readJsonFromDisk());
        assertEquals(items, gc.cachedItems.size());
        AppBase.instance().login();
        // only the reply runs: the game loop waits for game time, which does not move here
        long end = System.currentTimeMillis() + 20000;
        while (gc.items == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNull(StormApi.instance().cachedJsonString);
        assertEquals(items, gc.items.size());
    }
}
