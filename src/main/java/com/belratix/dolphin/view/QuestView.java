/*
 * Lists the current quests as buttons and turns quest manager notifications into queued notices.
 * show registers the view as an observer and refreshes. Each notification adds intro or completion
 * notices to GameContext's mandatoryNotices, rebuilds the buttons, and asks AppBase to show them
 * only when something was added.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belratix.app.model.GameContext;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestCompletionNotice;
import com.belratix.dolphin.model.QuestIntroNotice;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The quest strip of the game screen: a button per current quest with its tasks done; a tap opens
 * the quest's dialog. It also turns the quest manager's news into notices that AppBase shows one
 * at a time: a new quest announces itself, a finished one tells its rewards.
 */
public class QuestView extends LinearLayout implements QuestManager.NotificationObserver {

    public QuestView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows or hides the strip; shown, it follows the quest manager. */
    public void show(boolean show) {
        // Hiding leaves the observer registered; each show adds it again.
        setVisibility(show ? VISIBLE : GONE);
        if (show) {
            QuestManager.instance().addObserver(this);
            refresh();
        }
    }

    public void refresh() {
        removeAllViews();
        // The quests are copied first so the sort reorders only the copy.
        ArrayList<Quest> quests = new ArrayList<Quest>(QuestManager.instance().currentQuests());
        Collections.sort(quests, Quest.DisplayPriorityComparator.instance);
        for (final Quest quest : quests) {
            // Hidden quests and quests without a task map get no button.
            if (quest.isHidden() || quest.tasks == null) {
                continue;
            }
            int done = 0;
            for (Object task : quest.tasks.values()) {
                done += ((QuestTask) task).displayComplete() ? 1 : 0;
            }
            Button button = new Button(getContext());
            // With 2 of 3 tasks done the text is "title  2/3"; an expired quest shows "expired"
            // instead of a count.
            button.setText(quest.title + (quest.isExpired() ? "  expired" : "  " + done + "/" + quest.tasks.size()));
            button.setTextColor(0xFFFFFFFF);
            // Grey for expired, orange for new, green otherwise; expired wins over new.
            button.setBackgroundColor(quest.isExpired() ? 0xFF7A7A7A : quest.isNew() ? 0xFFD9771A : 0xFF2E7D32);
            button.setOnClickListener(v -> new QuestAlertDialogView(getContext(), quest).show());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 4;
            addView(button, params);
        }
    }

    @Override
    public void questManagerNotification(QuestManager.Notification notification) {
        String name = notification.name();
        GameContext gc = GameContext.instance();
        boolean noticed = false;
        // The info holds an array under the notification's own name; other notification names add
        // no notice.
        for (Object quest : notification.info().getArray(name)) {
            Object notice = null;
            // Hidden unstarted quests get no intro notice.
            if (name.equals(QuestManager.Notification.UNSTARTED_QUESTS) && !((Quest) quest).isHidden()) {
                notice = new QuestIntroNotice((Quest) quest);
            } else if (name.equals(QuestManager.Notification.COMPLETED_QUESTS)) {
                notice = new QuestCompletionNotice((Quest) quest);
            }
            if (notice != null) {
                // The list is created on first use.
                if (gc.mandatoryNotices == null) {
                    gc.mandatoryNotices = new ArrayList<Object>();
                }
                gc.mandatoryNotices.add(notice);
                noticed = true;
            }
        }
        // The strip is rebuilt for every notification, even one that queues nothing.
        refresh();
        if (noticed) {
            AppBase.instance().showDialogOnLogin();
        }
    }
}
