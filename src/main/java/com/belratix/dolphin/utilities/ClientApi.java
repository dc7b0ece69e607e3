/*
 * Lazy singleton that changes user settings in the game context. It first records each change as a
 * UserInfo change event stamped with the context's current time, then updates the stored value.
 */
package com.belratix.dolphin.utilities;

import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.GameContext;
import com.belratix.dolphin.model.ChangeEvent;

public class ClientApi {
	/**
	 * Singleton methods
	 */
	public static ClientApi instance() {
		if (null == instance) {
			instance = new ClientApi();
		}
		return instance;
	}
	static ClientApi instance = null;

	/**
	 * Records an event on every call, even when the value does not change, storing the flag as "1"
	 * or "0".
	 */
	public void setUserInfo(boolean set, String setting) {
		// record the change and set the game context value
		ChangeEvent.UserInfo event = new ChangeEvent.UserInfo();
		event.time = GameContext.instance().now();
		event.setting = setting;
		event.value = set == true ? "1" : "0";
		GameContext.instance().addChangeEvent(event);
		GameContext.instance().userInfo.setValue(setting, set);       
}
	
	public void setTutorialState(int state) { 
	    final GameContext gcontext = GameContext.instance();
	
	    // Returning early for an unchanged state avoids a duplicate event and UI update.
	    if (gcontext.userInfo.tutorialState == state) {
	        return;
	    }
	    
	    // record the change and set the game context value
	    ChangeEvent.UserInfo event = new ChangeEvent.UserInfo();
	    event.time = gcontext.now();
	    event.setting = "tutorialState";
	    // The state is stored as its decimal text, e.g. 3 becomes "3".
	    event.value = new Integer(state).toString();
	    gcontext.addChangeEvent(event);
	    gcontext.userInfo.tutorialState = state;    
	    
	    // update the UI if needed
        TutorialParser.instance().updateTutorialUI();
    }	
}
