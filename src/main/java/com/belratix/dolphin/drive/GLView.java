package com.belratix.dolphin.drive;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

// Stand-in: the board area is a plain background; the scene is not drawn with OpenGL.
public class GLView extends View {
    /** The game loop's nominal rate; nothing is rendered, so no real frame rate is measured. */
    public static final float NOMINAL_FRAME_RATE = 30f;

    private float shownFrameRate;

    public GLView(Context context) {
        this(context, null);
    }

    public GLView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A fixed board colour.
        setBackgroundColor(Color.rgb(96, 140, 72));
    }

    /**
     * Always the nominal rate, whatever the setFrameRate call stored.
     */
    public float getCurrentFrameRate() {
        return NOMINAL_FRAME_RATE;
    }

    /** The frame rate to show when the FPS display is on. */
    public void setFrameRate(float frameRate) {
        shownFrameRate = frameRate;
    }
}
