package com.belratix.dolphin.drive;

import android.os.Handler;
import android.os.Looper;

/** Holds the scene on show and the UI-thread clock that animations and self-refreshes run on. */
public class DriveEngine {
    public static DriveScene currentScene = new DriveScene();

    private static Handler handler;

    private static Handler handler() {
        if (handler == null) {
            // The main looper makes posted work run on the UI thread from whatever thread posts
            // it.
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    /** Runs r on the UI thread after delayMs milliseconds. */
    public static void post(Runnable r, long delayMs) {
        handler().postDelayed(r, delayMs);
    }

    public static void cancel(Runnable r) {
        // This removes only pending posts of this same Runnable object, so the caller must keep
        // the one it posted.
        handler().removeCallbacks(r);
    }
}
