package com.belratix.base.promotion.model;

/** An entry of the promotion menu: another game, with a badge count of news, and what a tap does. */
public class PromotionAdMenuItem {
    public String name;
    public String imageUrl;
    /** What the entry does, as a dialog action (see DialogManager.handleAction). */
    public String action;
    public int notificationBubble;

    public PromotionAdMenuItem() {
    }

    public boolean launchable() {
        // An entry with no action cannot be tapped, and its badge stays hidden.
        return action != null && action.length() > 0;
    }
}
