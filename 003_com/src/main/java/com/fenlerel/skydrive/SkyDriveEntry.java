/*
 * Describes one remote item through its name, id and account, a folder flag taken from the type
 * string, and values such as the Uri, the extension and the date text, which are computed on first
 * use and cached. For a folder, open returns a FileBrowser intent; for a file it starts a
 * SkyDriveDownloadTask and keeps the caller's listener and activity. onDownloaded, onError and
 * onDownloadCancelled each forward the outcome and then clear them. One delete starts a
 * SkyDriveOperationTask; the other asks the account to delete by id.
 */
package com.fenlerel.skydrive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.gdrive.DownloadTask.DownloadListener;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileEntry;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;
import com.fenlerel.office.recentFiles.RecentFilesClient;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Listing entry for a remote SkyDrive file or folder. Files are opened by downloading a local
 * copy, and this entry receives the outcome as the DownloadListener.
 */
public class SkyDriveEntry extends FileEntry implements DownloadListener {

	private final String _id;
	private final String _name;
	private final String lowerCaseName;
	private final boolean directory;
	private final SkyDriveAccount account;
	/**
	 * extension is lower-cased and computed in this class, while _extension comes from
	 * LocalFileItem using the original name; both are filled on first use.
	 */
	private String extension, _extension;
	/**
	 * -1 until setSize is called; SkyDriveDownloadTask uses this value as its progress maximum.
	 */
	private long _size = -1;
	/**
	 * 0 until setUpdatedTime parses a time, so an entry with no parsed time reports the epoch.
	 */
	private long lastModifiedTime = 0;
	private final Uri parentUri;
	private String _description = null;
	private Uri cachedUri = null;
	private boolean remoteReadOnly = false;

	private FileListEntry.OpenListener callback = null;
	private Activity activity = null;

	public SkyDriveEntry(String name, String id, String type, Uri parentUri,
			SkyDriveAccount account) {
		this._id = id;
		this._name = name;
		this.lowerCaseName = _name.toLowerCase();
		this.account = account;
		this.parentUri = parentUri;
		// The type match ignores case: "Folder" and "ALBUM" both mark a folder, and any other type
		// marks a file.
		this.directory = type.equalsIgnoreCase("folder")
				|| type.equalsIgnoreCase("album");
	}

	@Override
	public File getFile(Context context) {
		return null;
	}

