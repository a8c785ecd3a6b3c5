/*
 * Represents one Dropbox entry in the file list, holding name, path, size and MIME type that
 * callers set through setters after construction. It turns list actions into calls on the owning
 * DropBoxAcc. Opening a folder builds an ACTION_VIEW intent for FileBrowser at once. Opening a
 * file keeps the activity weakly and asks the account to fetch the file; the account then calls
 * onDownloaded, onDownloadFailed or onDownloadCancelled, which report to the stored OpenListener.
 * load and the delete callbacks share progressListener, which is cleared after each report.
 */
package com.fenlerel.office.onlineDocs.accounts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.filesList.FileListItem;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.search.EnumerateFilesService;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class DropBoxFile extends FileListItem implements DropBoxAcc.DeleteListener, DropBoxAcc.DownloadListener
{
	/**
	 * Display name as given; lowerName holds its lower-cased copy and extension is derived from it
	 * in setName.
	 */
	private String _name = "";
	private String lowerName = "";
	private String extension = "";
	private boolean directory = false;
	private String _path = "";
	private long _size = 0;
	private String _mimeType = "";
	/**
	 * Prefix for getUriString, taken from the account's toString; it stays empty when the account
	 * is null.
	 */
	private String rootUri = "";
	private String description = null;
	private String subtitle = null;
	private boolean selected = false;
	private DropBoxAcc dropBoxAccount = null;
	private FileListEntry.OpenListener actionListener = null;
	/**
	 * Set only when open is called for a file, so createOpenIntent returns null until then; being
	 * weak, get() yields null once the activity is gone.
	 */
	private WeakReference<Activity> activityRef = null;
	private WeakReference<FileBrowser> browserRef = null;
	/**
	 * Listener from load, answered once by onDeleted, onDeleteFailed or onDeleteCancelled and then
	 * cleared.
	 */
	private FileListEntry.LoadListener progressListener = null;
	
	/**
	 * The account may be null; then open cancels, load reports onLoadCancelled, delete returns,
	 * and getInputStream yields null.
	 */
	public DropBoxFile(DropBoxAcc dropBoxAcc, FileBrowser browser)
	{
		if (dropBoxAcc != null)
			rootUri = dropBoxAcc.toString();
		dropBoxAccount = dropBoxAcc;
		browserRef = new WeakReference<FileBrowser>(browser);
	}
	
	private DropBoxAcc getDropBoxAccount()
	{
		return dropBoxAccount;
	}

	/**
	 * Builds a view intent for the downloaded local copy using the extension from setName. It
	 * returns null when the file or activity reference is missing, when the activity was
	 * collected, or when intent creation throws.
	 */
	public Intent createOpenIntent(File cacheFile)
	{
		if (cacheFile == null)
			return null;		
		if (activityRef == null)
			return null;		
		try
		{
		
			Uri uri = Uri.fromFile(cacheFile);
			Intent ret = null;
			Activity activity = activityRef.get();			
			ret = activity == null ? null : FileOpenIntents.createViewIntent(uri, extension, activity, false);
			return ret;
			
		}
		catch (Throwable x)
		{
			return null;
		}
	}
	
	/**
	 * A remote entry has no local file here, so this is always null.
	 */
	@Override
	public File getFile(Context context)
	{		
		return null;
	}

		/**
		 * For a folder whose browser is still alive, the folder's account path goes to
		 * EnumerateFilesService.onFolderDeleted. The load listener then gets onLoaded with this
		 * entry and is dropped.
		 */
		@Override
		public void onDeleted()
		{	
		
			FileBrowser browser = browserRef.get();
			if (browser != null)
				if (isDirectory())
					EnumerateFilesService.onFolderDeleted(AccountFileHelper.getAccountPath(getUri()), browser);
			
			if (progressListener != null)
			{
				progressListener.onLoaded(this);
				progressListener = null;
			}
			
		}

		/**
		 * Failure and cancellation below both surface as onLoadCancelled; nulling the listener
		 * keeps a later callback from reporting a second time.
		 */
		@Override
		public void onDeleteFailed()
		{
			if (progressListener != null)
			{
				progressListener.onLoadCancelled();
				progressListener = null;
			}			
		}
		
		@Override
		public void onDeleteCancelled()
		{
			if (progressListener != null)
			{
				progressListener.onLoadCancelled();
				progressListener = null;
			}
		}
		
		/**
		 * Download failure and cancellation both give onCancelled; unlike progressListener,
		 * actionListener is not cleared.
		 */
		@Override
		public void onDownloadFailed()
		{
			if (actionListener != null)
				actionListener.onCancelled();
		}

		@Override
		public void onDownloadCancelled()
		{
			if (actionListener != null)
				actionListener.onCancelled();
		}
		
		/**
		 * Adds the entry to recent files under its remote URI, then builds a view intent for the
		 * local copy and stores the remote URI under the key from OriginalUriKeys. The receiver
		 * therefore gets both the remote URI and the local file. If no intent could be built, the
		 * listener gets onCancelled instead of onOpened.
		 */
		@Override
		public void onDownloaded(File file)
		{
			Activity a = activityRef.get();
			
			if (a != null)
			{
				String uri = getUriString();
				RecentFilesClient.sendAddRecent(a, _name, uri);
			}			
			
			Intent openIntent = createOpenIntent(file);
			
			if (openIntent != null && a != null)
				openIntent.putExtra(OriginalUriKeys.getOriginalUriKey(a), getUriString());
				
			if (actionListener != null)
			{
				if (openIntent != null)
					actionListener.onOpened(openIntent, file);
				else
					actionListener.onCancelled();
			}
			
		}
	
	/**
	 * A folder opens synchronously in a new FileBrowser on the entry's URI, with no file passed. A
	 * file is fetched through the account with a leading slash added to _path, and the result
	 * arrives later through a download callback. Files under 500000 bytes use fetchFile, while
	 * larger ones use fetchFileFrom, which also receives the size: 400000 bytes takes the first
	 * path, and 500000 takes the second.
	 */
	@Override
	public void open(Activity activity, FileListEntry.OpenListener listener)
	{
		actionListener = listener;
		
		if (isDirectory())
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, getUri(), activity, FileBrowser.class);
			listener.onOpened(intent, null);
		}
		else
		{
			activityRef = new WeakReference<Activity>(activity);
			
			DropBoxAcc dropBoxAcc = getDropBoxAccount();
			
			if (dropBoxAcc == null)
			{
				if (listener != null)
					listener.onCancelled();
				
				return;
			}
			
			//localy get the file.
			if (_size < 500000)
				dropBoxAcc.fetchFile("/" + _path, this);
			else
				dropBoxAcc.fetchFileFrom("/" + _path, this, _size);
		}		
	}

	/**
	 * Connects the account through the browser if needed, stores the listener and asks the account
	 * to delete _path. The outcome returns through the three delete callbacks. A missing account
	 * or browser reference cancels at once.
	 */
	@Override
	public void load(Context context, FileListEntry.LoadListener listener)
	{
		DropBoxAcc dropBoxAcc = getDropBoxAccount();
		
		if (dropBoxAcc == null)
		{
			if (listener != null)
				listener.onLoadCancelled();
			
			return;
		}
		
		if (browserRef == null)
		{
			if (listener != null)
				listener.onLoadCancelled();
			
			return;
		}
		
		if (!dropBoxAcc.isConnected())
			dropBoxAcc.connect(browserRef.get());

		progressListener = listener;
		dropBoxAcc.deleteFile(_path, this);			
	}

	/**
	 * Connects if needed, calls fileExists on the path and, for a folder, reports its account path
	 * to EnumerateFilesService right away, without waiting for an account callback.
	 */
	@Override
	public void delete(Context context, FileListEntry.CompletionCallback completionCallback)
	{
		DropBoxAcc dropBoxAcc = getDropBoxAccount();
		
		if (dropBoxAcc == null)
			return;
		
		if (browserRef == null)
			return;
		
		if (!dropBoxAcc.isConnected())
			dropBoxAcc.connect(browserRef.get());

		dropBoxAcc.fileExists(_path);
		
		if (isDirectory())
		{
			EnumerateFilesService.onFolderDeleted(AccountFileHelper.getAccountPath(getUri()), context);
		}
	}

	@Override
	public boolean hasWritePermission()
	{
		return true;
	}

	public void setDirectory(boolean directory)
	{
		this.directory = directory;
	}

	@Override
	public int getTitleRes()
	{		
		return AppResources.AppStrings.dropbox_title;
	}

	/**
	 * Lower-cases the name and takes the text after the last dot as the extension, but only when
	 * something follows the dot. "Report.DOCX" gives "docx", while "notes." and "README" leave the
	 * extension at its previous value.
	 */
	public void setName(String n)
	{
		_name = n;
		lowerName = _name;
		lowerName = lowerName.toLowerCase();
		int i = lowerName.lastIndexOf('.');
		if (0 <= i && i < lowerName.length() - 1)
			extension = lowerName.substring(i + 1);	
	}

	@Override
	public CharSequence getDateText()
	{		
		return description;
	}

	@Override
	public String getEntryName()
	{		
		return _name;
	}

	@Override
	public String getExtension()
	{
		return extension;
	}

	@Override
	public String getFileName()
	{
		return lowerName;
	}

	@Override
	public long getFileSize()
	{
		return _size;
	}

	@Override
	public Drawable getIconDrawable()
	{
		return null;
	}
	
	/**
	 * A folder gets the folder icon; anything else gets the small icon for its extension, which is
	 * empty if setName found none.
	 */
	@Override
	public int getIconType()
	{
		return isDirectory() ? AppResources.AppDrawables.folder_icon : LocalFileItem.getSmallIconForExtension(getExtension());
	}
	
	/**
	 * Uses the same leading-slash path as open. A folder, a missing account or a missing browser
	 * reference gives null, so callers must handle a null stream.
	 */
	@Override
	public InputStream getInputStream()
	{
		if (isDirectory())		
			return null;
		
		DropBoxAcc dropBoxAcc = getDropBoxAccount();
		
		if (dropBoxAcc == null || browserRef == null)
			return null;
		
		if (!dropBoxAcc.isConnected())
			dropBoxAcc.connect(browserRef.get());
		
		InputStream ret = dropBoxAcc.openStream("/" + _path);		
				
		return ret;
	}
	
	@Override
	public int getLargeIconRes()
	{		
		return AppResources.AppStrings.dropbox_large_icon;
	}

	@Override
	public String getMimeType()
	{
		return _mimeType;		
	}
	
	
	@Override
	public String getPath()
	{		
		return "dropbox://" + _path;
	}

	@Override
	public int getTypeIconRes()
	{
		return isDirectory() ? AppResources.AppStrings.folder_type_icon : LocalFileItem.getIconForExtension(getExtension());
	}
	
	@Override
	public int getGridIconRes()
	{		
		return isDirectory() ? AppResources.AppStrings.folder_grid_icon : AppResources.AppStrings.file_grid_icon;
	}

	@Override
	public boolean isDirectory()
	{		
		return directory;
	}

	@Override
	public boolean isLocal()
	{
		return false;
	}
	
	@Override
	public boolean isWritable()
	{		
		return false;
	}

	public void setMimeType(String type)
	{
		_mimeType = type;	
	}

	public void setPath(String p)
	{
		_path = p;
	}
	
	public void setSize(long size)
	{
		_size = size;
	}

	public void setSelected(boolean selected)
	{
		this.selected = selected;
	}
	
	public void setSubtitle(String subtitle)
	{
		this.subtitle = subtitle;
	}

	@Override
	public int getListNameRes()
	{		
		return isDirectory() ? AppResources.AppStrings.folder_list_name : AppResources.AppStrings.file_list_name;
	}

	public void setDescription(String description)
	{		
		this.description = description;
	}

	@Override
	public boolean isVisible()
	{		
		return true;
	}
	
	@Override
	public String getDisplayName()
	{
		return _name;
	}

	@Override
	public String getCachedExtension()
	{	
		return extension;
	}

	/**
	 * No timestamp is kept; the date text comes from description instead.
	 */
	@Override
	public long lastModified()
	{		
		return 0;
	}

	@Override
	public int getFileCount()
	{		
		return 1;
	}

	@Override
	public String getLowerName()
	{		
		return lowerName;
	}

	@Override
	public Uri getUri()
	{		
		return Uri.parse(getUriString());
	}

	/**
	 * Plain concatenation with no separator added, so the leading characters of _path alone decide
	 * how it joins rootUri.
	 */
	@Override
	public String getUriString()
	{		
		return rootUri + _path;
	}

	@Override
	public boolean isSortable()
	{		
		return false;
	}	

}
