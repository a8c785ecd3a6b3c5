/*
 * Represents one remote Box folder in the list. It has no size, content stream or extension.
 * Opening it starts the in-app file browser on the folder's URI instead of downloading anything.
 */
package com.fenlerel.boxnet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccount;

import java.io.InputStream;

public class BoxNetFolder extends BoxNetEntry
{
	private com.box.androidlib.a.b folderInfo;
	
	public BoxNetFolder(BoxNetAccount account, Uri baseUri, com.box.androidlib.a.b folderInfo)
	{
		super(account, baseUri);
		
		this.folderInfo = folderInfo;
	}

	@Override
	protected String getEntryType()
	{
		return "folder";
	}

	@Override
	protected long getEntryId()
	{
		return folderInfo.getId();
	}

	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public boolean canDelete()
	{
		return true;
	}

	@Override
	public String getEntryName()
	{
		return getFileName();
	}

	@Override
	public String getFileName()
	{
		return folderInfo.x();
	}

	@Override
	public long getFileSize()
	{
		return 0;
	}

	@Override
	public void open(Activity activity, FileListEntry.OpenListener listener)
	{
		// getUri carries both the folder name and its id, which BoxNetUtils.parseId can read back
		// from the intent data.
		Intent intent = new Intent(Intent.ACTION_VIEW, getUri(), activity, FileBrowser.class);

		// No local file exists for a folder, so null is passed as the file argument.
		listener.onOpened(intent, null);
	}

	@Override
	public String getDisplayName()
	{
		return getFileName();
	}
	
	@Override
	public String getExtension()
	{
		return null;
	}
	
	/**
	 * Returns null rather than the base class's empty string, so a dotted folder name like "v1.2"
	 * gets no extension.
	 */
	@Override
	public String getLowerCaseExtension()
	{
		return null;
	}
	
	@Override
	public int getSmallIcon()
	{
		return AppResources.AppDrawables.folder_icon;
	}
	
	@Override
	public int getDeleteTitleId()
	{
		return AppResources.AppStrings.delete_title;
	}

	@Override
	public int getIcon()
	{
		return AppResources.AppDrawables.folder_icon;
	}

	@Override
	public int getDeleteMessageId()
	{
		return AppResources.AppStrings.delete_folder_message;
	}

	@Override
	public int getDeletedMessageId()
	{
		return AppResources.AppStrings.folder_deleted_message;
	}

	@Override
	public InputStream getInputStream()
	{
		return null;
	}

	@Override
	public long lastModified()
	{
		// Scaled by 1000, as in BoxNetFile, for the Date built in getModifiedText.
		return folderInfo.v() * 1000L;
	}
}
