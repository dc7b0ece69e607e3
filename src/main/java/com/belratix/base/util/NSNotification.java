package com.belratix.base.util;

import com.belratix.base.StormHashMap;

/** A posted notification: its name, its sender and the values it carries. */
public class NSNotification {
    private final String name;
    private final Object object;
    /**
     * May be null: postNotificationNameObject posts no values.
     */
    private final StormHashMap userInfo;

    public NSNotification(String name, Object object, StormHashMap userInfo) {
        this.name = name;
        this.object = object;
        this.userInfo = userInfo;
    }

    public String name() {
        return name;
    }

    public Object object() {
        return object;
    }

    public StormHashMap userInfo() {
        return userInfo;
    }
}
