package com.fenlerel;

import java.io.File;

/**
 * Makes uniquely named folders.
 */
public class TempDirs {
	/**
	 * Creates parent/prefixN for the first free N; null when none can be made.
	 */
	public static File create(File parent, String prefix) {
		if (parent == null) {
			return null;
		}
		parent.mkdirs();
		long stamp = System.currentTimeMillis();
		for (int i = 0; i < 1000; i++) {
			File dir = new File(parent, prefix + stamp + "_" + i);
			if (dir.mkdir()) {
				return dir;
			}
		}
		return null;
	}
}
