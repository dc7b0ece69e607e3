package com.belratix.base.promotion.model;

/** A promotion shown as a dialog: an image and/or text, and a button with its action. */
public class PromotionAdDialog {
    public String imageUrl;
    public String text;
    public String buttonText;
    /** What the button does, as a dialog action (see DialogManager.handleAction). */
    public String action;

    public PromotionAdDialog() {
    }

    /** True when there is something to show. */
    public boolean isReady() {
        // An image or text alone is enough. Null and empty strings both count as missing.
        return (imageUrl != null && imageUrl.length() > 0) || (text != null && text.length() > 0);
    }
}
