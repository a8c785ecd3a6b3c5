/*
 * Settings screen for the word editor, plus static helpers that read and write the same private
 * preferences store so other code can check spellcheck and dictionary choices without opening the
 * screen. The dictionary list loads lazily: a click while the list is unset calls
 * enumerateDictionaries, and its callback onDictionariesLoaded builds the entries before handing
 * them to the list preference. Choosing one of the two link entries opens a page instead of saving
 * and clears the cached list, so the next click loads it again.
 */
package com.fenlerel.office.word;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.IntentEntry;
import com.fenlerel.office.msdict.DictionaryConfiguration;
import com.fenlerel.registration.RegistrationDialog;
import com.fenlerel.view.textservice.SpellChecker;

import java.util.ArrayList;

public class WordPreferences extends PreferenceActivity implements DictionaryConfiguration.DictionariesCallback
{
	/**
	 * Its dictionaries field stays null until the entries are loaded, and resetDictionaryListener
	 * sets it back to null.
	 */
	private DictionaryListPreference dictionaryPreference = null;

	/**
	 * The saved value is a key made of package, a slash and id. The method returns the index of
	 * the first descriptor whose key matches, or -1 when a saved value matches none. Only when
	 * nothing was saved does it fall back to DictionaryConfiguration's default index.
	 */
	public static int findDefaultDictionaryIndex(Context context, ArrayList<DictionaryConfiguration.DictionaryDescriptor> dicts)
	{
		assert dicts != null;

		SharedPreferences prefs = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);

		StringBuilder sb = new StringBuilder();
		String prefsDefaultDict = prefs.getString("pref_default_dictionary", null);

		if (prefsDefaultDict != null)
		{
			int len = dicts.size();

			for (int i = 0; i < len; i++)
			{
				DictionaryConfiguration.DictionaryDescriptor dict = dicts.get(i);

				sb.append(dict._package);
				sb.append("/");
				sb.append(dict._id);

				if (prefsDefaultDict.equals(sb.toString()))
				{
					return i;
				}

				// Clears the builder so each descriptor's key is built from scratch.
				sb.setLength(0);
			}

			return -1;
		}

