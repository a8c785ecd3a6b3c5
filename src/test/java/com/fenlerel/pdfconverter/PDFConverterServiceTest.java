package com.fenlerel.pdfconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.fenlerel.office.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import servers.PdfConverterServer;

/**
 * S18: a PDF is sent to the conversion server (the stand-in stubs/servers/PdfConverterServer, which
 * the setting com.fenlerel.pdfconverter.url points at) for a .doc; the service polls the job until
 * it is done and saves the converted document where it was asked to. A job the server fails leaves
 * no file and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFConverterServiceTest {
	// one server for the class: the service reads its address once, when its class loads
	private static final PdfConverterServer server = new PdfConverterServer();

	@BeforeClass
	public static void startServer() throws Exception {
		server.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Starts the conversion of a one-page PDF saying the text into the file, as its intent asks. */
	private static void convert(String text, File out) throws Exception {
		convert(text, Uri.fromFile(out));
	}

	private static void convert(String text, Uri out) throws Exception {
		File pdf = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.pdf");
		try (PDDocument document = new PDDocument()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.beginText();
				content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
				content.newLineAtOffset(72, 700);
				content.showText(text);
				content.endText();
			}
			document.save(new FileOutputStream(pdf));
		}
		Intent start = new Intent("startExport", out);
		start.putExtra("com.fenlerel.office.TEMP_PATH", pdf.getParent());
		start.putExtra("uploaded_file", pdf);
		start.putExtra("uploadedFileOriginalPath", pdf.getPath());
		Robolectric.buildService(PDFConverterService.class, start).create().startCommand(0, 1);
	}

	/** The title of the service's notification once it says the job finished or failed. */
	private static String finished() throws Exception {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			String ticker = shadowOf(notifications).getAllNotifications().isEmpty() ? null
					: String.valueOf(shadowOf(notifications).getAllNotifications().get(0).tickerText);
			if (ticker != null && (ticker.contains("finished") || ticker.contains("failed"))) {
				return ticker;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("the conversion never ended");
	}

	@Test
	public void convertsAPdfOnTheServer() throws Exception {
		File doc = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.doc");
		convert("Quarterly report", doc);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_pdfexport_done), finished());
		// the converted document of this PDF, in the format asked for
		String rtf = new String(Files.readAllBytes(doc.toPath()), "UTF-8");
		assertTrue(rtf, rtf.startsWith("{\\rtf1") && rtf.contains("Quarterly report"));
	}

	/** Asked for at a content location (a document picker's), the converted document is written there. */
	@Test
	public void convertsIntoAContentLocation() throws Exception {
		Uri doc = Uri.parse("content://com.example.documents/report.doc");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerOutputStream(doc, written);
		convert("Quarterly report", doc);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_pdfexport_done), finished());
		String rtf = written.toString("UTF-8");
		assertTrue(rtf, rtf.startsWith("{\\rtf1") && rtf.contains("Quarterly report"));
	}

	@Test
	public void aJobTheServerFailsLeavesNoFile() throws Exception {
		File epub = new File(RuntimeEnvironment.getApplication().getCacheDir(), "report.epub");
		convert("Quarterly report", epub);
		assertTrue(finished().startsWith(RuntimeEnvironment.getApplication().getString(R.string.msg_pdfexport_failed)));
		assertFalse(epub.exists());
	}
}
