package com.fenlerel.office;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

/**
 * Shows the program's name and version.
 */
public class AboutDialog {
	public static Dialog create(Context context) {
		String version;
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Throwable t) {
			version = null;
		}
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(context);
		builder.setTitle(R.string.app_name);
		builder.setMessage(context.getString(R.string.about_version, version != null ? version : "-"));
		builder.setPositiveButton(R.string.ok, null);
		return builder.create();
	}
}
