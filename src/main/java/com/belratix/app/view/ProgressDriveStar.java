/*
 * Styles a progress bar: a frame texture, a fill texture and an opaque green colour (alpha 255).
 */
package com.belratix.app.view;

import com.belratix.dolphin.view.ProgressBarBillboardPrimitive;

/** The look of progress bars. */
public class ProgressDriveStar {

    public static void setupProgressBar(ProgressBarBillboardPrimitive bar) {
        bar.setTextureFile("progress_bar_frame.s8i");
        bar.fillTextureFile = "progress_bar_fill.s8i";
        bar.color.set(80, 200, 80, 255);
    }
}
