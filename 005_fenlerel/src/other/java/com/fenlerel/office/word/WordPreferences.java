/*
 * Settings screen stored in the shared preferences file "word_preferences", plus static helpers
 * that read and write the same keys from other code. On create it loads the preference layout,
 * removes the spellcheck option when no spellcheck session can be opened, and wires the
 * default-dictionary list to load its entries on first click through DictionaryConfiguration,
 * which hands the result to populateDictionaryList. Two extra list values are caught in the change
 * listener: they open a web page or the purchase flow instead of being saved. The static setters
 * write with commit.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import com.fenlerel.AdSettings;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DownloadActivity;
import com.fenlerel.office.exceptions.ExceptionReporter;
import com.fenlerel.office.msdict.DictionaryConfiguration;
import com.fenlerel.office.msdict.DictionaryConfiguration.DictionaryDescriptor;
import com.fenlerel.office.util.NetworkUtils;
import com.fenlerel.registration.RegistrationUrls;
import com.fenlerel.registration2.LicenseManager;
import com.fenlerel.view.textservice.TextServiceSession;

import java.util.ArrayList;

public class WordPreferences extends PreferenceFragment implements DictionaryConfiguration.DictionaryListener
{
	/**
	 * Its dictionaries field doubles as a loaded marker: null means the list is fetched on the
	 * next click.
	 */
	private DictionaryListPreference dictionaryPreference = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("word_preferences");
		addPreferencesFromResource(AppResources.LayoutIds.word_preferences);

		if (!isSpellcheckAvailable(getActivity())) {
			Preference spellcheck = findPreference("pref_spellcheck_use");
			if (spellcheck != null) {
				this.getPreferenceScreen().removePreference(spellcheck);
			}
		}

		dictionaryPreference = (DictionaryListPreference) findPreference("pref_default_dictionary");

		dictionaryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			public boolean onPreferenceClick(Preference preference) {
				// Loads only while no list is held; resetDictionaryState sets it back to null so
				// the next click reloads.
				if (dictionaryPreference.dictionaries == null) {
					DictionaryConfiguration.loadDictionaries(getActivity(), WordPreferences.this);
				}
				return true;
			}
		});

		dictionaryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean ret = true;
				// Returning false for these two values opens a page instead and keeps the stored
				// choice unchanged.
				if (newValue.equals("com.fenlerel.office/dicts_ad"))
				{
					Intent intent = NetworkUtils.createViewIntent(Uri.parse(DictionaryConfiguration.getDictionariesUrl(getActivity())));
					startActivity(intent);
					resetDictionaryState();
					ret = false;
				}
				else if (newValue.equals("com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem/showAd"))
				{
					WordPreferences.openPurchaseUrl(getActivity(), "dictionary_settings");
					resetDictionaryState();
					ret = false;
				}
				return ret;
			}
		});
	}

	/**
	 * Drops the loaded list so the next click rebuilds it.
	 */
	private void resetDictionaryState()
	{
		if (dictionaryPreference != null)

			dictionaryPreference.dictionaries = null;
	}

	/**
	 * A null result becomes an empty list without the "always ask" entry; otherwise "always ask"
	 * goes first and extra entries are inserted after it. Loaded [A, B] with a purchasable
	 * dictionary and a visible link becomes [always ask, premium, A, B, link].
	 */
	public void populateDictionaryList(ArrayList<DictionaryDescriptor> dicts)
	{
		int dictionaryOffset = 0;
		if (dicts == null)
		{
			dicts = new ArrayList<DictionaryDescriptor>(2);
		}
		else
		{
			dicts.add(0, new DictionaryDescriptor(null, null, getString(AppResources.StringIds.always_ask), AppResources.DrawableIds.always_ask));
			dictionaryOffset = 1;
		}

		// The premium entry is added only when a product id is configured and neither base
		// dictionary package is already listed; an installed package gets id "", and a missing one
		// gets "showAd", which the change listener turns into the purchase flow.
		if (AdSettings.getDictionaryProductId() != null &&
			DictionaryConfiguration.findDictionary(dicts, "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish", null) == -1 &&
			DictionaryConfiguration.findDictionary(dicts, "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office", null) == -1)
		{
			if (DictionaryConfiguration.isInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem"))
			{
				dicts.add(dictionaryOffset, new DictionaryDescriptor(
						"com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem",
						"", getString(AppResources.StringIds.dict_of_english_name), AppResources.DrawableIds.dict_of_english_icon));
			}
			else if (DictionaryConfiguration.isInstalled(getActivity(), "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office"))
			{
				dicts.add(dictionaryOffset, new DictionaryDescriptor(
						"com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office",
						"", getString(AppResources.StringIds.dict_of_english_name), AppResources.DrawableIds.dict_of_english_icon));
			}
			else
			{
				dicts.add(dictionaryOffset, new DictionaryDescriptor(
						"com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office.prem",
						"showAd",
						getString(AppResources.StringIds.dict_of_english_name), AppResources.DrawableIds.dict_of_english_icon));
			}
		}
		// The download link always goes last, with the value the change listener checks for.
		if (!AdSettings.isDictionaryLinkHidden())
		{
			dicts.add(new DictionaryDescriptor("com.fenlerel.office", "dicts_ad", getString(AppResources.StringIds.dictionary_link), AppResources.DrawableIds.dicts));
		}

		dictionaryPreference.setDictionaries(dicts);
	}

	/**
	 * Returns the index whose "<package>/<id>" equals the stored value, or -1 if none matches.
	 * With nothing stored, it returns the default index. For example, package
	 * "com.fenlerel.office" with id "dicts_ad" builds "com.fenlerel.office/dicts_ad".
	 */
	public static int getSelectedDictionaryIndex(Context context, ArrayList<DictionaryDescriptor> dicts)
	{
		assert dicts != null;

		SharedPreferences preferences = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		String pref = preferences.getString("pref_default_dictionary", null);
		StringBuilder sb = new StringBuilder();

		if (pref == null)
		{
			return DictionaryConfiguration.getDefaultDictionaryIndex(context, dicts);
		}

		int count = dicts.size();
		for (int i = 0; i < count; ++i)
		{
			DictionaryDescriptor dd = dicts.get(i);
			sb.append(dd._package);
			sb.append("/");
			sb.append(dd._id);
			if (pref.equals(sb.toString()))
			{
				return i;
			}
			sb.setLength(0);
		}
		return -1;
	}

	public static boolean isSpellcheckEnabled(Context context)
	{
		SharedPreferences p = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		// Spellcheck counts as on when the key was never written.
		return p.getBoolean("pref_spellcheck_use", true);
	}

	public static void setSpellcheckEnabled(Context context, boolean on)
	{
		SharedPreferences p = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean("pref_spellcheck_use", on);
		// commit writes synchronously before returning; its result is not checked.
		editor.commit();
	}

	/**
	 * With no spellcheck ad configured this always answers true, so the ad is never offered.
	 */
	public static boolean isSpellcheckAdDontAsk(Context context)
	{
		if (AdSettings.getSpellcheckAd() == null)
		{
			return true;
		}
		SharedPreferences p = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		return p.getBoolean("pref_spellcheck_advertise_dontask", false);
	}

	public static void setSpellcheckAdDontAsk(Context context, boolean on)
	{
		SharedPreferences p = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean("pref_spellcheck_advertise_dontask", on);
		editor.commit();
	}

	/**
	 * With no keyboard ad configured this always answers false; otherwise the stored flag defaults
	 * to true.
	 */
	public static boolean isKeyboardAdvertiseAsk(Context context)
	{
		if (AdSettings.getKeyboardAd() == null)
		{
			return false;
		}

		SharedPreferences p = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		return p.getBoolean("pref_keyboard_advertise_ask", true);
	}

	public static void setKeyboardAdvertiseAsk(Context context, boolean on)
	{
		SharedPreferences p = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = p.edit();
		editor.putBoolean("pref_keyboard_advertise_ask", on);
		editor.commit();
	}

	/**
	 * Availability is probed by opening and at once closing a spellcheck session after the
	 * settings checks pass; a null session or any Throwable gives false.
	 */
	public static boolean isSpellcheckAvailable(Context context)
	{
		boolean ret = false;
		try
		{
			if (!AdSettings.isSpellcheckDisabled() && AdSettings.isSpellcheckSupported())
			{

				TextServiceSession session = TextServiceSession.create(context.getApplicationContext(),
			 			      null, null, null, true);
				if (session != null)
				{
					session.close();
					ret = true;
				}
			}
		}
		catch (Throwable ignored)
		{
		}

		return ret;
	}

	/**
	 * Unlicensed users see the ad dialog when it is enabled. Otherwise product URLs containing
	 * getProductFile.php are downloaded in the app as an APK when a network is available, or a
	 * network error is shown; other URLs open in a viewer, and any failure shows a short toast.
	 */
	public static void openPurchaseUrl(Activity activity, String pageName)
	{
		if (LicenseManager.getInstance().getLicenseLevel() == 0 && AdSettings.useDictionaryAdDialog())
		{
			(new OxfordDictAdDialog(activity, true)).show();
		}
		else
		{
			try
			{
				String url = RegistrationUrls.getProductUrl(activity, AdSettings.getDictionaryProductId(), pageName);
				if (url.contains("getProductFile.php"))
				{
					if (NetworkUtils.isNetworkAvailable(activity))
					{
						Intent intent = new Intent(activity, DownloadActivity.class);
						intent.putExtra("expected_content_type", "APK");
						intent.setData(Uri.parse(url));
						activity.startActivity(intent);
					}
					else
					{
						ExceptionReporter.showNetworkError(activity, null);
					}
				}
				else
				{
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}
			}
			catch (Throwable e)
			{
				Toast.makeText(activity, AppResources.StringIds.unable_to_open_url, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
