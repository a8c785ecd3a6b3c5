package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.AppResources.AppLayouts;
import com.fenlerel.office.FileOpenIntents;

import java.io.File;
import java.io.InputStream;

public class AssetEntry extends FileListItem
{
    /**
     * Relative path of the bundled document; getUriString and openWith each put their own scheme
     * prefix in front of it.
     */
    private String _path;
    private String _name;
    /**
     * Lowercased once in the constructor and returned by getKey, so the name passed in must not be
     * null.
     */
    private String lowerCaseName;
    private String extension;
    private int iconResId;
    private Drawable iconDrawable;
    private boolean newDocument;
    /**
     * Filled lazily by getSecondaryText on its first call; null means it has not been computed
     * yet.
     */
    private String lowerCaseExtension;

    public AssetEntry(String path, Drawable iconDrawable, String name, String extension, int iconResId, boolean newDocument)
    {
        _path = path;
        _name = name;
        lowerCaseName = name.toLowerCase();
        this.extension = extension;
        this.iconResId = iconResId;
        this.iconDrawable = iconDrawable;
        this.newDocument = newDocument;
        setLayoutResource(AppLayouts.asset_entry);
    }

    @Override
    public File getFile(Context context)
    {
        return null;
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        // getSubtitle returns the raw extension given to the constructor, which sets the type of
        // the view intent.
        String extension = getSubtitle();
        Intent intent = FileOpenIntents.createViewIntent(Uri.parse(getUriString()), extension, activity, true);
        // The listener gets the intent with this custom action in place of the action
        // createViewIntent set.
        if (newDocument)
            intent.setAction("com.fenlerel.office.Intent.NEW_DOCUMENT");
        listener.onOpened(intent, null);
    }

    @Override
    public void load(Context context, LoadListener listener)
    {
        // do nothing
    }

    @Override
    public void delete(Context context, CompletionCallback callback)
    {
        // do nothing
    }

    @Override
    public void openWith(Activity activity, OpenListener listener)
    {
        String extension = getSubtitle();
        String r = "content://" + activity.getApplicationContext().getPackageName() + ".help/" + _path;
        listener.onOpened(FileOpenIntents.createViewIntent(Uri.parse(r),extension,activity, true), null);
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
        // -1 marks the size as unknown, as for other URI-only rows.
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
    	return LocalFileItem.getMimeTypeForExtension(extension);
    }

    @Override
    public String getPath()
    {
        return null;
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
        return 0;
    }

    @Override
    public CharSequence getDescription()
    {
        return null;
    }

    @Override
    public String getSubtitle()
    {
        return extension;
    }

    @Override
    public int getIconId()
    {
        return iconResId;
    }

    @Override
    public int getLevel()
    {
        return AppStrings.asset_type;
    }

    @Override
    public int getOrder()
    {
    	return LocalFileItem.getIconForExtension(extension);
    }

    @Override
    public int getColor()
    {
        return 0;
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
        // The extension must be non-null by the time this is called. Its lowercase copy is cached
        // so later calls reuse it.
        if (lowerCaseExtension == null)
            lowerCaseExtension = extension.toLowerCase();
        return lowerCaseExtension;
    }

    @Override
    public String getKey()
    {
        return lowerCaseName;
    }

    @Override
    public Uri getUri()
    {
        return null;
    }

    @Override
    public String getUriString()
    {
        return "assets://" + _path;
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
