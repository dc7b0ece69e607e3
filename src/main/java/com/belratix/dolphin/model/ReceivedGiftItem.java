package com.belratix.dolphin.model;

/** A gift another player sent; receivedTime in seconds. */
public class ReceivedGiftItem {
    public String giftId;
    public boolean hasAcceptedGift;
    public int itemId;
    public String senderName;
    public int senderAccountId;
    public String senderProfileId;
    public int receivedTime;

    public ReceivedGiftItem() {
    }
}
