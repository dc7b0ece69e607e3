package com.belratix.dolphin.model;

/** An item the player may send as a gift. */
public class GiftItem {
    /** The item id. */
    public int id;
    public int quantity;
    public int displayOrder;

    public GiftItem() {
    }
}
