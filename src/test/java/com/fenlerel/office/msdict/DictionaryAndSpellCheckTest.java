package com.fenlerel.office.msdict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.preference.ListPreference;

import com.fenlerel.office.word.WordPreferences;
import com.fenlerel.view.textservice.MessageDTO;
import com.fenlerel.view.textservice.SentenceSuggestionsInfo;
import com.fenlerel.view.textservice.SettingsInfo;
import com.fenlerel.view.textservice.SpellChecker;
import com.fenlerel.view.textservice.SuggestionsInfo;
import com.fenlerel.view.textservice.TextInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * S29: the dictionary apps installed on the device answer the settings screen's enumeration and the
 * user picks one as the default; the spell checker app answers a word's suggestions through its
 * bound service.
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryAndSpellCheckTest {

	/** A dictionary app: adds its dictionaries to the ordered enumeration broadcast. */
	private static final BroadcastReceiver dictionaryApp = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = getResultExtras(true);
			extras.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_IDS", new ArrayList<String>(Arrays.asList("en", "de")));
			extras.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_NAMES", new ArrayList<String>(Arrays.asList("Thesaurus", "German")));
			extras.putStringArrayList("com.fenlerel.msdict.intent.extra.DICT_PACKAGES", new ArrayList<String>(Arrays.asList("com.example.dict", "com.example.dict")));
		}
	};

	@Test
	public void theDictionariesOfTheAppsAreListedAndOneIsMadeTheDefault() {
		Application app = RuntimeEnvironment.getApplication();
		app.registerReceiver(dictionaryApp, new IntentFilter("com.fenlerel.msdict.intent.action.ENUMERATE_DICTS"));
		WordPreferences settings = Robolectric.buildActivity(WordPreferences.class).setup().get();
		ListPreference dictionaries = (ListPreference) settings.findPreference("pref_default_dictionary");
		dictionaries.getOnPreferenceClickListener().onPreferenceClick(dictionaries);
		shadowOf(Looper.getMainLooper()).idle();

		// sorted by name, after the default entry and the Oxford offer, followed by "more"
		assertEquals("[Default dictionary, English dictionary, German, Thesaurus, More dictionaries]",
				Arrays.toString(dictionaries.getEntries()));
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(shown);
		shadowOf(shown.getListView()).performItemClick(3);
		shadowOf(Looper.getMainLooper()).idle();
		SharedPreferences prefs = app.getSharedPreferences("word_preferences", Context.MODE_PRIVATE);
		assertEquals("com.example.dict/en", prefs.getString("pref_default_dictionary", null));
	}

	@Test
	public void theSpellCheckerAppSuggestsWords() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// the spell checker app is installed, enabled in its settings, and serves its requests
		PackageInfo info = new PackageInfo();
		info.packageName = "com.fenlerel.spellchecker";
		info.applicationInfo = new android.content.pm.ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		info.applicationInfo.dataDir = new java.io.File(app.getFilesDir().getParentFile(), "spellchecker").getPath();
		shadowOf(app.getPackageManager()).installPackage(info);
		SharedPreferences prefs = app.createPackageContext("com.fenlerel.spellchecker", Context.CONTEXT_IGNORE_SECURITY)
				.getSharedPreferences("msspellchecker_prefs", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("pref_use_mobi_spellchecker", true).commit();
		final List<String> asked = new ArrayList<String>();
		Messenger service = new Messenger(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what != 7)
					return;
				Parcel parcel = Parcel.obtain();
				((MessageDTO) msg.getData().getParcelable("TEXT_INFO")).writeToParcel(parcel, 0);
				parcel.setDataPosition(0);
				Parcelable[] texts = parcel.readParcelableArray(TextInfo.class.getClassLoader());
				parcel.recycle();
				asked.add(((TextInfo) texts[0]).getText());
				Message reply = Message.obtain(null, 8);
				Bundle data = new Bundle();
				data.putParcelableArray("SUGGESTIONS_INFO", new SuggestionsInfo[] {
						new SuggestionsInfo(2, new String[] { "hello", "help" }, 0, 0) });
				reply.setData(data);
				try {
					msg.replyTo.send(reply);
				} catch (RemoteException e) {
					throw new RuntimeException(e);
				}
			}
		});
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.fenlerel.spellchecker", "com.fenlerel.spellchecker.CustomSpellSchecker"), service.getBinder());

		final List<String> suggestions = new ArrayList<String>();
		SpellChecker checker = SpellChecker.createSession(app, null, Locale.UK, new SpellChecker.SpellCheckerListener() {
			public void onSuggestions(SuggestionsInfo[] results) {
				for (int i = 0; i < results[0].getSuggestionsCount(); i++)
					suggestions.add(results[0].getSuggestionAt(i));
			}

			public void onSentenceSuggestions(SentenceSuggestionsInfo[] results) {
			}

			public void onInstalledDictionaries(String[] dictionaries) {
			}

			public void onSettings(SettingsInfo settings) {
			}
		}, true);
		shadowOf(Looper.getMainLooper()).idle();
		checker.getSuggestions(new TextInfo("helo"), 5);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[helo]", asked.toString());
		assertArrayEquals(new String[] { "hello", "help" }, suggestions.toArray());
		checker.close();
	}
}
