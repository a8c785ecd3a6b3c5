package com.fenlerel.office.util;

import android.net.Uri;

/**
 * Text helpers.
 */
public class TextUtils2 {
	/**
	 * Null and empty text give null; other text is parsed as a URI.
	 */
	public static Uri parseUri(String text) {
		return text == null || text.length() == 0 ? null : Uri.parse(text);
	}

	/**
	 * The font name as the font lookup keys it: trimmed and upper case.
	 */
	public static String normalizeFontName(String name) {
		return name.trim().toUpperCase(java.util.Locale.US);
	}

	/**
	 * Copies length characters of src from srcBegin into dst from dstBegin.
	 */
	public static void getChars(CharSequence src, char[] dst, int dstBegin, int srcBegin, int length) {
		if (src instanceof String) {
			((String) src).getChars(srcBegin, srcBegin + length, dst, dstBegin);
			return;
		}
		for (int i = 0; i < length; i++) {
			dst[dstBegin + i] = src.charAt(srcBegin + i);
		}
	}

	/**
	 * Copies count characters of src from offset into dst at the same indexes.
	 */
	public static void copyChars(CharSequence src, char[] dst, int offset, int count) {
		getChars(src, dst, offset, offset, count);
	}

	/**
	 * Copies the characters of src from start to end into dst at the same indexes.
	 */
	public static void getCharRange(CharSequence src, char[] dst, int start, int end) {
		getChars(src, dst, start, start, end - start);
	}
	/**
	 * Replaces every occurrence of find in text, ignoring case unless matchCase is set, and stores
	 * the number of replacements in count.
	 */
	public static String replace(String text, String find, String replacement, boolean matchCase, IntRef count) {
		count._value = 0;
		if (text == null || find == null || find.length() == 0)
			return text;
		String haystack = matchCase ? text : text.toLowerCase();
		String needle = matchCase ? find : find.toLowerCase();
		StringBuilder sb = new StringBuilder();
		int from = 0;
		int at;
		while ((at = haystack.indexOf(needle, from)) >= 0) {
			sb.append(text, from, at).append(replacement);
			from = at + find.length();
			count._value++;
		}
		sb.append(text, from, text.length());
		return sb.toString();
	}
}
