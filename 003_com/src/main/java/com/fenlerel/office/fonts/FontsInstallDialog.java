/*
 * Asks the user before starting the font package download. downloadOnly only chooses between the
 * download message and the install message, and both lead to starting FontsDownloadService.
 * Without a network, the Wi-Fi settings dialog is shown, and when it is dismissed a new dialog
 * with the same downloadOnly value opens. Declining does nothing, and unlike FontsAskDialog, no
 * don't-ask-again label is passed.
 */
package com.fenlerel.office.fonts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.util.ConnectivityUtils;

public class FontsInstallDialog extends CheckBoxAlertDialog
{
	protected boolean	downloadOnly	= false;
		
	/**
	 * Held as a strong reference and used both to start the service and as the parent of the
	 * reopened dialog.
	 */
	Activity activity;
		
	public FontsInstallDialog(Activity activity, boolean downloadOnly)
	{
		super( 
			activity, 
			AppStrings.fonts_dialog_title, 
			downloadOnly ? AppStrings.fonts_download_message : AppStrings.fonts_install_message, 
			AppStrings.fonts_install_positive_button, 
			AppStrings.fonts_dialog_negative_button);
		this.downloadOnly = downloadOnly;
		this.activity = activity;
	}
	
	@Override
	public void onPositiveClick() 
	{
		if (ConnectivityUtils.isNetworkAvailable(activity)) 
		{
			Intent i = new Intent(activity, FontsDownloadService.class);
			activity.startService(i);
		}
		else
		{
			DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener()
			{
				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					new FontsInstallDialog(activity, downloadOnly).show();
				}
			};
			
			ErrorDialogs.showWifiSettingsDialog(activity, listener);
		}				
	}	
		
	@Override
	public void onNegativeClick() {}
}
