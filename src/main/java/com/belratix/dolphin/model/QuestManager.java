/*
 * Keeps one shared record of the player's quests: which are completed, which are current, and a
 * progress map keyed by quest id string that holds each started quest's start time, per-task
 * progress, custom targets, skipped task indices and tracking strings. Game events enter through
 * the public hooks, most of which funnel through incrementTasksOfType or setTasksOfType into
 * setProgress. setProgress writes the value, may queue a change event, and calls
 * tryToCompleteQuest, which defers completion to the UI thread. Completion pays the rewards and
 * calls updateCurrentQuests to open children of completed quests and eligible root quests.
 * Observers receive named notifications carrying lists of quests or tasks, and these are queued
 * while blocking is on, which is the initial state. start() must run once user info is loaded, and
 * it runs again whenever "userInfo" or "quests" data updates.
 */
package com.belratix.dolphin.model;

import android.os.Handler;

import com.belratix.app.controllers.GameController;
import com.belratix.app.controllers.helpers.TutorialParser;
import com.belratix.app.model.Board;
import com.belratix.app.model.BoardManager;
import com.belratix.app.model.Cell;
import com.belratix.app.model.GameContext;
import com.belratix.app.model.Item;
import com.belratix.base.StormApiRequestDelegate;
import com.belratix.base.StormHashMap;
import com.belratix.base.activity.CallCenter;
import com.belratix.dolphin.AppBase;
import com.belratix.dolphin.StormApi;
import com.belratix.dolphin.controllers.PostGameDataUpdateDelegate;
import com.belratix.dolphin.utilities.PurchaseManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Only one instance is created, lazily by instance(). Its constructor subscribes it to five
 * game-data names, so data reloads reach gameDataDidUpdate without further wiring.
 */
public class QuestManager implements PostGameDataUpdateDelegate {

	// OBSERVER PATTERN

	public enum SendQuestTaskChangeEvent {
		AlwaysSendQT,
		SendQTOnTaskCompletion,
		NeverSendQT
	}

	/**
	 * A notification's name is one of the constants below, and its info map holds a single entry
	 * under that same name whose value is the list of quests or tasks concerned.
	 */
	public static class Notification {

		/**
		 * Each constant serves both as the notification name and as the key of the list inside the
		 * info map that postNotificationHelper builds.
		 */
		public static final String COMPLETED_QUESTS = "completedQuests";
		public static final String UNSTARTED_QUESTS = "unstartedQuests";
		public static final String PROGRESSED_QUEST_TASKS = "progressedQuestTasks";
		public static final String EXPIRED_QUESTS = "expiredQuests";
		public static final String HIDDEN_QUESTS = "hiddenQuests";

		private String name;
		private StormHashMap  info;

		public Notification(String _name, StormHashMap _info) {
			name = _name;
			info = _info;
		}

		public StormHashMap info() {
			return info;
		}

		public String name() {
			return name;
		}
	}

	/**
	 * postNotificationHelper calls this directly on whatever thread posts the notification.
	 * Completion notifications therefore arrive on the UI thread, because delayedQuestCompletion
	 * runs there.
	 */
	public interface NotificationObserver {
		public void questManagerNotification(Notification notification);
	}

	/**
	 * refreshStats reads offense and defense from the assistant and skips both stat task types
	 * when none is installed. setActiveGuidedQuest hands the guided quest to it.
	 */
	public interface QuestManagerAssistant {
		public void startGuidedQuest(Quest quest);

		public int userStatDefense();

		public int userStatOffense();
	}

	// PUBLIC INTERFACE

	public static QuestManager instance() {
		// The first call runs the private constructor, which registers the data-update delegates,
		// so the subscriptions exist once anything has asked for the instance.
		if (instance == null) {
			instance = new QuestManager();
		}
		return instance;
	}

	public void addObserver(NotificationObserver observer) {
		// The contains check keeps each observer in the Vector at most once, so an observer gets
		// one call per posted notification.
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public void removeObserver(NotificationObserver observer) {
		observers.remove(observer);
	}

	/**
	 * Rebuilds completed quests and quest progress from the user info and replaces whatever was
	 * held in memory. It then recomputes current quests, which auto-starts some of them, asks the
	 * server for installed binaries, and schedules refreshTasks one second later.
	 */
	public void start() {
		// Load completed quests from the user info.
		ArrayList<Integer> completedQuestIds_ = GameContext.instance().userInfo.completedQuestIds;
		StormHashMap questProgressMap_ = GameContext.instance().userInfo.questProgressMap;

		// Null lists from user info are treated as empty, so a user with no saved quest data
		// starts with nothing completed or in progress.
		if (completedQuestIds_ == null) {
			completedQuestIds_ = new ArrayList<Integer>();
		}

		if (questProgressMap_ == null) {
			questProgressMap_ = new StormHashMap();
		}

		// Ids that Quest.loadById cannot resolve are dropped here and are therefore never reported
		// as completed.
		completedQuests = new HashSet<Quest>(completedQuestIds_.size());
		for (Integer questId : completedQuestIds_) {
			Quest quest = Quest.loadById(questId);
			if (quest != null) {
				completedQuests.add(quest);
			}
		}

		// Load quest progress map from the user info.
		questProgressMap = new StormHashMap();
		// Ensure that all the quests are loaded correctly from the quest progress map.
		for (String questIdString : questProgressMap_.keySet()) {
			// Progress keys are quest ids held as strings. A key that is not numeric makes
			// Integer.valueOf throw NumberFormatException, and a quest that does not load has its
			// progress left out.
			Quest quest = Quest.loadById(Integer.valueOf(questIdString));
			if (quest != null) {
				questProgressMap.put(questIdString, questProgressMap_.get(questIdString)); 
			}
		}

		// Parse all the quests so we can initialize the current set of quests.
		// Auto-start any quests that require automatic starting.
		updateCurrentQuests();

		// Must come after updateCurrentQuests: getInstalledBinaryList returns at once when
		// currentQuests holds no incomplete InstallBinary task.
		getInstalledBinaryList();

		// Delay the initial quest refresh by 1 second.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				refreshTasks();
			}
		};

