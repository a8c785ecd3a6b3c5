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

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.widget.EditText;

import com.fenlerel.office.excel.ExcelEditorLauncher;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.TextImportDialog;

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
import org.robolectric.shadows.ShadowDialog;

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

	/** A .csv entry opens in the spreadsheet, whose sheet takes the entry's name (not its copy's, stream.dat). */
	@Test
	public void aCsvEntryOpensInASheetOfItsName() throws Exception {
		File dir = folder("Bundles");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "bundle.zip")))) {
			zip.putNextEntry(new ZipEntry("inside/trip.csv"));
			zip.write("Day,Cost\nMon,120\n".getBytes("UTF-8"));
		}
		Robolectric.setupContentProvider(ZipProvider.class, ZipProvider.getAuthority(RuntimeEnvironment.getApplication()));
		FileBrowser archive = browse(dir);
		click(archive, "bundle.zip");
		click(archive, "inside");
		click(archive, "trip.csv");
		Intent view = shadowOf(archive).getNextStartedActivity();
		// the spreadsheet's launcher, as the manifest routes the intent, starts the viewer
		assertEquals(ExcelEditorLauncher.class.getName(),
				archive.getPackageManager().resolveActivity(view, 0).activityInfo.name);
		ExcelEditorLauncher launcher = Robolectric.buildActivity(ExcelEditorLauncher.class, view).setup().get();
		ExcelViewer viewer = Robolectric.buildActivity(ExcelViewer.class, shadowOf(launcher).getNextStartedActivity())
				.setup().visible().get();
		for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof TextImportDialog); i++)
			idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		for (int i = 0; i < 100 && !viewer.getTableView().isShown(); i++)
			idle();
		// the options menu's Rename sheet, which shows the sheet's name
		Menu menu = OptionsPanel.open(viewer);
		assertTrue(OptionsPanel.reach(menu, R.id.rename_sheet).isEnabled());
		assertTrue(menu.performIdentifierAction(R.id.rename_sheet, 0));
		idle();
		assertEquals("trip.csv", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.text_input_field)).getText().toString());
	}

	private static void idle() throws InterruptedException {
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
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
