/*
 * Prompt that offers the font package and has a don't-ask-again checkbox. Accepting opens the
 * package page when a network is available. Otherwise the Wi-Fi settings dialog is shown, and once
 * it is dismissed a fresh prompt appears, which brings the user back to the same choice. Declining
 * with the box ticked stores the preference that FontManager.showFontDialog checks.
 */
package com.fenlerel.office.fonts;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.util.ConnectivityUtils;

import java.lang.ref.WeakReference;

public class FontsAskDialog extends CheckBoxAlertDialog {
	/**
	 * A weak reference does not keep the activity from being collected; if the activity is gone, a
	 * positive click does nothing.
	 */
	WeakReference<Activity> activityRef;

	public FontsAskDialog(Activity activity) {
		super(
				activity,
				AppStrings.fonts_dialog_title,
				AppStrings.fonts_ask_message, 
				AppStrings.fonts_ask_positive_button,
				AppStrings.fonts_dialog_negative_button, 
				AppStrings.dont_ask_again);

		activityRef = new WeakReference<Activity>(activity);
	}

	@Override
	public void onPositiveClick() {
		Activity activity = activityRef.get();
		if (activity != null) {
			if (ConnectivityUtils.isNetworkAvailable(activity)) {
				FontManager.openFontPackagePage(activity, "AskForFontsDialog");
			}
			else
			{
				class ReopenListener implements DialogInterface.OnDismissListener{

					Activity activity;
					
					ReopenListener(Activity activity)
					{
						this.activity = activity;
					}
					
					@Override
					public void onDismiss(DialogInterface dialog) {
							new FontsAskDialog(activity).show();
					}
					
				}
				
				ErrorDialogs.showWifiSettingsDialog(activity, new ReopenListener(activity));
			}
		}
	}

	@Override
	public void onNegativeClick() {
		if (isChecked())
			FontManager.setDontAskAgain(getContext());
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
