package com.belratix.base;

/** A notice queued for display after login; subclasses say when it may show. */
public class DisplayNotice {
    public DisplayNotice() {
    }

    /**
     * Subclasses override this to hold a notice back; by default it shows at once.
     */
    public boolean readyToShow() {
        return true;
    }
}
