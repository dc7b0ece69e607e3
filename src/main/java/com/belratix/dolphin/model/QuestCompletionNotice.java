package com.belratix.dolphin.model;

/** Tells the player that a quest is complete. */
public class QuestCompletionNotice extends QuestNotice {
    public QuestCompletionNotice(Quest quest_) {
        super(quest_);
    }
}
