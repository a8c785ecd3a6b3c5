package com.fenlerel.office;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.fenlerel.office.recentFiles.RecentFilesClient;

import java.io.File;
import java.util.ArrayList;

/**
 * The local copies of the documents that the file browser opened (downloads, archive entries).
 * They live as long as the browser, across its re-creation, and are deleted when it closes.
 * The static methods add a document to the recent files list (RecentFilesService).
 */
public class RecentFilesList {
	public static final Bitmap.Config THUMBNAIL_CONFIG = RecentFilesClient.THUMB_CONFIG;

	private static final String STATE_KEY = "com.fenlerel.office.RecentFilesList";

	private ArrayList<String> paths = new ArrayList<String>();

	/**
	 * The list starts with the paths in state, which may be null.
	 */
	public RecentFilesList(Bundle state) {
		restoreState(state);
	}

	public void add(String path) {
		if (!paths.contains(path)) {
			paths.add(path);
		}
	}

	public void saveState(Bundle state) {
		state.putStringArrayList(STATE_KEY, paths);
	}

	public void restoreState(Bundle state) {
		if (state != null) {
			ArrayList<String> saved = state.getStringArrayList(STATE_KEY);
			if (saved != null) {
				paths = new ArrayList<String>(saved);
			}
		}
	}

	/**
	 * Deletes the copies and forgets them.
	 */
	public void clear() {
		for (String path : paths) {
			new File(path).delete();
		}
		paths.clear();
	}

	public static void addRecentFile(Context context, String name, String uri) {
		RecentFilesClient.sendAddRecent(context, name, uri);
	}

	public static void addRecentFile(Context context, String name, String uri, String extension) {
		RecentFilesClient.sendAddRecent(context, name, uri);
	}

	public static void add(Context context, String name, String uri, String extension) {
		RecentFilesClient.sendAddRecent(context, name, uri);
	}
}
