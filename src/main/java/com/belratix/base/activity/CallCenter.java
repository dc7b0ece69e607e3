package com.belratix.base.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.belratix.app.activity.GameActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Knows the game screen, the activity of each page name, and the values handed to the next page.
 * A page name is the simple name of an activity in the game's activity packages;
 * "XViewController" and "XController" name the page "XActivity". The gift recipient pages
 * ("GiftRecipientActivity", "DailyGiftSuggestionRecipientActivity") are GiftActivity, which takes
 * the values handed to the page name the intent carries as "page".
 */
public class CallCenter {
    private static final String[] PAGE_PACKAGES = {"com.belratix.app.activity.", "com.belratix.dolphin.activity."};

    private static GameActivity gameActivity;
    /**
     * Keyed by page name, then by value name. An entry stays until the page takes it.
     */
    private static final Map<String, Map<String, Object>> pageValues = new HashMap<String, Map<String, Object>>();

    public static GameActivity getGameActivity() {
        return gameActivity;
    }

    public static void setGameActivity(GameActivity activity) {
        gameActivity = activity;
    }

    /** Hands a value to the page, which takes it with get. */
    public static void set(String page, String key, Object value) {
        Map<String, Object> values = pageValues.get(page);
        if (values == null) {
            values = new HashMap<String, Object>();
            pageValues.put(page, values);
        }
        values.put(key, value);
    }

    /** Takes the value handed to the page under key (null when none); it is handed over once. */
    @SuppressWarnings("unchecked")
    public static <T> T get(String page, String key) {
        Map<String, Object> values = pageValues.get(page);
        // The value is removed, so a second get of the same key returns null.
        return values == null ? null : (T) values.remove(key);
    }

    /**
     * An intent for the page's activity, or null when the page has no activity. "Page.section"
     * opens the page on that section: the section is handed to the page as currentSection.
     */
    public static Intent getActivityIntent(Context context, String page) {
        // A limit of 2 keeps any later dots in the section: "Shop.a.b" gives the section "a.b".
        String[] pageAndSection = page.split("\\.", 2);
        // Only the trailing suffix changes: "ShopViewController" and "ShopController" both become
        // "ShopActivity".
        String name = pageAndSection[0].replaceFirst("(View)?Controller$", "Activity");
        if (pageAndSection.length > 1) {
            set(name, "currentSection", pageAndSection[1]);
        }
        String activity = name.replaceFirst("^(DailyGiftSuggestion|Gift)Recipient", "Gift");
        // The packages are tried in order, and the first Activity found wins.
        for (String pkg : PAGE_PACKAGES) {
            try {
                Class<?> c = Class.forName(pkg + activity);
                if (Activity.class.isAssignableFrom(c)) {
                    // The page extra makes the shared activity read the values handed to this page
                    // name instead of its own.
                    return activity.equals(name) ? new Intent(context, c) : new Intent(context, c).putExtra("page", name);
                }
            } catch (ClassNotFoundException e) {
                // not in this package
            }
        }
        return null;
    }
}
