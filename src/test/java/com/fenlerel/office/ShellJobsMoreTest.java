package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.click;
import static com.fenlerel.office.BrowserTestSupport.folder;
import static com.fenlerel.office.BrowserTestSupport.tapToolbar;
import static com.fenlerel.office.BrowserTestSupport.check;
import static com.fenlerel.office.BrowserTestSupport.names;
import static com.fenlerel.office.BrowserTestSupport.settle;
import static com.fenlerel.office.BrowserTestSupport.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.widget.EditText;

import com.fenlerel.office.filesList.StorageRootItem;
import com.fenlerel.office.recentFiles.RecentFilesService;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.wifi_direct.WiFiDirectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

/**
 * Shell jobs on the program's own path where the other shell tests stop short.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellJobsMoreTest {

	/** S3: the root lists the storage volume, which opens on its folders; Size sorts, and again turns the order over. */
	@Test
	public void storageRootOpensAndSizeSortTurnsOver() throws Exception {
		File dir = folder("Sizes", "Sub/");
		String[] files = { "big.txt", "small.txt", "mid.txt" };
		int[] sizes = { 300, 10, 100 };
		for (int i = 0; i < files.length; i++)
			try (FileOutputStream out = new FileOutputStream(new File(dir, files[i]))) {
				out.write(new byte[sizes[i]]);
			}
		StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", Environment.getExternalStorageDirectory(),
				"Internal storage", android.os.Process.myUserHandle(), Environment.MEDIA_MOUNTED)
				.setIsPrimary(true).setIsEmulated(true).build());

		FileBrowser browser = start(new Intent(Intent.ACTION_MAIN, Uri.parse("root://")));
		String volume = null;
		for (FileBrowser.FileItem item : browser.itemArray)
			if (item.file instanceof StorageRootItem)
				volume = item.file.getFileName();
		assertNotNull("the root lists the storage volume: " + names(browser), volume);
		click(browser, volume);
		click(browser, "Sizes");

		tapToolbar(browser, R.id.menu_sort, "By size");
		assertEquals(Arrays.asList("Sub", "small.txt", "mid.txt", "big.txt"), names(browser));
		tapToolbar(browser, R.id.menu_sort, "By size");
		assertEquals(Arrays.asList("big.txt", "mid.txt", "small.txt", "Sub"), names(browser));
	}

	/**
	 * S7 from the browser: an archive opened in the browser is reported to the recent-files
	 * service, and the browser's Recent files lists it.
	 */
	@Test
	public void anOpenedArchiveIsListedInRecentFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<RecentFilesService> service = Robolectric.buildService(RecentFilesService.class).create();
		// the system binds the program's service for its clients
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RecentFilesService.class), service.get().onBind(null));
		File dir = folder("Kept", "notes.txt");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "old.zip")))) {
			zip.putNextEntry(new ZipEntry("inside.txt"));
			zip.write(1);
		}
		FileBrowser browser = browse(dir);
		click(browser, "old.zip");
		assertEquals(Arrays.asList("inside.txt"), names(browser));
		shadowOf(Looper.getMainLooper()).idle();

		FileBrowser recent = start(new Intent(Intent.ACTION_MAIN, Uri.parse("rf://")));
		// above the user's guide that a new list holds
		assertEquals(Arrays.asList("old.zip", "OfficeSuite_Professional_Users_Guide.pdf"), names(recent));
		service.destroy();
	}

	/**
	 * S9: a folder shown in the browser goes into the file index; My Documents, not set yet, asks
	 * the index (EnumerateFilesService, bound) for the folder with the most documents, offers it,
	 * and shows it once confirmed.
	 */
	@Test
	public void myDocumentsIsFoundInTheFileIndex() throws Exception {
		// The program keeps one index database for the process; an earlier test's is not this one's
		ReflectionHelpers.setStaticField(SearchDatabaseProvider.class, "instance", null);
		try {
			File dir = folder("Papers", "a.docx", "b.xlsx", "c.pptx", "d.pdf");
			FileBrowser browser = browse(dir);
			Intent update;
			while ((update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
					&& !"com.fenlerel.office.search.updateFoder".equals(update.getAction())) {
			}
			assertNotNull("the browser sends the shown folder to the index", update);
			EnumerateFilesService index = Robolectric.buildService(EnumerateFilesService.class, update).create()
					.startCommand(0, 1).get();
			// the system binds the program's service for the My Documents search
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), EnumerateFilesService.class), index.onBind(null));
			String topPath = null;
			for (int i = 0; i < 250 && !dir.getPath().equals(topPath); i++) {
				Thread.sleep(20);
				topPath = SearchDatabaseProvider.getInstance(index).findTopPath();
			}

			FileBrowser root = start(new Intent(Intent.ACTION_MAIN, Uri.parse("root://")));
			click(root, root.getString(R.string.my_documents));
			AlertDialog dialog = null;
			for (int i = 0; i < 250 && dialog == null; i++) {
				Thread.sleep(20);
				shadowOf(Looper.getMainLooper()).idle();
				AlertDialog shown = (AlertDialog) ShadowDialog.getLatestDialog();
				if (shown != null && shown.isShowing() && shown.findViewById(R.id.text_input_field) != null)
					dialog = shown;
			}
			assertNotNull("My Documents offers a folder", dialog);
			assertEquals(dir.getPath(), ((EditText) dialog.findViewById(R.id.text_input_field)).getText().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			settle(root);
			// the browser shows the chosen folder
			assertEquals(dir.getPath(), root.currentUri.getPath());
			assertTrue(names(root).containsAll(Arrays.asList("a.docx", "d.pdf")));
		} finally {
			ReflectionHelpers.setStaticField(SearchDatabaseProvider.class, "instance", null);
		}
	}

	/**
	 * S11, a folder: the browser in folder-picker mode (as My Documents' Browse starts it) opens a
	 * subfolder, and Select returns it.
	 */
	@Test
	public void folderPickerReturnsTheChosenFolder() throws Exception {
		File dir = folder("Pick", "notes.txt", "Sub/");
		FileBrowser picker = start(new Intent().putExtra("path", "file://" + dir.getPath())
				.putExtra("com.fenlerel.office.fb.controler_type", 4));
		assertEquals(dir.getPath(), picker.currentUri.getPath());
		click(picker, "Sub");
		picker.findViewById(R.id.selectButton).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals(new File(dir, "Sub").getPath(), shadowOf(picker).getResultIntent().getData().getPath());
		assertTrue(picker.isFinishing());
	}

	/**
	 * S13 from the browser: Send over Wi-Fi Direct in the selection toolbar hands the checked file
	 * to the Wi-Fi Direct screen (its transfer: FileTransferServiceTest).
	 */
	@Test
	public void wifiDirectFromTheBrowserOpensTheWifiDirectScreenWithTheCheckedFile() throws Exception {
		// the device has Wi-Fi Direct: the browser offers it for a checked file
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		File dir = folder("Beam", "notes.txt", "other.txt");
		FileBrowser browser = browse(dir);
		check(browser, "notes.txt");
		tapToolbar(browser, R.id.menu_send_group, "Send over Wi-Fi Direct");
		Intent share = shadowOf(browser).getNextStartedActivity();
		assertEquals(WiFiDirectActivity.class.getName(), share.getComponent().getClassName());
		assertEquals(Uri.fromFile(new File(dir, "notes.txt")), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
