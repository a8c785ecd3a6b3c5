/*
 * Locates the on-device folder for PDF fonts and drives the user flow for downloading them. The
 * storage and fonts folders are computed once and cached in static fields, so later calls ignore
 * their Context argument. downloadFonts and showDownloadPrompt call each other. With no
 * connection, a Wi-Fi settings dialog is shown, and dismissing it brings back the download prompt,
 * whose Download button tries again.
 */
package com.fenlerel.office.pdf.fonts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.util.ConnectivityUtils;
import com.fenlerel.util.FileUtils;

import java.io.File;

public class FontStorage
{
	/**
	 * Both fields start null and are filled on first request; nothing in this class resets them.
	 */
	private static File fontsDir = null;
	private static File storageDir = null;
	
	public static File getStorageDir(Context context)
	{
		if (storageDir == null)
			storageDir = FileUtils.getAppStorageDir(context, false);
		return storageDir;
	}
	
	public static File getFontsDir(Context context)
	{
		if (fontsDir == null)
		{
			File dir = getStorageDir(context);
			fontsDir = new File(dir, "fonts");
		}
		
		return fontsDir;
	}

	public static void downloadFonts(final Activity activity)
	{
		if (ConnectivityUtils.isConnected(activity))
		{
			// The service saves into getFontsDir, so that folder is where downloaded fonts land.
			activity.startService(new Intent(activity, PdfFontsDownloadService.class));
		}
		else
		{
			// Cancelling the prompt that follows ends the loop; otherwise it repeats until a
			// connection exists.
			ErrorDialogs.showWifiSettingsDialog(activity, new DialogInterface.OnDismissListener()
			{
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					showDownloadPrompt(activity);
				}
			});
		}
	}
	
	public static void showDownloadPrompt(final Activity activity)
	{
		new CheckBoxAlertDialog(activity, AppStrings.pdf_fonts_download_prompt_title, AppStrings.pdf_fonts_download_prompt_message, 
				AppStrings.download, AppStrings.cancel)
		{
			@Override
			public void onPositiveClick()
			{
				downloadFonts(activity);
			}
			
			@Override
			public void onNegativeClick()
			{
			}
		}.show();
	}
}
