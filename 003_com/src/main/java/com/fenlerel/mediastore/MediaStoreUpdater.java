package com.fenlerel.mediastore;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media store about files that the app added, moved, renamed or deleted, so galleries
 * and pickers of other apps see the change.
 */
public class MediaStoreUpdater {
	public static void scanFile(String path, Context context) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {path}, null, null);
	}

	public static void notifyAdded(String path, Context context) {
		scanFile(path, context);
	}

	public static void notifyFileDeleted(String path, Context context) {
		scanFile(path, context);
	}

	public static void notifyMoved(String oldPath, String newPath, Context context) {
		MediaScannerConnection.scanFile(context.getApplicationContext(), new String[] {oldPath, newPath}, null, null);
	}

	public static void notifyRenamed(String oldPath, String newPath, Context context) {
		notifyMoved(oldPath, newPath, context);
	}
}
