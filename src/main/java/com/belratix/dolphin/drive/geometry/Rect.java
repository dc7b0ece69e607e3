package com.belratix.dolphin.drive.geometry;

/** A rectangle from its corner (x, y) with a width and height. */
public class Rect {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rect() {
    }

    public Rect(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public Rect(Rect r) {
        this(r.x, r.y, r.width, r.height);
    }

    public boolean isEmpty() {
        // A zero or negative width or height makes the rectangle empty.
        return width <= 0 || height <= 0;
    }

    /** The left and top edges are inside, the right and bottom edges are not. */
    public boolean contains(CGPoint p) {
        // Example: rect (0, 0, 10, 10) contains (0, 0) but not (10, 5).
        return p.x >= x && p.x < x + width && p.y >= y && p.y < y + height;
    }

    public boolean intersects(Rect r) {
        // An empty rectangle never intersects, and rectangles that only touch at an edge do not
        // count.
        return !isEmpty() && !r.isEmpty()
                && x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Rect)) {
            return false;
        }
        Rect r = (Rect) o;
        return x == r.x && y == r.y && width == r.width && height == r.height;
    }

    @Override
    public int hashCode() {
        return ((Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(width)) * 31
                + Float.floatToIntBits(height);
    }
}
