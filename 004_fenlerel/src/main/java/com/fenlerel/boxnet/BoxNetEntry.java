/*
 * Common base for a Box item, either a file or a folder, shown in the file list. It caches derived
 * values such as the lower-case name, extension, URI, path and date text on first use and never
 * clears them. Subclasses provide the name, remote id, type and server-side extension. Deletion
 * goes through an asynchronous open task or straight through the account's client, and a deleted
 * folder's URI is also removed from the search index.
 */
package com.fenlerel.boxnet;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.search.SearchDatabaseProvider;
import com.fenlerel.office.util.UriUtils;
import com.fenlerel.office.filesList.LocalFileItem;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public abstract class BoxNetEntry extends com.fenlerel.office.filesList.FileEntry
{
    /**
     * Its client, from getClient, performs every server call made by this entry and its
     * subclasses.
     */
    protected final BoxNetAccountV2 account;
    /**
     * Stored in the item URI by BoxNetUris and exposed through isAppendFlag.
     */
    private final boolean appendFlag;
    private Uri uri;
    private String uriString;
    private Uri parentUri;
    private String extension;
    private String lowerCaseName;
    private String description;
    private String _path;
    protected BoxNetEntry(BoxNetAccountV2 account, Uri parentUri, boolean appendFlag)
    {
        this.account = account;
        this.parentUri = parentUri;
        this.appendFlag = appendFlag;
    }

    public String getLowerCaseName()
    {
        if(lowerCaseName == null)
            lowerCaseName = getFileName().toLowerCase();
        return lowerCaseName;
    }

    public String getExtension()
    {
        if(extension == null)
        {
            // Fills the lowerCaseName cache, so the extension below is always lower case.
            if(lowerCaseName == null)
                getLowerCaseName();
            extension = "";
            int dotIdx = lowerCaseName.lastIndexOf('.');
            // The check is dotIdx > 0, not >= 0, so a leading dot does not start an extension:
            // "Report.DOCX" gives "docx", while ".profile" and "readme" give "".
            if(dotIdx > 0)
                extension = lowerCaseName.substring(dotIdx + 1);
        }
        return extension;
    }

    public Uri getUri()
    {
        if(uri == null)
            uri = BoxNetUris.buildUri(parentUri, getRemoteId(), getFileName(), appendFlag);
        return uri;
    }

    public String getUriString()
    {
        if(uriString == null)
            uriString = Uri.withAppendedPath(parentUri, getFileName()).toString();
        return uriString;
    }

    public String getPath()
    {
        if (_path == null)
            _path = OnlineDocsUtils.uriToPath(getUri());
        return _path;
    }

    public boolean isTrashable()
    {
        return false;
    }

    public int getSortOrder()
    {
        return 1;
    }

    public void delete(final Context context, final FileCallbacks.DeleteCallback callback)
    {
        (new BoxNetOpenTask(context, getRemoteType(), new FileCallbacks.DeleteCallback()
        {

            public void onDeleted(FileCallbacks obj)
            {
                // After a successful delete, folders leave the search index.
                if(BoxNetEntry.this.isDirectory())
                    SearchDatabaseProvider.getInstance(context).deleteDirectory(UriUtils.normalize(BoxNetEntry.this.getUri().toString()));
                callback.onDeleted(BoxNetEntry.this);
            }

            public void onDeleteFailed(Throwable e)
            {
                callback.onDeleteFailed(e);
            }

            public void onDeleteCancelled()
            {
                callback.onDeleteCancelled();
            }

        })).execute(new BoxNetEntry[] {this});
    }

    /**
     * Unlinks the item on the server through the account client, then takes folders out of the
     * search index. Any failure is rethrown unchecked.
     */
    public void delete(ActivityHost activityHost, FileCallbacks.UnlinkCallback callback)
    {
        BoxNetAuth auth = this.account.getClient();
        try {
            auth.unlink(getRemoteId(), getRemoteType());
            if(isDirectory())
                SearchDatabaseProvider.getInstance(activityHost.getContext()).deleteDirectory(UriUtils.normalize(getUri().toString()));
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isAppendFlag()
    {
        return appendFlag;
    }

    public boolean isReadOnly()
    {
        return false;
    }

    protected abstract String getRemoteType();
    public abstract String getExtension2();
    public abstract String getRemoteId();

    public boolean isFavorite()
    {
        return false;
    }

    public int getDeleteResId()
    {
        return AppResources.string.delete;
    }

    public File getLocalFile(Context context)
    {
        return null;
    }

    public CharSequence getDescription()
    {
        if(description == null)
        {
            long lastModified = lastModified();
            // A time of 0, which subclasses return when the date cannot be parsed, leaves
            // description null. It is then retried on every call.
            if(lastModified != 0L)
                description = DateFormat.getDateTimeInstance().format(new Date(lastModified));
        }
        return description;
    }

    public String getId() {
        return null;
    }

    public String getMimeType()
    {
        // Uses the server-side extension, which keeps the name's own case, not the lower-case one
        // from getExtension.
        return LocalFileItem.getMimeTypeForExtension(getExtension2());
    }

    public Drawable getIconDrawable() {
        return null;
    }

    public com.fenlerel.boxnet.BoxNetAuth getBoxNetService()
    {
        return this.account.getClient();
    }

}
