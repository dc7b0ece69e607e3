package com.belratix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belratix.app.activity.GameActivity;
import com.belratix.app.activity.MarketActivity;
import com.belratix.app.view.ItemModifyView;
import com.belratix.dolphin.activity.CategoryActivity;

import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.geometry.CGPoint;
import com.belratix.dolphin.drive.geometry.Vertex;
import com.belratix.base.util.ViewUtil;
import com.belratix.dolphin.controllers.InputHandling.InteractiveReward;
import com.belratix.dolphin.view.RewardBillboardPrimitive;
import com.belratix.server.GameServer;

import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * A test rule: starts the server stand-in before each test and stops it (and the game screen)
 * after; in between it starts the game screen and runs the main looper until things happen.
 */
public class GameSession extends ExternalResource {
    public GameServer server;
    public ActivityController<GameActivity> controller;
    public GameActivity activity;

    @Override
    protected void before() throws IOException {
        // The app is pointed at whatever port the started server reports.
        server = GameServer.start(0);
        AppConfig.serverUrl = "http://127.0.0.1:" + server.port();
    }

    @Override
    protected void after() {
        stop();
    }

    /** Launches GameActivity and waits for the first login to be processed. */
    public GameActivity start() {
        launch();
        // start() blocks until the login has loaded; use launch() when no login should succeed.
        waitUntil("the first login", () -> AppBase.hasLoaded);
        return activity;
    }

    public GameActivity launch() {
        // setup() takes the activity through creation up to resumed and visible.
        controller = Robolectric.buildActivity(GameActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Runs the main looper (game loop, replies of the server) until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The limit is 20 s of real time. Each round advances the main looper by 100 ms of game
        // time, then sleeps 10 ms so replies from the server can arrive.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            // Fails the test with the wait's name once the limit passes.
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
        // Advances the paused looper's clock and runs every task falling due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Opens the market from the game screen and taps the item on its category's page. */
    public void buy(int category, int itemId) {
        activity.findViewById(R.id.market_button).performClick();
        // Each page is built from the intent the previous click started; views are found by tag,
        // the category and then the item id.
        page(CategoryActivity.class).findViewById(R.id.items_layout).findViewWithTag(category).performClick();
        page(MarketActivity.class).findViewById(R.id.page_content).findViewWithTag(itemId).performClick();
    }

    /** Presses a button of the edit panel (ItemModifyView). */
    public static void press(int buttonId) {
        ItemModifyView.instance().findViewById(buttonId).performClick();
    }

    /** A finger's tap on the board view at the middle of the tile at pixels (x, z). */
    public void tap(int x, int z) {
        // Pixels are turned into grid units, and the added 0.5 hits the tile's middle.
        tap(Vertex.make(x / Vertex.PIXELS_PER_GRID + 0.5f, 0, z / Vertex.PIXELS_PER_GRID + 0.5f));
    }

    /** A finger's tap on the board view where the board point (grid units) shows; the game loop handles it. */
    public void tap(Vertex where) {
        CGPoint p = DriveEngine.currentScene.screenCoordinatesForVertex(where);
        View board = activity.findViewById(R.id.gl_view);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap. The 600 ms run lets the game
        // loop handle it.
        board.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        run(600);
    }

    /** Taps each reward floating over the board, as a player picks them up. */
    @SuppressWarnings("unchecked")
    public void collectRewards() {
        // Gives the rewards a second to fly out before any tap.
        run(1000);
        for (Object pile : InteractiveReward.instance().interactiveRewardDriveStar().rewardBillboards.values()) {
            // Iterates over a copy so the pile may change while rewards are tapped.
            for (RewardBillboardPrimitive reward : new ArrayList<RewardBillboardPrimitive>((List<RewardBillboardPrimitive>) pile)) {
                if (reward.canCollect()) {
                    // Taps where the reward is drawn: its position plus its offset.
                    tap(reward.getPosition().add(reward.getOffset()));
                }
            }
        }
    }

    /** Builds and shows the page that the game started last, which must be of the type given. */
    public static <T extends Activity> T page(Class<T> type) {
        // Consumes the next started intent and fails the test if it is for another activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Robolectric does not start activities from intents, so the page is built here.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A part of the player's state on the server as it stands now ("userInfo", "board", "storedItems"). */
    public JSONObject onServer(String key) {
        return server.player().optJSONObject(key);
    }

    /** The view under root that shows the text, or null. */
    public static View withText(View root, String text) {
        // Matches only the exact whole text, depth first, and returns the first match in child
        // order.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = withText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The top overlay of that class that ViewUtil shows, or null. */
    public static <T> T overlay(Class<T> c) {
        List<View> all = ViewUtil.getShowingOverlays();
        // Searches from the end so the overlay shown last wins.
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
        // The decor view must be laid out: a zero width or height makes createBitmap throw.
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private void stop() {
        // controller is null when nothing was launched; the server is stopped either way.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }
}
