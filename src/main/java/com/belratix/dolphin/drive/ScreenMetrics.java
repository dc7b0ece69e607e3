package com.belratix.dolphin.drive;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.belratix.dolphin.drive.geometry.Rect;

/** The size of the screen in pixels, from the Android display metrics. */
public class ScreenMetrics {

    /** The whole screen for the current orientation, with its corner at (0, 0). */
    public static Rect orientedRect() {
        // Read on every call, so a change of orientation shows up at once.
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        return new Rect(0, 0, dm.widthPixels, dm.heightPixels);
    }
}
