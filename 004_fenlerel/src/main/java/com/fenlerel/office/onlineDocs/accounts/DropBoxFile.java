/*
 * Represents one Dropbox entry in the file list and passes open, delete and stream requests to its
 * DropBoxAcc. Setters fill the entry from listing data, and the lowercased name and cached
 * extension drive the icon, type and mime lookups. Opening a file starts a download on the
 * account, which finishes in onDownloaded, onDownloadFailed or onDownloadCancelled and reports to
 * the listener that open saved. The asynchronous delete saves its callback in the same way and
 * finishes in onDeleteDone, deleteFailed or onDeleteCancelled. Before a network call the account
 * is connected with connect2 if needed, using the host and operations given to the constructor.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AccountOperations;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.ActivityRouter;
import com.fenlerel.office.AppResources.DrawableIds;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.filesList.FileEntry;
import com.fenlerel.office.RecentFilesList;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.office.util.UriUtils;
import com.fenlerel.office.filesList.LocalFileItem;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DropBoxFile extends FileEntry implements DropBoxAcc.DeleteCallback, DropBoxAcc.DownloadCallback {
	private String _name = "";
	private String lowerName = "";
	private String extension = null;
	private boolean directory = false;
	private String _path = "";
	private long _size = 0;
	private String _mimeType = "";
	/**
	 * Account string used as the prefix for getFullPath and getUri; it stays empty when the
	 * constructor gets a null account.
	 */
	private String rootPath = "";
	private String description = null;
	private String link = null;
	private boolean hidden = false;
	private boolean thumbExists = false;
	private DropBoxAcc dropBox = null;
	private FileCallbacks.OpenListener openListener = null;
	/**
	 * Set by open for files and read when the download finishes. It is held weakly, so it can
	 * return null once the activity has been collected.
	 */
	private WeakReference<Activity> activityRef = null;
	/**
	 * Callback of the pending asynchronous delete; each completion handler reports to it once and
	 * then clears it.
	 */
	private FileCallbacks.DeleteCallback loadCallback = null;

	private ActivityHost uiContext;
	private WeakReference<AccountOperations> contextRef;

	public DropBoxFile(DropBoxAcc account, ActivityHost uiContext, AccountOperations accountOperations) {
		if (account != null)
			rootPath = account.toString();
		dropBox = account;
		this.uiContext = uiContext;
		contextRef = new WeakReference<AccountOperations>(accountOperations);
	}

	private DropBoxAcc getAccount()
	{
		return dropBox;
	}

	public void setDirectory(boolean val)
	{
		directory = val;
	}

	public void setMimeType(String val)
	{
		_mimeType = val;
	}

	public void setLink(String val)
	{
		link = val;
	}

	public void setPath(String val)
	{
		_path = val;
	}

	public void setSize(long val)
	{
		_size = val;
	}

	public void setDescription(String val)
	{
		description = val;
	}

	public void setThumbExists(boolean val)
	{
		thumbExists = val;
	}

	public String getFileName() {
		return lowerName;
	}

	/**
	 * Keeps the original name for display and a lowercased copy for getFileName, getNormalizedName
	 * and extension detection. The cached extension is not reset here.
	 */
	public void setName(String name) {
		_name  = name;
		lowerName = name;
		lowerName = lowerName.toLowerCase();
	}

	public String getLowerCaseName() {
		return lowerName;
	}

	@Override
	public String getExtension() {
		// The extension is computed once and cached, so a later setName or setMimeType does not
		// change it.
		if (extension == null)
		{
			int pos = lowerName.lastIndexOf('.');
			// For example, 'report.docx' gives pos 6 and extension 'docx'. 'notes' (no dot) and
			// 'archive.' (dot at the end) give an empty extension.
			if (pos < 0 || pos >= lowerName.length() - 1)
				extension = "";
			else
				extension = lowerName.substring(pos + 1);

			// A specific mime type overrides the name: if the mime type of the name's extension
			// differs from it, the extension registered for that mime type is used instead, when
			// one exists.
			if (_mimeType != null && _mimeType.length() > 0 && !"application/octet-stream".equals(_mimeType)) {
				String extFromMime = LocalFileItem.getMimeTypeForExtension(extension);
				if (!_mimeType.equals(extFromMime)) {
					String mimeExtension = LocalFileItem.getExtensionForMime(_mimeType);
					if (mimeExtension != null && mimeExtension.length() > 0)
						extension = mimeExtension.toLowerCase();
				}
			}
		}

		return extension;
	}

	public String getDisplayExtension() {
		return getExtension();
	}

	public String getEntryName() {
		return _name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public long getFileSize() {
		return _size;
	}

	public int getIconId() {
		return isDirectory() ? DrawableIds.folder : LocalFileItem.getSmallIconForExtension(getExtension());
	}

	public Drawable getIconDrawable() {
        return null;
	}

	/**
	 * Uses a fixed scheme prefix, unlike getFullPath, which prefixes the account string.
	 */
	public String getPath() {
		return "dropbox://" + _path;
	}

	public long lastModified() {
		return 0;
	}

	public boolean canShare() {
		return true;
	}

	public boolean canCopy() {
		return false;
	}

	public boolean canMove() {
		return false;
	}

	public boolean canPaste() {
		return false;
	}

	public int getSortOrder() {
		return 1;
	}


	/**
	 * Asynchronous delete. It fails at once with a null argument when there is no account, host or
	 * operations reference; otherwise the outcome arrives in onDeleteDone, deleteFailed or
	 * onDeleteCancelled.
	 */
	public void delete(Context context, FileCallbacks.DeleteCallback callback) {
		DropBoxAcc account = getAccount();
		if (account == null) {
			if (callback != null)
				callback.onDeleteFailed(null);
			return;
		}

		if(uiContext == null || contextRef == null) {
			if (callback != null)
				callback.onDeleteFailed(null);
			return;
		}

		// Connects on demand, and the delete is issued right after whatever connect2 achieved.
		if (!account.isConnected()) {
			account.connect2(uiContext,contextRef.get());
		}

		// Stored before the request so that the completion handlers can find it.
		loadCallback = callback;
		account.deleteFile(_path, this);
	}	

	/**
	 * Blocking delete through deleteSync; nothing is reported to the callback. The field host is
	 * used to connect, while the uiContext parameter is used for the search index of a deleted
	 * folder.
	 */
	public void delete(ActivityHost uiContext, FileCallbacks.UnlinkCallback callback) {
		DropBoxAcc account = getAccount();
		if (account == null) {
			return;
		}

		if(this.uiContext == null || contextRef == null) {
			return;
		}

		if (!account.isConnected()) {
			account.connect2(this.uiContext, contextRef.get());
		}
		account.deleteSync(_path);

		if (isDirectory())
			SearchDatabaseProvider.getInstance(uiContext.getContext()).deleteDirectory(UriUtils.normalize(getUri().toString()));
	}

	public int getOptionsMenuResId() {
		return StringIds.online_document_options;
	}

	public int getEntryType() {
		return isDirectory() ? StringIds.folder : LocalFileItem.getIconForExtension(getExtension());
	}

	public int getDeleteConfirmResId() {
		return isDirectory() ? StringIds.delete_folder_message2 : StringIds.confirm_delete;
	}

	public int getPropertiesTitleResId() {
		return isDirectory() ? StringIds.properties_title_folder : StringIds.properties_title;
	}

	public void prepareOpen(Activity activity, FileCallbacks.OpenListener listener) {

	}

	public void open(Activity activity, FileCallbacks.OpenListener listener) {
		openListener = listener;

		if (isDirectory()) {
			// Folders need no download, so the view intent with the entry uri is handed to the
			// listener at once.
			Intent i = new Intent(Intent.ACTION_VIEW, getUri(), activity, ActivityRouter.getActivityClass(5));
			listener.onOpened(i, null);
			return;
		}

		// Kept for createOpenIntent and onDownloaded, which run when the download completes.
		activityRef = new WeakReference<Activity>(activity);

		DropBoxAcc account = getAccount();
		if (account == null) {
			if (listener != null)
				listener.onOpened(null, null);
			return;
		}

		// Files under 500000 bytes use the plain download. Larger files go to the variant that is
		// given the size; for example, 2000000 bytes takes that branch.
		if (_size < 500000)
			account.downloadFile("/" + _path, this);
		else
			account.downloadFileWithProgress("/" + _path, this, _size);
	}

	/**
	 * Returns null when there is no file, when open has not stored an activity, when the activity
	 * is gone, or when building the intent throws.
	 */
	public Intent createOpenIntent(File localFile, boolean includeViewerPicker) {
		if (localFile == null)
			return null;

		if (activityRef == null)
			return null;

		try {
			Uri uri = Uri.fromFile(localFile);
			Activity activity = activityRef.get();

			return activity == null ? null :
					FileOpenIntents.createViewIntent(uri, getExtension(), activity, includeViewerPicker);
		} catch(Throwable e) {
			return null;
		}
	}

	public File getLocalFile(Context context) {
		return null;
	}

	public CharSequence getDescription() {
		return description;
	}

	public String getFullPath() {
		return rootPath + _path;
	}

	public Uri getUri() {
		return Uri.parse(getFullPath());
	}

	/**
	 * Directories and a missing account or context give null; otherwise the account connects if
	 * needed and streams the path with a leading slash.
	 */
	public InputStream getInputStream() {
		if (!this.isDirectory())
		{
			DropBoxAcc account = getAccount();
			if (account == null || uiContext == null || contextRef == null) {
				return null;
			}

			if (!account.isConnected()) {
				account.connect2(uiContext, contextRef.get());
			}

			return account.getInputStream("/" + _path);
		}
		return null;
	}

	public boolean canOpenStream() {
		return true;
	}

	public String getMimeType() {
		// _mimeType starts as an empty string, so this fallback only runs after setMimeType(null).
		if (_mimeType == null)
			_mimeType = LocalFileItem.getMimeTypeForExtension(getExtension());
		return _mimeType;
	}

	public String getNormalizedName() {
		return lowerName;
	}

	public int getDeleteResId() {
		return StringIds.delete;
	}

	@Override
	public void onDownloaded(File file) {
		// First tries an intent that offers the viewer picker and falls back to one without it.
		// Only a successful first attempt records the file in the recent list. The full account
		// path is added under the key from OriginalUriKeys.
		Activity activity = activityRef.get();
		Intent intent = createOpenIntent(file, true);
		if (intent == null)
			intent = createOpenIntent(file, false);
		else if (activity != null)
			RecentFilesList.add(activity, _name, getFullPath(), getDisplayExtension());

		if (intent != null && activity != null)
			intent.putExtra(OriginalUriKeys.getOriginalUriKey(activity), getFullPath());

		// The listener gets the intent with the downloaded file, or nulls when no intent could be
		// built.
		if (openListener != null) {
			if (intent != null) {
				openListener.onOpened(intent, file);
			} else {
				openListener.onOpened(null, null);
			}
		}
	}

	@Override
	public void onDownloadFailed() {
		if (openListener != null) {
			openListener.onOpened(null, null);
		}
	}

	@Override
	public void onDownloadCancelled() {
		if (openListener != null) {
			openListener.onOpened(null, null);
		}
	}

	@Override
	public void onDeleteDone() {
		// For a folder, search index entries under its normalized uri are dropped before the saved
		// callback is told.
		ActivityHost hostCache = uiContext;
		if (hostCache != null && isDirectory())
			SearchDatabaseProvider.getInstance(hostCache.getContext()).deleteDirectory(UriUtils.normalize(getUri().toString()));
		if (loadCallback != null) {
			loadCallback.onDeleted(this);
			loadCallback = null;
		}
	}

	@Override
	public void deleteFailed() {
		if (loadCallback != null) {
			loadCallback.onDeleteFailed(null);
			loadCallback = null;
		}
	}

	@Override
	public void onDeleteCancelled() {
		if (loadCallback != null) {
			loadCallback.onDeleteFailed(null);
			loadCallback = null;
		}
	}

    public String getDisplayName() {
        return _name;
    }

	public void setHidden(boolean value) {
		hidden = value;
	}

	public boolean isEditable() {
		return false;
	}
}
