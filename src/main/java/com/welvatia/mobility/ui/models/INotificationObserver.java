package com.welvatia.mobility.ui.models;

/**
 * Receives the notifications it was registered for with {@link NotificationCenter}.
 */
public interface INotificationObserver {
    void notificationPosted(String name, Object sender, Object data);
}
