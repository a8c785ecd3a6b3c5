package com.fenlerel.office.shell;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

/**
 * Test host only: the program's activities make their crash handler the process's default, and it
 * ends the process. A test's background work that outlives the test would then end the whole run, so
 * each test's handler goes when the test ends.
 */
public class CrashHandlerReset extends RunListener {

	@Override
	public void testFinished(Description description) {
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
