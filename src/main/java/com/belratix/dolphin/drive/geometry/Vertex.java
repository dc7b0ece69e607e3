package com.belratix.dolphin.drive.geometry;

/**
 * A point of the board in grid units: x across, z along the board, y up. One grid unit is 120
 * pixels of the server's coordinates.
 */
public class Vertex {
    /**
     * setWithServerPoint divides by this: 360 server pixels become 3 grid units.
     */
    public static final float PIXELS_PER_GRID = 120.0f;

    public float x;
    public float y;
    public float z;

    public Vertex() {
    }

    public Vertex(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Vertex make() {
        return new Vertex();
    }

    public static Vertex make(float x, float y, float z) {
        return new Vertex(x, y, z);
    }

    /**
     * A copy, so changes to either vertex do not affect the other.
     */
    public static Vertex make(Vertex v) {
        return new Vertex(v.x, v.y, v.z);
    }

    public void set(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Sets this vertex from server pixels. */
    public void setWithServerPoint(float x, float y, float z) {
        set(x / PIXELS_PER_GRID, y / PIXELS_PER_GRID, z / PIXELS_PER_GRID);
    }

    /** Rounds each coordinate to the nearest whole grid unit. */
    public void snapToGrid() {
        // Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2.
        x = Math.round(x);
        y = Math.round(y);
        z = Math.round(z);
    }

    /** A new vertex, the sum of this one and v. */
    public Vertex add(Vertex v) {
        // Like subtract and scale, this leaves this vertex unchanged.
        return new Vertex(x + v.x, y + v.y, z + v.z);
    }

    public Vertex subtract(Vertex v) {
        return new Vertex(x - v.x, y - v.y, z - v.z);
    }

    public Vertex scale(float f) {
        return new Vertex(x * f, y * f, z * f);
    }

    public float dot(Vertex v) {
        return x * v.x + y * v.y + z * v.z;
    }

    public float distance(Vertex v) {
        float dx = x - v.x, dy = y - v.y, dz = z - v.z;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Vertex)) {
            return false;
        }
        Vertex v = (Vertex) o;
        // Exact float equality; vertices computed by different arithmetic may differ.
        return x == v.x && y == v.y && z == v.z;
    }

    @Override
    public int hashCode() {
        return (Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y)) * 31 + Float.floatToIntBits(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}
