package com.fenlerel.office.util;

/**
 * Writes list numbers as letters or roman numerals.
 */
public class NumberFormatter {
	private static final int[] ROMAN_VALUES = { 1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1 };
	private static final String[] ROMAN_DIGITS = { "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I" };

	/**
	 * 1 gives "A", 26 "Z", 27 "AA", 28 "BB": the letter repeats once for each pass through the
	 * alphabet.
	 */
	public static String toUpperAlpha(int n) {
		if (n <= 0) {
			return String.valueOf(n);
		}
		char letter = (char) ('A' + (n - 1) % 26);
		int count = (n - 1) / 26 + 1;
		StringBuilder sb = new StringBuilder(count);
		for (int i = 0; i < count; i++) {
			sb.append(letter);
		}
		return sb.toString();
	}

	public static String toLowerAlpha(int n) {
		return toUpperAlpha(n).toLowerCase();
	}

	/**
	 * 4 gives "IV", 1994 "MCMXCIV"; numbers below 1 are written as digits.
	 */
	public static String toUpperRoman(int n) {
		if (n <= 0) {
			return String.valueOf(n);
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ROMAN_VALUES.length; i++) {
			while (n >= ROMAN_VALUES[i]) {
				sb.append(ROMAN_DIGITS[i]);
				n -= ROMAN_VALUES[i];
			}
		}
		return sb.toString();
	}

	public static String toLowerRoman(int n) {
		return toUpperRoman(n).toLowerCase();
	}
}
