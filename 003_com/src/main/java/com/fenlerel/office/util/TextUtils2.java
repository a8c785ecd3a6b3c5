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
}
