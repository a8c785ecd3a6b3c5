// Stand-in for the watch SDK's device info helper: what the watch of a host app can do.
package com.sonyericsson.extras.liveware.extension.util.registration;

import android.content.Context;
import android.content.pm.PackageManager;

public class b {

    /**
     * Whether the host app drives a watch with the advanced control features; the stand-in's host
     * apps all do, once installed.
     */
    public static boolean O(Context context, String hostAppPackageName) {
        try {
            context.getPackageManager().getPackageInfo(hostAppPackageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
