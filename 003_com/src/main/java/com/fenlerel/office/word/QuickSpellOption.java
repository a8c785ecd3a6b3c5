package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.android.ui.dialog.CheckBoxAlertDialog;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.IntentEntry;
import com.fenlerel.registration.RegistrationDialog;

/**
 * 	A dialog that offers to open the QuickSpell product page.
 */
@SuppressWarnings( { "WeakerAccess", "unused" } )
public class QuickSpellOption extends CheckBoxAlertDialog
{

	private final Activity activity;
	
	
	public QuickSpellOption(Activity activity, boolean showCheckBox)
	{
		super(activity,
		      AppResources.AppStrings.quickSpellTitle,
	          AppResources.AppStrings.quickSpellMessage,
	          AppResources.AppStrings.quickSpellPositive,
	          AppResources.AppStrings.quickSpellNegative,
	          showCheckBox ? AppResources.AppStrings.dontAskAgain : 0);
		
		this.activity = activity;
	}
	
	
	/**
	 * 	Opens the product info page in the browser.
	 */
	private void openProductPage()
	{
		// Any failure while building or starting the intent, such as no app to handle it, is only
		// logged.
		try
		{
			Intent intent = IntentEntry.createIntent(Uri.parse(
					RegistrationDialog.buildRequestQuery(
							activity,
							"http://www.vendor.example/mobile/android/"
							  + "category/productivity/quickspell-1163.html"
							  + "?lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s"
							  + "&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s"
							  + "&operator=%9$s&hasRegistration=%10$s&registered=%11$s"
							  + "&expiredDays=%12$d&source=%13$s",
							"word_spell_button"
					)));
			activity.startActivity(intent);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	private void dontAskAgain()
	{
		WordPreferences.setAdvertiseDontAsk(getContext(), true);
	}
	
	
	/**
	 * 	Called when the positive button of this dialog is clicked.
	 * 
	 *  @see #openProductPage()
	 */
	@Override
	public void onPositiveClick()
	{
		// The checkbox is ignored here; only a negative click saves the don't-ask preference.
		openProductPage();
	}
	
	
	/**
	 * 	If the 'don't ask' checkbox is checked,
	 *  a preference disabling this dialog is saved.
	 */
	@Override
	public void onNegativeClick()
	{
		// Declining with the box unchecked leaves the preference unchanged.
		if (isChecked())
			dontAskAgain();
	}
	
}
