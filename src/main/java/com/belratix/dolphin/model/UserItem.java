package com.belratix.dolphin.model;

/** A stack of one item in the player's storage. */
public class UserItem {
    public int itemId;
    /**
     * UserInfo.unstoreItem removes the stack once this falls to 0 or below.
     */
    public int count;
    public String giftName;
    public int lastStoredTime;

    public UserItem() {
    }
}
