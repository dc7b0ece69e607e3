package com.belratix.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.view.ItemModifyView;
import com.belratix.dolphin.activity.CategoryActivity;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.server.GameServer;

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

    /** Opens the page that the game has just started, as the system would. */
    public static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the market from the game screen and taps the item on its category's page. */
    public void buy(int category, int itemId) {
        activity.findViewById(R.id.market_button).performClick();
        next(CategoryActivity.class).findViewById(R.id.items_layout).findViewWithTag(category).performClick();
        next(MarketActivity.class).findViewById(R.id.page_content).findViewWithTag(itemId).performClick();
    }

    /** Presses a button of the edit panel (ItemModifyView). */
    public static void press(int buttonId) {
        ItemModifyView.instance().findViewById(buttonId).performClick();
    }

    /** Taps the board view where the board point (grid units) shows, and lets the game loop handle it. */
    public void tap(float x, float y, float z) {
        CGPoint p = DriveEngine.currentScene.screenCoordinatesForVertex(Vertex.make(x, y, z));
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            activity.glview.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.x, p.y, 0));
        }
        run(200);
    }

    /** Taps the middle of the tile at pixels (cx, cz). */
    public void tap(int cx, int cz) {
        tap(cx / 120f + 0.5f, 0, cz / 120f + 0.5f);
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
