package com.belratix.dolphin.view;

import android.content.Context;

import com.belratix.app.R;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.Quest;

/** Tells the player a quest is done and what it gave (the rewards are applied by QuestManager). */
public class QuestCompleteDialogView extends MessageDialogView {

    /**
     * This dialog only shows the rewards. The offer title is the reward view's text, or null
     * without one, and the reward line matches the quest dialog's.
     */
    public QuestCompleteDialogView(Context context, Quest quest) {
        super(context);
        label(R.id.title_label, "Quest Complete!");
        label(R.id.description_label, quest.title);
        label(R.id.offer_title_label, quest.rewardView == null ? null : quest.rewardView.getString("text"));
        label(R.id.offer_description_label, QuestAlertDialogView.rewardText(quest));
    }
}
