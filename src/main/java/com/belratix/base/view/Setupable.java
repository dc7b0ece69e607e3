package com.belratix.base.view;

/** A row view that an adapter fills with its object. */
public interface Setupable {
    /**
     * Called on recycled rows too, so set every shown field.
     */
    void setup(Object object);
}
