package com.belratix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.belratix.app.activity.GameActivity;
import com.belratix.dolphin.AppBase;
import com.belratix.server.GameServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the server stand-in and the game screen, and runs the main looper until things happen. */
public class GameSession {
    public final GameServer server;
    public ActivityController<GameActivity> controller;
    public GameActivity activity;

    public GameSession() throws IOException {
        server = GameServer.start(0);
        AppConfig.serverUrl = "http://127.0.0.1:" + server.port();
    }

    /** Launches GameActivity and waits for the first login to be processed. */
    public GameActivity start() {
        launch();
        waitUntil("the first login", () -> AppBase.hasLoaded);
        return activity;
    }

    public GameActivity launch() {
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper (game loop, replies of the server) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            run(100);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Runs the main looper for the given game time. */
    public static void run(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the page that the game started last, as the system would; it must be of the class given. */
    public static <T extends Activity> T next(Class<T> page) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(page.getName(), intent == null ? null : intent.getComponent().getClassName());
        return Robolectric.buildActivity(page, intent).setup().get();
    }

    /** A part of the player's state on the server as it stands now ("userInfo", "board", "storedItems"). */
    public JSONObject onServer(String key) {
        return server.player().optJSONObject(key);
    }

    public void screenshot(File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
