package com.fenlerel.office;

import android.content.Context;

/**
 * Keeps the application context for the parts that are called without one, such as the
 * LicenseManager.
 */
public class IntentUtils {
    private static Context appContext;

    /**
     * Called when a screen or provider of the program starts.
     */
    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Null until initialize has been called in this process.
     */
    public static Context getContext() {
        return appContext;
    }
}