		// A Handler built without an explicit Looper binds to the calling thread's Looper, so
		// start must be called on a thread that has one, such as the main thread.
		Handler handler = new Handler();
		handler.postDelayed(r, 1000);
	}

	/**
	 * Returns true while the tutorial parser reports the user in the tutorial, or while any root
	 * quest flagged as tutorial is not yet completed. The second case keeps tutorial gating on
	 * after the parser says the tutorial is over.
	 */
	private boolean isTutorialMode() {
		boolean tutorialMode = TutorialParser.instance().isUserInTutorial();
		if (tutorialMode) {
			return true;
		}
		for (Quest quest : Quest.rootQuests()) {
			if (quest.isTutorial() && !completedQuests.contains(quest)) {
				return true;
			}
		}
		// Reached only when the parser said false and no unfinished tutorial root quest was found,
		// so this always returns false.
		return tutorialMode;
	}

	public int currentQuestCount() {
		return currentQuests.size();
	}

	public HashSet<Quest> currentQuests() {
		return currentQuests;
	}

	/**
	 * A task counts as complete if it was skipped, if progress has reached the target, or if its
	 * quest is completed. The last case matters because completion removes the quest's progress
	 * entry, after which progressForTask reads 0. Example: target 10 with progress 10 is complete;
	 * after the quest completes, progress reads 0 and the task is still complete.
	 */
	public boolean isCompleteTask(QuestTask task) {
		return (isSkippedTask(task) ||
				targetForTask(task) <= progressForTask(task) || 
				isCompletedQuest(task.quest()));
	}

	public boolean isCompletedQuest(Quest quest) {
		return (completedQuests != null && completedQuests.contains(quest));
	}

	/**
	 * Follows questProgressMap → quest id → "progress" → task index. Any missing level, a null
	 * task or no map at all yields 0.
	 */
	public int progressForTask(QuestTask task) {
		if (task != null && questProgressMap != null) {
			StormHashMap questProgress = questProgressMap.getDictionary(Integer.toString(task.questId));
			if (questProgress != null) {
				StormHashMap progressMap = questProgress.getDictionary("progress");
				if (progressMap != null) {
					return progressMap.getInt(Integer.toString(task.taskIndex));
				}
			}
		}
		return 0;
	}

	/**
	 * A nonzero custom target stored under "customTargets" overrides the task's own value.
	 * Example: task.value 5 with custom target 8 gives 8, and a custom target of 0 falls back to
	 * 5. startTask writes custom targets only for neighbor tasks with a delta.
	 */
	public int targetForTask(QuestTask task) {
		if (task == null) {
			return 0;
		}

		int customTarget = 0;
		if (questProgressMap != null) {
			String questIdString = Integer.toString(task.questId);
			String taskIndexString = Integer.toString(task.taskIndex);

			StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
			if (questProgress != null) {
				StormHashMap customTargetMap = questProgress.getDictionary("customTargets");
				if (customTargetMap != null) {
					customTarget = customTargetMap.getInt(taskIndexString);
				}
			}
		}

		if (customTarget != 0) {
			return customTarget;
		}

		return task.value;
	}

	/**
	 * For each incomplete MissionFinish task, only the first criterion with a positive itemId is
	 * taken. The set merges tasks that point at the same mission.
	 */
	public HashSet<Integer> currentMissionIds() {
		HashSet<Integer> missionTasks = new HashSet<Integer>();

		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.MissionFinish);

		for (QuestTask task : tasks) {
			ArrayList<StormHashMap> taskCriteria = task.criteria;

			if (taskCriteria != null && taskCriteria.size() != 0) {
				for (StormHashMap map : taskCriteria) {
					int itemId = map.getInt("itemId");
					if (itemId > 0) {
						missionTasks.add(itemId);
						break;
					}
				}
			}
		}

		return missionTasks;
	}

	// Others call this when they notice that the quests need to be refreshed.
	public void requestRefreshingCurrentQuests() {
		// Besides rebuilding the current set, this also posts unstarted-quest and newly
		// hidden-quest notifications.
		updateCurrentQuests();
	}

	public boolean isQuestStarted(Quest quest) {
		// startQuest is the only writer of "startTime" here, so a quest counts as started only
		// once startQuest has run for it, or the saved progress loaded by start() carried a start
		// time.
		int startTime = startTimeForQuest(quest);
		return startTime > 0;
	}

	public int startTimeForQuest(Quest quest) {
		int startTime = 0;
		if (quest != null && questProgressMap != null) {
			String questIdString = Integer.toString(quest.questId);
			StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
			if (questProgress != null) {
				startTime = questProgress.getInt("startTime");
			}
		}
		return startTime;
	}

	/**
	 * Does nothing for completed quests or for quests whose start time is already set, which lets
	 * setProgress and setTracking call it on every write. On a first start it stamps the time,
	 * touches the quest, optionally queues a StartQuest event and runs startTask for each task.
	 */
	public void startQuest(Quest quest, boolean sendChangeEvent) {
		if (questProgressMap != null && quest != null && !completedQuests.contains(quest)) {
			String questIdString = Integer.toString(quest.questId);
			StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
			if (questProgress == null) {
				questProgress = new StormHashMap();
				// Created here so that callers such as setProgress find an entry when they read
				// the map again after this call.
				questProgressMap.put(questIdString, questProgress);
			}
			if (questProgress.getInt("startTime") == 0) {
				int now = GameContext.instance().now();
				// The start time is stored before startTask runs, so when startTask reaches back
				// into startQuest through updateDailyBonusCount → setProgress, the re-entered call
				// sees a nonzero time and returns at once.
				questProgress.put("startTime", now);
				touchQuest(quest);

				if (sendChangeEvent) {
					GameContext gc = GameContext.instance();
					ChangeEvent.StartQuest event = new ChangeEvent.StartQuest();
					event.time = now;
					event.questId = quest.questId;
					gc.addChangeEvent(event);
				}

				if (quest.tasks != null) {
					for (String key : quest.tasks.keySet()) {
						QuestTask value = (QuestTask) quest.tasks.get(key);
						startTask(value);
					}
				}
			}
		}
	}

	/**
	 * Adds the gained quantity to ItemGain tasks, then recounts ItemHave tasks from current
	 * holdings and refreshes the stat tasks.
	 */
	public void gainItem(Item item, int quantity) {
		incrementTasksOfType(QuestTaskType.ItemGain, item, quantity);
		haveItem(item);
		refreshStats();
	}

	/**
	 * Holdings are recounted from the board rather than reduced by quantity, so have-item progress
	 * follows the new total and can go down.
	 */
	public void loseItem(Item item, int quantity) {
		haveItem(item);
		refreshStats();
	}

	/**
	 * For each ItemHave task whose criteria match the changed item, progress becomes the sum of
	 * on-board and off-board counts of every item id matching that task. Example: 3 matching items
	 * on the board plus 2 stored gives progress 5. Completed tasks are included, since
	 * allTasksForType does not filter them.
	 */
	public void haveItem(Item item) {
		HashMap<Integer, Integer> itemCounts = BoardManager.instance().onAndOffBoardItemCounts();
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		// Rotated variants are mapped to the unrotated item so that criteria are matched against
		// one canonical item.
		item = Item.loadById(item.getUnrotatedItemId());

		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemHave);
		if (tasks.isEmpty()) {
			return;
		}

		for (QuestTask task : tasks) {
			if (task.criteriaMatchesItem(item, true)) {
				int oldProgress = progressForTask(task);

				int totalCounts = 0;
				for (Integer itemId : itemCounts.keySet()) {
					Item tempItem = Item.loadById(itemId);
					if (task.criteriaMatchesItem(tempItem, true)) {
						totalCounts += itemCounts.get(itemId);
					}
				}

				// An unchanged count skips the write, which would otherwise touch the quest and
				// re-run the completion check.
				if (totalCounts == oldProgress) {
					continue;
				}

				// Passing false means a quest that has not been started is not started by a
				// recount, and setProgress returns false when the quest has no progress entry.
				boolean updated = setProgress(totalCounts, task, false);

				// Drops are still stored, but only increases are reported to observers as
				// progress.
				if (updated && totalCounts > oldProgress) {
					if (!progressedQuestTasks.contains(task)) {
						progressedQuestTasks.add(task);
					}
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	/**
	 * Counts board cells whose unrotated item has exactly this item's id and is complete and not
	 * under construction. That single count is then applied to every OnBoardCompleteItemHave task
	 * whose criteria match the item.
	 */
	public void haveOnBoardCompleteItem(Item itemToCount) {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		itemToCount = Item.loadById(itemToCount.getUnrotatedItemId());

		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.OnBoardCompleteItemHave);

		if (tasks == null || tasks.size() == 0) {
			return;
		}

		int itemCount = 0;

		for (Cell cell : GameContext.instance().board.getCells()) {
			Item onBoardItem = Item.loadById(cell.getItem().getUnrotatedItemId());

			// Comparing ids counts only this exact item, even when a task's criteria would match
			// other items too. updateHaveOnBoardCompleteItem instead counts by the task's
			// criteria.
			if (onBoardItem.id == itemToCount.id && cell.stateIsComplete() && !cell.isUnderConstruction()) {
				itemCount++;
			}
		}

		for (QuestTask task : tasks) {
			if (task.criteriaMatchesItem(itemToCount, true)) {
				int oldProgress = progressForTask(task);

				if (itemCount == oldProgress) {
					continue;
				}

				boolean updated = setProgress(itemCount, task, false);

				// Unlike haveItem, a decrease is also reported as progress here.
				if (updated && itemCount != oldProgress && !progressedQuestTasks.contains(task)) {
					progressedQuestTasks.add(task);
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void placeItem(Item item) {
		incrementTasksOfType(QuestTaskType.ItemPlace, item, 1);
	}

	public void upgradeItem(Item item) {
		incrementTasksOfType(QuestTaskType.ItemUpgrade, item, 1);
	}

	public void startContract(Item item) {
		incrementTasksOfType(QuestTaskType.ContractStart, item, 1);
	}

	public void harvestContract(Item item) {
		// Skip only when the user is in the tutorial in FarmStory.
		if (!TutorialParser.instance().isUserInTutorial() || !AppBase.FARM_STORY()) {
			// Each harvest feeds both the plain harvest count and the unique-item harvest count.
			incrementTasksOfType(QuestTaskType.ContractHarvest, item, 1);
			harvestContractUnique(item);
		}
	}

	/**
	 * The tracking string lists harvested item ids, each preceded by a semicolon. Example: an
	 * empty tracking string and item 12 give ";12" and progress +1. Harvesting 12 again finds "12"
	 * and adds nothing, while item 7 makes ";12;7" and progress +1 again.
	 */
	public void harvestContractUnique(Item item) {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.ContractHarvestUnique);
		for (QuestTask task : tasks) {
			// Tracking for this task type is only ever written as a String by this method, which
			// makes the cast hold.
			String trackingData = (String) trackingForTask(task);
			if (trackingData == null) {
				trackingData = "";
			}

			// convert trackingData into list and search for item

			List<String> uniqueItemsHarvested = Arrays.asList(trackingData.split(";"));
			String itemId = String.valueOf(item.id);

			// if not found, increment progress
			if (!uniqueItemsHarvested.contains(itemId)) {
				// append our item
				StringBuffer trackingDataBuffer = new StringBuffer(trackingData);
				trackingDataBuffer.append(";");
				trackingDataBuffer.append(itemId);
				trackingData = trackingDataBuffer.toString();

				// Tracking is written before the increment. setTracking starts the quest first, so
				// the progress entry exists and the tracking string is not lost.
				setTracking(trackingData, task);
				if (incrementProgress(1, task) && !progressedQuestTasks.contains(task)) {
					progressedQuestTasks.add(task);
				}
			}	
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void levelUp() {
		// Level-ups can lift a quest past its minLevel gate, so the current set is rebuilt.
		updateCurrentQuests();
	}

	public void tutorialEnded() {
		updateCurrentQuests();
	}

	/**
	 * A null profile counts nothing. Watering on a neighbor's profile counts toward both
	 * WaterNeighbor and plain Water tasks.
	 */
	public void waterItem(Item item, ProfileInfo profile) {
		if (profile == null) {
			return;
		}

		if (GameContext.instance().userInfo.isNeighborProfile(profile)) {
			waterNeighborItem(item);
		}

		waterItem(item);
	}

	public void waterNeighborItem(Item item) {
		incrementTasksOfType(QuestTaskType.WaterNeighbor, item, 1);
	}

	public void waterItem(Item item) {
		incrementTasksOfType(QuestTaskType.Water, item, 1);
	}

	public void sendItem(Item item, int sentCount) {
		if (item == null) {
			return;
		}

		// The whole sent count is added in one step, so sending 3 items adds 3 to matching tasks.
		incrementTasksOfType(QuestTaskType.GiftSend, item, sentCount);
	}

	public void receiveItem(Item item) {
		if (item == null) {
			return;
		}

		incrementTasksOfType(QuestTaskType.GiftReceive, item, 1);
	}

	public void requestItem(Item item) {
		if (item == null) {
			return;
		}

		incrementTasksOfType(QuestTaskType.GiftRequest, item, 1);
	}

	public void updateGiftQuests() {
		// Changes no progress. It only re-checks completion for started quests that have GiftSend
		// tasks, after user data has been reloaded.
		tryToCompleteQuestsOfType(QuestTaskType.GiftSend);
	}
	
	public void updateUserNameQuests() {
	    tryToCompleteQuestsOfType(QuestTaskType.UserHaveName);
	}
	
	public void updateS8IdQuests() {
	    tryToCompleteQuestsOfType(QuestTaskType.UserHaveS8Id);
	}

	public void fertilizeItem(Item item) {
		if (item != null) {
			incrementTasksOfType(QuestTaskType.Fertilize, item, 1);
		}
	}

	public void spendCash(int cash, Item item) {
		if (item != null) {
			// Progress grows by the amount spent rather than by one per purchase.
			incrementTasksOfType(QuestTaskType.SpendItems, item, cash);
		}
	}

	public void changeAvatarItem(Item item) {
		if (item != null) {
			incrementTasksOfType(QuestTaskType.AvatarChange, item, 1);
		}
	}

	/**
	 * Completes a task by paying cash. After PurchaseManager approves, progress is set to the cash
	 * amount, a QuestTask event is always queued, and the cash is deducted. Nothing is deducted if
	 * setProgress refuses, for example for an expired quest.
	 */
	public void spendCash(int cash, int questId, int taskIndex) {
		Quest quest = Quest.loadById(questId);
		if (quest != null) {
			QuestTask task = quest.taskAtIndex(taskIndex);
			if (task != null) {
				PurchaseManager purchaseManager = PurchaseManager.instance();
				
				ArrayList<Integer> questAndTaskTypeList = new ArrayList<Integer>();
				questAndTaskTypeList.add(task.questId);
				questAndTaskTypeList.add(task.taskType.value());
				
				boolean success = purchaseManager.checkIfUserCanAfford(PurchaseManager.PurchaseType.COMPLETE_QUEST_TASK, cash, PurchaseManager.CurrencyType.CASH, questAndTaskTypeList);
						
				if (success && setProgress(cash, task, true, SendQuestTaskChangeEvent.AlwaysSendQT)) {
					// Pending cached quantity changes are flushed first when the payment exceeds
					// cash minus the cached delta. Example: paying 100 with cash 150 and a cached
					// delta of 80 gives 100 > 70, so the flush runs before the subtraction.
					if (cash > (GameContext.instance().userInfo.cash - BoardManager.instance().cachedCashDelta())) {
						BoardManager.instance().flushCachedQuantityChanges();
					}
					GameContext.instance().userInfo.cash -= cash;

					ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
					progressedQuestTasks.add(task);

					postNotificationWithProgressedQuestTasks(progressedQuestTasks);
				}
			}
		}
	}

	/**
	 * Closes out an expired quest. Unless the quest is costless, it may first buy the chain reward
	 * with favor points, then records the event, marks the quest and the rest of its chain as
	 * completed, and drops their progress. The expired notification and the refresh run in every
	 * case.
	 */
	public void finishExpiredQuest(Quest quest, boolean buyReward) {
		if (quest == null) {
			return;
		}

		// don't do anything if it's one of the costless expired quests
		if (!quest.isCostlessExpiredQuest()) {
			// handle the favor point side of the transaction, if applicable
			if (buyReward) {
				int questExpiredChainRewardCost = quest.expiredChainRewardCost();
				
				PurchaseManager purchaseManager = PurchaseManager.instance();
						
				ArrayList<Integer> questAndChainList = new ArrayList<Integer>();
				questAndChainList.add(quest.questId);
				questAndChainList.add(quest.chainRewardItemId());
				
				// Check if user can afford the item/quest/chain purchase
				boolean success = purchaseManager.checkIfUserCanAfford(PurchaseManager.PurchaseType.FINISH_EXPIRED_QUEST, questExpiredChainRewardCost, PurchaseManager.CurrencyType.FAVORPOINTS, questAndChainList);
				
				// A failed affordability check leaves without recording an event, posting a
				// notification or refreshing quests.
				if (!success) return;

				GameContext.instance().userInfo.adjustFavorAmount(questExpiredChainRewardCost);

				// Get the reward item for the quest and add one to the user's items
				Item item = Item.loadById(quest.chainRewardItemId());

				if (item != null) {
					// Stored items are keyed by the unrotated item id as a string. An existing
					// stack gains one, otherwise a new stack of one is created.
					HashMap<String, UserItem> userItems = GameContext.instance().storedItems();

					int unrotatedItemId = item.getUnrotatedItemId();
					UserItem ui = userItems.get(Integer.toString(unrotatedItemId));

					if (ui != null) {
						ui.count++;
						ui.lastStoredTime = GameContext.instance().now();
					} else {
						ui = new UserItem();
						ui.itemId = unrotatedItemId;
						ui.count = 1;
						ui.giftName = "";
						ui.lastStoredTime = GameContext.instance().now();
						userItems.put(Integer.toString(unrotatedItemId), ui);
					}
				}
			}

			// record the event
			GameContext gc = GameContext.instance();
			ChangeEvent.FinishExpiredQuest event = new ChangeEvent.FinishExpiredQuest();
			event.time = gc.now();
			event.questId = quest.questId;
			event.buyReward = buyReward;
			gc.addChangeEvent(event);

			// remove the expired quest from the current quests
			String questIdString = Integer.toString(quest.questId);
			questProgressMap.remove(questIdString);
			completedQuests.add(quest);
			currentQuests.remove(quest);
					
			// Make all of the child quests in the same chain complete, if necessary
			if (quest.chainName != null) {
				boolean foundMatchingChild = true;
				Quest currentQuest = quest;

				while (foundMatchingChild) {
					foundMatchingChild = false;

					if (currentQuest.childIds != null) {
						for (Integer childId : currentQuest.childIds) {
							Quest childQuest = Quest.loadById(childId);

							if (childQuest != null && quest.chainName.equals(childQuest.chainName)) {
								foundMatchingChild = true;
								currentQuest = childQuest;
									
								// Remove the chained quest from the current quests
								questIdString = Integer.toString(currentQuest.questId);
								questProgressMap.remove(questIdString);
								completedQuests.add(currentQuest);
								currentQuests.remove(currentQuest);
									
								break;
							}
						}
					}
				}
			}
		}

		// Notify observers that the quest expired
		ArrayList<Quest> expiredQuests = new ArrayList<Quest>();
		expiredQuests.add(quest);
		// Posted even for costless expired quests, which skip all state changes above.
		postNotificationWithExpiredQuests(expiredQuests);

		// Update the current quests list to account for the changes made here
		updateCurrentQuests();
	}

	/**
	 * Passing false means only already started quests count invites. Each invite adds one and
	 * always queues a QuestTask event.
	 */
	public void inviteNeighbor() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.NeighborInvite);
		for (QuestTask task : tasks) {
			int progress = progressForTask(task);
			progress++;
			if (setProgress(progress, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void haveNeighbors() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		if (GameContext.instance().userInfo == null) {
			return;
		}

		// groupSize includes the player, so one is subtracted. Example: groupSize 4 means 3
		// neighbors.
		int currentNeighborCount = GameContext.instance().userInfo.groupSize - 1;

		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.NeighborHave);
		if (tasks == null) {
			return;
		}

		for (QuestTask task : tasks) {
			int oldProgress = progressForTask(task);
			if (currentNeighborCount == oldProgress) {
				continue;
			}

			boolean updated = setProgress(currentNeighborCount, task, false, SendQuestTaskChangeEvent.AlwaysSendQT);

			if (updated && currentNeighborCount > oldProgress && !progressedQuestTasks.contains(task)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void haveCitizen(Item item, int level) {
	}

	/**
	 * Only the part before the first "/" identifies the neighbor. Example: "123/abc" becomes
	 * "123", so repeat visits to the same profile count once per task, tracked with the same
	 * semicolon list as harvestContractUnique.
	 */
	public void visitNeighbor(String profileIdLong) {
		if (profileIdLong == null) {
			return;
		}

		String profileId = profileIdLong.split("/")[0];
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.VisitNeighbor);
		for (QuestTask task : tasks) {
			String trackingData = (String) trackingForTask(task);
			if (trackingData == null) {
				trackingData = "";
			}
			
			// search for profile id in array
			String[] visitedNeighbors = trackingData.split(";");
			
			
			// if not found, increment progress
			if (!Arrays.asList(visitedNeighbors).contains(profileId)) {
				// append our profile id
				trackingData = trackingData + ";" + profileId;

				setTracking(trackingData, task);
				if (incrementProgress(1, task) && !progressedQuestTasks.contains(task)) {
					progressedQuestTasks.add(task);
				}				
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void visitCommunity() {
		incrementTasksOfType(QuestTaskType.VisitCommunity, null, 1);
	}

	public void visitProfile(ProfileInfo profile) {
		if (GameContext.instance().userInfo.isNeighborProfile(profile)) {
			visitNeighbor(profile.profileId);
		} else {
			visitCommunity();
		}
	}

	/**
	 * Recomputes every state-derived task type from current game data, then user info with XP and
	 * stats. It finishes with a completion sweep that catches quests whose tasks were already
	 * satisfied without any new progress write. start() schedules it one second after loading.
	 */
	public void refreshTasks() {
		updateCitizensAlreadyOnBoard();

		updateHaveOnBoardCompleteItem();
		havePopulation();
		haveNeighbors();
		haveExpansion();
		updateHaveItem();
		updateHaveCitizen();

		autoCompleteUpgradeQuests();

		updateInstalledBinaries();
		refreshUserInfo();

		checkForCurrentQuestCompletion();
	}

	public void updateHaveCitizen() {
	}

	// Call the below method when a citizen has achieved a new level.
	public void updateCitizenAtLevel(int level, Item item) {
		haveCitizen(item, level);
		refreshStats();
	}
	
	/**
	 * A null item counts for every incomplete CitizenCompleteEvolution task. Otherwise the task's
	 * criteria must match both the item and the level reached.
	 */
	public void completeEvolution(Item item, int level) {
	    ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
	    
	    if (item != null) {
            item = Item.loadById(item.getUnrotatedItemId());
        }

        ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.CitizenCompleteEvolution);
        for (QuestTask task : tasks) {
            if (item == null || task.criteriaMatchesItem(item, level)) {
                if (incrementProgress(1, task)) {
                    progressedQuestTasks.add(task);
                }
            }
        }
        
        postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void installAssistant(QuestManagerAssistant assistant_) {
		// Replaces any earlier assistant. Only one is held.
		assistant = assistant_;
	} 

	@Override
	public void gameDataDidUpdate(String updatedDataName) {
		if (updatedDataName.equals("userInfo") || updatedDataName.equals("quests")) {
			start();
			updateGiftQuests();
			updateUserNameQuests();
			updateS8IdQuests();
		} else if (updatedDataName.equals("groupMembers")) {
			haveNeighbors();
		} else if (updatedDataName.equals("storedItems")) {
			updateHaveItem();
		} else if (updatedDataName.equals("appConstants")) {
			updateCurrentQuests();
		}
	}

	// CREATION/DESTRUCTION

	private QuestManager() {

		// Register for notifications of data updates.
		GameController.instance().registerPostGameDataUpdateDelegate("groupMembers", this);
		// These five names are exactly the ones gameDataDidUpdate handles.
		GameController.instance().registerPostGameDataUpdateDelegate("userInfo", this);
		GameController.instance().registerPostGameDataUpdateDelegate("storedItems", this);
		GameController.instance().registerPostGameDataUpdateDelegate("quests", this);
		GameController.instance().registerPostGameDataUpdateDelegate("appConstants", this);

	}

	// PRIVATE HELPERS

	private void touchQuest(Quest quest) {
		lastTouchedTimeByQuestId.put(Integer.toString(quest.questId), 
				GameContext.instance().now());
	}

	public int lastTouchedTimeForQuest(Quest quest) {
		return lastTouchedTimeByQuestId.getInt(Integer.toString(quest.questId));
	}

	/**
	 * Records the task's new absolute progress value, not the change since the last write.
	 */
	private void sendChangeEventForTask(QuestTask task, int value) {
		GameContext gc = GameContext.instance();

		ChangeEvent.QuestTask event = new ChangeEvent.QuestTask();
		event.time = gc.now();
		event.value = value;
		event.questId = task.questId;
		event.taskIndex = task.taskIndex;
		event.taskType = task.taskType.value();

		gc.addChangeEvent(event);
	}

	/**
	 * Cost scales with the work left. With a positive delta it is skipCost × remaining ÷ delta,
	 * capped at skipCost; otherwise skipCost × remaining ÷ target. Examples with skipCost 30,
	 * target 10, progress 4: delta 3 gives 60, capped to 30; delta 0 gives 18. Progress 8 with
	 * delta 5 gives 12. Complete tasks return 0 first, so the target division only runs while
	 * progress is below the target.
	 */
	public int skipCostForTask(QuestTask task) {
		if (task.skipCost <= 0 || isCompleteTask(task)) {
			return 0;
		}
		int progress = progressForTask(task);
		int target = targetForTask(task);

		double adjustedCost;
		if (task.delta > 0) {
			adjustedCost = task.skipCost * ((double)(target - progress) / task.delta);
			if (adjustedCost > task.skipCost) {
				adjustedCost = task.skipCost;
			}
		} else {
			adjustedCost = task.skipCost * ((double)(target - progress) / target);
		}
		// Math.ceil rounds any fraction up. Example: 30 × 3 ÷ 7 ≈ 12.9 becomes 13.
		return (int)Math.ceil(adjustedCost);
	}

	public boolean isSkippedTask(QuestTask task) {
		if (questProgressMap != null) {
			StormHashMap questProgress = questProgressMap.getDictionary(Integer.toString(task.questId));
			if (questProgress != null) {
				// Holds the task indices that were skipped. The int taskIndex is boxed for the
				// contains check.
				ArrayList<Integer> skippedTasks = (ArrayList<Integer>) questProgress.getArray("skippedTasks");
				if (skippedTasks != null) {
					return skippedTasks.contains(task.taskIndex);
				}
			}
		}
		return false;
	}

	public boolean canSkipTask(QuestTask task) {
		int skipCost = skipCostForTask(task);
		// Requires a positive cost that the favor balance covers. A cost of 0 also covers complete
		// tasks and tasks without a skip price.
		return (skipCost > 0 && skipCost <= GameContext.instance().userInfo.favorAmount && !isCompleteTask(task));
	}

	/**
	 * Queues a SkipQuestTask event, adjusts favor, and appends the task index to the quest's
	 * skippedTasks list. It then notifies and checks completion. The quest is not started here: a
	 * missing entry is created without a start time, which still satisfies
	 * delayedQuestCompletion's entry check.
	 */
	public void skipTask(QuestTask task) {
		if (!canSkipTask(task)) {
			return;
		}

		int skipCost = skipCostForTask(task);

		GameContext gc = GameContext.instance();

		ChangeEvent.SkipQuestTask event = new ChangeEvent.SkipQuestTask();
		event.time = gc.now();
		event.questId = task.questId;
		event.taskIndex = task.taskIndex;
		event.skipCost = skipCost;

		gc.addChangeEvent(event);
		gc.userInfo.adjustFavorAmount(skipCost);

		String questIdString = Integer.toString(task.questId);
		StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
		if (questProgress == null) {
			questProgress = new StormHashMap();
			questProgressMap.put(questIdString, questProgress);
		}
		ArrayList<Integer> skippedTasks = (ArrayList<Integer>) questProgress.getArray("skippedTasks");
		if (skippedTasks == null) {
			skippedTasks = new ArrayList<Integer>();
			questProgress.put("skippedTasks", skippedTasks);
		}
		skippedTasks.add(task.taskIndex);

		touchQuest(task.quest());

		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		progressedQuestTasks.add(task);
		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
		tryToCompleteQuest(task.quest());
	}

	/**
	 * Rebuilds the current set from scratch. It includes children of completed quests that are not
	 * completed, pass the level gate and pass the tutorial gate, plus root quests that pass the
	 * same checks. Auto-start quests are started. Other quests that just appeared, newly unhidden
	 * quests and newly hidden ones are reported afterwards.
	 */
	private void updateCurrentQuests() {
		ArrayList<Quest> unstartedQuests = new ArrayList<Quest>();
		// The previous set is copied before currentQuests is replaced, so that newly appearing
		// quests can be told apart from ones already shown.
		HashSet<Quest> oldCurrentQuests = new HashSet<Quest>(currentQuests);

		ArrayList<Integer> oldHiddenQuestIds = hiddenQuestIds;

		currentQuests = new HashSet<Quest>();

		List<Integer> appConstantsHiddenQuestIds = GameContext.instance().appConstants.hiddenQuestIds;
		if (appConstantsHiddenQuestIds != null) {
			hiddenQuestIds = new ArrayList<Integer>(appConstantsHiddenQuestIds);			
		} else {
			hiddenQuestIds = new ArrayList<Integer>();
		}

		// Are we in tutorial mode?
		boolean tutorialMode = isTutorialMode();

		// Scan through the children of the completed quests and add current quests. Also, auto-start the quests if they are of the type that
		// require auto-starting.
		for (Quest completedQuest : completedQuests) {
			if (completedQuest == null || completedQuest.childIds == null) {
				continue;
			}
			for (Integer integer : completedQuest.childIds) {
				Quest childQuest = Quest.loadById(integer);
				if (childQuest == null) {
					continue;
				}
				// With no user info the level is treated as 0, so children with any positive
				// minLevel stay out.
				int userLevel = 0;
				if (GameContext.instance().userInfo != null) {
					userLevel = GameContext.instance().userInfo.getLevel();
				}
				if (completedQuests.contains(childQuest) || 
						childQuest.minLevel > userLevel || 
						(tutorialMode && !childQuest.isTutorial())) {
					continue;
				}
				currentQuests.add(childQuest);
				if (childQuest.isAutoStart()) {
					startQuest(childQuest, true);
				} else if (!oldCurrentQuests.contains(childQuest) || childQuest.isNew()) {
					// this is a newly unstarted childQuest of a completed parent
					unstartedQuests.add(childQuest);
				}
			}
		}

		// now let's find all the new root quests that should be available
		for (Quest rootQuest : Quest.rootQuests()) {
			// In tutorial mode root quests may also be guided ones, while children must be
			// tutorial quests.
			if (completedQuests.contains(rootQuest) || 
					rootQuest.minLevel > GameContext.instance().userInfo.getLevel() ||
					(tutorialMode && !rootQuest.isTutorial() && !rootQuest.isGuided())) {
				continue;
			}
			currentQuests.add(rootQuest);
			if (rootQuest.isAutoStart()) {
				startQuest(rootQuest, true);
			} else if (!oldCurrentQuests.contains(rootQuest)) {
				// this is a new root quest
				unstartedQuests.add(rootQuest);
			}
		}

		// are any hidden quests now unhidden?
		if (oldHiddenQuestIds != null) {
			// An id that was hidden before and is absent from the new list is reported as
			// unstarted, whether or not the quest is in currentQuests.
			for (Integer questId : oldHiddenQuestIds) {
				if (hiddenQuestIds.contains(questId)) {
					continue;
				}
				Quest unHiddenQuest = Quest.loadById(questId);
				if (unHiddenQuest != null && !unstartedQuests.contains(unHiddenQuest)) {
					// this quest is newly un-hidden
					unstartedQuests.add(unHiddenQuest);
				}
			}
		}

		ArrayList<Quest> newlyHiddenQuests = new ArrayList<Quest>();
		if (hiddenQuestIds != null) {
			// keep track of any new hidden quests
			for (Integer questId : hiddenQuestIds) {
				// if this quest is not in the old hidden array, then this is a new hidden quest
				if (oldHiddenQuestIds == null || !oldHiddenQuestIds.contains(questId)){
					Quest hiddenQuest = Quest.loadById(questId);
					if (hiddenQuest != null && !newlyHiddenQuests.contains(hiddenQuest)) {
						// notify observers that this quest is now hidden
						newlyHiddenQuests.add(hiddenQuest);
					}
				}
			}
		}

		// notify that there are new quests
		postNotificationWithUnstartedQuests(unstartedQuests);
		postNotificationWithHiddenQuests(newlyHiddenQuests);
	}

	private void checkForCurrentQuestCompletion() {
		// Iterates a copy because completion can remove quests from currentQuests and reassign it
		// while the loop is still running.
		for (Quest quest : new HashSet<Quest>(currentQuests)) {
			if (!quest.isNew() && !quest.isExpired()) {
				tryToCompleteQuest(quest);
			}
		}
	}

	/**
	 * Schedules completion once every task reads as complete; a quest with no tasks qualifies at
	 * once. The real work is deferred, and delayedQuestCompletion re-checks its guards, so
	 * repeated scheduling for the same quest completes it only once.
	 */
	private void tryToCompleteQuest(Quest quest) {
		// Have any more of the quest's tasks not been completed? If so, we aren't done.
		for (String taskIndex : quest.tasks.keySet()) {
			QuestTask task = (QuestTask) quest.tasks.get(taskIndex);
			if (!isCompleteTask(task)) {
				return;
			}
		}

		// give quest reward and show quest completed dialog on the UI thread
		class DelayedQuestCompletionRunnable implements Runnable {
			Quest quest;

			DelayedQuestCompletionRunnable(Quest quest_) {
				quest = quest_;
			}

			@Override
			public void run() {
				delayedQuestCompletion(quest);
			}
		}
		AppBase.runOnUiThread(new DelayedQuestCompletionRunnable(quest));
	}

	private void delayedQuestCompletion(Quest quest) {
		// Guards: not already completed, not expired, still current, and holding a progress entry.
		// A quest whose tasks are satisfied but that has no progress entry is therefore not
		// completed.
		if (!isCompletedQuest(quest) && !quest.isExpired()) {
			if (currentQuests == null || !currentQuests.contains(quest)) {
				return;
			}

			String questIdString = Integer.toString(quest.questId);
			if (questProgressMap == null || !questProgressMap.containsKey(questIdString)) {
				return;
			}

			// remove the completed quest from the current quests
			questProgressMap.remove(questIdString);
			completedQuests.add(quest);
			currentQuests.remove(quest);

			// Cash the prize
			UserInfo user = GameContext.instance().userInfo;
			user.cash += quest.rewardCash;
			user.setExperience(user.experience + quest.rewardExperience);
			user.favorAmount += quest.rewardFavorPoints;
			user.food += quest.rewardFood;

			if (quest.rewardItemId != 0) {
				// A reward quantity of 0 or less still stores one item.
				int quantity = Math.max(1, quest.rewardItemQuantity);
				BoardManager.instance().storeItem(quest.rewardItemId, quantity);
			}

			if (quest.rewardUnlockItemId != 0) {
				Item item = Item.loadById(quest.rewardUnlockItemId);
				if (item != null && !item.isUnlocked()) {
					item.forceUnlock();
				}
			}

			// record the event
			GameContext gc = GameContext.instance();
			ChangeEvent.QuestCompleted event = new ChangeEvent.QuestCompleted();
			event.time = gc.now();
			event.questId = quest.questId;
			gc.addChangeEvent(event);

			// notify so they can present a dialog
			ArrayList<Quest> notificationQuests = new ArrayList<Quest>();
			notificationQuests.add(quest);

			postNotificationWithCompletedQuests(notificationQuests);

			// if this was the active guided quest then set the active guided quest to null
			if (activeGuidedQuest() == quest) {
				setActiveGuidedQuest(null);
				CallCenter.getGameActivity().hideHint();
			}

			// Activate the next set of current quests.
			updateCurrentQuests();
		}
	}

	public void expandBlock() {
		// The null argument resolves to the Item overload, because an int parameter cannot take
		// null, so every incomplete ExpandBlock task is incremented.
		incrementTasksOfType(QuestTaskType.ExpandBlock, null, 1);
	}

	/**
	 * Used when the board has no further expansion. Every ExpandBlock task, including completed
	 * ones, is set straight to its target, but only for quests that are already started.
	 */
	private void autoCompleteBlockExpansionQuests() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ExpandBlock);
		if (tasks == null || tasks.size() == 0) {
			return;
		}

		for (QuestTask task : tasks) {
			int target = targetForTask(task);
			if (setProgress(target, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void updateDailyBonusCount() {
		// Progress is the absolute daily bonus count. Passing true starts the quest, and startTask
		// calls this when a DailyBonus task starts.
		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.DailyBonus);
		for (QuestTask task : tasks) {
			setProgress(GameContext.instance().userInfo.dailyBonusCount, task, true, SendQuestTaskChangeEvent.AlwaysSendQT);
		}
	}

	/**
	 * The first criterion's "category" picks an index into ratings. An index past the end gives 0,
	 * and float ratings are truncated. Example: ratings [3.7, 5.2] with category 1 gives progress
	 * 5. No change event is queued.
	 */
	public void updateBoardRating(List<Float> ratings) {
		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.StatRating);
		for (QuestTask task : tasks) {
			int ratingCategory = 0;

			if (task != null && task.criteria != null && task.criteria.size() > 0) {
				StormHashMap firstCriteria = task.criteria.get(0);
				if (firstCriteria != null) {
					ratingCategory = firstCriteria.getInt("category");
				}
			}

			int categoryValue = 0;
			if (ratingCategory < ratings.size()) {
				categoryValue = ratings.get(ratingCategory).intValue();
			}

			setProgress(categoryValue, task, true, SendQuestTaskChangeEvent.NeverSendQT);
		}
	}

	public void fightRob(int victimLevel) {
		incrementTasksOfType(QuestTaskType.FightRob, victimLevel);
	}

	public void fightVictory(int victimLevel) {
		incrementTasksOfType(QuestTaskType.FightVictory, victimLevel);
	}

	/**
	 * A fight counts only when the victim is at least task.delta levels above the player. Example:
	 * player level 10 and delta 2 need a victim of level 12 or higher.
	 */
	public void incrementTasksOfType(QuestTaskType taskType, int victimLevel) {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		int userLevel = GameContext.instance().userInfo.getLevel();

		ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
		for (QuestTask task : tasks) {
			// the victim must be at least task.delta levels above the user
			int targetLevel = userLevel + task.delta;
			if (victimLevel >= targetLevel && incrementProgress(1, task)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void startMission(int missionId) {
		incrementTasksOfType(QuestTaskType.MissionStart, missionId, 1);
	}

	public void finishMission(int missionId) {
		incrementTasksOfType(QuestTaskType.MissionFinish, missionId, 1);
	}

	/**
	 * Distinguished from the Item overload by its int parameter: it matches tasks by mission id
	 * instead of by item criteria.
	 */
	public void incrementTasksOfType(QuestTaskType taskType, int missionId, int value) {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
		for (QuestTask task : tasks) {
			if (task.criteriaMatchesMissionId(missionId) && incrementProgress(value, task)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	/**
	 * Writes an absolute value to matching incomplete tasks and skips tasks already at that value.
	 * A null item matches every task of the type.
	 */
	private void setTasksOfType(QuestTaskType taskType, Item optionalItem, int value, boolean startQuestIfNeeded) {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		// Don't count rotated versions of the same item, make them all one
		if (optionalItem != null) {
			optionalItem = Item.loadById(optionalItem.getUnrotatedItemId());
		}

		ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);
		for (QuestTask task : tasks) {
			if (optionalItem != null && !task.criteriaMatchesItem(optionalItem, false)) {
				continue;
			}

			int oldProgress = progressForTask(task);
			if (oldProgress != value && setProgress(value, task, startQuestIfNeeded)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	/**
	 * Scans only current quests and skips tasks already complete, so finished tasks receive no
	 * further increments.
	 */
	private ArrayList<QuestTask> incompleteTasksForType(QuestTaskType type) {
		ArrayList<QuestTask> tasksForType = new ArrayList<QuestTask>();

		for (Quest quest : currentQuests) {
			for (Object value : quest.tasks.values()) {
				QuestTask task = (QuestTask) value;
				if (task.taskType == type && !isCompleteTask(task)) {
					tasksForType.add(task);
				}
			}
		}
		return tasksForType;
	}

	/**
	 * Unlike incompleteTasksForType, this keeps completed tasks, so that recount methods can lower
	 * or re-apply progress on them.
	 */
	private ArrayList<QuestTask> allTasksForType(QuestTaskType type) {
		ArrayList<QuestTask> tasksForType = new ArrayList<QuestTask>();

		for (Quest quest : currentQuests) {
			for (String taskIndex : quest.tasks.keySet()) {
				QuestTask task = (QuestTask) quest.tasks.get(taskIndex);
				if (task.taskType == type) {
					tasksForType.add(task);
				}
			}
		}
		return tasksForType;
	}

	private void setTracking(Object tracking, QuestTask task) {
		// Starting the quest first ensures a progress entry exists; without one the tracking write
		// below is skipped.
		startQuest(task.quest(), false);

		String questIdString = Integer.toString(task.questId);
		String taskIndexString = Integer.toString(task.taskIndex);
		if (questProgressMap != null) {
			StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
			if (questProgress != null) {
				StormHashMap trackingMap = questProgress.getDictionary("tracking");
				if (trackingMap == null) {
					trackingMap = new StormHashMap();
					questProgress.put("tracking", trackingMap);
				}
				trackingMap.put(taskIndexString, tracking);
			}
		}
	}

	private Object trackingForTask(QuestTask task) {
		if (questProgressMap != null) {
			StormHashMap questProgress = questProgressMap.getDictionary(Integer.toString(task.questId));
			if (questProgress != null) {
				StormHashMap progressTracking = questProgress.getDictionary("tracking");
				if (progressTracking != null) {
					return progressTracking.get(Integer.toString(task.taskIndex));
				}
			}
		}

		return null;
	}

	/**
	 * Reads and adds. Example: progress 3 plus delta 2 stores 5. It goes through the overload that
	 * starts the quest and queues no change event.
	 */
	private boolean incrementProgress(int delta, QuestTask task) {
		int totalProgress = delta + progressForTask(task);
		return setProgress(totalProgress, task);
	}

	private boolean setProgress(int progress, QuestTask task) {
		return setProgress(progress, task, true);
	}

	private boolean setProgress(int progress, QuestTask task, boolean startQuestIfNeeded) {
		return setProgress(progress, task, startQuestIfNeeded, SendQuestTaskChangeEvent.NeverSendQT);
	}

	/**
	 * Returns false for a null or expired quest, or when startQuestIfNeeded is false and the quest
	 * has no entry, which keeps recounts from starting quests. A true result means the value was
	 * written, not that it grew. Each write touches the quest and re-checks completion.
	 */
	private boolean setProgress(int progress, QuestTask task, boolean startQuestIfNeeded, SendQuestTaskChangeEvent sendQuestTaskEvent) {
		if (task == null || task.quest() == null || task.quest().isExpired()) {
			return false;
		}

		if (questProgressMap == null) {
			return false;
		}

		String questIdString = Integer.toString(task.questId);
		String taskIndexString = Integer.toString(task.taskIndex);

		StormHashMap questProgress = questProgressMap.getDictionary(questIdString);

		if (startQuestIfNeeded) {
			startQuest(task.quest(), false);
			// Re-read because startQuest may have just created the entry. For a completed quest
			// startQuest does nothing, the entry stays null and false is returned.
			questProgress = questProgressMap.getDictionary(questIdString);
		} else if (questProgress == null) {
			return false;
		}

		if (questProgress != null) {
			touchQuest(task.quest());

			StormHashMap progressMap = questProgress.getDictionary("progress");
			if (progressMap == null) {
				progressMap = new StormHashMap();
				questProgress.put("progress", progressMap);
			}
			progressMap.put(taskIndexString, progress);

			switch (sendQuestTaskEvent) {
			case AlwaysSendQT:
				sendChangeEventForTask(task, progress);
				break;
			case SendQTOnTaskCompletion:
				// Checked after the write, so a write that reaches the target queues the event.
				if (isCompleteTask(task)) {
					sendChangeEventForTask(task, progress);
				}
				break;
			default:
				break;
			}

			tryToCompleteQuest(task.quest());

			return true;
		}

		return false;
	}

	private void startTask(QuestTask task) {
		// Neighbor tasks with a delta record a custom target relative to the current neighbor count.
		if (questProgressMap == null || task == null || task.taskType == null) {
			return;
		}

		switch (task.taskType) {
		case NeighborInvite:
		case NeighborHave:
			// A delta of 0 keeps the task's own value as its target.
			if (task.delta == 0) {
				return;
			}
			String questIdString = Integer.toString(task.questId);
			String taskIndexString = Integer.toString(task.taskIndex);

			StormHashMap questProgress = questProgressMap.getDictionary(questIdString);

			// startQuest creates this entry before it calls startTask, which ensures questProgress
			// is non-null here.
			StormHashMap customTargets = questProgress.getDictionary("customTargets");
			if (customTargets == null) {
				customTargets = new StormHashMap();
				questProgress.put("customTargets", customTargets);
			}

			// The target is fixed relative to the neighbor count at start time. Example: groupSize
			// 5 means 4 neighbors, and delta 3 stores a custom target of 7.
			int currentNeighborCount = GameContext.instance().userInfo.groupSize - 1;
			int targetNeighborCount = currentNeighborCount + task.delta;
			customTargets.put(taskIndexString, targetNeighborCount);

			return;
		case DailyBonus:
			// Fills in the current daily bonus count as soon as the task starts.
			updateDailyBonusCount();
		default:
			return;
		}
	}

	/**
	 * Adds value to every incomplete task of the type whose criteria match the item, and matches
	 * all of them when the item is null. It both posts the progressed tasks and returns them.
	 */
	private ArrayList<QuestTask> incrementTasksOfType(QuestTaskType taskType, Item optionalItem, int value) {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		// Don't count rotated versions of the same item, make them all one
		if (optionalItem != null) {
			optionalItem = Item.loadById(optionalItem.getUnrotatedItemId());
		}

		ArrayList<QuestTask> tasks = incompleteTasksForType(taskType);

		for (QuestTask task : tasks) {
			if (optionalItem == null || task.criteriaMatchesItem(optionalItem, false)) {
				// if this quest gets updated
				if (incrementProgress(value, task)) { 
					progressedQuestTasks.add(task);
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
		return progressedQuestTasks;
	}

	/**
	 * Sets stat tasks to the assistant's current offense and defense values, only in quests
	 * already started. Every write queues an event, and only increases are reported.
	 */
	private void refreshStats() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		if (assistant != null) {
			int offense = assistant.userStatOffense();

			Iterator<QuestTask> iterator = incompleteTasksForType(QuestTaskType.StatOffense).iterator();
			while (iterator.hasNext()) {
				QuestTask task = iterator.next();
				int oldOffense = progressForTask(task);

				if (setProgress(offense, task, false, SendQuestTaskChangeEvent.AlwaysSendQT) && offense > oldOffense) {
					progressedQuestTasks.add(task);
				}
			}
			int defense = assistant.userStatDefense();

			iterator = incompleteTasksForType(QuestTaskType.StatDefense).iterator();
			while (iterator.hasNext()) {
				QuestTask task = iterator.next();
				int oldDefense = progressForTask(task);

				if (setProgress(defense, task, false, SendQuestTaskChangeEvent.AlwaysSendQT) && defense > oldDefense) {
					progressedQuestTasks.add(task);
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void refreshUserInfo() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		UserInfo user;
		boolean hasStorm8Id;
		boolean hasUserName;
		boolean connectedToFacebook;

		// Storm8Id
		user = GameContext.instance().userInfo;
		// Any non-empty account name satisfies UserHaveS8Id tasks by setting their progress to 1.
		hasStorm8Id = (user.accountName != null && user.accountName.length() > 0);

		if (hasStorm8Id) {
			for (QuestTask task : incompleteTasksForType(QuestTaskType.UserHaveS8Id)) {
				if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
					progressedQuestTasks.add(task);
				}
			}
		}

		// UserName
		hasUserName = (user.name != null && user.name.length() > 0);

		if (hasUserName) {
			for (QuestTask task : incompleteTasksForType(QuestTaskType.UserHaveName)) {
				if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
					progressedQuestTasks.add(task);
				}
			}
		}

		// Facebook connect state
		connectedToFacebook = true;  // TODO : Placeholder -- need code to take facebook into account.

		if (connectedToFacebook) {
			for (QuestTask task : incompleteTasksForType(QuestTaskType.UserFbConnect)) {
				if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
					progressedQuestTasks.add(task);
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);

		haveUserXP();
		refreshStats();
	}

	private void haveUserXP() {
		// Progress is the player's total experience, applied only to quests already started.
		setTasksOfType(QuestTaskType.UserHaveXP, null, GameContext.instance().userInfo.experience, false);
	}

	private void havePopulation() {
		if (GameContext.instance().userInfo == null) { return; }

		// Progress is the current population, applied only to started quests, and skipped entirely
		// when no user info is loaded.
		setTasksOfType(QuestTaskType.PopulationHave, null, GameContext.instance().userInfo.population, false);
	}

	/**
	 * Runs only on the player's home board. An Expand task names an expand-board item whose
	 * rewardValue and rewardValue2 are the width and height to reach. Example: a 20×20 item is
	 * satisfied by a 24×20 board, and the task is set to 1.
	 */
	public void haveExpansion() {
		if (GameContext.instance().isCurrentBoardHome() == false) {
			return;
		}

		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		Board board = GameContext.instance().board;
		
		if (board.nextExpansion() == null) {
		    // Since we have all of the expansions already, we can immediately auto complete block expansion quests. There's no reason to check the actual board!
		    autoCompleteBlockExpansionQuests();
		}

		int width = board.width;
		int height = board.height;
		
		ArrayList<QuestTask> tasks = incompleteTasksForType(QuestTaskType.Expand);
		for (QuestTask task : tasks) {
		    // Assumes each Expand task has at least one criterion.
		    int itemId = task.criteria.get(0).getInt("itemId");
			Item item = Item.loadById(itemId);
			if (item != null && item.rewardType == Item.ITEM_REWARD_TYPE_EXPAND_BOARD) {
				int targetWidth = item.rewardValue;
				int targetHeight = item.rewardValue2;

				if (width >= targetWidth && height >= targetHeight) {
					if (setProgress(1, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
						progressedQuestTasks.add(task);
					}
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public HashSet<Quest> currentQuestsWithCustomType(Quest.CustomType type) {
		HashSet<Quest> result = new HashSet<Quest>();
		for (Quest quest : currentQuests) {
			if (quest.customType == type) {
				result.add(quest);
			}
		}
		return result;
	}

	public HashSet<Quest> completedQuestsWithCustomType(Quest.CustomType type) {
		HashSet<Quest> result = new HashSet<Quest>();
		for (Quest quest : completedQuests) {
			if (quest.customType == type) {
				result.add(quest);
			}
		}
		return result;
	}

	/**
	 * Completed quests are added after current ones, so for the same id the completed entry is the
	 * one kept.
	 */
	public HashMap<String, Quest> allQuestsWithCustomType(Quest.CustomType type) {
		HashSet<Quest> _currentQuests = currentQuestsWithCustomType(type);
		HashSet<Quest> _completedQuests = completedQuestsWithCustomType(type);

		HashMap<String, Quest> allQuestsDictionary = new HashMap<String, Quest>();

		for (Quest quest : _currentQuests) {
			allQuestsDictionary.put(String.valueOf(quest.questId), quest);
		}
		for (Quest quest : _completedQuests) {
			allQuestsDictionary.put(String.valueOf(quest.questId), quest);
		}

		return allQuestsDictionary;
	}

	public void collectMicroTappable() {
		incrementTasksOfType(QuestTaskType.CollectMicrotappable, null, 1);
	}

	public void gainCitizen(Item item) {
		incrementTasksOfType(QuestTaskType.CitizenGain, item, 1);
	}

	public void movedCitizenTo(Item item) {
		incrementTasksOfType(QuestTaskType.CitizenMove, item, 1);
	}

	private void movedSpecificCitizenToFunRoom(Item item) {
		incrementTasksOfType(QuestTaskType.SpecificCitizenToFunRoom, item, 1);
	}

	public void feedAnimal(Item item) {
		incrementTasksOfType(QuestTaskType.AnimalFeed, item, 1);
	}

	public void startBreeding(Item childItem) {
		if (childItem != null) {
			incrementTasksOfType(QuestTaskType.AnimalBreedStart, childItem, 1);
		}
	}

	public void finishBreeding(Item childItem) {
		if (childItem != null) {
			incrementTasksOfType(QuestTaskType.AnimalBreedFinish, childItem, 1);
			// Also counts as gaining the child, which adds to ItemGain tasks and recounts ItemHave
			// tasks.
			this.gainItem(childItem, 1);
		}
	}

	public void startCrossbreeding(Item childItem) {
		if (childItem != null) {
			incrementTasksOfType(QuestTaskType.AnimalCrossbreedStart, childItem, 1);
		}
	}

	public void finishCrossbreeding(Item childItem) {
		if (childItem != null) {
			incrementTasksOfType(QuestTaskType.AnimalCrossbreedFinish, childItem, 1);
			// As with breeding, the child is also counted as a gained item.
			this.gainItem(childItem, 1);
		}
	}

	/**
	 * For each OnBoardCompleteItemHave task, including completed ones, counts complete cells not
	 * under construction whose item matches the task's criteria. Only changed counts are written,
	 * and only for started quests.
	 */
	private void updateHaveOnBoardCompleteItem() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.OnBoardCompleteItemHave);
		if (tasks == null || tasks.size() == 0) {
			return;
		}

		for (QuestTask task : tasks) {
			int taskProgress = 0;
			for (Cell cell : GameContext.instance().board.getCells()) {
				Item onBoardItem = Item.loadById(cell.getItem().getUnrotatedItemId());
				if (cell.stateIsComplete() && cell.isUnderConstruction() == false) {
					if (task.criteriaMatchesItem(onBoardItem, true)) {
						taskProgress++;
					}
				}
			}

			int oldProgress = progressForTask(task);
			if (taskProgress == oldProgress)  {
				continue;
			}

			boolean updated = setProgress(taskProgress, task, false);

			if (updated && taskProgress != oldProgress && !progressedQuestTasks.contains(task)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	/**
	 * Recounts ItemHave and GiftReceive tasks from owned item totals, on and off the board.
	 * Breeding tasks are then satisfied by ownership alone.
	 */
	public void updateHaveItem() {
		HashMap<Integer, Integer> itemCounts = BoardManager.instance().onAndOffBoardItemCounts();
		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemHave);
		ArrayList<QuestTask> giftTasks = allTasksForType(QuestTaskType.GiftReceive);
		tasks.addAll(giftTasks);
		if (tasks.isEmpty()) {
			return;
		}

		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		for (QuestTask task : tasks) {
			int oldProgress = progressForTask(task);

			int totalCount = 0;
			for (Integer itemId : itemCounts.keySet()) {
				Item tempItem = Item.loadById(itemId);
				if (task.criteriaMatchesItem(tempItem, true)) {
					totalCount += itemCounts.get(itemId);
				}
			}

			if (totalCount == oldProgress) {
				continue;
			}

			// A QuestTask event is queued only when the recount makes the task complete.
			boolean updated = setProgress(totalCount, task, false, SendQuestTaskChangeEvent.SendQTOnTaskCompletion);

			if (updated && totalCount > oldProgress && !progressedQuestTasks.contains(task)) {
				progressedQuestTasks.add(task);
			}
		}

		/*
		 * Breeding tasks are completed once enough of the child animal is owned:
		 * at least 4 for breeding, at least 2 for crossbreeding.
		 */
		ArrayList<QuestTask> breedingTasks = new ArrayList<QuestTask>();
		breedingTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalBreedStart));
		breedingTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalBreedFinish));
		breedingTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalCrossbreedStart));
		breedingTasks.addAll(incompleteTasksForType(QuestTaskType.AnimalCrossbreedFinish));
		for (QuestTask task : breedingTasks) {
			boolean crossbreed = (task.taskType == QuestTaskType.AnimalCrossbreedStart || task.taskType == QuestTaskType.AnimalCrossbreedFinish);

			if (task.criteria != null && task.criteria.size() == 1) {
				int childId = task.criteria.get(0).getInt("itemId");

				if (childId > 0 && itemCounts.get(childId) != null) {
					int childCount = itemCounts.get(childId);

					// Breeding needs at least 4 of the child, crossbreeding at least 2. Example: 3
					// children satisfy a crossbreed task but skip a breed task.
					if ((childCount < 4) && (!crossbreed || childCount < 2)) {
						continue;
					}
					
					int target = targetForTask(task);
					// Jumps straight to the target rather than to the child count.
					boolean updated = setProgress(target, task, false, SendQuestTaskChangeEvent.SendQTOnTaskCompletion);

                    if (updated) {
                        progressedQuestTasks.add(task);
                    } 
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	private void updateInstalledBinaries() {
		ArrayList<QuestTask> installTasks = incompleteTasksForType(QuestTaskType.InstallBinary);
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();
		for (QuestTask task : installTasks) {
			// task.value is both the binary id looked for and the target. Setting progress to it
			// completes the task, since no custom target is written for this type.
			if (installedBinaries != null && installedBinaries.contains(task.value)) {
			    boolean updated = setProgress(task.value, task, false, SendQuestTaskChangeEvent.AlwaysSendQT);
				if (updated) {
				    progressedQuestTasks.add(task);
				}
			}
		}
		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	/**
	 * Asks the server only while an incomplete InstallBinary task is current. The reply arrives
	 * later through the delegate and updates the tasks then.
	 */
	public void getInstalledBinaryList() {
		ArrayList<QuestTask> incompleteTasks = incompleteTasksForType(QuestTaskType.InstallBinary);
		if (incompleteTasks == null || incompleteTasks.size() <= 0) {
			return;
		}

		StormApi.instance().getInstalledBinaryList(new StormApiRequestDelegate() {
			@Override
			public void apiCalledWithResult(StormHashMap callResult) {
				didReceiveInstalledBinaryList(callResult);				
			}
		});
	}

	private void didReceiveInstalledBinaryList(StormHashMap result) {
		// Replaces the previous list, and updateInstalledBinaries reads it on every refresh.
		installedBinaries = (List<Integer>) result.getArray("ids");
		updateInstalledBinaries();
	}

	/**
	 * Changes no progress. It re-checks completion for every quest holding a task of the type,
	 * skipping expired quests and quests without a progress entry.
	 */
	public void tryToCompleteQuestsOfType(QuestTaskType type) {
		ArrayList<QuestTask> tasks = allTasksForType(type);
		if (tasks.isEmpty()) {
			return;
		}

		for (QuestTask task : tasks) {
			if (task.quest() == null || task.quest().isExpired()) {
				continue;
			}

			String questIdString = Integer.toString(task.questId);

			StormHashMap questProgress = questProgressMap.getDictionary(questIdString);
			if (questProgress != null){
				tryToCompleteQuest(task.quest());
			}
		}
	}

	/**
	 * An ItemUpgrade task whose first criterion names an animal with no further upgrade available
	 * is set straight to its target.
	 */
	private void autoCompleteUpgradeQuests() {
		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.ItemUpgrade);
		if (tasks == null || tasks.size() == 0) {
			return;
		}

		for (QuestTask task : tasks) {
			if (task == null || task.criteria == null || task.criteria.size() == 0) {
				continue;
			}

			int itemId = task.criteria.get(0).getInt("itemId");

			if (itemId <= 0) {
				continue;
			}

			Item item = Item.loadById(itemId);
			if (item == null || !item.isAnimal()) {
				continue;
			}

			if (!item.isItemUpgradeAvailable()) {
			    int target = targetForTask(task);
				if (setProgress(target, task, false, SendQuestTaskChangeEvent.AlwaysSendQT)) {
					progressedQuestTasks.add(task);
				}
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	/**
	 * A CitizenGain task gets progress 1 when any criterion item has a family of 2 or more, and an
	 * AnimalBreedFinish task when it has 3 or more. Otherwise progress is 0, which is stored even
	 * when it lowers earlier progress.
	 */
	public void updateCitizensAlreadyOnBoard() {
		HashMap<String, Integer> maxFamilySizes = BoardManager.instance().numberOfCitizensForEachCitizenType();
		if (maxFamilySizes == null || maxFamilySizes.size() <= 0) {
			return;
		}

		ArrayList<QuestTask> tasks = allTasksForType(QuestTaskType.CitizenGain);
		if (tasks == null) {
			tasks = new ArrayList<QuestTask>();
		}
		ArrayList<QuestTask> tasksTemp = allTasksForType(QuestTaskType.AnimalBreedFinish);
		if (tasksTemp != null) {
			tasks.addAll(tasksTemp);
		}
		if (tasks == null || tasks.size() == 0) {
			return;
		}

		ArrayList<QuestTask> progressedQuestTasks = new ArrayList<QuestTask>();

		for (QuestTask task : tasks) {
			int oldProgress = progressForTask(task);
			int newProgress = 0;
			for (StormHashMap map : task.criteria) {
				String itemStr = String.valueOf(map.getInt("itemId"));
				int familySize = maxFamilySizes.get(itemStr);
				if ((familySize >= 2 && task.taskType == QuestTaskType.CitizenGain) || 
						(familySize >= 3 && task.taskType == QuestTaskType.AnimalBreedFinish)) {
					newProgress = 1;
					break;
				}
			}

			if (newProgress == oldProgress) {
				continue;
			}

			boolean updated = setProgress(newProgress, task, false, SendQuestTaskChangeEvent.NeverSendQT);

			if (updated && !progressedQuestTasks.contains(task)) {
				progressedQuestTasks.add(task);
			}
		}

		postNotificationWithProgressedQuestTasks(progressedQuestTasks);
	}

	public void clearFoliage(Item item) {
		incrementTasksOfType(QuestTaskType.ClearFoliage, item, 1);
	}

	// SEND NOTIFICATION TO THE DELEGATE

	private void postNotificationWithProgressedQuestTasks(ArrayList<QuestTask> progressedQuestTasks) {
		// skip tasks whose quest is already completed
		ArrayList<Object> filteredArray = new ArrayList<Object>(progressedQuestTasks.size());
		for (QuestTask questTask : progressedQuestTasks) {
			if (!completedQuests.contains(questTask.quest())) {
				filteredArray.add(questTask);
			}
		}
		postNotificationHelper(Notification.PROGRESSED_QUEST_TASKS, filteredArray);
	}

	private void postNotificationWithUnstartedQuests(ArrayList<Quest> unstartedQuests) {
		postNotificationHelper(Notification.UNSTARTED_QUESTS, unstartedQuests);
	}

	private void postNotificationWithCompletedQuests(ArrayList<Quest> completedQuests_) {
		postNotificationHelper(Notification.COMPLETED_QUESTS, completedQuests_);
	}

	private void postNotificationWithExpiredQuests(ArrayList<Quest> expiredQuests) {
		postNotificationHelper(Notification.EXPIRED_QUESTS, expiredQuests);
	}

	private void postNotificationWithHiddenQuests(ArrayList<Quest> hiddenQuests) {
		postNotificationHelper(Notification.HIDDEN_QUESTS, hiddenQuests);
	}

	private void postNotificationHelper(String name, ArrayList<?> array) {
		// Empty lists are never posted or queued.
		if (array.isEmpty()) {
			return;
		}

		// While blocked, items are merged into a per-name queue without duplicates, so a task that
		// progresses twice appears once when the queue is flushed.
		if (blockNotifications) {
			if (queuedNotification == null) {
				queuedNotification = new StormHashMap();
			}

			ArrayList<Object> queuedItems = (ArrayList<Object>) queuedNotification.getArray(name);

			if (queuedItems == null) {
				queuedItems = new ArrayList<Object>();
				queuedNotification.put(name, queuedItems);
			}

			for (Object item : array) {
				if (!queuedItems.contains(item)) {
					queuedItems.add(item);
				}
			}

			return;
		}

		StormHashMap data = new StormHashMap();
		data.put(name, array);

		// A loop over a copy of the Vector lets an observer remove itself without a concurrent
		// modification error or the next observer being skipped.
		for (NotificationObserver observer : new ArrayList<NotificationObserver>(observers)) {
			// Each observer gets its own Notification, but all of them wrap the same data map.
			observer.questManagerNotification(new Notification(name, data));
		}
	}

	// HIDING AND SHOWING NOTIFICATIONS

	public void setBlockNotifications(boolean blockNotifications_) {
		// Unblocking flushes each queued name once, in key-set order. Because the flag is already
		// false, the helper posts the items rather than queuing them again, and the queue is then
		// dropped.
		blockNotifications = blockNotifications_;

		// if we just unblocked notifications, then process the notifications waiting in the queue
		if (blockNotifications == false && queuedNotification != null) {
			for (String name : queuedNotification.keySet()) {
				ArrayList<?> queuedItems = (ArrayList<?>) queuedNotification.getArray(name);
				postNotificationHelper(name, queuedItems);
			}
			queuedNotification = null;
		}
	}

	// MEMBER VARIABLES

	private static QuestManager instance;
	/**
	 * Copied before each notification loop, so observers may add or remove themselves while being
	 * notified.
	 */
	private Vector<NotificationObserver> observers = new Vector<NotificationObserver>();
	private QuestManagerAssistant assistant;
	/**
	 * Replaced with a fresh copy of the app constants' list on each updateCurrentQuests. The
	 * previous list is kept only long enough to diff against.
	 */
	public ArrayList<Integer> hiddenQuestIds;

	/**
	 * Starts out true, so nothing reaches observers until setBlockNotifications(false) is called.
	 * Until then everything is queued.
	 */
	private boolean blockNotifications = true;
	private StormHashMap queuedNotification;  // dictionary from notification name -> list of queued items
	private Quest activeGuidedQuest;

	/**
	 * Rebuilt as a new set by every updateCurrentQuests, so callers holding the set returned by
	 * currentQuests() keep the old one.
	 */
	private HashSet<Quest> currentQuests = new HashSet<Quest>();
	private List<Integer> installedBinaries;
	
	/**
	 * Replaced by start() and added to on completion or expiry, and never shrinks in between.
	 */
	public HashSet<Quest> completedQuests = new HashSet<Quest>();

	/**
	 * With an assistant installed, a non-null quest is handed to it and null hides the hint.
	 * Without an assistant the quest is only stored.
	 */
	public void setActiveGuidedQuest(Quest activeGuidedQuest_) {
		this.activeGuidedQuest = activeGuidedQuest_;

		if (assistant != null) {
			if (this.activeGuidedQuest != null) {
				assistant.startGuidedQuest(this.activeGuidedQuest);
			} else {
				CallCenter.getGameActivity().hideHint();
			}
		}
	}

	public Quest activeGuidedQuest() {
		return activeGuidedQuest;
	}

	/**
	 * Quest id string → map with "startTime", "progress" (task index → value), "customTargets",
	 * "skippedTasks" and "tracking". An entry is removed when its quest completes or is finished
	 * as expired.
	 */
	private StormHashMap questProgressMap = new StormHashMap();
	/**
	 * Quest id string → time of the latest write, as stamped by touchQuest.
	 */
	private StormHashMap lastTouchedTimeByQuestId = new StormHashMap();
}