	@Override
	public void open(Activity context, FileListEntry.OpenListener callback) {
		// Kept for the download outcome methods; a second open before the outcome replaces them.
		this.callback = callback;
		this.activity = context;
		if (isDirectory()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, getUri(), context,
					FileBrowser.class);
			callback.onOpened(intent, null);
		} else {
			// The task is given the array itself, so its cast of params to SkyDriveEntry[]
			// succeeds.
			SkyDriveDownloadTask downloadTask = new SkyDriveDownloadTask(_id,
					_name, account, context, this);
			downloadTask.execute(new SkyDriveEntry[] { this });
		}
	}

	@Override
	public void delete(final Context context, final DeleteCallback callback) {
		// context must be an Activity, otherwise this cast throws ClassCastException.
		SkyDriveOperationTask deleteTask = new SkyDriveOperationTask((Activity) context, account, callback);
		deleteTask.execute(new SkyDriveEntry[] { this });
	}

	@Override
	public void delete(ActivityHost host, UnlinkCallback callback) {
		account.deleteItem(host, _id);
	}

	public String getFileId() {
		return _id;
	}

	public void setSize(long size) {
		this._size = size;
	}

	public void setShared(boolean readOnly) {
		this.remoteReadOnly = readOnly;
	}
	
	// DownloadListener

	@Override
	public void onDownloaded(File file) {
		// The recent-files record and the OriginalUriKeys extra both use the Uri string built from
		// the parent, while the view intent points at the downloaded local file.
		String contentUri = getUriString();
		RecentFilesClient.sendAddRecent(activity, file.getName(), contentUri);

		Intent intent = FileOpenIntents.createViewIntent(Uri.fromFile(file),
				getSubtitle(), activity, false);
		// createViewIntent may return null; callback.onOpened is still called, with a null intent.
		if (intent != null) {
			intent.putExtra(OriginalUriKeys.getOriginalUriKey(activity),
					contentUri);
			intent.putExtra("com.fenlerel.files.remote_readonly",
					remoteReadOnly);
		}

		callback.onOpened(intent, file);
		callback = null;
		activity = null;
	}


	@Override
	public void onError(Throwable e) {
		// An IOException or any subclass of it is wrapped in NetworkException; other errors are
		// passed on unchanged.
		if (e instanceof IOException) {
			e = new NetworkException(e);
		}
		
		callback.onError(e);
		callback = null;
		activity = null;
	}

	@Override
	public String getEntryName() {
		return _name;
	}

	@Override
	public String getFileName() {
		return _name;
	}

	@Override
	public long getFileSize() {
		return _size;
	}

	@Override
	public Drawable getIconDrawable() {
		return null;
	}

	@Override
	public InputStream getInputStream() {
		return account.openInputStream(_id);
	}

	@Override
	public String getMimeType() {
		return LocalFileItem.getMimeTypeForExtension(getSubtitle());
	}

	@Override
	public String getPath() {
		return OnlineDocsUtils.uriToPath(this.getUri());
	}


	@Override
	public boolean isDirectory() {
		return directory;
	}

	@Override
	public boolean isReadOnly() {
		return false;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public int getItemCount() {
		return AppResources.AppStrings.item_count_label;
	}

	@Override
	public CharSequence getDescription() {
		if (isDirectory())
			return null;

		if (_description == null) {
			// Built once from lastModified() in the default locale's date-time format and then
			// cached.
			_description = DateFormat.getDateTimeInstance().format(
					new Date(lastModified()));
		}

		return _description;
	}

	@Override
	public String getSubtitle() {
		if (_extension == null)
			_extension = LocalFileItem.extractExtension(_name);
		return _extension;
	}

	@Override
	public int getIconId() {
		return isDirectory() ? AppResources.AppDrawables.folder_icon : LocalFileItem
				.getSmallIconForExtension(getSubtitle());
	}

	@Override
	public int getLevel() {
		return AppResources.AppStrings.level_label;
	}

	@Override
	public int getOrder() {
		return isDirectory() ? AppResources.AppStrings.folder_label : LocalFileItem
				.getIconForExtension(getSubtitle());
	}

	@Override
	public int getColor() {
		return AppResources.AppStrings.color_label;
	}

	@Override
	public int getBadgeCount() {
		return isDirectory() ? AppResources.AppStrings.folder_badge_label

		: AppResources.AppStrings.file_badge_label;
	}

	@Override
	public boolean isSelectable() {
		return !directory;
	}

	@Override
	public String getParentPath() {
		return _name;
	}

	@Override
	public String getExtension() {
		if (extension == null) {
			// Only a dot after the first character counts: "Report.DOCX" gives "docx", while
			// ".profile" and "readme" give an empty string.
			final int extensionIndex = lowerCaseName.lastIndexOf('.');
			extension = extensionIndex > 0 ? lowerCaseName
					.substring(extensionIndex + 1) : "";
		}
		return extension;
	}

	@Override
	public String getKey() {
		return lowerCaseName;
	}

	@Override
	public Uri getUri() {
		if (cachedUri == null) {
			if (parentUri != null)
				cachedUri = OnlineDocsUtils.buildFileUri(parentUri, _id, _name);
			else
				cachedUri = Uri.parse("account://" //$NON-NLS-1$
						+ Uri.encode(account.getType()) + "/" //$NON-NLS-1$
						+ Uri.encode(account.getName()) + "/"); //$NON-NLS-1$
		}
		return cachedUri;
	}

	@Override
	public String getUriString() {
		// Adds the file name to parentUri as one encoded path segment.
		return Uri.withAppendedPath(parentUri, getFileName()).toString();
	}

	@Override
	public boolean isPinned() {
		return false;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public boolean isLocked() {
		// Folders are never locked. A file is locked when its Uri carries no SkyDrive item id.
		boolean isSkyDriveFile = OnlineDocsUtils.getFileId(getUri()) != null;
		return (!directory && !isSkyDriveFile);
	}

	public void setUpdatedTime(String jsonTime) {
		// The pattern's Z accepts RFC 822 offsets such as +0000. Text that fails to parse leaves
		// lastModifiedTime unchanged.
		SimpleDateFormat dfm = new SimpleDateFormat("y-MM-dd'T'HH:mm:ssZ");
		try {
			lastModifiedTime = dfm.parse(jsonTime).getTime();
		} catch (ParseException e) {
		}
	}

	

	@Override
	public long lastModified() {
		return lastModifiedTime;
	}

	@Override
	public void onDownloadCancelled() {
		// Each outcome method clears the stored state, so only the first outcome after an open
		// finds a callback.
		callback.onCancelled();
		callback = null;
		activity = null;
	}


}
