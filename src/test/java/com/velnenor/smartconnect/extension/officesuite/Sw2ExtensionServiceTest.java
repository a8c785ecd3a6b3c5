package com.velnenor.smartconnect.extension.officesuite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * S30: a watch host app starts the remote control; the slide information that the presentation
 * broadcasts shows on the watch, a swipe asks the presentation for the next slide, and the end of
 * the show is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class Sw2ExtensionServiceTest {

	private static final String HOST = "com.example.watchhost";

	private final Application app = RuntimeEnvironment.getApplication();

	private Intent fromHost(String action) {
		return new Intent(action).putExtra("aha_package_name", HOST);
	}

	private Intent lastBroadcast(String action) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		for (int i = sent.size() - 1; i >= 0; i--) {
			if (action.equals(sent.get(i).getAction()))
				return sent.get(i);
		}
		throw new AssertionError("nothing sent with " + action);
	}

	@Test
	public void showsNotesTurnsSlidesAndEnds() {
		PackageInfo host = new PackageInfo();
		host.packageName = HOST;
		shadowOf(app.getPackageManager()).installPackage(host);

		ServiceController<Sw2ExtensionService> service = Robolectric.buildService(Sw2ExtensionService.class,
				fromHost("com.sonyericsson.extras.liveware.aef.control.START")).create().startCommand(0, 1);

		Intent info = new Intent(IntentActions.getIncomingAction(app)).addCategory(Intent.CATEGORY_DEFAULT);
		info.putExtra("CMD", "CMD_SLIDE_INFO");
		info.putExtra("INFO_SLIDES_COUNT", 3);
		info.putExtra("INFO_SLIDE_IDX", 0);
		info.putExtra("INFO_SLIDE_NOTE", "first note");
		info.putExtra("INFO_NEXT_SLIDE_NOTE", "second note");
		info.putExtra("INFO_DOC_TITLE", "Deck");
		app.sendBroadcast(info);
		Intent shown = lastBroadcast("com.sonyericsson.extras.liveware.aef.control.SHOW_TEXT");
		assertEquals(HOST, shown.getPackage());
		assertEquals("first note", shown.getStringExtra("text"));

		service.withIntent(fromHost("com.sonyericsson.extras.liveware.aef.control.SWIPE").putExtra("swipe_direction", 2))
				.startCommand(0, 2);
		Intent command = lastBroadcast(IntentActions.getOutgoingAction(app));
		assertEquals("CMD_GO_TO_PAGE", command.getStringExtra("CMD"));
		assertEquals(1, command.getIntExtra("INFO_SLIDE_IDX", -1));

		Intent finished = new Intent(IntentActions.getIncomingAction(app)).addCategory(Intent.CATEGORY_DEFAULT);
		app.sendBroadcast(finished.putExtra("CMD", "CMD_FINISHED"));
		assertEquals("End of slide show", lastBroadcast("com.sonyericsson.extras.liveware.aef.control.SHOW_TEXT").getStringExtra("text"));
	}
}
