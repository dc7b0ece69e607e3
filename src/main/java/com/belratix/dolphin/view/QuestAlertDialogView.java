/*
 * Shows one quest as a dialog and lets the player act on it. The constructor inserts a vertical
 * task list above the offer title and, for a chain quest, a progress bar with bubbles above that
 * list, then calls refresh. refresh rebuilds the description, task rows, reward text and buttons
 * from the quest's current state. Each row button runs its work, then dismisses the dialog when
 * every task displays complete or calls refresh again. The main button starts the quest, or closes
 * an expired one, before the base class handles the click.
 */
package com.belratix.dolphin.view;

import android.content.Context;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belratix.app.R;
import com.belratix.app.model.Item;
import com.belratix.base.util.StringUtil;
import com.belratix.base.view.MessageDialogView;
import com.belratix.dolphin.model.Quest;
import com.belratix.dolphin.model.QuestManager;
import com.belratix.dolphin.model.QuestTask;
import com.belratix.dolphin.utilities.PurchaseManager;
import com.belratix.dolphin.utilities.QuestHelper;

import java.util.Arrays;

/**
 * A quest: its text, its tasks with their progress and its reward. "Start" starts a new quest; a
 * task still open can be skipped for favor points, or bought through its action where the quest
 * offers one. An expired quest is closed with its chain, optionally buying the chain's reward. A
 * quest of a chain shows the chain's progress as bubbles (QuestHelper).
 */
public class QuestAlertDialogView extends MessageDialogView {

    protected Quest quest;
    /**
     * Holds one row per task; it is emptied and refilled on each refresh so rows never pile up.
     */
    private final LinearLayout taskRows;

    public QuestAlertDialogView(Context context, Quest quest) {
        super(context);
        this.quest = quest;
        taskRows = new LinearLayout(getContext());
        taskRows.setOrientation(LinearLayout.VERTICAL);
        LinearLayout panel = (LinearLayout) findViewById(R.id.dialog_panel);
        // Inserted at the offer title's index, so the rows sit just before that title; if the
        // title is not a direct child of the panel, indexOfChild gives -1 and addView appends at
        // the end.
        panel.addView(taskRows, panel.indexOfChild(findViewById(R.id.offer_title_label)));
        if (quest.isChain()) { // a bubble a quest of the chain, those done filled
            RelativeLayout bar = new RelativeLayout(getContext());
            ImageView fill = new ImageView(getContext());
            fill.setBackgroundColor(0xFF2E8B3A);
            // A zero-width, 6-pixel-high green line centred vertically, handed to
            // QuestHelper.setBarProgress as the fill along with the bubbles layer.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(0, 6);
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            bar.addView(fill, params);
            RelativeLayout bubbles = new RelativeLayout(getContext());
            bar.addView(bubbles);
            // Inserted at the task rows' index, which pushes them down, so the bar sits directly
            // above them.
            panel.addView(bar, panel.indexOfChild(taskRows));
            QuestHelper.setBarProgress(quest.chainLength(), quest.chainPart(), fill, bubbles);
        }
        label(R.id.title_label, quest.title);
        refresh();
    }

