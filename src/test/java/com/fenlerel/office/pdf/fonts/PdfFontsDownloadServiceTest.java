package com.fenlerel.office.pdf.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.fenlerel.office.FileBrowser;

import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontsDownloadService;
import com.fenlerel.office.fonts.FontsInstallDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import servers.FontServer;

/**
 * S17: the PDF fonts and the font pack, asked for in the program's dialogs (the PDF viewer's
 * download prompt, the browser's font pack dialog), are downloaded by the services those dialogs
 * start from the font server (the stand-in stubs/servers/FontServer) and unpacked into their folders;
 * the finished download's notification reaches the running service.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFontsDownloadServiceTest {
	private final FontServer server = new FontServer();

	@Before
	public void startServer() throws Exception {
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** The font the server's packs hold (its class path resource). */
	private static final String FONT = "LiberationSans-Regular.ttf";

	private static byte[] font() throws Exception {
		try (InputStream in = FontServer.class.getClassLoader().getResourceAsStream(FontServer.FONTS[0])) {
			return in.readAllBytes();
		}
	}

	private static void waitFor(File file) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!file.exists() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	/** Taps the positive button of the dialog shown and returns the service start that it asked for. */
	private static Intent confirmAndFollow(Class<?> service) throws Exception {
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue("the dialog is shown", dialog instanceof AlertDialog && dialog.isShowing());
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (service.getName().equals(started.getComponent().getClassName()))
				return started;
		throw new AssertionError(service.getSimpleName() + " is not started");
	}

	@Test
	public void downloadsAndUnpacksBothFontSets() throws Exception {
		Activity browser = Robolectric.buildActivity(FileBrowser.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// the prompt that the PDF viewer shows when a page needs a font it lacks, answered Download
		FontStorage.showDownloadPrompt(browser);
		Robolectric.buildService(PdfFontsDownloadService.class, confirmAndFollow(PdfFontsDownloadService.class))
				.create().startCommand(0, 1);
		File pdfFont = new File(FontStorage.getFontsDir(RuntimeEnvironment.getApplication()), FONT);
		waitFor(pdfFont);
		assertArrayEquals(font(), Files.readAllBytes(pdfFont.toPath()));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		boolean announced = false;
		for (Intent intent : sent)
			announced |= "com.fenlerel.office.pdf.fonts.downloaded".equals(intent.getAction());
		assertTrue("the viewer is told that the fonts came", announced);

		// the font pack's dialog, as the file browser shows it, answered with its positive button
		new FontsInstallDialog(browser, true).show();
		ServiceController<FontsDownloadService> pack = Robolectric.buildService(FontsDownloadService.class,
				confirmAndFollow(FontsDownloadService.class)).create().startCommand(0, 2);
		File packFont = new File(FontManager.getFontDir(pack.get()), FONT);
		waitFor(packFont);
		assertArrayEquals(font(), Files.readAllBytes(packFont.toPath()));

		// the finished download's notification, tapped, reaches the running service, which clears it
		NotificationManager notifications = (NotificationManager) pack.get().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(notifications).getNotification(1);
		for (int i = 0; i < 1000 && shadowOf(shown.contentIntent).getSavedIntent().getIntExtra("CANCEL_NOTIFICATION", -1) != 1; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shown.contentIntent.send();
		Intent tapped = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveService(tapped, 0);
		assertEquals("the tap goes to the running service", FontsDownloadService.class.getName(), target.serviceInfo.name);
		pack.withIntent(tapped).startCommand(0, 3);
		assertNull("the running service clears the notification", shadowOf(notifications).getNotification(1));
	}
}
