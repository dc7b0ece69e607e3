package com.belratix.dolphin.view;

import android.os.SystemClock;

import com.belratix.dolphin.drive.BillboardPrimitive;
import com.belratix.dolphin.drive.DriveEngine;
import com.belratix.dolphin.drive.DriveStar;
import com.belratix.dolphin.drive.geometry.Vertex;

/**
 * A billboard that moves in a straight line to a target over a time, then tells its delegate.
 * While it moves, getPosition() is where it is now (by the UI thread's clock).
 */
public class AnimatedBillboardPrimitive extends BillboardPrimitive {

    public interface Delegate {
        void animationStarted(AnimatedBillboardPrimitive billboard);

        void animationEnded(AnimatedBillboardPrimitive billboard);
    }

    public Delegate delegate;

    private Vertex from;
    private Vertex to;
    private long startTime;
    private long duration;
    private boolean animating;

    /**
     * Runs after the duration and snaps to the target, so the end point is exact whatever the
     * clock read.
     */
    private final Runnable end = new Runnable() {
        public void run() {
            // Cleared before setPosition so that getPosition returns the stored position again.
            animating = false;
            setPosition(to);
            animationDidEnd();
            if (delegate != null) {
                delegate.animationEnded(AnimatedBillboardPrimitive.this);
            }
        }
    };

    public AnimatedBillboardPrimitive(DriveStar owner) {
        super(owner);
    }

    /** Starts moving from where it is now to target, arriving after durationMs. */
    protected void animateTo(Vertex target, long durationMs) {
        // The pending end of an earlier animation is cancelled, so its delegate never hears
        // animationEnded.
        DriveEngine.cancel(end);
        // Read while any earlier animation still counts as running, so a restart begins from the
        // current in-between point.
        from = getPosition();
        to = Vertex.make(target);
        startTime = SystemClock.uptimeMillis();
        // A negative duration counts as 0, and getPosition then gives the target at once.
        duration = Math.max(0, durationMs);
        animating = true;
        if (delegate != null) {
            delegate.animationStarted(this);
        }
        DriveEngine.post(end, duration);
    }

    /** Changes where a running animation ends, keeping its timing. */
    protected void retarget(Vertex target) {
        if (animating) {
            // Ignored when not animating. from and startTime stay, so the billboard can jump
            // toward the new target mid-way.
            to = Vertex.make(target);
        }
    }

    public boolean isAnimating() {
        return animating;
    }

    /** Called when an animation arrives, before the delegate hears of it. */
    protected void animationDidEnd() {
    }

    @Override
    public Vertex getPosition() {
        if (!animating) {
            return super.getPosition();
        }
        // The share of the time passed, capped at 1 while the end runnable is pending. At 250 ms
        // of 1000 ms it is a quarter of the way.
        float f = duration == 0 ? 1f : Math.min(1f, (SystemClock.uptimeMillis() - startTime) / (float) duration);
        return from.add(to.subtract(from).scale(f));
    }

    @Override
    public void dealloc() {
        // Cancelled first so that end cannot run on a released billboard.
        DriveEngine.cancel(end);
        animating = false;
        super.dealloc();
    }
}
