package com.fenlerel.wifi_direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * S13, both ends on this machine: the Wi-Fi Direct screen, as the file browser opens it with two
 * files, lists the peer found; tapping it connects, which starts the receiving end (the manifest's
 * StartWifiDirectReceiver takes the connection broadcast) and then the sender, and both files arrive
 * in the receiving end's downloads folder over 127.0.0.1. When the connection ends, both ends stop.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = P2pFramework.class)
public class FileTransferServiceTest {

	private static Intent startedService(Class<?> service) {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (intent.getComponent().getClassName().equals(service.getName()))
				return intent;
		throw new AssertionError(service.getSimpleName() + " was not started");
	}

	/** Runs the main looper while the background threads work, until done holds (at most a minute). */
	private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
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

	@Test
	public void theWifiDirectScreenSendsFilesToThePeerTapped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// the sending end: the Wi-Fi Direct screen as the browser opens it for two files
		ArrayList<Uri> files = new ArrayList<>();
		for (String name : new String[] { "notes.txt", "table.csv" }) {
			File f = new File(app.getCacheDir(), name);
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(("content of " + name).getBytes("UTF-8"));
			}
			files.add(Uri.fromFile(f));
		}
		Intent share = new Intent(app, WiFiDirectActivity.class).setAction(Intent.ACTION_SEND_MULTIPLE)
				.setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
		WiFiDirectActivity sending = Robolectric.buildActivity(WiFiDirectActivity.class, share).setup().get();
		ListView peers = null;
		for (int i = 0; i < 50 && (peers == null || peers.getCount() == 0); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			peers = findList(sending.getWindow().getDecorView());
		}
		assertEquals(1, peers.getCount());
		peers.performItemClick(peers.getAdapter().getView(0, null, peers), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		// the connection starts the receiving end; once it listens the screen sends and closes
		ServiceController<FileReceiverService> receiver = Robolectric.buildService(FileReceiverService.class,
				startedService(FileReceiverService.class)).create().startCommand(0, 1);
		await(sending::isFinishing);
		assertTrue(sending.isFinishing());
		ServiceController<FileSenderService> sender = Robolectric.buildService(FileSenderService.class,
				startedService(FileSenderService.class)).create().startCommand(0, 1);

		File table = new File(FileReceiverWorker.getReceiveDirectory(), "table.csv");
		File notes = new File(FileReceiverWorker.getReceiveDirectory(), "notes.txt");
		await(() -> table.length() >= "content of table.csv".length() && notes.length() >= "content of notes.txt".length());
		assertEquals("content of notes.txt", new String(Files.readAllBytes(notes.toPath()), "UTF-8"));
		assertEquals("content of table.csv", new String(Files.readAllBytes(table.toPath()), "UTF-8"));

		// the connection ends (the system's broadcast): both ends stop, and nothing listens any more
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
						ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.DISCONNECTED)));
		shadowOf(Looper.getMainLooper()).idle();
		receiver.withIntent(startedService(FileReceiverService.class)).startCommand(0, 2);
		sender.withIntent(startedService(FileSenderService.class)).startCommand(0, 2);
		await(() -> shadowOf(receiver.get()).isStoppedBySelf() && shadowOf(sender.get()).isStoppedBySelf());
		assertTrue(shadowOf(receiver.get()).isStoppedBySelf());
		assertTrue(shadowOf(sender.get()).isStoppedBySelf());
		try (Socket refused = new Socket("127.0.0.1", 53674)) {
			fail("the receiving end still listens");
		} catch (ConnectException e) {
			// nothing listens
		}
	}
}
