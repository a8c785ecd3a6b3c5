package com.fenlerel.office.recentFiles.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * The recent-files home-screen widget's refresh. This build registers no widget provider, so the
 * broadcast reaches no one unless one is added to the manifest.
 */
public class Service
{
	/**
	 * Asks this package's widget providers to redraw after the recent list changed.
	 */
	public static void update(Context context)
	{
		Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		intent.setPackage(context.getPackageName());
		context.sendBroadcast(intent);
	}
}
