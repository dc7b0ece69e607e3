package com.belratix.app.model;

import com.belratix.base.ConfigManager;
import com.belratix.base.JsonParserJackson;
import com.belratix.base.RootGameContext;
import com.belratix.base.StormHashMap;
import com.belratix.base.util.ProductInfo;
import com.belratix.dolphin.model.Achievement;
import com.belratix.dolphin.model.CategorySlot;
import com.belratix.dolphin.model.ChangeEvent;
import com.belratix.dolphin.model.CurrentBoardType;
import com.belratix.dolphin.model.Ensemble;
import com.belratix.dolphin.model.GiftItem;
import com.belratix.dolphin.model.ItemMastery;
import com.belratix.dolphin.model.LoginInfo;
import com.belratix.dolphin.model.ProfileInfo;
import com.belratix.dolphin.model.UserAchievement;
import com.belratix.dolphin.model.UserEnsembleMastery;
import com.belratix.dolphin.model.UserInfo;
import com.belratix.dolphin.model.UserItem;
import com.belratix.dolphin.model.UserItemMastery;
import com.belratix.dolphin.utilities.ItemUpgradeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's data as the server sent it (system data, the player, the boards), merged key by key
 * from the replies' "gameData", and the queue of change events that still have to go to the
 * server. Times are in seconds.
 */
public class GameContext extends RootGameContext {
    /**
     * One shared context. The constructor is public, so other instances can exist.
     */
    private static GameContext instance;

    public String systemDataVersion;
    public String cachedSystemDataVersion;
    public HashMap<Integer, Item> items;
    public HashMap<Integer, Item> cachedItems;
    public HashMap<String, CategorySlot> categorySlots;
    public HashMap<String, CategorySlot> cachedCategorySlots;
    public StormHashMap quests;
    public StormHashMap cachedQuests;

    public AppConstants appConstants = new AppConstants();
    public StormHashMap appResources;
    public StormHashMap multiDeviceStrings;
    public StormHashMap driveStarData;
    public StormHashMap energySchedule;
    public StormHashMap contentPackages;
    public StormHashMap filesToDownload;
    /** Expansion id (decimal string) to Expansion. */
    public StormHashMap expansions;
    public HashMap<String, Achievement> achievements;
    public HashMap<String, ArrayList<ItemMastery>> itemMastery;
    public HashMap<String, GiftItem> giftItems;
    /** The collections, by id (decimal string). */
    public HashMap<String, Ensemble> ensembles;

    public UserInfo userInfo;
    public LoginInfo loginInfo;
    public String session;
    /** The board on show: the player's own, or a neighbour's while visiting. */
    public Board board;
    public ProfileInfo foreignProfileInfo;
    /** Stored items by unrotated item id (decimal string). */
    public HashMap<String, UserItem> storedItems = new HashMap<String, UserItem>();
    public HashMap<String, UserItemMastery> userItemMastery;
    public HashMap<String, UserEnsembleMastery> userEnsembleMastery;
    public UserAchievement userAchievements;
    public ArrayList<StormHashMap> groupMembers;
    public ArrayList<Object> groupInvites;
    public StormHashMap news;
    /** Notices to show after login (LimitedTimeItemNotice, AnnouncementNotice, MandatoryNotice, ...). */
    public ArrayList<Object> mandatoryNotices;
    public ArrayList<ProductInfo> androidMarketProductInfos = new ArrayList<ProductInfo>();

    public int lastSimulationTime;
    public ArrayList<ChangeEvent> changeEvents = new ArrayList<ChangeEvent>();

    private int lastChangeEventVersion;
    private CurrentBoardType boardType = CurrentBoardType.Home;
    private int lastLoginTime;
    private int lastGetAdsTime;
    /** When each game data key was last received. */
    private final HashMap<String, Integer> keyTimes = new HashMap<String, Integer>();

    public GameContext() {
    }

    public static GameContext instance() {
        if (instance == null) {
            instance = new GameContext();
            // The instance is registered in the config under "GameContext" when it is created.
            ConfigManager.instance().setValue("GameContext", instance);
        }
        return instance;
    }

