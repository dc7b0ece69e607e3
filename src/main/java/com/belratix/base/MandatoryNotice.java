package com.belratix.base;

/** A message the player must see after login, with an optional button and its action. */
public class MandatoryNotice {
    /**
     * No defaults: text, button text, image and action stay null, and hasButton false, until set.
     */
    public String text;
    public boolean hasButton;
    public String buttonText;
    public String buttonImage;
    public String action;

    public MandatoryNotice() {
    }
}
