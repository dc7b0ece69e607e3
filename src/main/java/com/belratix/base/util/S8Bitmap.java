package com.belratix.base.util;

import android.os.Debug;
import android.widget.ImageView;

/** Bitmap helpers: setting bundled images and the memory that bitmaps take. */
public class S8Bitmap {

    public static void setImageResource(ImageView view, int resId) {
        view.setImageResource(resId);
    }

    /** Bytes allocated on the native heap, where bitmap pixels live. */
    public static long memUsage() {
        // Java heap objects are not counted; the figure covers native allocations only.
        return Debug.getNativeHeapAllocatedSize();
    }
}
