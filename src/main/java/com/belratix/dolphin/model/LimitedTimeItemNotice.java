/*
 * Display notice for a limited-time item. It is always ready when the item costs no favor.
 * Otherwise it needs enough favor or a ready store, a non-foreign board, and the parent's
 * readiness check.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.DisplayNotice;
import com.belratix.base.util.StoreManager;

public class LimitedTimeItemNotice extends DisplayNotice {

	public int itemId;
	public int expiredTime;
	public String details;
	
	public boolean readyToShow() {
		boolean ok = false;
		Item item = Item.loadById(itemId);
		
		if (item.favorCost == 0)
			ok = true;
		else if ((GameContext.instance().userInfo.favorAmount >= item.favorCost || StoreManager.instance().readyForTransaction())
				&& !GameContext.instance().isCurrentBoardForeign())
			ok = super.readyToShow();
		
		return ok;
	}
}
