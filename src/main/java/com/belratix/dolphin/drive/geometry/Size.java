/*
 * Holds a mutable width and height, with no checks on sign.
 */
package com.belratix.dolphin.drive.geometry;

public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
