package com.belratix.dolphin.model;

import java.util.ArrayList;

/** A collection: items to hand in together for a reward, with mastery levels. */
public class Ensemble {
    public int id;
    public String name;
    /** Item ids, with the quantity of each at the same index. */
    public ArrayList<Object> items;
    public ArrayList<Object> quantities;
    public int rewardCash;
    public int rewardFp;
    public int rewardExperience;
    public int rewardItemId;
    public ArrayList<EnsembleMastery> masteries;

    public Ensemble() {
    }

    /**
     * Returns the first mastery with exactly this level, or null when none matches or masteries is
     * null.
     */
    public EnsembleMastery getMasteryAtLevel(int level) {
        if (masteries != null) {
            for (EnsembleMastery mastery : masteries) {
                if (mastery.masteryLevel == level) {
                    return mastery;
                }
            }
        }
        return null;
    }

    /**
     * Returns the highest level. The strict > keeps the first of equal levels. Returns null when
     * masteries is null or empty.
     */
    public EnsembleMastery getMasteryAtMaxLevel() {
        EnsembleMastery max = null;
        if (masteries != null) {
            for (EnsembleMastery mastery : masteries) {
                if (max == null || mastery.masteryLevel > max.masteryLevel) {
                    max = mastery;
                }
            }
        }
        return max;
    }
}
