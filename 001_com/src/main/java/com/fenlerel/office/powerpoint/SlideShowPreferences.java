/*
 * Reads and writes int values in the app's default shared preferences. SlideShowSettingsDialog
 * stores the default slide advance time under defaultSlideShowTimeKey.
 */
package com.fenlerel.office.powerpoint;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class SlideShowPreferences
{
    public static String defaultSlideShowTimeKey = "_defaultSlideShowTime";

    public static int readIntPreference(Context context, String key, int defaultValue)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, defaultValue);
    }

    public static void writeIntPreference(Context context, String key, int value)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.putInt(key, value).commit();
    }

}
