package com.fenlerel.tempFiles;

import android.content.Context;

import com.fenlerel.TempDirs;
import com.fenlerel.util.FileUtils;

import java.io.File;

/**
 * Makes and finds the temp folders of documents. Each document gets its own folder under the temp
 * root; its path is what document recovery records.
 */
public class TempFileFactory {
	/**
	 * The folder that holds the documents' temp folders.
	 */
	public static File getTempRootDir(Context context) {
		File dir = new File(FileUtils.getAppStorageDir(context, true), "documents");
		dir.mkdirs();
		return dir;
	}

	/**
	 * The program's general temp folder.
	 */
	public static File getTempDir(Context context, boolean internal) {
		return FileUtils.getTempDir(context, internal);
	}

	/**
	 * A new temp folder for the document at docPath; its name starts with the document's name.
	 */
	public static TempFileManager createTempFileManager(Context context, String docPath, boolean internal) {
		File root = internal ? getTempRootDir(context) : getTempDir(context, false);
		String name = docPath != null ? FileUtils.getFileName(docPath) : null;
		File dir = TempDirs.create(root, (name != null && name.length() > 0 ? name : "doc") + "_");
		return new TempFileManager(dir);
	}

	/**
	 * The manager of an existing temp folder.
	 */
	public static TempFileManager getTempFileManager(String tempPath) {
		return new TempFileManager(new File(tempPath));
	}

	public static TempFileManager getTempFiles(String tempPath) {
		return getTempFileManager(tempPath);
	}
}
