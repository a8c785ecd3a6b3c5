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
     * Called on a NEW_DOCUMENT intent that another app's request (Box OneCloud) makes: the caller
     * has set the action, the target folder and the editor's launcher; this marks it as the file
     * browser marks every intent it hands an editor.
     */
    public static void prepareNewDocumentIntent(Intent intent) {
        RegistrationHelper.markRegistrationShown(intent);
    }
}
