/*
 * Quest notice that is ready only when the base check passes, the configured intro delay has
 * passed since its creation, and the quest is not hidden.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;

public class QuestIntroNotice extends QuestNotice {
	public QuestIntroNotice(Quest quest_) {
		super(quest_);
	}
	
	@Override
	public boolean readyToShow() {
		GameContext gcontext = GameContext.instance();
		int showTime = this.timeCreated + gcontext.appConstants.questIntroDialogDelay;
		return super.readyToShow() && showTime < gcontext.now() && !quest.isHidden();
	}
}
