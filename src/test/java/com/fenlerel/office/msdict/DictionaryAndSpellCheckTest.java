package com.fenlerel.office.msdict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.Preference;
import android.widget.ListAdapter;

import com.fenlerel.msdict.DictionaryEnumerationReceiver;
import com.fenlerel.office.OtherApps;
import com.fenlerel.office.R;
import com.fenlerel.office.word.WordEditor;
import com.fenlerel.office.word.WordEditorScreen;
import com.fenlerel.office.word.WordPreferences;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * S29: with a dictionary app installed, the word editor's settings list its dictionaries when the
 * user taps Default dictionary, and the one tapped is made the default. (The spell checker app's
 * suggestions on the screen: word/SpellingAndWordCountTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class DictionaryAndSpellCheckTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void theDictionariesOfTheAppsAreListedAndOneIsMadeTheDefault() throws Exception {
		OtherApps.install(DictionaryEnumerationReceiver.PACKAGE);
		File file = tmp.newFile("letter.txt");
		Files.write(file.toPath(), "Hello\n".getBytes(StandardCharsets.UTF_8));
		WordEditor editor = WordEditorScreen.open(file, "text/plain");

		// the editor's Settings, then a tap on Default dictionary
		WordEditorScreen.menu(editor, R.id.menu_settings);
		Intent intent = shadowOf(editor).getNextStartedActivityForResult().intent;
		WordPreferences settings = Robolectric.buildActivity(WordPreferences.class, intent).setup().get();
		Preference dictionaries = settings.findPreference("pref_default_dictionary");
		int position = 0;
		while (settings.getListView().getAdapter().getItem(position) != dictionaries)
			position++;
		shadowOf(settings.getListView()).performItemClick(position);
		WordEditorScreen.idle();

		// sorted by name, after the default entry and the Oxford offer, followed by "more"
		AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotNull(shown);
		ListAdapter rows = shown.getListView().getAdapter();
		List<String> listed = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++)
			listed.add(rows.getItem(i).toString());
		assertEquals("[Default dictionary, English dictionary, German, Thesaurus, More dictionaries]", listed.toString());
		shadowOf(shown.getListView()).performItemClick(3);
		WordEditorScreen.idle();
		assertEquals(DictionaryEnumerationReceiver.PACKAGE + "/en", RuntimeEnvironment.getApplication()
				.getSharedPreferences("word_preferences", Context.MODE_PRIVATE).getString("pref_default_dictionary", null));
	}
}
