package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.click;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.tapToolbar;
import static com.fenlerel.office.BrowserTestSupport.check;
import static com.fenlerel.office.BrowserTestSupport.names;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.fenlerel.zip.ZipProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * S10: a zip archive in the list opens as a folder, an entry opens through the zip provider, and
 * checked files are zipped next to the first of them.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipArchiveTest {

	private static final byte[] PICTURE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

	@Test
	public void archiveIsBrowsedAndItsEntryRead() throws Exception {
		File dir = folder("Zips");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "photos.zip")))) {
			zip.putNextEntry(new ZipEntry("pic.png"));
			zip.write(PICTURE);
			zip.putNextEntry(new ZipEntry("trip/notes.txt"));
			zip.write("day one".getBytes("UTF-8"));
		}
		// The system creates the app's providers when its process starts
		Robolectric.setupContentProvider(ZipProvider.class, ZipProvider.getAuthority(RuntimeEnvironment.getApplication()));
		// The browser opens the archive in place, as a folder
		FileBrowser archive = browse(dir);
		click(archive, "photos.zip");
		assertTrue(names(archive).containsAll(Arrays.asList("pic.png", "trip")));
		click(archive, "pic.png");
		Intent view = shadowOf(archive).getNextStartedActivity();
		assertEquals("image/png", view.getType());
		try (Cursor entry = archive.getContentResolver().query(view.getData(), null, null, null, null)) {
			entry.moveToFirst();
			assertEquals("pic.png", entry.getString(entry.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			assertEquals(PICTURE.length, entry.getLong(entry.getColumnIndexOrThrow(OpenableColumns.SIZE)));
		}
	}

	@Test
	public void checkedFilesAreZippedBesideTheFirst() throws Exception {
		File dir = folder("ToZip", "report.docx", "notes.txt", "notes.zip");
		FileBrowser browser = browse(dir);
		check(browser, "report.docx");
		check(browser, "notes.txt");
		tapToolbar(browser, R.id.menu_send_group, "Send as zip");

		// The list is sorted by name, so notes.txt comes first; notes.zip is taken, so the
		// archive gets the next free name and is offered for sending
		Intent share = null;
		for (int i = 0; i < 250 && share == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			share = shadowOf(browser).getNextStartedActivity();
		}
		Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File made = new File(dir, "notes_1.zip");
		assertEquals(made.getPath(), ((android.net.Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		Set<String> entries = new HashSet<>();
		try (ZipFile zip = new ZipFile(made)) {
			for (ZipEntry entry : java.util.Collections.list(zip.entries()))
				entries.add(entry.getName());
		}
		assertEquals(new HashSet<>(Arrays.asList("report.docx", "notes.txt")), entries);
	}
}
