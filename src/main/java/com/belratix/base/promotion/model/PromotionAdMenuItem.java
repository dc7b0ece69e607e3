package com.belratix.base.promotion.model;

/** An entry of the promotion menu: another game, with a badge count of news. */
public class PromotionAdMenuItem {
    public String name;
    public String imageUrl;
    /** Where the entry leads. */
    public String url;
    public int notificationBubble;

    public PromotionAdMenuItem() {
    }

    public boolean launchable() {
        return url != null && url.length() > 0;
    }
}
