/*
 * Keeps a process-wide switch for event logging. log forwards to logDetails with no details, and
 * logDetails returns at once while the switch is off.
 */
package com.appodeal.ads.services.event_service;

import android.text.TextUtils;

public class EventLog {
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        EventLog.enabled = enabled;
    }

    public static void log(final String tag, final String action) {
        logDetails(tag, action, null);
    }

    public static void logDetails(final String tag, final String action, String details) {
        if (!enabled) return;
        // Null or empty details choose the short form without the trailing colon and details.
        if (TextUtils.isEmpty(details)) {
            String.format("%s [%s]", tag, action);
        } else {
            String.format("%s [%s]: %s", tag, action, details);
        }
    }

    public static void logError(final Throwable throwable) {
    }
}
