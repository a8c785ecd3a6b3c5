package com.fenlerel.tempFiles;

import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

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

	/**
	 * A new empty file of this name in the folder, open for reading and writing.
	 */
	public RandomAccessFile createFile(String name) throws IOException {
		RandomAccessFile file = new RandomAccessFile(new File(tempDir, name), "rw");
		file.setLength(0);
		return file;
	}

	/**
	 * The file of this name in the folder, open for reading and writing, or null when there is
	 * none.
	 */
	public RandomAccessFile openFile(String name) throws FileNotFoundException {
		File file = new File(tempDir, name);
		return file.exists() ? new RandomAccessFile(file, "rw") : null;
	}

	/**
	 * The file of this name in the folder, open for reading and writing; it is created when there
	 * is none.
	 */
	public RandomAccessFile getRandomAccessFile(String name) throws IOException {
		return new RandomAccessFile(new File(tempDir, name), "rw");
	}

	public void deleteFile(String name) {
		new File(tempDir, name).delete();
	}

	/**
	 * The path of a file of this name in the folder.
	 */
	public File createTempFile(String name) {
		return new File(tempDir, name);
	}

	/**
	 * A new file of a unique name in the folder.
	 */
	public File createTempFile() throws IOException {
		return File.createTempFile("tmp", null, tempDir);
	}
}
