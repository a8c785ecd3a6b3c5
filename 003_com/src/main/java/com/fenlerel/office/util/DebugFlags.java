package com.fenlerel.office.util;

/**
 * Debug switches of the whole program. All are off in a release build; a test may turn a switch
 * on (e.g. noExit, so that closing the last activity does not end the process).
 */
public class DebugFlags {
	public static boolean DEBUG = false;
	public static boolean debug = DEBUG;
	public static boolean debugEnabled = DEBUG;
	public static boolean enabled = DEBUG;
	public static boolean debugLog = DEBUG;
	public static boolean verbose = DEBUG;
	public static boolean VERBOSE = DEBUG;
	public static boolean VERBOSE_LOGGING = DEBUG;
	public static boolean LOGGING_ENABLED = DEBUG;
	public static boolean LOG_EXCEPTIONS = DEBUG;
	public static boolean printStackTraces = DEBUG;
	public static boolean skipPictureConversion = false;
	/**
	 * When set, ExitOnDestroyActivity does not end the process after its last instance.
	 */
	public static boolean noExit = false;

	/**
	 * Checks an internal assumption; a failed check throws only in debug builds.
	 */
	public static void assertTrue(boolean condition) {
		if (!condition && DEBUG) {
			throw new AssertionError();
		}
	}

	public static void check(boolean condition) {
		assertTrue(condition);
	}
}
