/*
 * Holds one quest's configuration and derives its status from the quest manager and the game
 * clock. Quests live in GameContext.quests keyed by id string and link into trees through parentId
 * and childIds; a chain is a run of linked quests sharing chainName, measured upward through
 * parents by chainPart and downward through the first matching child by chainLength and
 * finalChainQuest. The chain reward and expiry helpers read from that final quest. Three
 * comparator singletons order quest lists, each putting guided quests ahead of others at some
 * stage and falling back to display priority and id.
 */
package com.belratix.dolphin.model;

import com.belratix.app.model.GameContext;
import com.belratix.base.ModelObject;
import com.belratix.base.StormHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class Quest extends ModelObject {
	public int questId;
	public int minLevel;
	public int releaseTime;
	public int displayPriority;
	public int externalPriority;
	
	public boolean rewardHidden;
	public int expirationTime;
	public int timeLimit;
	public String title;
	
	public int rewardCash;
	public int rewardFood;
	public int rewardExperience;
	public int rewardItemId;
	public int rewardItemQuantity;
	public int rewardFavorPoints;
	public int rewardUnlockItemId;

	public String rewardImageName;
	public int expirationRewardFavorCost;
	public String icon;
	public int parentId;
	
	public ArrayList<Integer> childIds;
	public StormHashMap introView;
	public StormHashMap detailsView;
	public StormHashMap rewardView;
	public StormHashMap expirationView;
	public StormHashMap tasks;
	public String chainName;
	
	/**
	 * Looks up the decimal string of the id; a missing map, a missing key or a non-Quest value
	 * gives null.
	 */
	public static Quest loadById(int questId_)
	{
		StormHashMap questsLoaded = GameContext.instance().quests;
		if(questsLoaded != null) {
			Object o = questsLoaded.get(Integer.toString(questId_));
			if(o != null && (o instanceof Quest)) {
				return (Quest)o;
			}
		}
		return null;
	}
	
	/**
	 * A parentId of 0 marks a root; the result follows the map's iteration order and is empty when
	 * no quests are loaded.
	 */
	public static ArrayList<Quest> rootQuests()
	{
		ArrayList<Quest> rootQuests = new ArrayList<Quest>();
		StormHashMap questsLoaded = GameContext.instance().quests;
		if(questsLoaded != null) {
			for (Object o : questsLoaded.values()) {
				if (o instanceof Quest) {
					Quest q = (Quest)o;
					if(q.parentId == 0)
					{
						rootQuests.add(q);
					}
				}
			}
		}
		
		return rootQuests;
	}
	
	public boolean equals(Object object)
	{
		// Equality uses questId only, and so does hashCode.
		return (object != null && (object instanceof Quest)) && questId == ((Quest)object).questId;
	}
	
	public int hashCode()
	{
		return questId;
	}
	
	public boolean isAutoStart ()
	{
		return (this.customType == CustomType.MasterySet);
	}
	
	/**
	 * Tasks are keyed by the decimal string of their index; null when there are no tasks or no
	 * entry.
	 */
	public QuestTask taskAtIndex(int index) {
	    return tasks == null ? null : (QuestTask)tasks.get(Integer.toString(index));
	}
	
	/**
	 * Counts how many ancestors in a row share this quest's chainName, stopping at the first
	 * missing parent or other name. For C whose parent B and grandparent A (a root) are all in
	 * chain "x", the result is 2; a quest without a chain name gives 0.
	 */
	public int chainPart() 
	{
		if(this.chainName == null || this.chainName.length() == 0) {
			return 0;
		}
		
		int level = 0;
		int parentId = this.parentId;
		
		while(parentId != 0) {
			Quest parentQuest = Quest.loadById(parentId);
			if(parentQuest == null || parentQuest.chainName == null || !parentQuest.chainName.equals(this.chainName)) {
				return level;
			}
			parentId = parentQuest.parentId;
			level++;
		}
		
		return level;
	}
	
	public int chainLength()
	{
		if(this.chainName == null || this.chainName.length() == 0)
			return 0;
		
		// Starts from this quest's 1-based position and walks down, following only the first child
		// in childIds with the same chainName at each step. For position 2 (chainPart 1) with one
		// more chained child below, the result is 3.
		int level = this.chainPart() + 1;
		
		boolean foundChild = false;
		Quest currentQuest = this;
		do {
			foundChild = false;
			if (currentQuest.childIds == null) 
				break;
			
			for (Integer childId : currentQuest.childIds) {
				Quest childQuest = Quest.loadById(childId);
				if (childQuest != null 
						&& childQuest.chainName != null 
						&& childQuest.chainName.equals(this.chainName)) {
					foundChild = true;
					currentQuest = childQuest;
					++level;
					break;
				}
			}
		} while (foundChild);
		
		return level;
	}
	
	/**
	 * Follows the same first-matching-child walk as chainLength and returns the last quest
	 * reached, which is this quest when no child matches; null only when there is no chain name.
	 */
	public Quest finalChainQuest()
	{
		Quest finalChainQuest = null;
		
		if(this.chainName == null || this.chainName.length() == 0)
			return finalChainQuest;
		
		boolean foundChild = false;
		Quest currentQuest = this;
		do {
			foundChild = false;
			if (currentQuest.childIds == null) 
				break;
			
			for (Integer childId : currentQuest.childIds) {
				Quest childQuest = Quest.loadById(childId);
				if (childQuest != null 
						&& childQuest.chainName != null 
						&& childQuest.chainName.equals(this.chainName)) {
					foundChild = true;
					currentQuest = childQuest;
					break;
				}
			}
		} while (foundChild);
		
		return currentQuest;	
	}
	
	/**
	 * These chain helpers read from finalChainQuest(), so a quest without a chain name gets null
	 * or 0.
	 */
	public String chainRewardImageName()
	{
		Quest finalChainQuest = this.finalChainQuest();
		return finalChainQuest == null ? null : finalChainQuest.rewardImageName;
	}

	public String expiredChainRewardText() {
		Quest finalChainQuest = this.finalChainQuest();
		return finalChainQuest == null || finalChainQuest.expirationView == null ? null : finalChainQuest.expirationView.getString("text");
	}
	
	public String expiredChainImage()
	{
		Quest finalChainQuest = this.finalChainQuest();
		String image = null;
		if(finalChainQuest != null)
		{
			if(finalChainQuest.expirationView != null)
				image = finalChainQuest.expirationView.getString("image");
			// Falls back to the details view image when the expiration view has none.
			if(image == null && finalChainQuest.detailsView != null)
				image = finalChainQuest.detailsView.getString("image");
		}
		return image;
	}
	
	public int chainRewardItemId()
	{
		Quest finalChainQuest = this.finalChainQuest();
		return finalChainQuest == null ? 0 : finalChainQuest.rewardItemId;
	}
	
	public int expiredChainRewardCost()
	{
		Quest finalChainQuest = this.finalChainQuest();
		return finalChainQuest == null ? 0 : finalChainQuest.expirationRewardFavorCost;
	}
	
	/**
	 * Caches the icon on first call: the details view image, else a default thumbnail. With no
	 * details view and no icon the result stays null and is checked again on each call.
	 */
	public String icon()
	{
		if(this.icon == null && this.detailsView != null) {
			String image = this.detailsView.getString("image");
			if(image != null) {
				this.icon = image;
			} else {
				this.icon = "guide_01_thumb.png";
			}
		}
		return this.icon;
	}
	
	public boolean isNew() 
	{
		// New means the quest manager has neither started nor completed it.
		return !QuestManager.instance().isQuestStarted(this) && !QuestManager.instance().isCompletedQuest(this);
	}
	
	public boolean isCompleted()
	{
		return QuestManager.instance().isCompletedQuest(this);
	}
	
	public boolean isExpired()
	{
		boolean expired = false;
		
		// An absolute expirationTime takes precedence over timeLimit; the quest counts as expired
		// once now reaches it.
		if(this.expirationTime > 0)
		{
			expired = this.expirationTime - GameContext.instance().now() > 0 ? false : true;
		}
		else if(this.timeLimit > 0)
		{
			// A timeLimit counts from the recorded start, so a quest with no start time above 0
			// does not expire this way. With timeLimit 3600 and a start at 1000, it is expired
			// from now 4600 on.
			int startedAt = QuestManager.instance().startTimeForQuest(this);
			if(startedAt > 0) {
				expired = this.timeLimit + startedAt - GameContext.instance().now() > 0 ? false : true;
			}
		}
		return expired;
	}
	
	public boolean isChain()
	{
		// A chain needs at least two linked quests with that name.
		return this.chainName != null && this.chainLength() > 1;
	}
	
	public boolean isHidden()
	{
		GameContext gcontext = GameContext.instance();
		List<Integer> hiddenQuestIds = gcontext.appConstants.hiddenQuestIds;
		return hiddenQuestIds == null ? false : hiddenQuestIds.contains(new Integer(questId));
	}

	public boolean isCostlessExpiredQuest() {
		return (isExpired() && expirationRewardFavorCost <= 0);
	}
	
	////////////
	// Custom Quests
	
	public CustomType customType;

	public enum CustomType
	{
		None,
		MasterySet,
		Tutorial,
		Guided,
		GuestBook;
		
		/**
		 * Maps an int to the constant with that ordinal, so the order the constants are declared
		 * in decides the mapping; 1 gives MasterySet, while 7 or -1 give None.
		 */
		public static CustomType valueOf (int i)
		{
			CustomType all_values[]  = values(); 
			if (i >= 0 && i < all_values.length) { 
				return all_values[i]; 
			} else { 
				return None;  
			}
		}
	}

	public boolean isCustomType()
	{
		return this.customType != null && this.customType != CustomType.None;
	}
	
	public boolean isMasterySet()
	{
		return this.customType == CustomType.MasterySet;
	}
	
	public boolean isTutorial()
	{
		return this.customType == CustomType.Tutorial;
	}
	
	public boolean isGuided()
	{
		return this.customType == CustomType.Guided;
	}
	
	public void setCustomType(String customType_)
	{
		// Parses a decimal string; a non-numeric value makes Integer.valueOf throw
		// NumberFormatException.
		this.customType = CustomType.valueOf(Integer.valueOf(customType_).intValue());
	}
	
	////////////////
	// Guest Book Quest
	public boolean isGuestbook()
	{
		return this.customType == CustomType.GuestBook;
	}
	
	public String itemIdTiedToGuestbookQuest() {
		if (this.isGuestbook()) {
			GameContext gcontext = GameContext.instance();
			// The item id is the offset from the first guestbook quest id: with that id at 5000,
			// quest 5012 gives "12"; an offset of 0 or less, or a quest that is not a guestbook
			// quest, gives null.
			int itemIdValue = questId - gcontext.appConstants.guestbookFirstQuestId;
			if (itemIdValue > 0) {
				return itemIdValue+"";
			}
		}
		return null;
	}
	
	///////////////////
	//  Cross Promo
	public boolean isCrossPromoQuest()
	{
		// True as soon as any task is an install, level-up or login binary task.
		for (Object obj : tasks.values()) {
			QuestTask aTask = (QuestTask)obj;
			if (aTask.taskType == QuestTaskType.InstallBinary || 
					aTask.taskType == QuestTaskType.LevelUpBinary || 
					aTask.taskType == QuestTaskType.LoginBinary) {
				return true;
			}
		}
		return false;
	}
	
	public boolean displaysAsNew() {
		// Cross-promo quests show as new even once started or completed.
		return this.isNew() || this.isCrossPromoQuest();
	}

	
	
	////////////
	// Comparator
	public static enum LastTouchedComparator implements Comparator<Quest>
	{
		instance;
		
		/**
		 * Order: guided quests first, then lower externalPriority, then less time since last
		 * touched, then DisplayPriorityComparator.
		 */
		public int compare(Quest o1, Quest o2)
		{
			// guided quests come first
			if (o1.isGuided() && !o2.isGuided())
				return -1;
			if (o2.isGuided() && !o1.isGuided())
				return 1;
			int extCmp = o1.externalPriority - o2.externalPriority;
			if(extCmp > 0)
				return 1;
            else if(extCmp < 0)
				return -1;
			
			// more recently touched quests come first
			GameContext gcontext = GameContext.instance();
			int now = gcontext.now();
            // within 1 hour grace time.
			final int kCacheActiveQuestThreshold = 60 * 60;
			// Elapsed times are capped at one hour, so quests untouched for longer tie here:
			// touches 600 s and 7200 s ago compare as 600 against 3600, putting the first one
			// earlier, while 2 h and 5 h both become 3600 and fall through to display priority.
			int time1 = now - QuestManager.instance().lastTouchedTimeForQuest(o1);
			if (time1 > kCacheActiveQuestThreshold) {
				time1 = kCacheActiveQuestThreshold;
			}
			int time2 = now - QuestManager.instance().lastTouchedTimeForQuest(o2);
			if (time2 > kCacheActiveQuestThreshold) {
				time2 = kCacheActiveQuestThreshold;
			}
            int elapsedCompare = time1 - time2;
            if (elapsedCompare != 0) 
				return elapsedCompare;
            
            return DisplayPriorityComparator.instance.compare(o1, o2);
		}		
	};
	
	public static enum DisplayPriorityComparator implements Comparator<Quest>
	{
		instance;
		
		public int compare(Quest o1, Quest o2)
		{
			// always show a guided quest first, regardless of priorities
			if (o1.isGuided() && !o2.isGuided())
				return -1;
			if (o2.isGuided() && !o1.isGuided())
				return 1;
			
			// Lower displayPriority sorts first; questId breaks ties so quests with equal priority
			// keep a fixed order.
			int dispPriCompare = o1.displayPriority - o2.displayPriority;
			if (dispPriCompare != 0) {
				return dispPriCompare;
			}
			return o1.questId - o2.questId;
		}
	}
	
	public static enum ExternalPriorityComparator implements Comparator<Quest>
	{
		instance;
		
		public int compare(Quest o1, Quest o2)
		{
			// Lower externalPriority comes first; unlike LastTouchedComparator, guided quests are
			// put first only after the external priorities tie.
			int extCompare = (o1.externalPriority - o2.externalPriority);
			if (extCompare != 0) {
				return extCompare;
			}
			return DisplayPriorityComparator.instance.compare(o1, o2);
		}
	}
}
