package com.fenlerel.office.powerpoint.remote;

import android.content.Context;

import com.fenlerel.office.analytics.Analytics;

/**
 * Sends analytics events of the watch remote control under the "powerpoint" category; tracking
 * never breaks the caller.
 */
public class Sw2Util {

    public static void logEvent(String event, Context context) {
        try {
            Analytics.trackEvent("powerpoint", "sw2_remote", event);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
