/*
 * Stores the PDF engine's options as one free-text string in the default shared preferences. The
 * dialog factory prefills an edit field with the stored string and saves the edited text on OK.
 */
package com.fenlerel.office;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.fenlerel.android.ui.dialog.ThemedAlertDialog;

/**
 * The PDF engine's options, kept in the default preferences. The engine reads them when it is
 * first created; the settings dialog edits them.
 */
public class OfficeSettings
{
	private static final String ENGINE_OPTIONS = "pdf_engine_options";

	public static String getEngineOptions(Context context)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Before anything is saved, the result is the empty string rather than null.
		return prefs.getString(ENGINE_OPTIONS, "");
	}

	public static Dialog createSettingsDialog(final Activity activity)
	{
		AlertDialog.Builder builder = ThemedAlertDialog.createBuilder(activity);
		// The field is built with the dialog's themed context so that it takes the dialog's look.
		final EditText options = new EditText(ThemedAlertDialog.getThemedContext(activity, builder));
		options.setText(getEngineOptions(activity));
		builder.setTitle(R.string.pdf_settings_title);
		builder.setView(options);
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Saves the text exactly as typed, including an empty string. commit() writes
				// synchronously before the dialog closes.
				PreferenceManager.getDefaultSharedPreferences(activity).edit()
					.putString(ENGINE_OPTIONS, options.getText().toString()).commit();
			}
		});
		// Cancel only dismisses, leaving the stored options unchanged.
		builder.setNegativeButton(R.string.cancel, null);
		// The dialog is created but not shown; the caller must show it.
		return builder.create();
	}
}
