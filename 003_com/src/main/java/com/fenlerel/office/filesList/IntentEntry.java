/*
 * Models a list row that leads somewhere through an intent built from a stored URI string rather
 * than through a file. Each of the two constructors takes a layout id together with either an icon
 * resource id or a drawable, and leaves the other unset: a null drawable or an id of 0. open
 * parses the stored URI, lets createIntent choose between a special "nook" intent and a plain
 * ACTION_VIEW, and hands the result to the listener. The row reports itself as a directory, shows
 * the given subtitle as its description, and cannot be loaded or deleted.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppStrings;

import java.io.File;
import java.io.InputStream;

public class IntentEntry extends FileListItem
{
    private String _name;
    private int _iconId;
    private Drawable iconDrawable;
    private String uri;
    private CharSequence subtitle;

    public IntentEntry(String name, int iconId, String uri, CharSequence subtitle, int layoutId)
    {
        super(layoutId);

        _name = name;
        _iconId = iconId;
        iconDrawable = null;
        this.uri = uri;
        this.subtitle = subtitle;
    }

    public IntentEntry(String name, Drawable iconDrawable, String uri, CharSequence subtitle, int layoutId)
    {
        super(layoutId);

        _name = name;
        _iconId = 0;
        this.iconDrawable = iconDrawable;
        this.uri = uri;
        this.subtitle = subtitle;
    }

    public static Intent createIntent(Uri uri)
    {
        Intent intent;
        if (uri.getScheme().equals("nook"))
        {
            intent = new Intent();
            intent.setAction(uri.getHost());
            intent.putExtra("product_details_ean", uri.getQueryParameter("ean"));
        }
        else
        {
            intent = new Intent(Intent.ACTION_VIEW, uri);
        }
        return intent;
    }

    @Override
    public File getFile(Context context)
    {
        return null;
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        Intent intent = createIntent(Uri.parse(uri));
        listener.onOpened(intent, null);
    }

    @Override
    public void load(Context context, LoadListener listener)
    {
        // Loading is reported as cancelled right away, so these rows never produce loaded content.
        listener.onCancelled();
    }

    @Override
    public void delete(Context context, CompletionCallback callback)
    {
        // do nothing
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
        return null;
    }

    @Override
    public String getPath()
    {
        return uri;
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
        // Returns the AppStrings.directory_title resource id, the same value DirectoryEntry
        // returns.
        return AppStrings.directory_title;
    }

    @Override
    public CharSequence getDescription()
    {
        // The subtitle from the constructor appears as the description, while getSubtitle stays
        // null.
        return subtitle;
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
        return getFileName().toLowerCase();
    }

    @Override
    public Uri getUri()
    {
    	String u = getUriString();
        // A null stored URI gives a null Uri instead of being passed to Uri.parse.
        return u == null ? null : Uri.parse(u);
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
        return false;
    }

    @Override
    public long lastModified()
    {
        return 0;
    }

    /*************************End Virtual**************************/

}
