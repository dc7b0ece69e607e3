package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;

/** Introduces a new quest: its text, its tasks and its reward; "Start" starts it. */
public class QuestAlertDialogView extends MessageDialogView {

    protected Quest quest;

    public QuestAlertDialogView(Context context, Quest quest) {
        super(context);
        this.quest = quest;
        label(R.id.title_label, quest.title);
        label(R.id.description_label, quest.introView == null ? null : quest.introView.getString("text"));
        StringBuilder tasks = new StringBuilder();
        for (int i = 0; quest.tasks != null && i < quest.tasks.size(); i++) {
            QuestTask task = quest.taskAtIndex(i);
            if (task != null) {
                tasks.append(tasks.length() > 0 ? "\n" : "").append(task.text)
                     .append(" (").append(task.displayProgress()).append("/").append(task.displayTarget()).append(")");
            }
        }
        label(R.id.offer_title_label, tasks);
        label(R.id.offer_description_label, rewardText(quest));
        setButton("Start", 0);
    }

    @Override
    public void mainButtonClicked() {
        QuestManager.instance().startQuest(quest, true);
        super.mainButtonClicked();
    }

    /** "Reward: 100 coins, 10 XP, ..." for the quest's reward fields, or null when it has none. */
    public static String rewardText(Quest quest) {
        StringBuilder text = new StringBuilder();
        append(text, quest.rewardCash, " coins");
        append(text, quest.rewardExperience, " XP");
        append(text, quest.rewardFavorPoints, " favor points");
        append(text, quest.rewardFood, " food");
        Item item = quest.rewardItemId == 0 ? null : Item.loadById(quest.rewardItemId);
        if (item != null) {
            append(text, Math.max(1, quest.rewardItemQuantity), " " + item.name);
        }
        return quest.rewardHidden || text.length() == 0 ? null : "Reward: " + text;
    }

    private static void append(StringBuilder text, int amount, String unit) {
        if (amount > 0) {
            text.append(text.length() > 0 ? ", " : "").append(StringUtil.stringWithAmount(amount)).append(unit);
        }
    }
}
