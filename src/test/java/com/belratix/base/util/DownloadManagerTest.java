package com.belratix.base.util;

import static org.junit.Assert.*;

import com.belratix.app.GameSession;
import com.belratix.app.model.GameContext;
import com.belratix.base.ConfigManager;
import com.belratix.base.StormHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A content package is fetched and reported once its files are in; a download that fails its last try can be asked for again. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void packageCompletesAndFailedDownloadIsDropped() {
        ConfigManager.instance().turnOn("PACKAGES_ENABLED");
        session.start();
        GameContext gc = GameContext.instance();
        StormHashMap garden = new StormHashMap();
        garden.put("files", Arrays.asList(gc.appConstants.itemThumbnailImagePath + "garden_gazebo.png"));
        gc.contentPackages = new StormHashMap();
        gc.contentPackages.put("garden", garden);
        DownloadManager dm = DownloadManager.instance();
        List<String> done = new ArrayList<String>();
        dm.packageDelegates.add(done::add);
        dm.startPendingDownloads();
        GameSession.waitUntil("the package", () -> done.contains("garden"));
        assertTrue(dm.hasPackage("garden"));

        // at its fifth and last try (the four before take 70 s), with nothing listening on port 1
        String url = "http://127.0.0.1:1/gone.png?v=1";
        DownloadManager.Download download = DownloadManager.Download.downloadWithUrl(url, null);
        download.tries = 5;
        download.hasStarted = true;
        assertNull(dm.getIuputStream(download)); // not on disk: fetched again
        GameSession.waitUntil("the download to be dropped", () -> !dm.isDownloadStarted(url));
    }
}