		return DictionaryConfiguration.getDefaultDictionaryIndex(context, dicts);
	}

	public static boolean isSpellcheckEnabled(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		// Spellchecking counts as on until the user turns it off.
		return prefs.getBoolean("pref_spellcheck_use", true);
	}

	public static boolean isAdvertiseDontAsk(Context context)
	{
		SharedPreferences prefs = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		return prefs.getBoolean("pref_spellcheck_advertise_dontask", false);
	}

	/**
	 * Opens a spellchecker session and closes it at once just to test that one can be made; any
	 * throwable, or a null session, counts as unavailable.
	 */
	public static boolean isSpellcheckAvailable(Context context)
	{
		boolean ret = false;

		try
		{
			SpellChecker spellchecker = SpellChecker.createSession(context.getApplicationContext(), null, null, null, true);

			if (spellchecker != null)
			{
				spellchecker.close();
				ret = true;
			}
		}
		catch (Throwable ex)
		{
		}

		return ret;
	}

	private void resetDictionaryListener()
	{
		if (dictionaryPreference != null)
			dictionaryPreference.dictionaries = null;
	}

	public static void setSpellcheckEnabled(Context context, boolean enabled)
	{
		SharedPreferences prefs = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("pref_spellcheck_use", enabled);
		// commit writes synchronously, so a read right after this call sees the new value.
		editor.commit();
	}

	public static void setAdvertiseDontAsk(Context context, boolean dontAsk)
	{
		SharedPreferences prefs = context.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		editor.putBoolean("pref_spellcheck_advertise_dontask", dontAsk);
		editor.commit();
	}

	public static void openDictionaryPage(Activity activity, String source)
	{
		final String DICT_PAGE = "http://www.vendor.example/mobile/android/dictionary-of-english.html?lang=%1$s&country=%2$s&device=%3$s&manufacturer=%4$s&version=%5$d&IMEI=%6$s&version_name=%7$s&channel=%8$s&operator=%9$s&hasRegistration=%10$s&registered=%11$s&expiredDays=%12$d&source=%13$s";

		try
		{
			String url = DICT_PAGE;
			// The template goes through buildRequestQuery along with the source tag; if building
			// the query or starting the viewer throws, a short toast reports that the link could
			// not be opened.
			url = RegistrationDialog.buildRequestQuery(activity, url, source);

			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
		catch (Throwable ex)
		{
			Toast.makeText(activity, AppResources.string.cannotOpenLink, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onDictionariesLoaded(ArrayList<DictionaryConfiguration.DictionaryDescriptor> dicts)
	{
		// Insert position for the extra dictionary entry. It is 0 when no list arrived and a new
		// empty one is made, or 1 once the default entry has been put first.
		int index = 0;

		if (dicts == null)
		{
			dicts = new ArrayList<DictionaryConfiguration.DictionaryDescriptor>(2);
		}
		else
		{
			dicts.add(0, new DictionaryConfiguration.DictionaryDescriptor(null, null, getString(AppResources.string.defaultDictionary), AppResources.drawable.defaultDictionary));
			index++;
		}
		final String OXFORD_DICT_PACKAGE = "com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish";

		// The extra entry is added only when no descriptor matches the package prefix. Its id
		// depends on whether isPackageInstalled finds the package.
		if (DictionaryConfiguration.findDictionaryIndexByPackagePrefix(dicts, OXFORD_DICT_PACKAGE, null) == -1)
		{
			final String AD_ID = "showAd";
			final String AD_ID_INSTALLED = "";
			final String OXFORD_DICT_ID = OXFORD_DICT_PACKAGE + ".office";

			String adId = (DictionaryConfiguration.isPackageInstalled(this, OXFORD_DICT_ID)) ? AD_ID_INSTALLED : AD_ID;
			DictionaryConfiguration.DictionaryDescriptor dd = new DictionaryConfiguration.DictionaryDescriptor(OXFORD_DICT_ID, adId, getString(AppResources.string.oxfordDictionary), AppResources.drawable.oxfordDictionary);

			dicts.add(index, dd);
		}

		// The more-dictionaries entry always goes last; its key matches the value checked in the
		// change listener.
		dicts.add(new DictionaryConfiguration.DictionaryDescriptor("com.fenlerel.office", "dicts_ad", getString(AppResources.string.moreDictionaries), AppResources.drawable.moreDictionaries));
		dictionaryPreference.setDictionaries(dicts);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		PreferenceManager manager = getPreferenceManager();
		// The store name must be set before the XML is loaded so the screen's preferences use the
		// same store as the static helpers.
		manager.setSharedPreferencesName("word_preferences");
		addPreferencesFromResource(AppResources.xml.wordPreferences);

		// Removes the spellcheck toggle when no session can be made.
		if (!isSpellcheckAvailable(this))
		{
			Preference spellcheck = findPreference("pref_spellcheck_use");
			if (spellcheck != null)
				getPreferenceScreen().removePreference(spellcheck);
		}

		this.dictionaryPreference = (DictionaryListPreference)findPreference("pref_default_dictionary");
		this.dictionaryPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// Enumerates only when the list is unset, so later clicks reuse the loaded entries
				// until a reset.
				if (dictionaryPreference.dictionaries == null)
				{
					DictionaryConfiguration.enumerateDictionaries(WordPreferences.this, WordPreferences.this);
				}

				return true;
			}
		});

		this.dictionaryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				boolean ret = true;

				// Returning false leaves the stored default dictionary unchanged for both link
				// entries; any other value is saved.
				if (newValue.equals("com.fenlerel.office/dicts_ad"))
				{
					// More dictionaries
					Intent intent = IntentEntry.createIntent(Uri.parse(DictionaryConfiguration.getDictionaryUrl(WordPreferences.this)));
					startActivity(intent);

					resetDictionaryListener();
					ret = false;
				}
				else if (newValue.equals("com.fenlerel.msdict.embedded.wireless.oxford.dictionaryofenglish.office/showAd"))
				{
					// Oxford dictionary
					openDictionaryPage(WordPreferences.this, "dictionary_settings");

					resetDictionaryListener();
					ret = false;
				}

				return ret;
			}
		});
	}
}
