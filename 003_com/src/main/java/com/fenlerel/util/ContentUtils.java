package com.fenlerel.util;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

/**
 * Helpers for content: URIs.
 */
public class ContentUtils {
	/**
	 * The display name that the provider gives for the URI, or its last path segment when the
	 * provider has none.
	 */
	public static String getFileName(ContentResolver resolver, Uri uri) {
		String name = null;
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				name = cursor.getString(0);
			}
		} catch (Throwable t) {
			// Providers that cannot answer fall back to the URI itself
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		if (name == null) {
			name = uri.getLastPathSegment();
		}
		return name;
	}
}
