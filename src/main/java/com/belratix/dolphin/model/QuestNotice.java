/*
 * Display notice tied to one quest that stamps the game clock time it was created; readiness is
 * left as DisplayNotice decides.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.DisplayNotice;

public class QuestNotice extends DisplayNotice {
	public Quest quest;
	public int timeCreated;

	public QuestNotice(Quest quest_) {
		this.quest = quest_;
		GameContext gcontext = GameContext.instance();
		this.timeCreated = gcontext.now();
	}

	@Override
	public boolean readyToShow() {
		return super.readyToShow();
	}
}
