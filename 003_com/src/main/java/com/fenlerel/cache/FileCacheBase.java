package com.fenlerel.cache;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps copies of remote files in a folder of the app's cache (which DailyPruneService prunes).
 * A copy older than getMaxAgeMillis is fetched again through openStream; local files are used
 * where they are.
 */
public abstract class FileCacheBase extends CacheBase {
	private final File dir;

	protected FileCacheBase(Context context, String dirName) {
		dir = new File(context.getCacheDir(), dirName);
	}

	protected abstract String getCacheFileName(Uri uri);

	protected abstract long getMaxAgeMillis();

	protected abstract InputStream openStream(Uri uri) throws IOException;

	/**
	 * The file that holds the copy of the URI; the name is made safe for the file system.
	 */
	protected File getCacheFile(Uri uri) {
		dir.mkdirs();
		String name = getCacheFileName(uri);
		StringBuilder safe = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			safe.append(Character.isLetterOrDigit(c) || c == '.' || c == '-' ? c : '_');
		}
		return new File(dir, safe.toString());
	}

	/**
	 * A local file needs no copy: it stands for itself.
	 */
	@Override
	protected Object getKey(Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return new File(uri.getPath());
		}
		return getCacheFile(uri);
	}

	@Override
	protected Object getCachedEntry(Object key) {
		File file = (File) key;
		if (!dir.equals(file.getParentFile())) {
			return file.exists() ? file : null;
		}
		if (file.exists() && System.currentTimeMillis() - file.lastModified() <= getMaxAgeMillis()) {
			return file;
		}
		return null;
	}

	@Override
	protected Object loadEntry(Uri uri, Object key) throws IOException {
		File file = (File) key;
		InputStream in = openStream(uri);
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				FileUtils.copy(in, out);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			file.delete();
			throw e;
		} finally {
			in.close();
		}
		return file;
	}
}
