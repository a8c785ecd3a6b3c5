package com.fenlerel.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.fenlerel.office.filesList.LocalFileItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;

/**
 * File and path helpers shared by the browser, the editors and the account code.
 */
public class FileUtils {
	/**
	 * Characters that no file name may hold.
	 */
	private static final String RESERVED_CHARS = "|\\?*<\":>+[]/'";

	/**
	 * The app's own folders live under this name on the external storage.
	 */
	private static final String APP_FOLDER = ".fenlerel";

	// ============================== names and paths

	/**
	 * Returns 0 for a usable file name, 1 for an empty one, 2 when it holds a reserved character.
	 */
	public static int checkFileName(String name) {
		if (name == null || name.trim().length() == 0) {
			return 1;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < ' ' || RESERVED_CHARS.indexOf(c) >= 0) {
				return 2;
			}
		}
		return 0;
	}

	/**
	 * The part after the last separator: "/a/b.doc" gives "b.doc".
	 */
	public static String getFileName(String path) {
		if (path == null) {
			return null;
		}
		int slash = path.lastIndexOf('/');
		return slash >= 0 ? path.substring(slash + 1) : path;
	}

	/**
	 * The file name without its extension: "/a/theme1.xml" gives "theme1".
	 */
	public static String baseName(String path) {
		String name = getFileName(path);
		if (name == null) {
			return null;
		}
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	public static String id(String path) {
		return baseName(path);
	}

	/**
	 * The extension without the dot, in its own case; "" when there is none.
	 */
	public static String getExtension(String path) {
		String name = getFileName(path);
		if (name == null) {
			return "";
		}
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	public static String getFileExtension(String path) {
		return getExtension(path);
	}

	public static String getFileType(String path) {
		return getExtension(path).toLowerCase();
	}

	public static String joinPath(String dir, String name) {
		if (dir.endsWith(File.separator)) {
			return dir + name;
		}
		return dir + File.separator + name;
	}

	/**
	 * Collapses repeated separators and drops a trailing one: "//a//b/" gives "/a/b".
	 */
	public static String normalizePath(String path) {
		if (path == null) {
			return null;
		}
		StringBuilder b = new StringBuilder(path.length());
		char last = 0;
		for (int i = 0; i < path.length(); i++) {
			char c = path.charAt(i);
			if (c == '/' && last == '/') {
				continue;
			}
			b.append(c);
			last = c;
		}
		if (b.length() > 1 && b.charAt(b.length() - 1) == '/') {
			b.setLength(b.length() - 1);
		}
		return b.toString();
	}

	/**
	 * The canonical form of a path, or the path itself when it cannot be resolved.
	 */
	public static String canonicalPath(String path) {
		try {
			return new File(path).getCanonicalPath();
		} catch (IOException e) {
			return path;
		}
	}

	/**
	 * Empty text becomes null, other text is kept.
	 */
	public static CharSequence normalize(CharSequence value) {
		return value == null || value.length() == 0 ? null : value;
	}

	public static boolean equals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Decodes %-escapes in an entry name taken from a URI.
	 */
	public static CharSequence unescapeName(CharSequence name) {
		return name == null ? null : Uri.decode(name.toString());
	}

	public static String getMimeType(String path) {
		return LocalFileItem.getMimeTypeForExtension(getExtension(path).toLowerCase());
	}

	public static int getFileIconResource(String extension) {
		return LocalFileItem.getIconForExtension(extension);
	}

	/**
	 * Sizes in bytes, kB, MB or GB with at most one decimal: 1536 gives "1.5 kB".
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + " B";
		}
		String[] units = {"kB", "MB", "GB", "TB"};
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return new DecimalFormat("#.#").format(value) + " " + units[unit];
	}

	public static String formatFileSize(long size) {
		return formatSize(size);
	}

	public static File getFile(String path) {
		return new File(path);
	}

	// ============================== storage

	public static boolean hasExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean isExternalStorageMounted() {
		return hasExternalStorage();
	}

	/**
	 * The external storage root, ending with a separator.
	 */
	public static String getExternalStoragePath() {
		String path = Environment.getExternalStorageDirectory().getAbsolutePath();
		return path.endsWith(File.separator) ? path : path + File.separator;
	}

	public static boolean isOnExternalStorage(String path) {
		if (path == null) {
			return false;
		}
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		return path.equals(root) || path.startsWith(root + File.separator);
	}

	public static boolean isOnSdCard(String path) {
		return isOnExternalStorage(path);
	}

	/**
	 * A path is available when it exists, or when it lies outside the external storage, which is
	 * the one place that can go away.
	 */
	public static boolean isPathAvailable(String path) {
		return new File(path).exists() || (!isOnExternalStorage(path) && !path.startsWith("/mnt/"));
	}

	public static boolean isWritable(String path) {
		return path != null && new File(path).canWrite();
	}

	/**
	 * Files inside the app's own data folder or its external folder are private.
	 */
	public static boolean isPrivateFile(Context context, Uri uri, boolean includeCache) {
		String path = uri.getPath();
		if (path == null) {
			return false;
		}
		String data = context.getApplicationInfo().dataDir;
		if (data != null && path.startsWith(data)) {
			return true;
		}
		if (includeCache && path.startsWith(context.getCacheDir().getAbsolutePath())) {
			return true;
		}
		return path.startsWith(getAppStorageDir(context, false).getAbsolutePath());
	}

	public static boolean isTempPath(String path) {
		return path != null && path.contains(File.separator + APP_FOLDER + File.separator + "temp");
	}

	public static boolean isRemote(Uri uri) {
		String scheme = uri.getScheme();
		return scheme != null && !"file".equals(scheme);
	}

	/**
	 * Archives that the app keeps for itself are opened read-only.
	 */
	public static boolean isReadOnlyLocation(Context context, String path, boolean defaultValue) {
		if (path == null) {
			return defaultValue;
		}
		if (isPrivateFile(context, Uri.fromFile(new File(path)), true)) {
			return true;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		return file.exists() ? !file.canWrite() : parent != null && !parent.canWrite();
	}

	/**
	 * The app's folder on the external storage, or in its data folder when that storage is
	 * missing or internal is asked for. Created on demand.
	 */
	public static File getAppStorageDir(Context context, boolean internal) {
		File dir;
		if (!internal && hasExternalStorage()) {
			dir = new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
		} else {
			dir = context.getDir("storage", Context.MODE_PRIVATE);
		}
		dir.mkdirs();
		return dir;
	}

	public static File getPackageDir(Context context, String packageName, boolean internal) {
		File dir = new File(getAppStorageDir(context, internal), packageName);
		dir.mkdirs();
		return dir;
	}

	/**
	 * An expansion file of another package as the store installs it: main.VERSION.PACKAGE.obb.
	 * Null when it is not there.
	 */
	public static File getExpansionFile(String packageName, String version, String kind) {
		File file = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName + "/"
				+ kind + "." + version + "." + packageName + ".obb");
		return file.exists() ? file : null;
	}

	public static File getTempDir(Context context, boolean internal) {
		File dir = new File(getAppStorageDir(context, internal), "temp");
		dir.mkdirs();
		return dir;
	}

	/**
	 * A new folder prefix + unique number inside the temp folder. The name is the file that will
	 * go into it and only used for the folder's own name.
	 */
	public static File getTempDir(Context context, String prefix, String name, boolean internal) {
		File root = getTempDir(context, internal);
		for (int i = 0;; i++) {
			File dir = new File(root, prefix + Long.toHexString(System.currentTimeMillis()) + "_" + i);
			if (dir.mkdirs()) {
				return dir;
			}
			if (i > 100) {
				return null;
			}
		}
	}

	public static File getTempFolder(Context context, String prefix, String name, boolean internal) {
		return getTempDir(context, prefix, name, internal);
	}

	public static File createTempDirectory(Context context, String prefix, String name, boolean internal) {
		return getTempDir(context, prefix, name, internal);
	}

	public static File getExportDir(Context context, boolean internal) {
		File dir = new File(getAppStorageDir(context, internal), "export");
		dir.mkdirs();
		return dir;
	}

	public static File getExportDirectory(Context context, boolean internal) {
		return getExportDir(context, internal);
	}

	// ============================== copying and deleting

	/**
	 * Copies the stream to its end and returns the number of bytes; neither stream is closed.
	 */
	public static int copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int total = 0;
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
			total += read;
		}
		return total;
	}

	public static void copy(File from, File to) throws IOException {
		copyFile(from, to);
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		copy(in, out);
	}

	public static void copyStreamRaw(InputStream in, OutputStream out) throws IOException {
		copy(in, out);
	}

	public static void copyFile(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Deletes a folder with everything in it, or a single file. Returns whether it is gone.
	 */
	public static boolean deleteDir(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete() || !dir.exists();
	}

	public static boolean deleteRecursive(File dir) {
		return deleteDir(dir);
	}
}
