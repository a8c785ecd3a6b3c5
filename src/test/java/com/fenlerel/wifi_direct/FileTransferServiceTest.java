package com.fenlerel.wifi_direct;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * S13: the receiving end listens once the P2P connection is up; the sending end sends two files
 * to it over the loopback address, and they arrive in the downloads folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileTransferServiceTest {

	@Test
	public void sendsFilesToTheReceivingEnd() throws Exception {
		FileReceiverService receiver = Robolectric.buildService(FileReceiverService.class).create().get();
		receiver.onStartCommand(new Intent("com.fenlerel.wifi_direct.RECEIVE_FILE"), 0, 1);
		Thread.sleep(200);
		// the P2P framework reports the group once it is formed
		receiver.onConnectionInfoAvailable(new WifiP2pInfo());
		Thread.sleep(300);

		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		ArrayList<Uri> files = new ArrayList<Uri>();
		String[] names = { "notes.txt", "table.csv" };
		for (String name : names) {
			File f = new File(dir, name);
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(("content of " + name).getBytes("UTF-8"));
			}
			files.add(Uri.fromFile(f));
		}
		FileSenderService sender = Robolectric.buildService(FileSenderService.class).create().get();
		Intent send = new Intent("com.fenlerel.wifi_direct.SEND_FILE");
		send.setType("text/plain");
		send.putParcelableArrayListExtra("file_urls", files);
		send.putExtra("go_host", "127.0.0.1");
		send.putExtra("go_port", 53674);
		sender.onStartCommand(send, 0, 1);

		File received = new File(FileReceiverWorker.getReceiveDirectory(), "table.csv");
		long end = System.currentTimeMillis() + 20000;
		while (!received.exists() || received.length() < "content of table.csv".length()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("nothing received");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals("content of notes.txt", new String(Files.readAllBytes(new File(FileReceiverWorker.getReceiveDirectory(), "notes.txt").toPath()), "UTF-8"));
		assertEquals("content of table.csv", new String(Files.readAllBytes(received.toPath()), "UTF-8"));

		receiver.onStartCommand(new Intent("com.fenlerel.wifi_direct.EXIT"), 0, 2);
		sender.onStartCommand(new Intent("com.fenlerel.wifi_direct.EXIT"), 0, 2);
	}
}
