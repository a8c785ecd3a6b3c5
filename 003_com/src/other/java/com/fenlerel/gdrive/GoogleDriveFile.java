/*
 * Presents one Google Drive file or folder, held as Drive API metadata, as an entry in the app's
 * file list. Folders open as a FileBrowser view of their URI. Files are fetched by a DownloadTask,
 * which reports back through the DownloadCallback methods, and those pass the outcome to the
 * OpenListener given to open. Native Google documents, spreadsheets and presentations are shown
 * and fetched as docx, xlsx and pptx exports. A document is fetched as txt or rtf instead when its
 * title carries that extension. Reading, deleting and listing go through the shared
 * GoogleDriveClient, and reading and deleting retry once after refreshing an expired token.
 */
package com.fenlerel.gdrive;

import android.accounts.NetworkErrorException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListItem;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.onlineDocs.accounts.BaseAccount;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.thumbnails.ThumbnailScannerProvider;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GoogleDriveFile extends FileListItem implements DownloadTask.DownloadCallback, FileListEntry {
	private final GoogleDriveClient manager;
	private final com.google.api.services.drive.model.File driveFile;
	private final boolean folder;
	private final long size;
	private final Uri uri;
	private final String _name, lowerName;
	private String fileExt, lowerExt;
	/**
	 * open sets callback and activity, and each download outcome clears them again, so every
	 * callback method depends on a prior call to open.
	 */
	private OpenListener callback = null;
	private Activity activity = null;
	
	public GoogleDriveFile(GoogleDriveClient manager, com.google.api.services.drive.model.File driveFile, Uri rootUri) {
		super();
		this.driveFile = driveFile;
		_name = driveFile.getTitle();
		lowerName = _name.toLowerCase();
		this.manager = manager;
		// Folders are recognised only by the Drive folder MIME type.
		this.folder = "application/vnd.google-apps.folder".equalsIgnoreCase(driveFile.getMimeType());
		uri = rootUri;
		
		Long size = driveFile.getFileSize();
		// -1 stands for a size that the Drive metadata does not report.
		this.size = size == null ? -1 : size.longValue();
	}

	@Override
	public File getFile(Context ctx) {
		return null;
	}

	@Override
	public boolean isLocked() {
		return false;
	}

	@Override
	public Drawable getIconDrawable() {
		return null;
	}

	@Override
	public int getPriority() {
		return 1;
	}

	@Override
	public boolean hasThumbnail() {
		return false;
	}

	@Override
	public Bitmap getThumbnail(ThumbnailScannerProvider thumbnailScanner) {
		return null;
	}

	@Override
	public InputStream getInputStream() {
		String contentType = getExportMimeType();
		InputStream ret = null;
		// Retry after refreshing an expired token
		for (boolean repeat = true, retried = false; repeat;) {
			repeat = false;
			try {				
				// The string passed here is the download or export URL chosen by
				// getExportMimeType, not a MIME type.
				ret = manager.openDownloadStream(contentType);
			} catch (InvalidTokenException tex) {
				// Invalidating the stale token before connect() makes it fetch a new one. The
				// request is retried once after that.
				if (retried)
					throw new RuntimeException(tex);
				manager.signOut();
				manager.connect();
				repeat = true;
				retried = true;
			}
		}
		return ret;
	}

	@Override
	public String getFileName() {
		return _name;
	}

	@Override
	public long getFileSize() {
		return size;
	}

	@Override
	public String getParentPath() {
		return _name;
	}

	@Override
	public boolean isHidden() {
		return false;
	}

	@Override
	public String getMimeType() {
		String contentType = driveFile.getMimeType();
		
		// For native Google types the MIME type follows the exported format. A txt or rtf
		// extension selects text/plain or application/rtf; anything else takes the
		// EXPORT_MIME_TYPES entry.
		if (GoogleDriveClient.isGoogleDocType(contentType)) {
			String ext = getSubtitle();
			if ("txt".equalsIgnoreCase(ext))
				contentType = "text/plain";
			else if ("rtf".equalsIgnoreCase(ext))
				contentType = "application/rtf";
			else
				contentType = GoogleDriveClient.EXPORT_MIME_TYPES.get(contentType);
		}
		
		return contentType;
	}

	@Override
	public String getPath() {
		return GoogleDriveClient.buildGdrivePath(getUri());
	}

	@Override
	public String getEntryName() {
		return _name;
	}

	@Override
	public boolean isDirectory() {
		return folder;
	}

	@Override
	public boolean canDelete() {
		// Deleting is offered only for editable files whose permission role is owner.
		return driveFile.getEditable() && "owner".equals(driveFile.getUserPermission().getRole());
	}

	@Override
	public int getItemCount() {
		return AppResources.string.gdrive_item_count;
	}

	@Override
	public CharSequence getDescription() {
		return driveFile.getDescription();
	}

	@Override
	public String getSubtitle() {
		// The extension is taken once from the lowercased title and cached in fileExt.
		if (fileExt == null)
			fileExt = LocalFileItem.extractExtension(lowerName);
		
		// Native Google formats carry no extension in their title
		if (fileExt.length() < 1) {
			// A native document titled "Budget", which has no extension, thus reports "docx";
			// other files without an extension keep the empty string.
			String contentType = driveFile.getMimeType();
			if ("application/vnd.google-apps.document".equals(contentType))
				return "docx";
			if ("application/vnd.google-apps.spreadsheet".equals(contentType))
				return "xlsx";
			if ("application/vnd.google-apps.presentation".equals(contentType))
				return "pptx";
		}
		
		return fileExt;
	}

	@Override
	public int getIconId() {
		if (folder)
			return AppResources.drawable.folder_icon; 
		
		String ext = getSubtitle();
		// An empty extension falls back to one derived from the MIME type before the icon is
		// chosen.
		if (ext.length() < 1)
			ext = LocalFileItem.getExtensionForMime(getMimeType());		
		
		return LocalFileItem.getSmallIconForExtension(ext);		
	}

	@Override
	public int getLevel() {
		return AppResources.string.gdrive_level;
	}

	@Override
	public int getOrder() {
		if (isDirectory())
			return AppResources.string.folder_order;
		
		String ext = getSubtitle();
		if (ext.length() < 1)
			ext = LocalFileItem.getExtensionForMime(getMimeType());		
		
		return LocalFileItem.getIconForExtension(ext);		
	}

	@Override
	public int getColor() {
		return AppResources.string.gdrive_color;
	}

	@Override
	public int getBadgeCount() {
		return isDirectory() ? AppResources.string.gdrive_folder_badge : AppResources.string.gdrive_file_badge;
	}

	@Override
	public boolean isSelectable() {
		return true;
	}

	@Override
	public String getSecondaryText() {
		if (lowerExt == null)
			lowerExt = getSubtitle().toLowerCase();
		
		return lowerExt;
	}

	@Override
	public String getKey() {
		return lowerName;
	}

	@Override
	public Uri getUri() {
		return uri != null ? GoogleDriveClient.buildUri(uri, driveFile) : Uri.parse("account://" + Uri.encode(getAccount().getType()) + "/" + Uri.encode(getAccount().getName()) + "/");
	}

	@Override
	public String getUriString() {
		return getUri().toString();
	}
	
	private BaseAccount getAccount() {
		return manager.getAccount();
	}

	@Override
	public boolean isPinned() {
		return false;
	}

	@Override
	public long lastModified() {
		// DateTime.getValue gives milliseconds since the epoch.
		return driveFile.getModifiedDate().getValue();
	}

	@Override
	public void onFileDownloaded(File downloadedFile) {
		String sourceUriStr = getUriString();
		// The local copy is recorded in recent files together with its Drive URI.
		RecentFilesClient.sendAddRecent(activity, downloadedFile.getName(), sourceUriStr);
		Intent intent = FileOpenIntents.createViewIntent(Uri.fromFile(downloadedFile), getSubtitle(), activity, false);
		if (intent != null) {
			intent.putExtra(OriginalUriKeys.getOriginalUriKey(activity), sourceUriStr);
			// Files the user cannot edit are flagged read-only for the viewer. The intent may be
			// null and is still handed to the callback.
			intent.putExtra("com.fenlerel.files.remote_readonly", driveFile.getEditable().booleanValue() == false);
		}
		callback.onOpened(intent, downloadedFile);
		callback = null;
		activity = null;
	}

	@Override
	public void onDownloadError(Throwable error) {
		// IOExceptions are wrapped as NetworkErrorException before they reach the listener.
		Throwable err = error instanceof IOException ? new NetworkErrorException(error) : error;
		callback.onError(err);
		callback = null;
		activity = null;
	}

	@Override
	public void onDownloadCancelled() {
		callback.onCancelled();
		callback = null;
		activity = null;		
	}

	@Override
	public void open(Activity activity, OpenListener callback) {
		this.callback = callback;
		this.activity = activity;
		if (isDirectory()) {
			// Folders need no download: the listener gets an intent that browses the folder's URI,
			// together with a null file.
			Uri findThat = getUri();
			Intent intent = new Intent(Intent.ACTION_VIEW, findThat, this.activity, FileBrowser.class);
			callback.onOpened(intent, null);
		} else
			new DownloadTask(this.activity, this).execute(this);
	}
	
	public GoogleDriveClient getManager() {
		return manager;
	}

	public com.google.api.services.drive.model.File getDriveFile() {
		return driveFile;
	}

	public boolean isGoogleDoc() {
		return GoogleDriveClient.isGoogleDocType(driveFile.getMimeType());
	}

	public String getExportMimeType() {
		String contentType = driveFile.getMimeType();
		
		// Native Google formats have no direct download link and are exported instead
		String utl = driveFile.getDownloadUrl();
		// A file is exported only when it has no direct download URL. The export link follows the
		// same type and extension rules as getMimeType, and any other native type takes the first
		// link in the export map.
		if (utl == null) {
			if ("application/vnd.google-apps.document".equals(contentType)) {
				String subtitle = getSubtitle();
				
				if ("txt".equalsIgnoreCase(subtitle))
					utl = driveFile.getExportLinks().get("text/plain");
				else if ("rtf".equalsIgnoreCase(subtitle))
					utl = driveFile.getExportLinks().get("application/rtf");
				else
					utl = driveFile.getExportLinks().get("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
			} else if ("application/vnd.google-apps.spreadsheet".equals(contentType))
				utl = driveFile.getExportLinks().get("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			else if ("application/vnd.google-apps.presentation".equals(contentType))
				utl = driveFile.getExportLinks().get("application/vnd.openxmlformats-officedocument.presentationml.presentation");
			else
				utl = (String) driveFile.getExportLinks().values().toArray()[0];
		}
		
		return utl;
	}

	@Override
	public void load(Context context, FileListEntry.LoadListener callback) {
		// A context that is not an Activity falls back to the activity stored by open, which is
		// null before open and after any download outcome.
		new RefreshListTask(context instanceof Activity ? (Activity) context : activity, callback).execute(this);
	}

	@Override
	public void delete(Context context, FileListEntry.CompletionCallback callback) {
		try {
			// Retry after refreshing an expired token
			for (boolean repeat = true, retried = false; repeat;) {
				repeat = false;
				try {
					// Deleting uses the same single retry after a token refresh, and an
					// IOException comes out wrapped in a RuntimeException.
					manager.deleteFile(driveFile.getId());
				} catch (InvalidTokenException invalidTokenException) {
					if (retried)
						throw new RuntimeException(invalidTokenException);
					manager.signOut();
					manager.connect();
					repeat = true;
					retried = true;
				}
			}
		} catch (IOException ioex) {
			throw new RuntimeException(ioex);
		}
	}
}
