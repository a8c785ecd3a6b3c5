package com.fenlerel.office.util;

import android.net.Uri;

/**
 * URI helpers.
 */
public class UriUtils {
	public static boolean isFileUri(Uri uri) {
		return uri != null && "file".equals(uri.getScheme());
	}

	/**
	 * Two URIs are equal when their normalized forms are; two nulls are equal.
	 */
	public static boolean areEqual(Uri a, Uri b) {
		if (a == null || b == null) {
			return a == b;
		}
		return normalize(a.toString()).equals(normalize(b.toString()));
	}

	/**
	 * Drops trailing slashes, so a folder URI has one spelling.
	 */
	public static String normalize(String uri) {
		int end = uri.length();
		while (end > 1 && uri.charAt(end - 1) == '/' && uri.charAt(end - 2) != '/') {
			end--;
		}
		return uri.substring(0, end);
	}
}
