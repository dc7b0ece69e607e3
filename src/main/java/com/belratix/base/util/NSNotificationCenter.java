/*
 * Keeps a list of registrations, each a target, a selector and an optional name and sender filter,
 * and delivers each posted notification to the matching registrations by reflection. Adding and
 * removing are synchronized on the center; posting copies the list under that lock and then calls
 * observers outside it, so an observer may add or remove registrations while it is being notified
 * without disturbing the loop.
 */
package com.belratix.base.util;

import android.util.Log;

import com.belratix.base.StormHashMap;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Delivers named notifications to observers at once, on the posting thread. A selector "foo:"
 * calls the observer's public foo(NSNotification); "foo" calls its public foo().
 */
public class NSNotificationCenter {
    private static NSNotificationCenter defaultCenter;

    private static class Observer {
        Object target;
        String selector;
        String name;
        Object sender;
    }

    private final List<Observer> observers = new ArrayList<Observer>();

    public static synchronized NSNotificationCenter defaultCenter() {
        if (defaultCenter == null) {
            defaultCenter = new NSNotificationCenter();
        }
        return defaultCenter;
    }

    /**
     * Duplicates are not checked: registering the same target and selector twice delivers each
     * notification twice.
     */
    public synchronized void addObserverSelectorNameObject(Object target, String selector, String name, Object sender) {
        Observer o = new Observer();
        o.target = target;
        o.selector = selector;
        o.name = name;
        o.sender = sender;
        observers.add(o);
    }

    public synchronized void removeObserver(Object target) {
        removeObserverNameObject(target, null, null);
    }

    /** A null name or sender matches any. */
    public synchronized void removeObserverNameObject(Object target, String name, Object sender) {
        for (int i = observers.size() - 1; i >= 0; i--) {
            Observer o = observers.get(i);
            // Targets and senders are compared by identity, so removeObserver(target) drops every
            // registration of that target; walking backward keeps the indexes valid while
            // removing.
            if (o.target == target && (name == null || name.equals(o.name)) && (sender == null || sender == o.sender)) {
                observers.remove(i);
            }
        }
    }

    public void postNotificationNameObject(String name, Object sender) {
        postNotificationNameObjectUserInfo(name, sender, null);
    }

    public void postNotificationNameObjectUserInfo(String name, Object sender, StormHashMap userInfo) {
        NSNotification notification = new NSNotification(name, sender, userInfo);
        List<Observer> copy;
        synchronized (this) {
            copy = new ArrayList<Observer>(observers);
        }
        for (Observer o : copy) {
            // A registration with a null name or sender matches any post; one with both null gets
            // every notification posted to this center.
            if ((o.name == null || o.name.equals(name)) && (o.sender == null || o.sender == sender)) {
                deliver(o, notification);
            }
        }
    }

    private void deliver(Observer o, NSNotification notification) {
        boolean takesNotification = o.selector.endsWith(":");
        String methodName = takesNotification ? o.selector.substring(0, o.selector.length() - 1) : o.selector;
        // A missing public method, or an exception thrown inside it, is logged and skipped, so one
        // failing observer does not stop delivery to the rest.
        try {
            if (takesNotification) {
                Method m = o.target.getClass().getMethod(methodName, NSNotification.class);
                m.invoke(o.target, notification);
            } else {
                Method m = o.target.getClass().getMethod(methodName);
                m.invoke(o.target);
            }
        } catch (Exception e) {
            Log.e("Storm8", "notification " + notification.name() + " to " + o.selector + " failed", e);
        }
    }
}
