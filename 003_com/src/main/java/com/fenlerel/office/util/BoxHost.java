package com.fenlerel.office.util;

/**
 * Helpers for hex-encoded text.
 */
public class BoxHost {
	/**
	 * Whether the character (or byte) is a hex digit.
	 */
	public static boolean isHexDigit(int c) {
		return Character.digit(c, 16) >= 0;
	}

	/**
	 * The byte written as two hex digits, e.g. '2', '0' gives 0x20; a character that is not a hex
	 * digit throws NumberFormatException.
	 */
	public static byte hexToByte(char high, char low) {
		int h = Character.digit(high, 16);
		int l = Character.digit(low, 16);
		if (h < 0 || l < 0)
			throw new NumberFormatException("not hex: " + high + low);
		return (byte) ((h << 4) | l);
	}
}
