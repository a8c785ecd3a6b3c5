/*
 * Represents a file known only by a URI string and a display name. Opening asks FileOpenIntents
 * for an intent for that URI. Loading and deleting both send the URI to the recent-files client as
 * a removal, and load then reports the entry as loaded. The display name supplies the extension,
 * computed once by getSubtitle and reused by getMimeType and getOrder. The URI's first path
 * segment serves as both path and description, and the row has no size, stream or Uri object.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.recentFiles.RecentFilesClient;

import java.io.File;
import java.io.InputStream;

public class UriFileEntry extends FileListItem
{
    String uri;
    String _name;
    int _iconId;
    Drawable iconDrawable;
    /**
     * Cached by getSubtitle; null means it has not yet been derived from the name.
     */
    String extension;

    public UriFileEntry(String uri, String name, int iconId)
    {
        this(uri, name, iconId, null);
    }

    /**
     * The public constructors pass either an icon id or a drawable, and both run through this one
     * set of assignments.
     */
    protected UriFileEntry(String uri, String name, int iconId, Drawable iconDrawable)
    {
        this.uri = uri;
        _name = name;
        _iconId = iconId;
        this.iconDrawable = iconDrawable;
    }

    public UriFileEntry(String uri, String name, Drawable iconDrawable)
    {
        this(uri, name, 0, iconDrawable);
    }

    @Override
    public File getFile(Context context)
    {
        return null;
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        Intent intent = FileOpenIntents.createFileOpenIntent(activity, uri);
        listener.onOpened(intent, null);
    }

    @Override
    public void load(Context context, LoadListener listener)
    {
        // Removes the URI from recent files, then hands this entry to the listener when one is
        // given.
        delete(context, null);
        if (listener != null)
            listener.onLoaded(this);
    }

    @Override
    public void delete(Context context, CompletionCallback callback)
    {
        RecentFilesClient.sendRemove(context, uri);
    }

    /*************************Start FileItem**************************/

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
        return -1;
    }

    @Override
    public Drawable getIconDrawable()
    {
        return iconDrawable;
    }

    @Override
    public InputStream getInputStream()
    {
        return null;
    }

    @Override
    public String getMimeType()
    {
    	String extension = getSubtitle();
    	return LocalFileItem.getMimeTypeForExtension(extension);
    }

    @Override
    public String getPath()
    {
        return Uri.parse(uri).getPathSegments().get(0);
    }

    @Override
    public boolean isDirectory()
    {
        return false;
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
        return AppStrings.file_title;
    }

    @Override
    public CharSequence getDescription()
    {
        return Uri.parse(uri).getPathSegments().get(0);
    }

    @Override
    public String getSubtitle()
    {
        // Derives the extension lazily. Because pos > 0 skips a dot in first place, "report.docx"
        // gives "docx", while ".profile" and "notes" both give "".
        if(extension == null)
        {
            int pos = _name.lastIndexOf('.');
            if(pos > 0)
                extension = _name.substring(pos + 1);
            else
                extension = "";
        }
        return extension;
    }

    @Override
    public int getIconId()
    {
        return _iconId;
    }

    @Override
    public int getLevel()
    {
        return AppStrings.file_type;
    }

    @Override
    public int getOrder()
    {
    	String extension = getSubtitle();
    	return LocalFileItem.getIconForExtension(extension);
    }

    @Override
    public int getColor()
    {
        return AppStrings.file_description;
    }

    @Override
    public int getBadgeCount()
    {
        return AppStrings.file_summary;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public String getParentPath()
    {
        return _name;
    }

    @Override
    public String getSecondaryText()
    {
        return null;
    }

    @Override
    public String getKey()
    {
        // Unlike several sibling rows, this key keeps the name's original case.
        return _name;
    }

    @Override
    public Uri getUri()
    {
        return null;
    }

    @Override
    public String getUriString()
    {
        return uri;
    }

    @Override
    public boolean isPinned()
    {
        return false;
    }

    @Override
    public int getPriority()
    {
        return 1;
    }

    @Override
    public boolean isLocked()
    {
        return true;
    }

    @Override
    public long lastModified()
    {
        return 0;
    }

    /*************************End FileItem**************************/
}
