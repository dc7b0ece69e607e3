package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

/** A notice of a sale in the store, shown after login when store products are known. */
public class SaleNotice extends DisplayNotice {
    /**
     * The message the notice shows.
     */
    public String text;

    public SaleNotice() {
    }
}
