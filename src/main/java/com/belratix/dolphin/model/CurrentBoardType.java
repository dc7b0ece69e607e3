package com.belratix.dolphin.model;

/** Whose board is on show. */
public enum CurrentBoardType {
    /**
     * The player's own board, the only kind micro-tappables spawn on.
     */
    Home,
    Foreign
}
