package com.fenlerel.office.analytics;

import android.util.Log;

/**
 * Usage events. This build has no tracking service, so the events go to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void trackEvent(String event) {
        Log.d(TAG, event);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.d(TAG, category + "/" + action + "/" + label);
    }

    public static void trackEventValue(String event, String label, int value) {
        Log.d(TAG, event + "/" + label + "=" + value);
    }

    private static boolean initialized;
    private static String source;

    public static void init(android.content.Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    /**
     * The scheme of the data the program was started with; it is logged with each later event.
     */
    public static void setSource(String scheme) {
        source = scheme;
        Log.d(TAG, "source=" + scheme);
    }

    public static void reportScheme(String scheme) {
        Log.d(TAG, "scheme=" + scheme);
    }
}