    /** Sets each field named by a key of the map (maps keyed by id go through the setters). */
    public void mergeChanges(StormHashMap json) {
        // Kept to detect whether this merge replaced the item map.
        HashMap<Integer, Item> oldItems = items;
        JsonParserJackson.instance().setObjectFields(this, json);
        // A login leaves out the system data the offline cache holds: the cache stands in for it
        // before the board and the quests look items up.
        if (items == null) {
            items = cachedItems;
        }
        if (categorySlots == null) {
            categorySlots = cachedCategorySlots;
        }
        if (quests == null) {
            quests = cachedQuests;
        }
        // the upgrade chains follow the game's items (not a scratch copy's), from the login or the cache
        if (items != oldItems && this == instance) {
            ItemUpgradeHelper.instance().buildUpgradeMap();
        }
        // Every key in the reply gets the same time, which isKeyValid reads.
        int now = now();
        for (String key : json.keySet()) {
            keyTimes.put(key, now);
        }
    }

    /** Items arrive as a map keyed by the id as text. */
    public void setItems(Map<String, Object> itemsById) {
        HashMap<Integer, Item> map = new HashMap<Integer, Item>();
        for (Map.Entry<String, Object> e : itemsById.entrySet()) {
            // Values that are not Items are skipped. A key that is not a decimal integer makes
            // Integer.valueOf throw.
            if (e.getValue() instanceof Item) {
                map.put(Integer.valueOf(e.getKey()), (Item) e.getValue());
            }
        }
        // The whole map is replaced, not merged into the old one.
        items = map;
    }

    /** The first userInfo gives the player's achievement ranks; a later one may raise them. */
    public void setUserInfo(UserInfo info) {
        userInfo = info;
        // Only the first userInfo creates the ranks; later ones keep the object and only check it
        // against the server.
        if (userAchievements == null) {
            userAchievements = new UserAchievement(info.achievementRanks);
        } else {
            userAchievements.checkForServerUpdate(true);
        }
    }

    /** True when the key came from the server less than the given seconds ago. */
    public boolean isKeyValid(String key, int seconds) {
        Integer time = keyTimes.get(key);
        // An unknown key is never valid. Age must be under the limit: received at 100 with 60
        // seconds, it is valid at 159 but not at 160.
        return time != null && now() - time < seconds;
    }

    public int now() {
        // Whole seconds since the Unix epoch, truncated.
        return (int) (System.currentTimeMillis() / 1000);
    }

    public double nowAsDouble() {
        return System.currentTimeMillis() / 1000.0;
    }

    public void updateLoginTime() {
        lastLoginTime = now();
    }

    public int secondsSinceLastLogin() {
        return now() - lastLoginTime;
    }

    public void updateAdsTime() {
        lastGetAdsTime = now();
    }

    public int secondsSinceLastGetAds() {
        return now() - lastGetAdsTime;
    }

    /** Queues the event, numbering it and giving it the current time when it has none. */
    public void addChangeEvent(ChangeEvent event) {
        // Versions start at 1 and rise by one per event, and taking the queue does not reset them.
        event.version = ++lastChangeEventVersion;
        // A time of 0 means none was set. An event that already has a time keeps it.
        if (event.time == 0) {
            event.time = now();
        }
        changeEvents.add(event);
    }

    public boolean hasChangeEvents() {
        return !changeEvents.isEmpty();
    }

    public int getNumberOfChangeEvents() {
        return changeEvents.size();
    }

    /** Takes every queued event, in order, and leaves the queue empty. */
    public List<ChangeEvent> takeChangeEvents() {
        List<ChangeEvent> events = changeEvents;
        // The caller owns the returned list; events added later go into the new one.
        changeEvents = new ArrayList<ChangeEvent>();
        return events;
    }

    public HashMap<String, UserItem> storedItems() {
        // The live map, not a copy.
        return storedItems;
    }

    /** The player's achievement ranks, made from userInfo.achievementRanks on first use. */
    public UserAchievement userAchievements() {
        if (userAchievements == null) {
            // Without a userInfo, the ranks are built from null.
            userAchievements = new UserAchievement(userInfo != null ? userInfo.achievementRanks : null);
        }
        return userAchievements;
    }

    public void setBoardType(CurrentBoardType type) {
        boardType = type;
    }

    public boolean isCurrentBoardHome() {
        return boardType == CurrentBoardType.Home;
    }

    public boolean isCurrentBoardForeign() {
        return boardType == CurrentBoardType.Foreign;
    }

    public Board currentBoard() {
        return Board.currentBoard();
    }

    /** 1 on a high-end device, 0 otherwise. */
    public int isHighEndDevice() {
        // An int, not a boolean, for callers that need a number.
        return ConfigManager.instance().boolValue("IS_HIGH_END_DEVICE") ? 1 : 0;
    }
}
