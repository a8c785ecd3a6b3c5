package com.fenlerel.office.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The font pack's download notification: tapped when the download is over, it reaches the
 * running download service, which clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class FontsDownloadNotificationTest {
	private HttpServer server;

	@After
	public void stopServer() {
		server.stop(0);
		System.clearProperty("com.fenlerel.office.fonts.url");
	}

	@Test
	public void theTappedNotificationReachesTheRunningService() throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry("tapped.ttf"));
			out.write(1);
		}
		final byte[] body = zip.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/fonts2.zip", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.setProperty("com.fenlerel.office.fonts.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/fonts2.zip");

		// the start that the fonts dialog's OK sends
		Application app = RuntimeEnvironment.getApplication();
		ServiceController<FontsDownloadService> service = Robolectric
				.buildService(FontsDownloadService.class, new Intent(app, FontsDownloadService.class)).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(1);
		assertNotNull("the download shows its notification", shown);
		for (int i = 0; i < 1000 && shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("CANCEL_NOTIFICATION", -1) != 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}

		shown.contentIntent.send();
		Intent tapped = shadowOf(app).getNextStartedService();
		ResolveInfo target = app.getPackageManager().resolveService(tapped, 0);
		assertNotNull("the tap goes to a service of the manifest", target);
		assertEquals(FontsDownloadService.class.getName(), target.serviceInfo.name);
		service.withIntent(tapped).startCommand(0, 2);
		assertNull("the running service clears the notification", shadowOf(notifications).getNotification(1));
	}
}
