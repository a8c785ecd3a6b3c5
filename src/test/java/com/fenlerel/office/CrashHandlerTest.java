package com.fenlerel.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.fenlerel.office.exceptions.CrashHandler;
import com.fenlerel.office.exceptions.ErrorActivity;

import java.security.Permission;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * S32: the program's screens install the crash handler, which ends an uncaught error in the error
 * screen and then exits the process with code 10.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

	@Test
	public void uncaughtErrorEndsInTheErrorScreenAndExits() throws Exception {
		FileBrowser browser = BrowserTestSupport.browse(BrowserTestSupport.folder("Crash"));
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		assertTrue(handler instanceof CrashHandler);

		SecurityManager before = System.getSecurityManager();
		// The exit is turned into an exception, so the test process lives on
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			handler.uncaughtException(Thread.currentThread(), new IllegalStateException("broken state"));
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 10", e.getMessage());
		} finally {
			System.setSecurityManager(before);
		}

		Intent error = shadowOf(browser).getNextStartedActivity();
		assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
		assertEquals("broken state", ((Throwable) error.getSerializableExtra("com.fenlerel.office.exceptions.extra.throwable")).getMessage());
		assertTrue(browser.isFinishing());
	}
}
