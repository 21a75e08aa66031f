package com.welvatia.mobility.ui.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Central hub for NotificationCenter-style NSNotifications in iOS
 */
public class NotificationCenter {
    /**
     * Maps each notification name to its observers. A name's entry is removed once its last
     * observer is removed.
     */
    private static Map<String, Set<INotificationObserver>> _observers = new HashMap<>();

    /**
     * Adds an observer to a notification
     *
     * @param observer the observer which should receive a notification
     * @param name the notification to observe to trigger when an event occurs
     */
    public static void addObserver(INotificationObserver observer, String name) {
        Set<INotificationObserver> observers = _observers.get(name);
        if (observers == null) {
            // The set is backed by a WeakHashMap, so observers are held weakly. An observer the
            // caller does not keep referenced elsewhere can be collected and silently stop
            // receiving notifications.
            observers = Collections.newSetFromMap(new WeakHashMap<INotificationObserver, Boolean>());
            _observers.put(name, observers);
        }
        // Adding the same observer twice for one name has no effect, and it is still notified once
        // per push.
        observers.add(observer);
    }

    /**
     * Removes an observer from listening to a notification
     *
     * @param observer observer who you no longer with to be notified
     */
    public static void removeObserver(INotificationObserver observer) {
        if (_observers.size() > 0) {
            // Passing the key iterator lets the helper drop emptied entries with iterator.remove,
            // which avoids a ConcurrentModificationException in this loop.
            Iterator<String> iterator = _observers.keySet().iterator();
            while (iterator.hasNext()) {
                String name = iterator.next();
                removeObserver(observer, name, iterator);
            }
        }
    }

    /**
     * Removes an observer to a notification
     *
     * @param observer The observer which should no longer receive a notification
     * @param name The notification which to no longer observe
     */
    public static void removeObserver(INotificationObserver observer, String name) {
        removeObserver(observer, name, null);
    }

    /**
     * Does nothing for a null observer. A non-null iterator must currently be positioned on name.
     */
    private static void removeObserver(INotificationObserver observer,
                                       String name,
                                       Iterator<String> iterator) {
        if (observer == null) {  // safety eject
            return;
        }
        Set<INotificationObserver> observers = _observers.get(name);
        if (observers != null) {
            observers.remove(observer);
            if (observers.isEmpty()) {
                // Prune this notification set:
                if (iterator != null) {
                    iterator.remove();  // safe to remove in an interator
                } else {
                    _observers.remove(name);
                }
            }
        }
    }

    /**
     * Sends a notification to all observers
     *
     * @param name of the notification
     * @param sender for the notification
     */
    public static void pushNotification(String name, Object sender) {
        pushNotification(name, sender, null);
    }

    /**
     * Sends a notification to all observers
     *
     * @param name of the notification
     * @param sender for the notification
     * @param data associated with the notification
     */
    public static void pushNotification(String name, Object sender, Object data) {
        Set<INotificationObserver> observers = _observers.get(name);
        if (observers != null) {
            // This loop walks the live observer set, so notificationPosted must not add or remove
            // observers for this same name.
            for (INotificationObserver observer : observers) {
                observer.notificationPosted(name, sender, data);
            }
        }
    }

    /**
     * Returns false when nothing is registered for name.
     */
    public static boolean isListening(INotificationObserver observer, String name) {
        Set<INotificationObserver> observers = _observers.get(name);
        return observers != null && observers.contains(observer);
    }

    protected NotificationCenter() {

    }
}
