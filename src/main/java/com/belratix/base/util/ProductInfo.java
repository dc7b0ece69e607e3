package com.belratix.base.util;

/** A product of the store, with its price as the store shows it. */
public class ProductInfo {
    public String id;
    /**
     * Display text as the store formats it, not a number.
     */
    public String regularPrice;
    /** Percent off; 0 when not on sale. */
    public int discount;

    public ProductInfo() {
    }

    public String getRegularPrice() {
        return regularPrice;
    }
}
