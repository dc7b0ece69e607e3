package com.belratix.dolphin.model;

/** One mastery level of a collection: the redemptions it takes. */
public class EnsembleMastery {
    public int masteryLevel;
    /**
     * Points that complete this level. UserEnsembleMastery carries any surplus over to the next
     * level.
     */
    public int masteryThreshold;

    public EnsembleMastery() {
    }
}
