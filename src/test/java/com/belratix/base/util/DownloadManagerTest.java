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

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A content package is fetched and reported once its files are in; a download that fails its last
 * try can be asked for again; a transfer cut short leaves no file that counts as downloaded.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    @Rule
    public final GameSession session = new GameSession();

    @Test
    public void packageCompletesAndFailedDownloadIsDropped() throws IOException {
        // Packages must be on before start for the manager to fetch them.
        ConfigManager.instance().turnOn("PACKAGES_ENABLED");
        session.start();
        GameContext gc = GameContext.instance();
        StormHashMap garden = new StormHashMap();
        garden.put("files", Arrays.asList(gc.appConstants.itemThumbnailImagePath + "garden_gazebo.png"));
        gc.contentPackages = new StormHashMap();
        gc.contentPackages.put("garden", garden);
        DownloadManager dm = DownloadManager.instance();
        List<String> done = new ArrayList<String>();
        // The delegate is given the name of each package that completes.
        dm.packageDelegates.add(done::add);
        dm.startPendingDownloads();
        GameSession.waitUntil("the package", () -> done.contains("garden"));
        assertTrue(dm.hasPackage("garden"));

        // at its fifth and last try (the four before take 70 s), with nothing listening on port 1
        String url = "http://127.0.0.1:1/gone.png?v=1";
        DownloadManager.Download download = DownloadManager.Download.downloadWithUrl(url, null);
        // Together these mark the download as in flight at its last try.
        download.tries = 5;
        download.hasStarted = true;
        assertNull(dm.getIuputStream(download)); // not on disk: fetched again
        // Once dropped, it no longer counts as started, so it can be asked for again.
        GameSession.waitUntil("the download to be dropped", () -> !dm.isDownloadStarted(url));

        // a transfer cut short: the server sends 10 of its 100 bytes and hangs up
        ServerSocket server = new ServerSocket(0);
        new Thread(() -> {
            // Both sockets close when this block ends; errors are ignored because the test only
            // watches the client.
            try (ServerSocket ss = server; Socket s = ss.accept()) {
                BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
                // Reads the request up to the blank line that ends its headers.
                while (!request.readLine().isEmpty()) { }
                // Content-Length promises 100 bytes, but only these 10 are sent before the close.
                s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789".getBytes());
            } catch (IOException e) {
            }
        }).start();
        String cut = "http://127.0.0.1:" + server.getLocalPort() + "/cut.png?v=1";
        dm.loadFile(cut, null);
        GameSession.waitUntil("the cut transfer to fail", () -> !dm.isDownloadStarted(cut));
        List<DownloadManager.Download> loaded = new ArrayList<DownloadManager.Download>();
        // The callback is not run at once, because the cut file is not kept as downloaded.
        dm.loadFile(cut, loaded::add);
        assertTrue(loaded.isEmpty()); // the cut file is not taken as complete: it is fetched again
    }
}
