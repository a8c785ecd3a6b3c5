package com.fenlerel.office;

import android.content.Context;
import android.content.Intent;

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

    /**
     * Called on a NEW_DOCUMENT intent that another app's request (Box OneCloud) makes. The editors
     * read only the action and the target class of such an intent, which the caller has set, so
     * nothing is added here.
     */
    public static void prepareNewDocumentIntent(Intent intent) {
    }
}
