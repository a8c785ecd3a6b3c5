package com.fenlerel.office.pdf.fonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.fenlerel.office.fonts.FontManager;
import com.fenlerel.office.fonts.FontsDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * S17: the PDF fonts and the font pack are downloaded from a server on this machine and unpacked
 * into their folders.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfFontsDownloadServiceTest {
	private HttpServer server;

	private static byte[] zip(String name, String content) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry(name));
			zip.write(content.getBytes("UTF-8"));
			zip.closeEntry();
		}
		return bytes.toByteArray();
	}

	private void serve(String path, final byte[] body) {
		server.createContext(path, exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	@Before
	public void startServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		serve("/pdffonts.zip", zip("serif.ttf", "pdf font"));
		serve("/fonts2.zip", zip("sans.ttf", "pack font"));
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("com.fenlerel.office.pdf.fonts.url", base + "/pdffonts.zip");
		System.setProperty("com.fenlerel.office.fonts.url", base + "/fonts2.zip");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static void waitFor(File file) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!file.exists() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void downloadsAndUnpacksBothFontSets() throws Exception {
		Robolectric.buildService(PdfFontsDownloadService.class).create().startCommand(0, 1);
		File pdfFont = new File(FontStorage.getFontsDir(RuntimeEnvironment.getApplication()), "serif.ttf");
		waitFor(pdfFont);
		assertEquals("pdf font", new String(Files.readAllBytes(pdfFont.toPath()), "UTF-8"));
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		boolean announced = false;
		for (Intent intent : sent)
			announced |= "com.fenlerel.office.pdf.fonts.downloaded".equals(intent.getAction());
		assertTrue("the viewer is told that the fonts came", announced);

		FontsDownloadService pack = Robolectric.buildService(FontsDownloadService.class).create().get();
		pack.onStartCommand(null, 0, 1);
		File packFont = new File(FontManager.getFontDir(pack), "sans.ttf");
		waitFor(packFont);
		assertEquals("pack font", new String(Files.readAllBytes(packFont.toPath()), "UTF-8"));
	}
}
