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

/**
 * File entry known only by a URI string. It has no local File or stream, and opening hands the URI
 * to FileOpenIntents.
 */
public class UriFileEntry extends FileListItem
{
    String uri;
    String _name;
    int _iconId;
    Drawable iconDrawable;
    String extension;

    public UriFileEntry(String uri, String name, int iconId)
    {
        this(uri, name, iconId, null);
    }

    /**
     * iconDrawable may be null. The public constructors set either an icon id or a drawable, with
     * the id left at 0.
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
    public File getLocalFile(Context context)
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
    public void resolve(Context context, LoadListener listener)
    {
        recordRecent(context, null);
        // The listener may be null here, unlike in the directory entries.
        if (listener != null)
            listener.onLoaded(this);
    }

    @Override
    public void recordRecent(Context context, CompletionCallback callback)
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
    	String extension = getExtension();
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
    public boolean isLocked()
    {
        return false;
    }

    @Override
    public int getTitleResId()
    {
        return AppStrings.file_title;
    }

    @Override
    public CharSequence getSubtitle()
    {
        // Same first segment as getPath, with the same failure on an empty path.
        return Uri.parse(uri).getPathSegments().get(0);
    }

    @Override
    public String getExtension()
    {
        // Computed once and cached. "" is cached too, so a name without an extension is not
        // scanned again; a null name throws.
        if(extension == null)
        {
            int pos = _name.lastIndexOf('.');
            // pos > 0 skips a leading dot: "report.docx" gives "docx", "a.tar.gz" gives "gz", and
            // ".profile", "readme" and "name." all give "".
            if(pos > 0)
                extension = _name.substring(pos + 1);
            else
                extension = "";
        }
        return extension;
    }

    @Override
    public int getIconResId()
    {
        return _iconId;
    }

    @Override
    public int getTypeResId()
    {
        return AppStrings.file_type;
    }

    @Override
    public int getExtensionIconResId()
    {
    	String extension = getExtension();
    	return LocalFileItem.getIconForExtension(extension);
    }

    @Override
    public int getDescriptionResId()
    {
        return AppStrings.file_description;
    }

    @Override
    public int getSummaryResId()
    {
        return AppStrings.file_summary;
    }

    @Override
    public boolean isEditable()
    {
        return false;
    }

    @Override
    public String getDisplayName()
    {
        return _name;
    }

    @Override
    public String getSearchKey()
    {
        return null;
    }

    @Override
    public String getSortKey()
    {
        return _name;
    }

    @Override
    public Uri getUri()
    {
        // Null even though getUriString returns the stored string.
        return null;
    }

    @Override
    public String getUriString()
    {
        return uri;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public int getViewType()
    {
        return 1;
    }

    @Override
    public boolean isLocal()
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
