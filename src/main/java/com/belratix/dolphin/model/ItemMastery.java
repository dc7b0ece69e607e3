package com.belratix.dolphin.model;

/** One mastery rank of an item: the points it takes and the income it gives. */
public class ItemMastery {
    /**
     * Ranks count from 1, and rank n sits at index n - 1 of an item's rank list.
     */
    public int masteryLevel;
    /** Points needed, counted from the previous rank. */
    public int masteryThreshold;
    /** Income factor from this rank on, such as 1.1. */
    public float incomeMultiplier;

    public ItemMastery() {
    }
}
