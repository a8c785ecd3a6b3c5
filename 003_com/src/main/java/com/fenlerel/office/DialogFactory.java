/*
 * Builds an about box whose message is the app's label, followed by the installed version name
 * when one can be read; if the package lookup fails or the manifest gives no version name, the
 * message is the label alone.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

/**
 * The about dialog: the program's name and version.
 */
public class DialogFactory
{
	public static Dialog createDialog(Activity activity)
	{
		String version;
		try
		{
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			version = info.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// A null version makes the message below fall back to the label alone, so the dialog
			// still opens.
			version = null;
		}
		CharSequence name = activity.getApplicationInfo().loadLabel(activity.getPackageManager());
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
		builder.setTitle(R.string.about);
		builder.setMessage(version == null ? name : name + " " + version);
		// A null listener means OK only dismisses the dialog.
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
