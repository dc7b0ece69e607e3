/*
 * A plain holder: public fields with no checks or derived values, plus two getters that return
 * fields as stored. Nothing here validates, so readers get exactly what was put in.
 */
package com.belratix.app.model;

import com.belratix.base.StormHashMap;

import java.util.ArrayList;

/** The game's tuning values, sent by the server as "appConstants". Times are in seconds. */
public class AppConstants {
    /** The experience at which each level starts: entry 0 is level 1 (normally 0), entry 1 level 2, ... */
    public ArrayList<Integer> levelExperience;
    /** Level (decimal string) to the number of factories allowed from that level on. */
    public StormHashMap maxFactoriesSchedule;

    /**
     * The only field with an initializer, so it reads as an empty string rather than null before
     * anything is stored.
     */
    public String googleAnalyticsAccountId = "";
    /**
     * Fields without an initializer start at the Java default (0, 0f or false), so a zero may mean
     * the value was never set.
     */
    public float cameraSlope;
    public int changeEventSyncInterval;
    public int loginTimeout;
    public int adRefreshSeconds;
    public boolean showMessageCenterAtLogin;
    public int crossPromoteInterval;

    public int baseRating;
    public int maxRating;
    public int goodRating;
    public int restaurantFullRating;
    public int noFoodRating;
    public float avatarFrequency;
    public float maxAvatarFrequency;
    public int maxAvatars;
    public int avatarEatingTime;
    public int maxAvatarWaitTime;
    public float avatarStepSize;
    public boolean fastSimulationDisabled;
    public float fastSimulationMultiplier;
    public float fastItemMultiplier;

    public int maxFpSuggestion;
    public int streetCredId;
    public int expansionPermitId;
    public int fertilizeAllItemId;
    public int gatherAllAnimalsTreesItemId;
    public int gatherAllWateredBuildingItemId;
    public boolean isProratedFertilizeCost;
    public int cancelFactoryContractRefundPercentage;
    public int wallItemIdOffset;
    public int wallDecorationItemIdOffset;
    public boolean moveCurrentLevelItemsToTheFront;
    public int minLevelToMoveItemsToTheFront;

    public int minimumLevelForItemMastery;
    public int masteryPointsForPlantingItem;
    public int masteryPointsForHarvestingItem;

    public int waterActionCashBonus;
    public int waterActionExpBonus;
    public int waterActionKarmaBonus;
    public int waterHarvestCashBonus;
    public int waterHarvestExperienceBonus;
    public int waterHarvestKarmaBonus;

    public int maxEnergyLevelIncrement;
    public int defaultMaxEnergy;
    public int energyRecoveryTime;
    public int energyIncrement;

    /**
     * Like levelExperience, the list fields start as null rather than empty, and readers must
     * allow for that.
     */
    public ArrayList<Integer> hiddenQuestIds;
    public int guestbookFirstQuestId;
    public int questIntroDialogDelay;

    public String defaultAvatar;
    public ArrayList<String> mandatoryAvatarItemLocations;

    public String invitationTextBody;
    public String invitationEmailSubject;
    public String invitationEmailBody;

    public String serverImagePathRoot;
    /**
     * Like maxFactoriesSchedule, this map starts as null.
     */
    public StormHashMap uiImagePaths;
    public String itemThumbnailImagePath;
    public String itemPreviewImagePath;
    public String itemCategoryImagePath;
    public String itemImagePath;
    public String animationsImagePath;
    public String colorButtonImagePath;
    public String areaImagePath;
    public String achievementImagePath;
    public String questThumbnailImagePath;
    public String characterImagePath;
    public String defaultSoundPath;

    /**
     * Stores nothing; every field keeps its initializer or default.
     */
    public AppConstants() {
    }

    /**
     * Returns the field unchanged, with no fallback when it was never set.
     */
    public float cameraSlope() {
        return cameraSlope;
    }

    /**
     * Returns the field as stored, which is null until set.
     */
    public String characterImagePath() {
        return characterImagePath;
    }
}
