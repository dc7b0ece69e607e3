package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

/** One rank of an achievement: the value that reaches it and its rewards. */
public class AchievementRank {
    /** 0 or less: the rank cannot be reached. */
    public int threshold;
    public String description;
    public int rewardCash;
    public int rewardFp;
    public int rewardExperience;

    public AchievementRank() {
    }

    /**
     * Each call pays again; calling it twice pays the rewards twice.
     */
    public void applyRewards() {
        UserInfo userInfo = GameContext.instance().userInfo;
        userInfo.cash += rewardCash;
        userInfo.favorAmount += rewardFp;
        // Experience goes through setExperience, not a direct add like cash and favour.
        userInfo.setExperience(userInfo.experience + rewardExperience);
    }
}
