package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.fenlerel.office.splashScreen.SplashScreenActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * S1: the splash opens the file browser, and within a day of showing it goes straight on. S2: a
 * first start of the browser hands over to the welcome screen, whose Continue goes on to the
 * storage permission; within a day the welcome screen goes straight on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellStartTest {

	private static List<Intent> started() throws InterruptedException {
		List<Intent> all = new ArrayList<>();
		for (int i = 0; i < 30 && all.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent;
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
				all.add(intent);
			if (all.isEmpty())
				Thread.sleep(100);
		}
		return all;
	}

	private static Intent startedActivity(List<Intent> intents, Class<? extends Activity> cls) {
		for (Intent intent : intents)
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName()))
				return intent;
		return null;
	}

	@Test
	public void splashOpensBrowserAndIsSkippedWithinADay() throws Exception {
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertNotNull(splash.findViewById(R.id.splash_image));
		// A touch cuts the 2.5 s wait short
		long now = SystemClock.uptimeMillis();
		splash.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Intent browser = startedActivity(started(), FileBrowser.class);
		assertNotNull(browser);
		assertEquals(Intent.ACTION_MAIN, browser.getAction());
		assertTrue(splash.isFinishing());

		SplashScreenActivity again = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
		assertNull(again.findViewById(R.id.splash_image));
		assertNotNull(startedActivity(started(), FileBrowser.class));
		assertTrue(again.isFinishing());
	}

	@Test
	public void firstStartShowsWelcomeWhichContinuesToTheBrowser() throws Exception {
		// The browser's first-start queue runs one screen per return to the browser: the mail
		// registration, the recovery list, then the welcome screen
		ActivityController<FileBrowser> controller = Robolectric.buildActivity(FileBrowser.class,
				new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), FileBrowser.class)).setup();
		List<Intent> seen = new ArrayList<>();
		for (int i = 0; i < 5 && startedActivity(seen, WelcomeScreenActivity.class) == null; i++) {
			seen.addAll(started());
			controller.pause().resume();
		}
		assertEquals("com.fenlerel.office.Intent.SHOW_RECOVERY_LIST", startedActivity(seen, EditorLauncher.class).getAction());
		assertNotNull(startedActivity(seen, WelcomeScreenActivity.class));
		assertTrue(controller.get().isFinishing());

		WelcomeScreenActivity welcome = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		assertTrue(!welcome.isFinishing());
		welcome.findViewById(R.id.btn_continue).performClick();
		assertEquals(Intent.ACTION_MAIN, startedActivity(started(), AskForPermissionsActivity.class).getAction());
		assertTrue(welcome.isFinishing());

		WelcomeScreenActivity again = Robolectric.buildActivity(WelcomeScreenActivity.class).setup().get();
		assertTrue(again.isFinishing());
		assertNotNull(startedActivity(started(), AskForPermissionsActivity.class));
	}
}
