package com.belratix.base;

import java.util.HashMap;
import java.util.List;

/**
 * The map that every server reply and JSON object becomes. Typed getters read a missing or
 * unreadable number as 0, a missing flag as false, and a missing string, map or list as null.
 */
public class StormHashMap extends HashMap<String, Object> {

    /** A shared empty map that callers compare by identity; nothing is put into it. */
    public static final StormHashMap EMPTY_MAP = new StormHashMap();

    public StormHashMap() {
        super();
    }

    /** The value under key, typed as the caller expects it. */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) super.get(key);
    }

    public int getInt(String key) {
        // Narrowing keeps the low 32 bits, so a value past the int range wraps: 4294967297 reads
        // as 1.
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            // true reads as 1 and false as 0.
            return ((Boolean) v) ? 1 : 0;
        }
        if (v instanceof String) {
            try {
                // Parsed as a double and truncated toward zero: "2.9" gives 2, "1e3" gives 1000,
                // and "NaN" gives 0.
                return (long) Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public float getFloat(String key) {
        return (float) getDouble(key);
    }

    public double getDouble(String key) {
        Object v = get(key);
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof String) {
            try {
                return Double.parseDouble((String) v);
            } catch (NumberFormatException e) {
                return 0;
            }
        }
        return 0;
    }

    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            // A numeric string counts when it is not zero: "1" and "0.5" are true, while "0" and
            // "yes" are false.
            return "true".equalsIgnoreCase((String) v) || getDouble(key) != 0;
        }
        return false;
    }

    public String getString(String key) {
        Object v = get(key);
        // Any non-null value becomes text, so a stored number 5 reads as "5".
        return v == null ? null : v.toString();
    }

    /** A name (of a player, an item) under key, as text. */
    public String getName(String key) {
        return getString(key);
    }

    public StormHashMap getDictionary(String key) {
        Object v = get(key);
        return v instanceof StormHashMap ? (StormHashMap) v : null;
    }

    public StormHashMap getDictionary(String key, StormHashMap defaultValue) {
        StormHashMap v = getDictionary(key);
        // A value of another type also reads as null here, so the default replaces it too.
        return v == null ? defaultValue : v;
    }

    public List getArray(String key) {
        Object v = get(key);
        return v instanceof List ? (List) v : null;
    }

    public List getArray(String key, List defaultValue) {
        List v = getArray(key);
        return v == null ? defaultValue : v;
    }
}
