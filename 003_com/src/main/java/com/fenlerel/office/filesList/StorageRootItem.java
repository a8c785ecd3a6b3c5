/*
 * Represents a storage root, a path with a display name, as a fixed directory entry in the file
 * list that cannot be selected. Nearly every query returns a constant; only the name, path, icon
 * id and description vary per instance. Opening checks whether the root is the primary external
 * storage and, if that storage is not mounted, reports SDCardMissingException instead of launching
 * FileBrowser.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileBrowser;

import java.io.File;
import java.io.InputStream;

public class StorageRootItem extends FileListItem
{
	private String _name;
	private String _path;
	private int iconType;
	private CharSequence dateText;

	/**
	 * itemType goes to the base class; iconRes and dateText are returned unchanged by getIconId
	 * and getDescription.
	 */
	public StorageRootItem(String path, String name, int iconRes, CharSequence dateText, int itemType)
	{
        super(itemType);
		_path = path;
		_name = name;
        iconType = iconRes;
		this.dateText = dateText;
	}

	@Override public boolean isSelectable()		{ return false;		}
	@Override public boolean isReadOnly()		{ return false; 	}
	@Override public boolean isDirectory() 	{ return true; 		}
	@Override public boolean isHidden()		{ return false; 	}
	@Override public boolean isPinned()		{ return false;		}
	@Override public boolean isLocked() 
	{
		return false;
    }
    
    @Override
    public String getParentPath()
    {
        return _name;
    }
 	
	@Override public String getEntryName()	{ return _name; 	}
	@Override public String getFileName() 	{ return _name; 	}
	@Override public String getPath() 		{ return _path; 	}
	/**
	 * Does nothing and never invokes the callback.
	 */
	@Override public void delete(Context context, FileListEntry.CompletionCallback callback)	{ }
	@Override public int getPriority()		{ return 1; 		}
	@Override public long getFileSize() 		{ return 0;	 		}
	@Override public String getSubtitle() 	{ return null; 		}
	@Override public String getSecondaryText()	{ return null; 		}
    /**
     * The key is the lower-cased display name, in the same way LocalFileItem keys on its
     * lower-case file name.
     */
    @Override public String getKey()    { return getFileName().toLowerCase(); }
	/**
	 * Uses the same encoding as LocalFileItem.toFileUri, but on the stored path string as given.
	 * getUri below re-parses it on every call.
	 */
	@Override public String getUriString() 	{ return "file://" + Uri.encode(_path, "/");	}
    @Override public Uri getUri()     { return Uri.parse(getUriString()); }
	@Override public long lastModified()		{ return 0;	 		}
	@Override public String getMimeType() 	{ return null; 		}
	@Override public int getBadgeCount()		{ return 0; 		}
	@Override public Drawable getIconDrawable() { return null; 	}
	@Override public File getFile(Context context) { return null; }
	@Override public int getItemCount() { return AppStrings.file_list_title; }
	@Override public CharSequence getDescription() { return dateText; }
	@Override public int getIconId()		{ return iconType; }

	@Override
	public int getLevel() 
	{
		return 0;
	}

	@Override
	public int getOrder()
	{
		return 0;
	}

	@Override
	public int getColor()
	{
		return 0;
	}

	@Override
	public InputStream getInputStream()
	{
		return null;
	}

	@Override
	public void open(Activity parent, FileListEntry.OpenListener listener)
	{
		// Only a root whose path equals the primary external storage directory, compared
		// case-insensitively, has its mount state checked; other roots open without any check.
		String legacyExt = Environment.getExternalStorageDirectory().getAbsolutePath();
		String currentExt = Environment.getExternalStorageState();
		// A read-only mount still counts as available, so only other storage states raise the
		// error.
		if (legacyExt.equalsIgnoreCase(_path) && 
				!(currentExt.equals(Environment.MEDIA_MOUNTED) || currentExt.equals(Environment.MEDIA_MOUNTED_READ_ONLY)))
		{
			listener.onError(new SDCardMissingException());
		}
		else
		{
			String uri = getUriString();
			Uri parsedUri = Uri.parse(uri);
			Intent intent = new Intent(Intent.ACTION_VIEW, parsedUri, parent, FileBrowser.class);
			listener.onOpened(intent, null);
		}
	}    

	@Override
	public void load(Context context, FileListEntry.LoadListener listener)
	{
		// Roots have nothing to load, so every load request ends in onCancelled.
		listener.onCancelled();
	}
}
