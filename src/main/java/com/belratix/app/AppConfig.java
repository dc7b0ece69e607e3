package com.belratix.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** This game's settings: the JSON type names of its model classes and the activity lists. */
public class AppConfig {
    /** The store the build is made for; an "amazon" build registers for ADM push. */
    public static final String MARKET_SOURCE = "google";

    /**
     * The game server's address. The system property "server.url" changes it; tests and the
     * start command point it at the server stand-in on this machine.
     */
    public static String serverUrl = System.getProperty("server.url", "http://127.0.0.1:8765");

    /** JSON "type" names to the model classes the parser builds. */
    public static final Map<String, Class> nameClassMap = new HashMap<String, Class>();

    static {
        // Every class here must have a simple name no other entry shares, across all packages. On
        // a duplicate, the later entry silently replaces the earlier one in nameClassMap.
        Class[] modelClasses = {
            com.belratix.app.model.AppConstants.class,
            com.belratix.app.model.Board.class,
            com.belratix.app.model.Item.class,
            com.belratix.base.AnnouncementNotice.class,
            com.belratix.base.MandatoryNotice.class,
            com.belratix.base.promotion.model.PromotionAdDialog.class,
            com.belratix.base.promotion.model.PromotionAdMenuItem.class,
            com.belratix.base.util.ProductInfo.class,
            com.belratix.dolphin.model.Achievement.class,
            com.belratix.dolphin.model.AchievementRank.class,
            com.belratix.dolphin.model.CategorySlot.class,
            com.belratix.dolphin.model.Ensemble.class,
            com.belratix.dolphin.model.EnsembleMastery.class,
            com.belratix.dolphin.model.Expansion.class,
            com.belratix.dolphin.model.GiftItem.class,
            com.belratix.dolphin.model.GiftSaleNotice.class,
            com.belratix.dolphin.model.ItemMastery.class,
            com.belratix.dolphin.model.LimitedTimeItemNotice.class,
            com.belratix.dolphin.model.LoginInfo.class,
            com.belratix.dolphin.model.ProfileInfo.class,
            com.belratix.dolphin.model.Quest.class,
            com.belratix.dolphin.model.QuestTask.class,
            com.belratix.dolphin.model.ReceivedGiftItem.class,
            com.belratix.dolphin.model.SaleNotice.class,
            com.belratix.dolphin.model.UserEnsembleMastery.class,
            com.belratix.dolphin.model.UserInfo.class,
            com.belratix.dolphin.model.UserItem.class,
            com.belratix.dolphin.model.UserItemMastery.class,
            com.belratix.dolphin.model.WallFeature.class,
            com.belratix.dolphin.promotion.model.PromotionAdAvatar.class,
            com.belratix.dolphin.promotion.model.PromotionAdBillboard.class,
        };
        // Each class is registered under its simple name, the "type" its JSON objects carry.
        for (Class c : modelClasses) {
            // The JSON "type" is the bare class name, for example "Board" or "UserInfo". Renaming
            // or moving a listed class to a clashing name changes which class the parser builds
            // for that type.
            nameClassMap.put(c.getSimpleName(), c);
        }
    }

    /** Activities that show the dialogs of the current page instead of their own. */
    public static final Collection<String> activitiesThatGrabDialogs = new ArrayList<String>();

    /** Activities whose drawables are released when they close. */
    public static final Collection<String> activitiesThatClearDrawables = new ArrayList<String>();
}
