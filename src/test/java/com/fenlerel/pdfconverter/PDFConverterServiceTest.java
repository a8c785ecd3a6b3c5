package com.fenlerel.pdfconverter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * S18: a PDF is sent to the conversion server (a stand-in on this machine that the setting
 * com.fenlerel.pdfconverter.url points at) for a .doc; the service polls the job until it is done
 * and saves the converted file where it was asked to.
 */
@RunWith(RobolectricTestRunner.class)
public class PDFConverterServiceTest {
	private HttpServer server;
	private volatile String upload;
	private volatile int polls;

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().add("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	@After
	public void stopServer() {
		if (server != null)
			server.stop(0);
	}

	@Test
	public void convertsAPdfOnTheServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/api/pdf", exchange -> {
			if ("POST".equals(exchange.getRequestMethod())) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				try (InputStream in = exchange.getRequestBody()) {
					in.transferTo(body);
				}
				upload = body.toString("ISO-8859-1");
				reply(exchange, "application/xml", "<job><jobId>7</jobId><state>0</state></job>".getBytes("UTF-8"));
			} else if (exchange.getRequestURI().getPath().equals("/api/pdf/7") && ++polls < 2) {
				reply(exchange, "application/xml", "<job><jobId>7</jobId><state>1</state></job>".getBytes("UTF-8"));
			} else {
				reply(exchange, "application/octet-stream", "converted document".getBytes("UTF-8"));
			}
		});
		server.start();
		System.setProperty("com.fenlerel.pdfconverter.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/api/pdf");

		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File pdf = new File(dir, "report.pdf");
		try (FileOutputStream out = new FileOutputStream(pdf)) {
			out.write("%PDF-1.4 report\n%%EOF\n".getBytes("US-ASCII"));
		}
		File doc = new File(dir, "report.doc");
		Intent start = new Intent("startExport", Uri.fromFile(doc));
		start.putExtra("uploaded_file", pdf);
		start.putExtra("uploadedFileOriginalPath", pdf.getPath());
		Robolectric.buildService(PDFConverterService.class, start).create().startCommand(0, 1);

		long end = System.currentTimeMillis() + 30000;
		while (!doc.exists() || doc.length() < "converted document".length()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("nothing converted");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		Thread.sleep(200);
		assertEquals("converted document", new String(Files.readAllBytes(doc.toPath()), "UTF-8"));
		assertTrue(upload, upload.contains("name=\"output_format\"\r\n\r\n0\r\n"));
		assertTrue(upload, upload.contains("%PDF-1.4 report"));
		assertEquals(2, polls);
	}
}
