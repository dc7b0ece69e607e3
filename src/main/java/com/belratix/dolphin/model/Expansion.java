package com.belratix.dolphin.model;

import com.belratix.dolphin.drive.geometry.Rect;

/** A piece of land the board can grow by. Position and size in server pixels (120 per tile). */
public class Expansion {
    public int id;
    public int x;
    public int z;
    public int width;
    public int height;
    public int minLevel;
    public int numPermits;
    public int cost;
    public int favorCost;
    public int fertilizeCost;
    public int groupSize;
    /** Seconds of building. */
    public int maturity;

    public Expansion() {
    }

    /**
     * Uses the same server pixels as the fields, so a piece two tiles wide has width 240.
     */
    public Rect rect() {
        return new Rect(x, z, width, height);
    }
}
