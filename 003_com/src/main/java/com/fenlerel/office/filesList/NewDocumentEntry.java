/*
 * A list row that starts a new document rather than standing for a stored file. Opening it builds
 * a NEW_DOCUMENT intent for the activity that ActivityClasses gives for typeIndex and passes it to
 * the listener with no cached file. It has no file, path, stream or uri, and reports itself as a
 * non-selectable directory. Its name, description, mime type and icon come from the constructor,
 * and the other file properties return fixed empty, zero or false values.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.ActivityClasses;
import com.fenlerel.office.AppResources.AppLayouts;

import java.io.File;
import java.io.InputStream;

public class NewDocumentEntry extends FileListItem
{
	String _name;
	String _description;
	String _mimeType;
	int _iconId;
    /**
     * Kind of document to create; selects the activity to launch and forms the key.
     */
    int typeIndex;

	public NewDocumentEntry(String name, String description, String mimeType, int iconId, int typeIndex)
	{
		_name = name;
		_description = description;
		_mimeType = mimeType;
		_iconId = iconId;
        this.typeIndex = typeIndex;
        // Overrides the layout resource with new_document_item.
        setLayoutResource(AppLayouts.new_document_item);
	}

	@Override
	public File getFile(Context context)
	{
		return null;
	}

	@Override
	public void open(Activity activity, OpenListener listener)
	{
        // The listener is called synchronously, before open returns.
        Class clazz = ActivityClasses.getNewDocumentActivity(typeIndex);
        Intent i = new Intent("com.fenlerel.office.Intent.NEW_DOCUMENT", null, activity, clazz);
        listener.onOpened(i, null);
	}

	@Override
	public void load(Context context, LoadListener listener)
	{
	}

	@Override
	public void delete(Context context, CompletionCallback callback)
	{
	}

	@Override
	public String getEntryName()
	{
		return _name;
	}

	@Override
	public String getFileName()
	{
		return _name;
	}

	@Override
	public long getFileSize()
	{
		return 0;
	}

	@Override
	public Drawable getIconDrawable()
	{
		return null;
	}

	@Override
	public InputStream getInputStream()
	{
		return null;
	}

	@Override
	public String getMimeType()
	{
		return _mimeType;
	}

	@Override
	public String getPath()
	{
		return "";
	}

	/**
	 * Reported as a directory although no file backs it.
	 */
	@Override
	public boolean isDirectory()
	{
		return true;
	}

	@Override
	public boolean isReadOnly()
	{
		return false;
	}

    @Override
    public boolean isHidden()
    {
        return false;
    }

    @Override
    public int getItemCount()
    {
        return 0;
    }

	@Override
	public CharSequence getDescription()
	{
		return _description;
	}

	@Override
	public String getSubtitle()
	{
		return "";
	}

	@Override
	public int getIconId()
	{
		return _iconId;
	}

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
    public int getBadgeCount()
    {
        return 0;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

	@Override
	public String getParentPath()
	{
		return null;
	}

    @Override
    public String getSecondaryText()
    {
        return "";
    }

	@Override
	public String getKey()
	{
		// Keys are one-based, e.g. typeIndex 0 gives '1'.
		return String.valueOf(typeIndex + 1);
	}

    @Override
    public Uri getUri()
    {
        return null;
    }

    @Override
    public String getUriString()
    {
        return null;
    }

    @Override
    public boolean isPinned()
    {
        return false;
    }

    @Override
    public int getPriority()
    {
        return 0;
    }

    @Override
    public boolean isLocked()
    {
        return false;
    }

    @Override
    public long lastModified()
    {
        return 0;
    }
}
