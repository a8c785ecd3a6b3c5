package com.fenlerel.tempFiles;

import com.fenlerel.util.FileUtils;

import java.io.File;

/**
 * The temp folder of one open document: the editor keeps its working files there, and document
 * recovery finds them there after a crash.
 */
public class TempFileManager {
	private final File tempDir;

	public TempFileManager(File tempDir) {
		this.tempDir = tempDir;
		tempDir.mkdirs();
	}

	public File getTempDir() {
		return tempDir;
	}

	/**
	 * Deletes the folder's content but keeps the folder.
	 */
	public void clear() {
		File[] files = tempDir.listFiles();
		if (files != null) {
			for (File f : files) {
				FileUtils.deleteDir(f);
			}
		}
	}

	/**
	 * Deletes the folder with its content.
	 */
	public void remove() {
		FileUtils.deleteDir(tempDir);
	}
}
