package com.fenlerel.office.search;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcelable;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListHelper;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.util.LongHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the file search index (SearchDatabase) up to date. A plain start walks the whole external
 * storage; the "updateFoder" action rescans one folder. Folder listings of online accounts are
 * stored as they are browsed. Bound, it answers the index queries (SearchDbBinder). The work runs
 * on one background thread, one request after the other.
 */
public class EnumerateFilesService extends Service {
	public static final String ACTION_UPDATE_FOLDER = "com.fenlerel.office.search.updateFoder";
	public static final String EXTRA_FOLDER = "folderToUpdate";

	private static final Object workLock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return new SearchDbBinder(SearchDatabaseProvider.getInstance(this));
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		final Context context = getApplicationContext();
		new Thread("EnumerateFiles") {
			@Override
			public void run() {
				synchronized (workLock) {
					try {
						String folder = intent != null && ACTION_UPDATE_FOLDER.equals(intent.getAction())
								? intent.getStringExtra(EXTRA_FOLDER) : null;
						if (folder != null) {
							scanFolder(context, new File(folder), false);
						} else if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
							scanFolder(context, Environment.getExternalStorageDirectory(), true);
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * Stores the listing of one folder, and of its subfolders when recursive. Hidden files and
	 * files of unknown types are left out, as in the file list.
	 */
	static void scanFolder(Context context, File dir, boolean recursive) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		List<Parcelable> items = new ArrayList<Parcelable>();
		for (File f : files) {
			int type = FileListHelper.getFileTypeChecked(f, FileListHelper.typeResolver);
			if (type == -1) {
				continue;
			}
			int icon = f.isDirectory() ? AppResources.AppDrawables.folderIcon
					: LocalFileItem.getSmallIconForExtension(LocalFileItem.extractExtension(f.getName()).toLowerCase());
			items.add(new SearchItem(f.getName(), null, icon, f.lastModified()));
			if (recursive && f.isDirectory()) {
				scanFolder(context, f, true);
			}
		}
		SearchDatabase database = SearchDatabaseProvider.getInstance(context);
		database.saveFiles(items, dir.getAbsolutePath(), dir.lastModified(), true);
		String basePath = getBasePath(dir);
		if (basePath != null) {
			// Same time as just stored, so only the base path changes
			LongHolder modified = new LongHolder();
			modified.value = dir.lastModified();
			database.saveDirectory(dir.getAbsolutePath(), basePath, modified);
		}
	}

	/**
	 * The folder on the external storage that the top path counts documents under: the first
	 * level below the storage root, e.g. "/sdcard/Documents" for "/sdcard/Documents/2014". Null
	 * for folders elsewhere.
	 */
	static String getBasePath(File dir) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		String path = dir.getAbsolutePath();
		if (path.equals(root)) {
			return root;
		}
		if (!path.startsWith(root + File.separator)) {
			return null;
		}
		int end = path.indexOf(File.separatorChar, root.length() + 1);
		return end == -1 ? path : path.substring(0, end);
	}

	/**
	 * Rescans the whole storage in the background, e.g. after a rename. The flag is kept for the
	 * callers that only want the index marked stale; both rescan here.
	 */
	public static void invalidate(Context context, boolean onlyMark) {
		context.startService(new Intent(context, EnumerateFilesService.class));
	}

	/**
	 * Stores a browsed folder of an online account under its account path.
	 */
	public static void enumerate(Context context, List<FileListEntry> entries, String folderPath, long modified) {
		storeFolderEntries(context, entries, folderPath, modified);
	}

	public static void updateListing(Context context, List<FileListEntry> entries, String folderPath, long modified) {
		storeFolderEntries(context, entries, folderPath, modified);
	}

	/**
	 * Adds one saved file to the index of its folder (isNew false: the entry is upserted, nothing
	 * else in the folder is dropped).
	 */
	public static void addFile(final Context context, String fileName, final String folderPath, int iconRes,
			long accessed, String fileId, final long folderModified, final boolean isNew) {
		if (folderPath == null || fileName == null) {
			return;
		}
		final List<Parcelable> items = new ArrayList<Parcelable>();
		items.add(new SearchItem(fileName, fileId, iconRes, accessed));
		new Thread("AddFile") {
			@Override
			public void run() {
				synchronized (workLock) {
					SearchDatabaseProvider.getInstance(context).saveFiles(items, folderPath, folderModified, isNew);
				}
			}
		}.start();
	}

	public static void storeFolderEntries(final Context context, List<? extends FileListEntry> entries, final String folderPath,
			final long modified) {
		if (folderPath == null || entries == null) {
			return;
		}
		final List<Parcelable> items = new ArrayList<Parcelable>();
		for (FileListEntry e : entries) {
			int icon = e.isDirectory() ? AppResources.AppDrawables.folderIcon : e.getIconId();
			items.add(new SearchItem(e.getFileName(), e.getUriString(), icon, e.lastModified()));
		}
		new Thread("StoreFolderEntries") {
			@Override
			public void run() {
				synchronized (workLock) {
					SearchDatabaseProvider.getInstance(context).saveFiles(items, folderPath, modified, true);
				}
			}
		}.start();
	}
}
