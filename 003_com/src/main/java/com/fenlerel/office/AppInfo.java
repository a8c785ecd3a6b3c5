package com.fenlerel.office;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Facts about the installed application.
 */
public class AppInfo {
    /**
     * The label the launcher shows for this application.
     */
    public static String getAppLabel(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return context.getPackageManager().getApplicationLabel(info).toString();
    }
}
