package com.velnenor.smartconnect.extension.officesuite;

import static com.fenlerel.office.powerpoint.PresentationTestSupport.idle;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.makePresentation;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.open;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.showSlide;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.startShow;
import static com.fenlerel.office.powerpoint.PresentationTestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.powerpoint.PowerPointViewer;

import java.io.File;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * S30: the watch remote of a running slide show. A .pptx with three slides and their notes runs
 * as a show in the presentation viewer; a watch host app then starts the extension, which shows
 * the slide number of the count and the slide's notes; a swipe on the watch moves the show to
 * the next slide, and the watch shows that slide and its notes; the end of the show is shown.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "land")
public class Sw2ExtensionServiceTest {

	private static final String HOST = "com.example.watchhost";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent fromHost(String action) {
		return new Intent(action).putExtra("aha_package_name", HOST);
	}

	/** What the extension last sent the watch host to show. */
	private Intent shown() {
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if ("com.sonyericsson.extras.liveware.aef.control.SHOW_TEXT".equals(sent.get(i).getAction())) {
				assertEquals(HOST, sent.get(i).getPackage());
				return sent.get(i);
			}
		}
		throw new AssertionError("nothing shown on the watch");
	}

	@Test
	public void watchFollowsAndTurnsTheShow() throws Exception {
		File file = makePresentation(new File(tmp.getRoot(), "talk.pptx"), new String[] {"Alpha", "Beta"},
				new String[] {"First note", "Second note", "Third note"});
		PowerPointViewer viewer = open(file);
		startShow(viewer);
		assertEquals(0, showSlide(viewer));

		PackageInfo host = new PackageInfo();
		host.packageName = HOST;
		shadowOf(app.getPackageManager()).installPackage(host);
		ServiceController<Sw2ExtensionService> service = Robolectric.buildService(Sw2ExtensionService.class,
				fromHost("com.sonyericsson.extras.liveware.aef.control.START")).create().startCommand(0, 1);
		assertTrue(shown().getStringExtra("title"), shown().getStringExtra("title").endsWith("1 / 3"));
		assertEquals("First note", shown().getStringExtra("text"));

		// a swipe to the left asks for the next slide
		service.withIntent(fromHost("com.sonyericsson.extras.liveware.aef.control.SWIPE").putExtra("swipe_direction", 2))
				.startCommand(0, 2);
		for (int i = 0; i < 3; i++)
			idle();
		assertEquals(1, showSlide(viewer));
		assertTrue(shown().getStringExtra("title"), shown().getStringExtra("title").endsWith("2 / 3"));
		assertEquals("Second note", shown().getStringExtra("text"));

		tap(viewer, AppResources.id.menu_stop_slideshow);
		assertEquals(app.getString(com.fenlerel.office.R.string.slideshow_ended), shown().getStringExtra("text"));
	}
}
