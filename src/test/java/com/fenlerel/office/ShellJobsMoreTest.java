package com.fenlerel.office;

import static com.fenlerel.office.BrowserTestSupport.browse;
import static com.fenlerel.office.BrowserTestSupport.click;
import static com.fenlerel.office.BrowserTestSupport.folder;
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
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.fenlerel.android.ui.MSToolbar;
import com.fenlerel.android.ui.menu.MenuBuilder;
import com.fenlerel.office.filesList.StorageRootItem;
import com.fenlerel.office.pdf.PdfViewerV2;
import com.fenlerel.office.recentFiles.RecentFilesService;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.pageview.DocumentState;
import com.fenlerel.wifi_direct.FileReceiverService;
import com.fenlerel.wifi_direct.FileSenderService;
import com.fenlerel.wifi_direct.StartWifiDirectReceiver;
import com.fenlerel.wifi_direct.WiFiDirectActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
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

		browser.handleMenuAction(R.id.sort_by_size, "test");
		settle(browser);
		assertEquals(Arrays.asList("Sub", "small.txt", "mid.txt", "big.txt"), names(browser));
		browser.handleMenuAction(R.id.sort_by_size, "test");
		settle(browser);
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
	 * S14: Print in the PDF viewer's menu offers the HP print SDK and the installed print apps
	 * (AppChooser); the SDK entry hands the document to the HP print app in a print session.
	 */
	@Test
	public void printFromThePdfViewerGoesThroughTheChooserToTheHpSdk() throws Exception {
		ComponentName printHand = new ComponentName("com.dynamixsoftware.printhand", "com.dynamixsoftware.printhand.Print");
		IntentFilter filter = new IntentFilter("org.androidprinting.intent.action.PRINT");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("application/pdf");
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		packages.addActivityIfNotPresent(printHand);
		packages.addIntentFilterForActivity(printHand, filter);
		File pdf = new File(folder("Print"), "page.pdf");
		try (PDDocument doc = new PDDocument()) {
			doc.addPage(new PDPage());
			doc.save(pdf);
		}

		PdfViewerV2 viewer = Robolectric.buildActivity(PdfViewerV2.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(pdf), RuntimeEnvironment.getApplication(), PdfViewerV2.class)).setup().get();
		java.lang.reflect.Field field = PdfViewerV2.class.getDeclaredField("pdfDocument");
		field.setAccessible(true);
		for (int i = 0; i < 500 && !(field.get(viewer) != null
				&& ((com.fenlerel.adobepdfview.PdfDocument) field.get(viewer)).getState() == DocumentState.LOADED); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, R.id.pdf_options_menu_print, 0, 0, "Print"));
		shadowOf(Looper.getMainLooper()).idle();

		ListView targets = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertNotNull("the print targets are offered", targets);
		// the HP SDK, PrintHand, and the footer row that leads to cloud print
		assertEquals(3, targets.getCount());
		assertEquals("com.dynamixsoftware.printhand", ((ResolveInfo) targets.getItemAtPosition(1)).activityInfo.packageName);
		targets.performItemClick(null, 0, 0);
		Intent session = shadowOf(viewer).getNextStartedActivityForResult().intent;
		assertEquals("com.hp.android.print", session.getPackage());
	}

	/**
	 * The device's Wi-Fi P2P framework for S13: one peer is found, the connection is made at once
	 * and the group's owner is the other end on this machine.
	 */
	@Implements(WifiP2pManager.class)
	public static class P2pFramework {
		static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
		static final WifiP2pInfo group = new WifiP2pInfo();

		private static void post(Runnable answer) {
			new Handler(Looper.getMainLooper()).post(answer);
		}

		@Implementation
		protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
			return ReflectionHelpers.newInstance(WifiP2pManager.Channel.class);
		}

		@Implementation
		protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
			post(listener::onSuccess);
		}

		@Implementation
		protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
			post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(peers)));
		}

		@Implementation
		protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
			post(listener::onSuccess);
		}

		@Implementation
		protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
			post(() -> listener.onConnectionInfoAvailable(group));
		}
	}

	private static Intent startedService(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	private static Intent p2pConnection(boolean connected) {
		return new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI_P2P, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/**
	 * S13, both ends on this machine: the P2P connection starts the receiving end
	 * (StartWifiDirectReceiver); on the sending end the browser's Wi-Fi Direct sends the checked
	 * file to WiFiDirectActivity, which lists the peer found; tapping it connects and starts the
	 * sender, and the file arrives in the receiving end's downloads folder.
	 */
	@Test
	@Config(shadows = P2pFramework.class)
	public void aFileGoesFromTheBrowserOverWifiDirectToTheOtherEnd() throws Exception {
		WifiP2pDevice peer = new WifiP2pDevice();
		peer.deviceName = "Other phone";
		peer.deviceAddress = "02:00:00:00:00:01";
		peer.status = WifiP2pDevice.AVAILABLE;
		P2pFramework.peers.clear();
		P2pFramework.peers.add(peer);
		P2pFramework.group.groupFormed = true;
		P2pFramework.group.groupOwnerAddress = InetAddress.getByName("127.0.0.1");
		Application app = RuntimeEnvironment.getApplication();

		new StartWifiDirectReceiver().onReceive(app, p2pConnection(true));
		ServiceController<FileReceiverService> receiver = Robolectric.buildService(FileReceiverService.class,
				startedService(FileReceiverService.class)).create().startCommand(0, 1);

		// the device has Wi-Fi Direct: the browser offers it for a checked file
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_WIFI_DIRECT, true);
		File dir = folder("Beam", "notes.txt", "other.txt");
		FileBrowser browser = browse(dir);
		browser.itemArray[names(browser).indexOf("notes.txt")].setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		java.lang.reflect.Field menu = MSToolbar.class.getDeclaredField("menu");
		menu.setAccessible(true);
		browser.onMenuUpdate((MenuBuilder) menu.get(browser.findViewById(R.id.toolbar)));
		assertTrue(((MenuBuilder) menu.get(browser.findViewById(R.id.toolbar))).findItemById(R.id.menu_send_wifi).isVisible());
		browser.handleMenuAction(R.id.menu_send_wifi, "test");
		Intent share = shadowOf(browser).getNextStartedActivity();
		assertEquals(WiFiDirectActivity.class.getName(), share.getComponent().getClassName());
		WiFiDirectActivity sending = Robolectric.buildActivity(WiFiDirectActivity.class, share).setup().get();
		ListView peers = null;
		for (int i = 0; i < 50 && (peers == null || peers.getCount() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			peers = findList(sending.getWindow().getDecorView());
		}
		assertEquals(1, peers.getCount());
		peers.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sending.isFinishing());
		ServiceController<FileSenderService> sender = Robolectric.buildService(FileSenderService.class,
				startedService(FileSenderService.class)).create().startCommand(0, 1);

		File received = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt");
		for (int i = 0; i < 400 && received.length() < "content of notes.txt".length(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertEquals("content of notes.txt", new String(Files.readAllBytes(received.toPath()), "UTF-8"));

		// the connection ends: both ends are told to stop
		new StartWifiDirectReceiver().onReceive(app, p2pConnection(false));
		receiver.withIntent(startedService(FileReceiverService.class)).startCommand(0, 2);
		sender.withIntent(startedService(FileSenderService.class)).startCommand(0, 2);
	}

	private static ListView findList(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
