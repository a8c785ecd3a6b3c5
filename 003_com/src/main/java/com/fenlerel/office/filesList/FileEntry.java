package com.fenlerel.office.filesList;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.fenlerel.office.AppResources;

import java.io.File;

/**
 * Base of the entries of online accounts. The file list reaches them through the FileListEntry
 * methods, which are mapped here onto what the account entries provide.
 */
public abstract class FileEntry extends FileListItem implements FileCallbacks
{
	/**
	 * Deletes the entry in the background and reports through the callback.
	 */
	public abstract void delete(Context context, DeleteCallback callback);

	@Override
	public void delete(final Context context, final CompletionCallback callback)
	{
		// The account entries start their own progress task, which is made on the main thread
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				deleteEntry(context, callback);
			}
		});
	}

	private void deleteEntry(Context context, final CompletionCallback callback)
	{
		delete(context, new DeleteCallback()
		{
			@Override
			public void onDeleted(FileCallbacks entry)
			{
				if (callback != null)
					callback.onComplete();
			}

			@Override
			public void onDeleteFailed(Throwable error)
			{
				if (callback != null)
					callback.onComplete();
			}

			@Override
			public void onDeleteCancelled()
			{
				if (callback != null)
					callback.onComplete();
			}
		});
	}

	/**
	 * The file browser removes an entry through load; the listener hears how the background delete
	 * ended.
	 */
	@Override
	public void load(Context context, final LoadListener listener)
	{
		delete(context, new DeleteCallback()
		{
			@Override
			public void onDeleted(FileCallbacks entry)
			{
				listener.onLoaded(entry);
			}

			@Override
			public void onDeleteFailed(Throwable error)
			{
				listener.onError(error);
			}

			@Override
			public void onDeleteCancelled()
			{
				listener.onCancelled();
			}
		});
	}

	/**
	 * The list shows the icon of getIconId.
	 */
	@Override
	public Drawable getIconDrawable()
	{
		return null;
	}

	@Override
	public String getUriString()
	{
		return getUri().toString();
	}

	/**
	 * The local copy of the entry, null while it has none.
	 */
	public File getLocalFile(Context context)
	{
		return null;
	}

	@Override
	public File getFile(Context context)
	{
		return getLocalFile(context);
	}

	@Override
	public String getRemoteId()
	{
		return null;
	}

	public String getExtension()
	{
		return null;
	}

	/**
	 * The file list reads an entry's extension here (see LocalFileItem); null for a folder.
	 */
	@Override
	public String getSubtitle()
	{
		return getExtension();
	}

	public String getDisplayName()
	{
		return getFileName();
	}

	public boolean hasPreviewSupport()
	{
		return false;
	}

	public boolean canOpen()
	{
		return true;
	}

	public boolean canOpenInPlace()
	{
		return false;
	}

	/**
	 * The file browser renames local files only; no account service renames an entry.
	 */
	public boolean canRename()
	{
		return false;
	}

	public boolean canCopy()
	{
		return true;
	}

	public boolean canEdit()
	{
		return true;
	}

	public boolean canShare()
	{
		return true;
	}

	public boolean isSharable()
	{
		return canShare();
	}

	public boolean isCached()
	{
		return false;
	}

	public boolean isDownloadable()
	{
		return !isDirectory();
	}

	public boolean isLocal()
	{
		return false;
	}

	public int getMaxSelection()
	{
		return Integer.MAX_VALUE;
	}

	public int getChildCount()
	{
		return 0;
	}

	public int getSortOrder()
	{
		return isDirectory() ? 0 : 1;
	}

	public String getSortName()
	{
		return getFileName();
	}

	public String getSummary()
	{
		return getSubtitle();
	}

	public String getTitle()
	{
		return getFileName();
	}

	public String getThumbnailPath()
	{
		return null;
	}

	public String getAccountUrl()
	{
		return getUriString();
	}

	public Uri getAccountUri()
	{
		return getUri();
	}

	public int getEntryType()
	{
		return 0;
	}

	public int getOptionsMenuResId()
	{
		return AppResources.StringIds.online_document_options;
	}

	public int getOptionsLabel()
	{
		return getOptionsMenuResId();
	}

	/**
	 * Every entry deletes itself (see delete); an entry that must not be deleted answers 0.
	 */
	public int getDeleteResId()
	{
		return AppResources.StringIds.delete;
	}

	public int getDeleteLabel()
	{
		return getDeleteResId();
	}

	public int getDeleteConfirmResId()
	{
		return AppResources.StringIds.confirm_delete;
	}

	public int getDeleteConfirmationText()
	{
		return getDeleteConfirmResId();
	}

	public int getPropertiesTitleResId()
	{
		return 0;
	}

	public int getPropertiesTitle()
	{
		return getPropertiesTitleResId();
	}

	// The file browser reads an entry's offers under the FileListEntry names: a row is checkable
	// when isReadOnly, isLocked or isSelectable is true; its long-press menu has getLevel as title,
	// offers Rename when isHidden and Delete (labelled getItemCount, confirmed with getColor) when
	// isLocked; Copy needs isSelectable, Delete isLocked, Cut both, Send and Zip isReadOnly.

	/**
	 * Send and Zip hand the entry's file to others, so only an entry held locally offers them.
	 */
	@Override
	public boolean isReadOnly()
	{
		return isLocal();
	}

	@Override
	public boolean isHidden()
	{
		return canRename();
	}

	@Override
	public boolean isLocked()
	{
		return getDeleteLabel() != 0;
	}

	/**
	 * The browser's Copy and Cut put the entry on the clipboard; the paste reads its content
	 * (getInputStream) or lists the folder, which is what a downloadable entry or a folder offers. canCopy
	 * answers for a copy made on the server, inside the account.
	 */
	@Override
	public boolean isSelectable()
	{
		return isDownloadable() || isDirectory();
	}

	@Override
	public int getLevel()
	{
		return getOptionsLabel();
	}

	@Override
	public int getItemCount()
	{
		return getDeleteLabel();
	}

	@Override
	public int getColor()
	{
		return getDeleteConfirmationText();
	}
}
