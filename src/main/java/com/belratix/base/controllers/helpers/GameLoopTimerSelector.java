package com.belratix.base.controllers.helpers;

import android.os.SystemClock;

/**
 * A named action the game loop fires after a delay and then every interval (seconds); an
 * interval of 0 fires once, after which the selector is invalid and the loop drops it.
 */
public class GameLoopTimerSelector {
    public final String name;
    public boolean isValid;
    private final Runnable action;
    private final long intervalMs;
    private long fireAt;

    public GameLoopTimerSelector(String name, Runnable action, double delay, double interval, boolean valid) {
        this.name = name;
        this.action = action;
        // Seconds become milliseconds, truncated: an interval of 0.0005 gives 0 ms and fires once.
        this.intervalMs = (long) (interval * 1000);
        this.fireAt = SystemClock.uptimeMillis() + (long) (delay * 1000);
        this.isValid = valid;
    }

    public static GameLoopTimerSelector timerSelector(String name, Runnable action, double delay, double interval, boolean valid) {
        return new GameLoopTimerSelector(name, action, delay, interval, valid);
    }

    public void fireIfReady() {
        long now = SystemClock.uptimeMillis();
        if (!isValid || now < fireAt) {
            return;
        }
        if (intervalMs <= 0) {
            isValid = false;
        } else {
            // The next time counts from now, not from the planned time, so a late frame pushes
            // later firings back.
            fireAt = now + intervalMs;
        }
        // Rescheduled before running, so the action may invalidate or replace its own selector.
        action.run();
    }
}
