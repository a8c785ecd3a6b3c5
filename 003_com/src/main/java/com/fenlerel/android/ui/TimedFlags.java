package com.fenlerel.android.ui;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Named flags that stay set for a given time. A flag that was never set counts as expired.
 */
public class TimedFlags {
	private static final String PREFS = "timed_flags";

	public static void set(Context context, String name, long durationMillis) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS, 0).edit();
		editor.putLong(name, System.currentTimeMillis() + durationMillis);
		editor.commit();
	}

	public static boolean isExpired(Context context, String name) {
		long until = context.getSharedPreferences(PREFS, 0).getLong(name, 0);
		return System.currentTimeMillis() >= until;
	}
}
