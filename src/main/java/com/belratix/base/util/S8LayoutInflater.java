package com.belratix.base.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

/**
 * The inflater the views use: plain tags are looked up among the framework's widgets, and tags
 * with a package (the game's own views) are built from that class.
 */
public class S8LayoutInflater extends LayoutInflater {
    /**
     * Tried in this order; a class found in an earlier package wins.
     */
    private static final String[] PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

    protected S8LayoutInflater(LayoutInflater original, Context context) {
        super(original, context);
    }

    public static S8LayoutInflater getInflater(Context context) {
        return new S8LayoutInflater(LayoutInflater.from(context), context);
    }

    @Override
    public LayoutInflater cloneInContext(Context context) {
        // Cloned inflaters keep this lookup for the views they inflate.
        return new S8LayoutInflater(this, context);
    }

    @Override
    protected View onCreateView(String name, AttributeSet attrs) throws ClassNotFoundException {
        // createView throws ClassNotFoundException when a package lacks the class, so each prefix
        // is tried in turn before the framework's own lookup.
        for (String prefix : PREFIXES) {
            try {
                return createView(name, prefix, attrs);
            } catch (ClassNotFoundException e) {
                // try the next package
            }
        }
        return super.onCreateView(name, attrs);
    }
}