    protected void refresh() {
        QuestManager manager = QuestManager.instance();
        boolean expired = quest.isExpired();
        // An expired quest shows its chain reward text; otherwise the intro view's "text", or null
        // when the quest has no intro view.
        String text = expired ? quest.expiredChainRewardText() : quest.introView == null ? null : quest.introView.getString("text");
        // Only an expired quest with no chain reward text falls back to the fixed message; any
        // other null text is passed to label as it is.
        label(R.id.description_label, expired && text == null ? "This quest has expired." : text);
        taskRows.removeAllViews();
        // A null task map gives no rows; indices 0 to size minus 1 go through taskAtIndex, and
        // null tasks are skipped.
        for (int i = 0; quest.tasks != null && i < quest.tasks.size(); i++) {
            final QuestTask task = quest.taskAtIndex(i);
            if (task == null) {
                continue;
            }
            LinearLayout row = new LinearLayout(getContext());
            TextView line = new TextView(getContext());
            line.setTextColor(0xFF333333);
            line.setText(task.text + "  " + (task.displayComplete() ? "done" : task.displayProgress() + "/" + task.displayTarget()));
            // Zero width with weight 1 lets the text take whatever space the buttons leave.
            row.addView(line, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            // Expired quests and completed tasks get no buttons.
            if (!expired && !task.displayComplete()) {
                final int skipCost = manager.skipCostForTask(task);
                // A cost of 0 or less gives no skip button.
                if (skipCost > 0) {
                    rowButton(row, "Skip " + skipCost + " FP", () -> {
                        // The skip happens only when PurchaseManager reports the player can afford
                        // the favor points; the quest id and task index go along with the
                        // purchase.
                        if (PurchaseManager.instance().checkIfUserCanAfford(PurchaseManager.PurchaseType.SKIP_TASK, skipCost,
                                PurchaseManager.CurrencyType.FAVORPOINTS, Arrays.asList(task.questId, task.taskIndex))) {
                            manager.skipTask(task);
                        }
                    });
                }
                // An empty action gives no button; a missing button text defaults to "Do it".
                if (task.action != null && task.action.length() > 0) {
                    rowButton(row, task.actionButtonText == null ? "Do it" : task.actionButtonText, () -> performAction(task.action));
                }
            }
            taskRows.addView(row);
        }
        label(R.id.offer_description_label, rewardText(quest));
        if (expired) {
            // The main button then closes the quest without buying the chain reward (see
            // mainButtonClicked).
            setButton("Close Quest", 0);
            int cost = quest.expiredChainRewardCost();
            // The reward button needs both a positive cost and a chain reward item.
            if (cost > 0 && quest.chainRewardItemId() != 0) {
                button(R.id.second_button, "Get Reward " + cost + " FP", () -> {
                    // Passes true to buy the chain reward, unlike the main button's false; the
                    // dialog closes only if the quest then reports completed, and otherwise stays
                    // open.
                    manager.finishExpiredQuest(quest, true);
                    if (quest.isCompleted()) {
                        dismiss();
                    }
                });
            }
        } else {
            // Any quest that is not expired, new or not, reaches startQuest from the main button.
            setButton(quest.isNew() ? "Start" : "OK", 0);
        }
    }

    /** A button of a task row; after its work the dialog shows the new state, or closes when all is done. */
    private void rowButton(LinearLayout row, String title, final Runnable work) {
        Button button = new Button(getContext());
        button.setText(title);
        // After the work, one incomplete task keeps the dialog open and rebuilds it through
        // refresh, which also replaces this button.
        button.setOnClickListener(v -> {
            work.run();
            boolean done = true;
            // Values are cast one by one, so every value in the map must be a QuestTask; the map
            // is non-null here because rows are only built from a non-null map.
            for (Object task : quest.tasks.values()) {
                done &= ((QuestTask) task).displayComplete();
            }
            if (done) {
                dismiss();
            } else {
                refresh();
            }
        });
        row.addView(button);
    }

    @Override
    public void mainButtonClicked() {
        if (quest.isExpired()) {
            QuestManager.instance().finishExpiredQuest(quest, false);
        } else {
            QuestManager.instance().startQuest(quest, true);
        }
        // The base click handling runs only after the quest manager call.
        super.mainButtonClicked();
    }

    /** "Reward: 100 coins, 10 XP, ..." for the quest's reward fields, or null when it has none. */
    public static String rewardText(Quest quest) {
        StringBuilder text = new StringBuilder();
        append(text, quest.rewardCash, " coins");
        append(text, quest.rewardExperience, " XP");
        append(text, quest.rewardFavorPoints, " favor points");
        append(text, quest.rewardFood, " food");
        // A reward item id of 0 means none; an id that loads no item is left out as well.
        Item item = quest.rewardItemId == 0 ? null : Item.loadById(quest.rewardItemId);
        if (item != null) {
            // A quantity below 1 still shows as 1, so 0 shows "1 <item name>".
            append(text, Math.max(1, quest.rewardItemQuantity), " " + item.name);
        }
        // A hidden reward gives null even when its fields are set.
        return quest.rewardHidden || text.length() == 0 ? null : "Reward: " + text;
    }

    private static void append(StringBuilder text, int amount, String unit) {
        if (amount > 0) {
            // Amounts of 0 or less add nothing; a comma goes before every part but the first.
            text.append(text.length() > 0 ? ", " : "").append(StringUtil.stringWithAmount(amount)).append(unit);
        }
    }
}
