/*
 * Finds the display name, MIME type and byte size of a content: or file: URI. It also checks that
 * the URI can actually be opened.
 */
package com.fenlerel.wifi_direct;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class UriResolver {
	public static class FileInfo {
		public String _filename;
		public String _contentType;
		public long fileSize;

		@Override
		public String toString() {
			return "Filename: " + _filename + "Content type: " + _contentType
					+ "File size: " + fileSize;
		}
	}

	/**
	 * Returns null for any scheme other than content or file, and for a URI that cannot be opened.
	 * For content URIs the name and size come from the first row of an OpenableColumns query. For
	 * file URIs they come from the last path segment and File.length(), with the caller's mime
	 * used as the type.
	 */
	public static FileInfo resolve(Uri uri, Context context, 
			String mime) {
		FileInfo fileInfo = new FileInfo();
		ContentResolver cr = context.getContentResolver();
		String scheme = uri.getScheme();
		if (scheme.equals("content")) {
			fileInfo._contentType = cr.getType(uri);
			Cursor cursor = cr.query(uri, new String[] {
					OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, null,
					null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						fileInfo._filename = cursor.getString(0);
						fileInfo.fileSize = cursor.getLong(1);
						Log.d(TAG, fileInfo.toString());
					}
				} finally {
					cursor.close();
				}
			}
		} else if (scheme.equals("file")) {
			fileInfo._filename = uri.getLastPathSegment();
			fileInfo._contentType = mime;
			File file = new File(uri.getPath());
			fileInfo.fileSize = file.length();
		} else {
			return null;
		}
		// Opening the stream proves the source exists; a FileNotFoundException turns into a null
		// result even when the metadata was found.
		FileInputStream inputStream = null;
		try {
			inputStream = (FileInputStream) cr.openInputStream(uri);
		} catch (FileNotFoundException e) {
			return null;
		}
		// A size of zero, whether missing from the query or reported by File.length(), falls back
		// to the stream's available() estimate.
		if (fileInfo.fileSize == 0) {
			try {
				fileInfo.fileSize = inputStream.available();
				Log.v(TAG, "file length is " + fileInfo.fileSize);
			} catch (IOException e) {
				Log.e(TAG, "Read stream exception: ", e);
				closeQuietly(inputStream);
				return null;
			}
		}
		closeQuietly(inputStream);
		return fileInfo;
	}

	private static void closeQuietly(FileInputStream stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			Log.w(TAG, "Close stream exception: ", e);
		}
	}

	private static String TAG = "UriResolver";
}
