package com.belratix.app.model;

/** How a customer feels, shown above it: waiting for a table, unhappy when it leaves unserved, happy after eating. */
public enum AvatarEmotionState {
    /**
     * No emotion is shown.
     */
    None,
    Waiting,
    Unhappy,
    Happy
}
