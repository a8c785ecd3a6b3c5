package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ListView;

import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.office.search.SearchDbInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSearchManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * S9: a folder shown in the browser is stored in the file index by EnumerateFilesService; the
 * index finds files by part of their name (a LIKE wildcard typed by the user matches only
 * itself) and names the folder holding the most documents. The browser's search box suggests
 * indexed names and opens the chosen one.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchIndexTest {

	private static int count(String query) {
		Cursor cursor = SearchDatabaseProvider.getInstance(RuntimeEnvironment.getApplication()).searchFiles(query);
		try {
			return cursor.getCount();
		} finally {
			cursor.close();
		}
	}

	@Test
	public void browsedFolderIsIndexedAndSearchable() throws Exception {
		File dir = BrowserTestSupport.folder("Index", "report.docx", "budget.xlsx", "talk.pptx", "Old/");
		BrowserTestSupport.browse(dir);
		Intent update = null;
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if ("com.fenlerel.office.search.updateFoder".equals(started.getAction()))
				update = started;
		assertNotNull(update);
		assertEquals(dir.getPath(), update.getStringExtra("folderToUpdate"));

		EnumerateFilesService service = Robolectric.buildService(EnumerateFilesService.class, update).create()
				.startCommand(0, 1).get();
		SearchDbInterface db = SearchDbInterface.Stub.asInterface(service.onBind(null));
		for (int i = 0; i < 250 && (count("repo") == 0 || db.getTopPath() == null); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		Cursor cursor = SearchDatabaseProvider.getInstance(service).searchFiles("repo");
		try {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("report.docx", cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
			assertEquals(dir.getPath(), cursor.getString(cursor.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		} finally {
			cursor.close();
		}
		assertEquals(0, count("%"));
		assertEquals(dir.getPath(), db.getTopPath());
	}

	/**
	 * The system's search service as a device has it: it reads an activity's searchable
	 * configuration from the manifest (Robolectric's own answers none).
	 */
	@Implements(SearchManager.class)
	public static class SystemSearchManager extends ShadowSearchManager {
		@Implementation
		@Override
		protected android.app.SearchableInfo getSearchableInfo(android.content.ComponentName component) {
			android.app.Application app = RuntimeEnvironment.getApplication();
			try {
				android.content.pm.ActivityInfo info = app.getPackageManager().getActivityInfo(component,
						android.content.pm.PackageManager.GET_META_DATA);
				return android.app.SearchableInfo.getActivityMetaData(app, info, android.os.UserHandle.myUserId());
			} catch (android.content.pm.PackageManager.NameNotFoundException e) {
				return null;
			}
		}
	}

	/** Types the query into the search box; the suggestions that it lists then. */
	private static Cursor suggest(AutoCompleteTextView text, String query) throws InterruptedException {
		CursorAdapter adapter = (CursorAdapter) text.getAdapter();
		Cursor before = adapter.getCursor();
		text.setText(query);
		for (int i = 0; i < 250 && adapter.getCursor() == before; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return adapter.getCursor();
	}

	private static List<String> column(Cursor cursor, String name) {
		List<String> values = new ArrayList<>();
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
			values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
		return values;
	}

	@Test
	@Config(shadows = SystemSearchManager.class)
	public void searchBoxSuggestsIndexedFilesAndOpensTheChosenOne() throws Exception {
		File dir = BrowserTestSupport.folder("Find", "minutes.docx", "prices.xlsx");
		// the program's start indexes the storage
		FileBrowser browser = BrowserTestSupport.start(new Intent(Intent.ACTION_MAIN));
		Intent index = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(EnumerateFilesService.class.getName(), index.getComponent().getClassName());
		Robolectric.buildService(EnumerateFilesService.class, index).create().startCommand(0, 1);
		for (int i = 0; i < 250 && count("prices") == 0; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}

		// Home's search button opens the search box, which the window manager shows
		browser.findViewById(R.id.search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog box = ShadowDialog.getLatestDialog();
		assertTrue(box.isShowing());
		ReflectionHelpers.callInstanceMethod(box.getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		// and gives the focus, so that its list of suggestions can show
		ReflectionHelpers.callInstanceMethod(box.getWindow().getDecorView().getViewRootImpl(), "windowFocusChanged",
				ReflectionHelpers.ClassParameter.from(boolean.class, true));
		shadowOf(Looper.getMainLooper()).idle();
		AutoCompleteTextView text = box.findViewById(browser.getResources().getIdentifier("search_src_text", "id", "android"));

		// an empty query lists every indexed file, a part of a name the files that hold it
		assertTrue(column(suggest(text, ""), SearchManager.SUGGEST_COLUMN_TEXT_1)
				.containsAll(Arrays.asList("minutes.docx", "prices.xlsx")));
		Cursor found = suggest(text, "minu");
		assertEquals(Arrays.asList("minutes.docx"), column(found, SearchManager.SUGGEST_COLUMN_TEXT_1));
		assertEquals(Arrays.asList(dir.getPath()), column(found, SearchManager.SUGGEST_COLUMN_TEXT_2));

		// the chosen name comes back to the browser, which opens the document in its viewer
		assertTrue("the suggestions show under the box", text.isPopupShowing());
		ListView list = BrowserTestSupport.find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
				.getContentView(), ListView.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Intent chosen = shadowOf(browser).getNextStartedActivity();
		assertEquals(FileBrowser.class.getName(), chosen.getComponent().getClassName());
		FileBrowser results = Robolectric.buildActivity(FileBrowser.class, chosen).setup().get();
		BrowserTestSupport.settle(results);
		Intent open = shadowOf(results).getNextStartedActivity();
		assertEquals(new File(dir, "minutes.docx").getPath(), open.getData().getPath());
		assertEquals("com.fenlerel.office.word.WordEditorLauncher", browser.getPackageManager()
				.resolveActivity(open, 0).activityInfo.name);
	}
}
