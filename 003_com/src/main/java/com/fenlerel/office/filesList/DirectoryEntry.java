/*
 * Base for list rows that stand for a named folder-like entry with no file, stream or URI behind
 * it. It holds only a name and an icon id. The name serves as entry name, file name, path and
 * parent path alike, and its lowercase form is the key. Opening throws, loading reports
 * cancellation at once and deleting does nothing, so subclasses that need any of these must
 * override them.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppStrings;

import java.io.File;
import java.io.InputStream;

/**
 * Abstract, so instances come from subclasses such as PlaceholderEntry, which only sets a layout.
 */
public abstract class DirectoryEntry extends FileListItem
{
    private String _name;
    private int _iconId;

    public DirectoryEntry(String name, int iconId)
    {
        _name = name;
        _iconId = iconId;
    }

    @Override
    public File getFile(Context context)
    {
        return null;
    }

    @Override
    public void open(Activity activity, FileListEntry.OpenListener listener)
    {
        // Callers must not send a directory row through open, because it throws instead of giving
        // the listener an intent.
        throw new UnsupportedOperationException();
    }

    @Override
    public void load(Context context, FileListEntry.LoadListener listener)
    {
        // Cancellation is reported synchronously, so a caller waiting for onLoaded never receives
        // it for this entry.
        listener.onCancelled();
    }

    @Override
    public void delete(Context context, FileListEntry.CompletionCallback l)
    {
    }

    /*************************Start Virtual**************************/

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
        return null;
    }

    @Override
    public String getPath()
    {
        return _name;
    }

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
        // Returns the AppStrings.directory_title resource id, not a count of children.
        return AppStrings.directory_title;
    }

    @Override
    public CharSequence getDescription()
    {
        return null;
    }

    @Override
    public String getSubtitle()
    {
        return null;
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
        // The key is the lowercase name, so two rows whose names differ only in case share a key.
        return getFileName().toLowerCase();
    }

    @Override
    public Uri getUri()
    {
        return null;
    }

    @Override
    public String getUriString()
    {
        // Gives an empty string rather than null, while getUri gives null.
        return "";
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

    /*************************End Virtual**************************/
}
