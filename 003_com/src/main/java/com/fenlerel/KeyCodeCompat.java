package com.fenlerel;

/**
 * Key codes of newer platform versions, by value, for builds against older ones.
 */
public class KeyCodeCompat
{
	/** KeyEvent.KEYCODE_PAGE_UP (API 9). */
	public static final int KEYCODE_PAGE_UP = 92;

	/** KeyEvent.KEYCODE_PAGE_DOWN (API 9). */
	public static final int KEYCODE_PAGE_DOWN = 93;

	/** KeyEvent.KEYCODE_ZOOM_IN (API 11). */
	public static final int KEYCODE_ZOOM = 168;
}
