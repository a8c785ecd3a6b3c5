package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.office.search.SearchDbInterface;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S9: a folder shown in the browser is stored in the file index by EnumerateFilesService; the
 * index finds files by part of their name (a LIKE wildcard typed by the user matches only
 * itself) and names the folder holding the most documents.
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
}
