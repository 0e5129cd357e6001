package com.velnenor.centralappsbrasil.utils;

/**
 * Stand-in for the analytics service, which cannot be had here: each event (category, action,
 * label) is recorded through Logger instead of being sent.
 */
public class GoogleAnalyticsUtils {

    public static void sendGoogleAnalyticsEventData(String category, String action, String label) {
        // Tests read the last event under the tag GoogleAnalytics, as category/action/label.
        Logger.LOGI("GoogleAnalytics", category + "/" + action + "/" + label);
    }
}
