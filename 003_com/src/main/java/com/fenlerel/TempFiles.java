package com.fenlerel;

import android.content.Context;

import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;

/**
 * Temporary files made while the app runs, kept in one folder of the cache that is emptied when
 * the last editor closes.
 */
public class TempFiles {
	private static File tempDir;

	/**
	 * A new empty file in the app's temporary folder.
	 */
	public static synchronized File createTempFile(Context context, String prefix, String suffix) throws IOException {
		if (tempDir == null) {
			tempDir = new File(context.getCacheDir(), "temp");
		}
		tempDir.mkdirs();
		return File.createTempFile(prefix, suffix, tempDir);
	}

	/**
	 * Deletes the temporary folder with everything in it.
	 */
	public static synchronized void cleanUp() {
		if (tempDir != null) {
			FileUtils.deleteDir(tempDir);
		}
	}
}
