/*
 * Keeps named config values in one map, seeded with defaults in the constructor, then read and
 * overwritten through the single instance created on first request.
 */
package com.belratix.base;

import java.util.HashMap;
import java.util.Map;

/** The client's build switches and values, read by name. */
public class ConfigManager {
    private static ConfigManager instance;
    private final Map<String, Object> values = new HashMap<String, Object>();

    private ConfigManager() {
        values.put("CLIENT_VERSION", "1.0");
        values.put("CLIENT_CONTENT_CDN_VERSION", "1");
        values.put("MULTI_DEVICE_LOGIN", Boolean.TRUE);
        values.put("IS_HIGH_END_DEVICE", Boolean.TRUE);
    }

    /**
     * synchronized, so two threads calling at once cannot each create their own instance.
     */
    public static synchronized ConfigManager instance() {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public void turnOn(String key) {
        values.put(key, Boolean.TRUE);
    }

    public void turnOff(String key) {
        values.put(key, Boolean.FALSE);
    }

    public boolean boolValue(String key) {
        // Only a stored Boolean.TRUE counts; a missing key, FALSE or the string "true" all give
        // false.
        return Boolean.TRUE.equals(values.get(key));
    }

    public String stringValue(String key) {
        Object v = values.get(key);
        // Any stored value is turned into text, so a flag reads as "true" or "false"; a missing
        // key gives null.
        return v == null ? null : v.toString();
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }
}
