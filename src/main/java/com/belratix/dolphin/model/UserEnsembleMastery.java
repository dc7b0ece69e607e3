package com.belratix.dolphin.model;

/** The player's mastery of one collection. */
public class UserEnsembleMastery {
    /** The level being worked on; past the last level everything is mastered. */
    public int masteryLevel;
    /** Points toward the current level. */
    public int masteryProgress;

    public UserEnsembleMastery() {
    }
}
