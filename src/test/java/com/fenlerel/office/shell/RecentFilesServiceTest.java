package com.fenlerel.office.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.recentFiles.RecentFilesService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S7: the editors report opened files to the recent-files service through RecentFilesClient; the
 * list keeps one row per uri, forgets removed ones and holds at most 20.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentFilesServiceTest {

	@Test
	public void recentListKeepsOneRowPerUriAndAtMostTwenty() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		RecentFilesService service = Robolectric.buildService(RecentFilesService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, RecentFilesService.class), service.onBind(null));

		for (int i = 0; i < 22; i++)
			RecentFilesClient.sendAddRecent(app, "doc" + i + ".docx", "file:///sdcard/doc" + i + ".docx");
		RecentFilesClient.sendAddRecent(app, "doc21.docx", "file:///sdcard/doc21.docx");
		RecentFilesClient.sendRemove(app, "file:///sdcard/doc20.docx");
		shadowOf(Looper.getMainLooper()).idle();

		// The list is read the way the browser does, from a worker thread waiting on the replies
		final ArrayList<ArrayList<RecentFilesClient.RecentItem>> result = new ArrayList<>();
		Thread reader = new Thread(() -> result.add(RecentFilesClient.loadRecentFiles(app, false)));
		reader.start();
		while (reader.isAlive()) {
			shadowOf(Looper.getMainLooper()).idle();
			reader.join(10);
		}

		Set<String> uris = new HashSet<>();
		for (RecentFilesClient.RecentItem item : result.get(0))
			uris.add(item.getUri());
		assertEquals(19, result.get(0).size());
		assertEquals(19, uris.size());
		assertTrue(uris.contains("file:///sdcard/doc21.docx"));
		assertFalse(uris.contains("file:///sdcard/doc20.docx"));
	}
}
