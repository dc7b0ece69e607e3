/*
 * Builds the message dialog for an achievement rank the player has reached. viewWithAchievement
 * fills a fixed title and an "achievement name - rank N" line, then, when the achievement has that
 * rank, the rank's description and a line of its rewards.
 */
package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.Achievement;
import com.belratix.dolphin.model.AchievementRank;

/** A rank reached in an achievement, with the rank's description and rewards. */
public class AchievementUnlockedDialogView extends MessageDialogView {

    public AchievementUnlockedDialogView(Context context) {
        super(context);
    }

    public static AchievementUnlockedDialogView viewWithAchievement(Context context, Achievement achievement, int rank) {
        AchievementUnlockedDialogView view = new AchievementUnlockedDialogView(context);
        AchievementRank achievementRank = achievement.achievementRank(rank);
        view.label(R.id.title_label, "Achievement Unlocked!");
        view.label(R.id.description_label, achievement.name + " - rank " + rank);
        // When achievementRank returns null for this rank, the offer labels are never set.
        if (achievementRank != null) {
            view.label(R.id.offer_title_label, achievementRank.description);
            // Each reward part appears only when its amount is positive. With cash and XP positive
            // and favor points 0, only the coins and XP parts are joined, and trim drops the space
            // left after "XP".
            String rewards = (achievementRank.rewardCash > 0 ? "+" + StringUtil.stringWithAmount(achievementRank.rewardCash) + " coins " : "")
                    + (achievementRank.rewardExperience > 0 ? "+" + StringUtil.stringWithAmount(achievementRank.rewardExperience) + " XP " : "")
                    + (achievementRank.rewardFp > 0 ? "+" + StringUtil.stringWithAmount(achievementRank.rewardFp) + " favor points" : "");
            view.label(R.id.offer_description_label, rewards.trim());
        }
        return view;
    }
}
