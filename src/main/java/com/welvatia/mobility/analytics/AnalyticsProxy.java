package com.welvatia.mobility.analytics;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.welvatia.mobility.MobileToolsApplication;
import com.welvatia.mobility.application.MainApplication;

/**
 * Simple proxy for analytics eventing. Events are only logged when the user has opted in.
 *
 */
public class AnalyticsProxy {

    private static final String TAG = AnalyticsProxy.class.getSimpleName();

    /**
     * AnalyticsProxy.setOptIn and AnalyticsProxy.isOptIn share this key in the default shared
     * preferences. If the key is renamed, every stored choice reads back as the default false.
     */
    private static final String PREFERENCES_KEY = "GoogleAnalyticsEnabled";


    /**
     * Set the opt-in/out status for Analytics.
     *
     * @param optIn Indicates if Analytics should receive Analytics information.
     */
    public static void setOptIn(boolean optIn) {
        // add this options to shared preferences
        Application mainApp = MainApplication.getInstance();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainApp);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(PREFERENCES_KEY, optIn);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so an isOptIn call right after already sees the new value.
        editor.apply();
        Log.d(TAG, String.format("User has opted %s Analytics.", (optIn ? "in to" : "out of")));
    }


    /**
     * Check if user has opted in to Analytics.
     *
     * @return True if Analytics is enabled for the app and the user has opted in.
     */
    public static boolean isOptIn() {
        boolean isOptIn = false;
        // The app-wide switch is checked first. When it is off, the result is false whatever the
        // user chose, and preferences are not read at all.
        if (MobileToolsApplication.isAnalyticsEnabled()) {
            Context appContext = MainApplication.getAppContext();
            SharedPreferences analyticsPreferences = PreferenceManager.getDefaultSharedPreferences(appContext);
            // A user who has never chosen is treated as opted out.
            isOptIn = analyticsPreferences.getBoolean(PREFERENCES_KEY, false);
        }

        return isOptIn;
    }


    // Constructor
    public AnalyticsProxy() {

    }

    /**
     * Sets the Customer ID.
     * @param customerId Based on Customer ID from login.
     */
    public void setCustomerId(String customerId) {
        // check if tracker is needed
        boolean needTracker = isOptIn();

        // return if tracker is not needed
        if (!needTracker) {
            // Opt-in is re-read on every call, so an opt-out applies to the next event without a
            // new proxy.
            return;
        }

        Log.d(TAG, "Setting Customer ID: " + customerId);

    }

    /**
     * Sends screen name
     * @param screenName Current screen name
     */
    public void sendScreenName(String screenName) {
        // check if tracker is needed
        boolean needTracker = isOptIn();

        // return if tracker is not needed
        if (!needTracker) {
            return;
        }

        Log.d(TAG, "Sending screen name: " + screenName);


    }


    /**
     * Sends action with value.
     *
     * Example:
     * sendEvent("Delivery", "Item delivered", 5);
     *
     * @param category Used for categorizing actions for common event reporting.
     * @param action Type of action.
     */
    public void sendEvent(String category, String action, long value) {
        // check if tracker is needed
        boolean needTracker = isOptIn();

        // return if tracker is not needed
        if (!needTracker) {
            return;
        }

        // %d needs an integral argument. For example, sendEvent("Delivery", "Item delivered", 5)
        // logs value: "5".
        String message = String.format("Sending event of category: \"%s\", for action: \"%s\", and value: \"%d\"", category, action, value);
        Log.d(TAG, message);


    }

    /**
     * Sends action with label and value.
     *
     * @param category Used for categorizing actions for common event reporting.
     * @param action Type of action.
     * @param label Used for describing actions.
     */
    public void sendEvent(String category, String action, String label, long value) {
        // check if tracker is needed
        boolean needTracker = isOptIn();

        // return if tracker is not needed
        if (!needTracker) {
            return;
        }

        String message = String.format("Sending event of category: \"%s\", for action: \"%s\", for label: \"%s\", and value: \"%d\"", category, action, label, value);
        Log.d(TAG, message);

    }

    /**
     * Sends custom dimension value
     * @param customerIdDimension Used for Custom Dimension index of Customer ID.
     * @param customerID Customer ID used for login.
     */
    public void sendCustomDimension(int customerIdDimension, String customerID) {
        // check if tracker is needed
        boolean needTracker = isOptIn();

        // return if tracker is not needed
        if (!needTracker) {
            return;
        }

        String message = String.format("Sending custom dimension of ID: %d for Customer ID: %s", customerIdDimension, customerID);
        Log.d(TAG, message);

    }

}
