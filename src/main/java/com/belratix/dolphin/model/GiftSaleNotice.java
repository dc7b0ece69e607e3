package com.belratix.dolphin.model;

import com.belratix.base.DisplayNotice;

/** A notice of a sale on gifts, shown after login when store products are known. */
public class GiftSaleNotice extends DisplayNotice {
    /**
     * The message the notice shows.
     */
    public String text;

    public GiftSaleNotice() {
    }
}
