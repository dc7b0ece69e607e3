/*
 * Holds a mutable screen position in pixels, where equals compares both coordinates exactly and
 * hashCode mixes their float bit patterns.
 */
package com.belratix.dolphin.drive.geometry;

/** A point on the screen, in pixels. */
public class CGPoint {
    public float x;
    public float y;

    /**
     * Leaves both coordinates at 0.
     */
    public CGPoint() {
    }

    public CGPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CGPoint && ((CGPoint) o).x == x && ((CGPoint) o).y == y;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
    }
}
