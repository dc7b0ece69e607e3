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

import java.io.File;

/**
 * New system data is cached on disk; a later start's login, which leaves it out, uses the cache,
 * and asks for it again when the cache is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineCacheTest {
    @Rule
    public final GameSession session = new GameSession();

    /** As at a new start of the app: nothing in memory, the cache read from disk, then the login. */
    private static void startAgain(GameContext gc) throws InterruptedException {
        // Both are cleared, so the loop below waits for the login's items and the disk read alone
        // must refill cachedItems.
        gc.items = null;
        gc.cachedItems = null;
        AppBase.instance().populateCachedData(GameContextOfflineCacheManager.instance().readJsonFromDisk());
        AppBase.instance().login();
        // only the reply runs: the game loop waits for game time, which does not move here
        long end = System.currentTimeMillis() + 20000;
        // The 20 s bound lets a login that never sets items fail on the asserts instead of
        // hanging.
        while (gc.items == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void laterLoginReadsItemsFromTheCache() throws Exception {
        session.start();
        GameContext gc = GameContext.instance();
        int items = gc.items.size();
        // The first start stores the version of the system data it cached.
        assertEquals(gc.systemDataVersion, AppBase.preferences().getString("systemDataVersion", ""));

        startAgain(gc);
        // The disk cache alone refilled cachedItems with the first start's count.
        assertEquals(items, gc.cachedItems.size());
        assertNull(StormApi.instance().cachedJsonString);
        assertEquals(items, gc.items.size());

        File cache = new File(AppBase.instance().getFilesDir(), "gameContextCache.json");
        // Without the file the next login must fetch system data again. It is then written back,
        // and the version stored anew.
        assertTrue(cache.delete());
        startAgain(gc);
        assertEquals(items, gc.items.size());
        assertTrue(cache.exists());
        assertEquals(gc.systemDataVersion, AppBase.preferences().getString("systemDataVersion", ""));
    }
}
