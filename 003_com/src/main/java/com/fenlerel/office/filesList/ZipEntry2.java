/*
 * Represents a folder inside a zip archive as a list row. It keeps the archive object, the zip URI
 * that led to the listing, and the entry. Names, keys, dates and paths are answered from the
 * entry. The row builds its own "zip" URI from the archive URI, the inner path and the entry path.
 * Opening sends an explicit ACTION_VIEW for that URI to FileBrowser, while load and delete do
 * nothing. The key and the formatted date are computed on first use and cached.
 */
package com.fenlerel.office.filesList;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.AppResources.AppStrings;
import com.fenlerel.office.FileBrowser;
import com.fenlerel.zip.ZipUris;

import java.io.File;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

public class ZipEntry2 extends FileListItem
{
    /**
     * Its getName() supplies the prefix getPath adds when relativePaths is false.
     */
    private org.apache.commons.compress.archivers.zip.v zipFile;
    private int iconResId;
    private Uri zipUri;
    private org.apache.commons.compress.archivers.zip.r zipEntry;
    /**
     * When true, getPath returns the entry path alone; otherwise the path is prefixed with the
     * archive name.
     */
    private boolean relativePaths;
    private String lowerCaseName;
    private String dateText;

    /**
     * Package-private, so these rows can only be created from within this package.
     */
    ZipEntry2(org.apache.commons.compress.archivers.zip.v zipFile, int iconResId, Uri zipUri,
            org.apache.commons.compress.archivers.zip.r zipEntry, boolean relativePaths)
    {
        this.zipFile = zipFile;
        this.iconResId = iconResId;
        this.zipUri = zipUri;
        this.zipEntry = zipEntry;
        this.relativePaths = relativePaths;
    }

    @Override
    public File getFile(Context context)
    {
        return null;
    }

    @Override
    public void open(Activity activity, OpenListener listener)
    {
        // Explicit intent, so the app's FileBrowser receives the zip URI that getUri builds for
        // this entry.
        Intent intent = new Intent(Intent.ACTION_VIEW, getUri(), activity, FileBrowser.class);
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

    /*************************Start Virtual**************************/

    @Override
    public String getEntryName()
    {
        return zipEntry.getName();
    }

    @Override
    public String getFileName()
    {
        return zipEntry.getName();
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
        return "";
    }

    @Override
    public String getPath()
    {
        String path = zipEntry.getPath();
        // With relativePaths false, an archive name "a.zip" and entry path "docs/img" give
        // "a.zip/docs/img".
        if (!relativePaths)
            path = zipFile.getName() + '/' + path;
        return path;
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
        return 0;
    }

    @Override
    public CharSequence getDescription()
    {
        // A time of 0 leaves dateText null, so the method returns null and repeats the lookup on
        // every call. Any other time is formatted once in the default locale's date-time style and
        // then reused.
        if (dateText == null)
        {
            long time = zipEntry.getTime();
            if (time != 0)
            {
                DateFormat df = DateFormat.getDateTimeInstance();
                dateText = df.format(new Date(time));
            }
        }
        return dateText;
    }

    @Override
    public String getSubtitle()
    {
        return null;
    }

    @Override
    public int getIconId()
    {
        return iconResId;
    }

    @Override
    public int getLevel()
    {
        return AppStrings.archive_folder_type;
    }

    @Override
    public int getOrder()
    {
        return AppStrings.archive_folder_icon;
    }

    @Override
    public int getColor()
    {
        return 0;
    }

    @Override
    public int getBadgeCount()
    {
        return AppStrings.archive_summary;
    }

    @Override
    public boolean isSelectable()
    {
        return false;
    }

    @Override
    public String getParentPath()
    {
        return zipEntry.getName();
    }

    @Override
    public String getSecondaryText()
    {
        return null;
    }

    @Override
    public String getKey()
    {
        // The lowercased name is computed on the first call and reused after that.
        if (lowerCaseName == null)
            lowerCaseName = zipEntry.getName().toLowerCase();
        return lowerCaseName;
    }

    @Override
    public Uri getUri()
    {
        // A new Uri is built on every call, and getUriString builds one too, since it calls this
        // method.
        Uri.Builder builder = new Uri.Builder();
        builder.scheme("zip");
        ZipUris.appendParts(builder, ZipUris.getArchiveUri(zipUri), ZipUris.getInnerPath(zipUri), zipEntry.getPath(), null);
        return builder.build();
    }

    @Override
    public String getUriString()
    {
        return getUri().toString();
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
        // Returns the raw entry time; getDescription treats 0 as having no date and shows nothing
        // for it.
        return zipEntry.getTime();
    }

    /*************************End Virtual**************************/
}
