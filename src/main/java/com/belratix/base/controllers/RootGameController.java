package com.belratix.base.controllers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import com.belratix.base.RootAppBase;
import com.belratix.base.controllers.helpers.GameLoopTimerSelector;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.drive.DriveEngine;

import java.util.ArrayList;
import java.util.List;

/**
 * The game loop: timer calls updateGameState about 30 times a second on the UI thread, and the
 * game controller fires its timed selectors from there.
 */
public class RootGameController {
    public static final float DEFAULT_ZOOM_MIN_RATIO = .255f;

    /** The controller whose loop has started; the application tells it when the app stops or resumes. */
    public static RootGameController running;

    public final List<GameLoopTimerSelector> timedSelectors = new ArrayList<GameLoopTimerSelector>();
    public final GameLoopTimer timer = new GameLoopTimer();
    public boolean firstPre = true;

    private boolean stopped;
    private boolean loopSetUp;
    private boolean loginDialogsStarted;

    /** Runs the loop on the main looper; its first start registers the selectors (setupGameLoopTimer). */
    public class GameLoopTimer implements Runnable {
        /**
         * Integer division gives 33 ms, so frames run slightly more often than 30 a second.
         */
        static final long FRAME_MS = 1000 / 30;
        /**
         * Posting to the main looper keeps every frame on the UI thread, whichever thread calls
         * start.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private boolean on;
        private long last;

        public void start() {
            // A second start while running would post a second chain of frames.
            if (on) {
                return;
            }
            on = true;
            running = RootGameController.this;
            // Selectors are registered once per controller, even across stop and start.
            if (!loopSetUp) {
                loopSetUp = true;
                setupGameLoopTimer();
            }
            // Reset here so the first dt after a start does not include the stopped time.
            last = SystemClock.uptimeMillis();
            handler.postDelayed(this, FRAME_MS);
        }

        public void stop() {
            on = false;
            handler.removeCallbacks(this);
        }

        public void run() {
            long now = SystemClock.uptimeMillis();
            // Scheduled before the frame's work, so the period stays near FRAME_MS whatever a
            // frame costs.
            handler.postDelayed(this, FRAME_MS);
            // dt is measured, not assumed: a frame that comes 50 ms after the last passes 0.05.
            double dt = (now - last) / 1000.0;
            last = now;
            updateGameState(dt);
        }
    }

    /**
     * One frame: the avatars act and step, and on the first frame after the first login the
     * login dialogs start (later logins start them from processLoginResponse).
     */
    public void updateGameState(double dt) {
        processAvatarActions();
        processAvatarAnimation();
        // The flag limits this to one call per controller.
        if (RootAppBase.dialogPending && !loginDialogsStarted) {
            loginDialogsStarted = true;
            RootAppBase.instance().showDialogOnLogin();
        }
    }

    protected void processAvatarActions() {
    }

    protected void processAvatarAnimation() {
    }

    public void setupGameLoopTimer() {
    }

    public void addGameLoopTimerSelector(GameLoopTimerSelector selector) {
        addGameLoopTimerSelector(selector, false);
    }

    /** With replace true, selectors of the same name are dropped first. */
    public void addGameLoopTimerSelector(GameLoopTimerSelector selector, boolean replace) {
        // Java locks are reentrant, so the nested lock in removeGameLoopTimerSelector does not
        // block. Marking comes first, so the new selector stays valid.
        synchronized (timedSelectors) {
            if (replace) {
                removeGameLoopTimerSelector(selector.name);
            }
            timedSelectors.add(selector);
        }
    }

    /** Invalidates the selectors of that name; the loop drops them (the list may be being fired). */
    public void removeGameLoopTimerSelector(String name) {
        synchronized (timedSelectors) {
            for (GameLoopTimerSelector selector : timedSelectors) {
                if (selector.name.equals(name)) {
                    selector.isValid = false;
                }
            }
        }
    }

    public void gameResumed() {
        stopped = false;
        gameDidResume();
    }

    public void gameStopped() {
        stopped = true;
        gameDidStop();
    }

    protected void gameDidResume() {
    }

    protected void gameDidStop() {
    }

    public boolean isGameStopped() {
        return stopped;
    }

    public boolean isScreenOff() {
        // isInteractive is false while the screen is off.
        return !((PowerManager) RootAppBase.instance().getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public void resetCurrentZoomMinRatio() {
        DriveEngine.currentScene.setZoomMinByRatio(DEFAULT_ZOOM_MIN_RATIO);
    }

    /** Asks the server for the promotions again (see appConstants.adRefreshSeconds). */
    public void performTimedOutAdRequest() {
        StormApi.instance().getAds(null);
    }

    public void flushPendingStateChanges() {
    }

    public void mainDialogButtonClicked() {
    }
}
