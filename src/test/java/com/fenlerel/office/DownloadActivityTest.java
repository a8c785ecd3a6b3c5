/*
 * Downloads files over HTTP from a local web server serving a temporary folder, and checks the
 * result by driving DownloadActivity and the HttpDownloadService it starts. Each test builds an
 * intent whose data is a URL on the server and hands it to download, which runs the screen and the
 * service until the screen closes. The test then reads the saved file from
 * HttpDownloadService.downloadDirectory and looks among the started activities for the one opened
 * on that file. The server is started before each test and stopped after it.
 */
package com.fenlerel.office;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.fenlerel.ActivityClasses;
import com.fenlerel.services.HttpDownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import servers.WebSiteServer;

/**
 * S21: a URL and an APK are downloaded by DownloadActivity and HttpDownloadService from a web site
 * (the stand-in stubs/servers/WebSiteServer, serving a folder); the screen shows the name and
 * closes, the file is opened; a failed download leaves no file behind.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {
	@Rule
	public final TemporaryFolder folder = new TemporaryFolder();
	private WebSiteServer server;
	private String base;
	/**
	 * Content of both served files, so one array checks either download byte for byte.
	 */
	private final byte[] body = new byte[100000];

	@Before
	public void startServer() throws Exception {
		// Reports external storage as mounted for the download's run.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (int i = 0; i < body.length; i++) {
			// The cast keeps the low 8 bits, so the body repeats 0..255 (as signed bytes): index
			// 300, for example, holds 44.
			body[i] = (byte) i;
		}
		new File(folder.getRoot(), "files").mkdir();
		Files.write(new File(folder.getRoot(), "files/report.pdf").toPath(), body);
		// Served under the name the APK test's URL asks for; only the path matters, the query is
		// left to the URL.
		Files.write(new File(folder.getRoot(), "files/getProductFile.php").toPath(), body);
		server = new WebSiteServer(folder.getRoot());
		server.start();
		base = server.getBase();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Starts the screen on the URL, runs the service it starts and waits until the screen closes. */
	private DownloadActivity download(Intent intent) throws Exception {
		ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
		DownloadActivity activity = controller.get();
		Application app = RuntimeEnvironment.getApplication();
		// The setup may start other services too; these are skipped until HttpDownloadService's
		// intent comes up.
		Intent service = shadowOf(app).getNextStartedService();
		while (service != null && !HttpDownloadService.class.getName().equals(service.getComponent().getClassName())) {
			service = shadowOf(app).getNextStartedService();
		}
		assertEquals(HttpDownloadService.class.getName(), service.getComponent().getClassName());
		// The service is built from the screen's own intent and sent one start command with flags
		// 0 and start id 1.
		Robolectric.buildService(HttpDownloadService.class, service).create().startCommand(0, 1);
		// Polls with real sleeps, idling the main looper so that posted progress and the finish
		// reach the screen; after 20 seconds the assertion below reports the hang instead of
		// looping on.
		long end = System.currentTimeMillis() + 20000;
		while (!activity.isFinishing() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		assertTrue("the screen closes when the download ends", activity.isFinishing());
		return activity;
	}

	/** The intent that opens the file, among those started. */
	private static Intent opened(File file) {
		Intent started;
		// Each call takes an activity off the started queue, so intents for other data are dropped
		// until the file's URI matches or the queue runs out, which fails the assertion.
		do {
			started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		} while (started != null && !Uri.fromFile(file).equals(started.getData()));
		assertNotNull("the downloaded file is opened", started);
		return started;
	}

	@Test
	public void downloadsAUrlAndOpensTheFile() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
				.setData(Uri.parse(base + "/files/report.pdf"));
		DownloadActivity activity = download(intent);
		assertEquals("report.pdf", ((TextView) activity.findViewById(R.id.overall_progress_text)).getText().toString());
		// The saved name is the URL's last path segment.
		File file = new File(HttpDownloadService.downloadDirectory, "report.pdf");
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		Intent opened = opened(file);
		assertEquals(ActivityClasses.getActivityClass(3).getName(), opened.getComponent().getClassName());
	}

	@Test
	public void downloadsAnApkToTheTempFile() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
				.setData(Uri.parse(base + "/files/getProductFile.php?id=7"))
				.putExtra("expected_content_type", "APK");
		download(intent);
		// The APK is saved as temp.apk whatever name the URL gives.
		File file = new File(HttpDownloadService.downloadDirectory, "temp.apk");
		assertArrayEquals(body, Files.readAllBytes(file.toPath()));
		Intent opened = opened(file);
		assertEquals("application/vnd.android.package-archive", opened.getType());
	}

	@Test
	public void aFailedDownloadLeavesNoFile() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class)
				.setData(Uri.parse(base + "/files/missing.pdf"));
		download(intent);
		File file = new File(HttpDownloadService.downloadDirectory, "missing.pdf");
		assertFalse(file.exists());
		// Drains every started activity; none may carry the missing file's URI.
		for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			assertFalse("nothing is opened", Uri.fromFile(file).equals(started.getData()));
		}
	}
}
