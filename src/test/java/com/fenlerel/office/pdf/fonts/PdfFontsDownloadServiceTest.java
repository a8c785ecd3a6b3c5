package com.fenlerel.office.pdf.fonts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.fenlerel.office.FileBrowser;

import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontsDownloadService;
import com.fenlerel.office.pdf.PdfViewerLauncher;
import com.fenlerel.office.pdf.PdfViewerV2;

import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDTrueTypeFont;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import servers.FontServer;

/**
 * S17: the PDF fonts and the font pack, asked for in the program's dialogs (the PDF viewer's
 * download prompt, shown for a page whose font the PDF doesn't embed until the fonts are there; the
 * browser's font pack dialog, where the fonts app is installed), are downloaded by the services those
 * dialogs start from the font server (the stand-in stubs/servers/FontServer) and unpacked into their
 * folders; the finished download's notification reaches the running service.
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
		// the whole file: the service may still be writing it
		long end = System.currentTimeMillis() + 20000, size = font().length;
		while (file.length() < size && System.currentTimeMillis() < end) {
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

	/** A PDF whose page is in Tahoma, a font that the PDF doesn't embed. */
	private static Uri pdfWithoutItsFont() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tahoma.pdf");
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			COSDictionary font = new COSDictionary();
			font.setItem(COSName.TYPE, COSName.FONT);
			font.setItem(COSName.SUBTYPE, COSName.TRUE_TYPE);
			font.setName(COSName.BASE_FONT, "Tahoma");
			font.setItem(COSName.ENCODING, COSName.WIN_ANSI_ENCODING);
			try (PDPageContentStream content = new PDPageContentStream(doc, page)) {
				content.beginText();
				content.setFont(new PDTrueTypeFont(font), 24);
				content.showText("Tahoma");
				content.endText();
			}
			doc.save(file);
		}
		return Uri.fromFile(file);
	}

	/** The viewer that the PDF launcher starts for the file, as the manifest routes it. */
	private static Activity openPdf(Uri pdf) {
		Intent open = new Intent(Intent.ACTION_VIEW, pdf, RuntimeEnvironment.getApplication(), PdfViewerLauncher.class);
		Intent view = shadowOf(Robolectric.buildActivity(PdfViewerLauncher.class, open).setup().get()).getNextStartedActivity();
		return Robolectric.buildActivity(PdfViewerV2.class, view).setup().get();
	}

	/** Lets the screens work, their clock going on, until a dialog other than the one given shows or the seconds are up. */
	private static Dialog waitForDialog(Dialog before, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			Dialog shown = ShadowDialog.getLatestDialog();
			if (shown != before && shown != null && shown.isShowing())
				return shown;
			ShadowSystemClock.advanceBy(Duration.ofMillis(100));
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		return before;
	}

	@Test
	public void downloadsAndUnpacksBothFontSets() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the PDF viewer's prompt, shown as the engine finds the page's font missing, answered Download
		Uri pdf = pdfWithoutItsFont();
		openPdf(pdf);
		assertTrue("the viewer asks for the fonts", waitForDialog(null, 20) != null);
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
		Dialog told = waitForDialog(null, 1);
		openPdf(pdf);
		assertSame("with the fonts there, the viewer asks no more", told, waitForDialog(told, 5));

		// a later start of the browser (the welcome screen was shown before) with the fonts app
		// installed: back from the registration screen and the recovery list, it shows the font pack's
		// dialog, answered with its positive button
		RuntimeEnvironment.getApplication().getSharedPreferences("welcome_screen", 0).edit().putBoolean("shown", true).commit();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addPackage("com.fenlerel.fonts");
		ActivityController<FileBrowser> browser = Robolectric.buildActivity(FileBrowser.class, new Intent(Intent.ACTION_MAIN)).setup();
		browser.pause().resume().postResume().pause().resume().postResume();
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
