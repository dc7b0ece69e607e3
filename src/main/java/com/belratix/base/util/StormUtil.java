package com.belratix.base.util;

import android.util.Log;

public class StormUtil {

    /** Logs the message when the condition fails; the game goes on. */
    public static void S8Assert(boolean condition, String message) {
        if (!condition) {
            // Tagged "Storm8" in the log; nothing is thrown, so execution continues.
            Log.e("Storm8", "Assertion failed: " + message);
        }
    }
}
