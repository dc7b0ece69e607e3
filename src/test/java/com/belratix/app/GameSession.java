package com.belratix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.server.GameServer;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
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

    /** The top overlay of that class that ViewUtil shows, or null. */
    public static <T> T overlay(Class<T> c) {
        List<View> all = ViewUtil.getShowingOverlays();
        for (int i = all.size() - 1; i >= 0; i--) {
            if (c.isInstance(all.get(i))) {
                return c.cast(all.get(i));
            }
        }
        return null;
    }

    /** The message of the latest alert, "" when none. */
    public static String alert() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        return alert == null ? "" : shadowOf(alert).getMessage().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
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
