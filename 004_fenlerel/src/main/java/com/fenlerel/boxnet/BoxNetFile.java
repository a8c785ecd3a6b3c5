/*
 * Presents one Box file in the file list, reading its name, id, type, size and modification time
 * from the wrapped Box file object. Opening downloads the file through BoxNetDownloadTask and
 * turns the local copy into a view intent that carries the remote URI. Content and thumbnails are
 * fetched straight from the account's client, and any failure is rethrown unchecked.
 */
package com.fenlerel.boxnet;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.box.boxandroidlibv2.dao.BoxAndroidFile;
import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.fenlerel.gdrive.DownloadTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.office.OriginalUriKeys;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;
import com.fenlerel.office.RecentFilesList;
import com.fenlerel.office.thumbnails.ThumbnailScannerProvider;
import com.fenlerel.office.filesList.LocalFileItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

public class BoxNetFile extends BoxNetEntry
{
    private BoxAndroidFile boxFile;
    public BoxNetFile(BoxNetAccountV2 account, Uri parentUri, BoxAndroidFile boxFile, boolean appendFlag)
    {
        super(account, parentUri, appendFlag);
        this.boxFile = boxFile;
    }

    @Override
    public String getFileName()
    {
        return boxFile.getName();
    }

    /**
     * Same rule as the base getExtension, but the case is kept: "Report.DOCX" gives "DOCX".
     */
    public String getExtension2()
    {
        String fileName = getFileName();
        String ext = "";
        int dotIdx = fileName.lastIndexOf('.');
        if(dotIdx > 0)
            ext = fileName.substring(dotIdx + 1);
        return ext;
    }

    public String getEntryName()
    {
        return getFileName();
    }

    public boolean isDirectory()
    {
        return false;
    }

    public long getFileSize()
    {
        return boxFile.getSize().longValue();
    }

    /**
     * -1 marks the icon as not yet looked up. The lookup runs once, and its result decides
     * hasThumbnail.
     */
    private int _iconId = -1;
    public int getIconId()
    {
        if(_iconId == -1) {
            _iconId = LocalFileItem.getSmallIconForExtension(getExtension2());
        }
        return _iconId;
    }

    public long lastModified()
    {
        long dt = 0;
        try {
            // The modification time comes as an ISO 8601 string. When it cannot be parsed, 0 is
            // returned, which leaves getDescription null.
            dt = ISO8601DateParser.parse(boxFile.getModifiedAt()).getTime();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return dt;
    }

    public int getOptionsTitleRes()
    {
        return AppResources.string.online_document_options;
    }

    public int getEntryType()
    {
        // The entry type is the extension's icon resource from LocalFileItem.
        return LocalFileItem.getIconForExtension(getExtension2());
    }

    public int getDeleteMessageRes()
    {
        return AppResources.string.confirm_delete;
    }

    public int getPropertiesTitleResId()
    {
        return AppResources.string.properties_title;
    }

    public void open(final Activity activity, final FileCallbacks.OpenListener callback)
    {
        // The download result is turned into a view intent for the local copy, with network IO
        // failures reported as NetworkException.
        new BoxNetDownloadTask(activity, new DownloadTask.DownloadListener()
        {
            public void onDownloaded(File f)
            {
                String path = getUri().toString();
                Uri localUri = Uri.fromFile(f);
                // The view intent is first built with the flag set to true, and is retried with
                // false only if that gives null.
                Intent intent = FileOpenIntents.createViewIntent(localUri, getExtension2(), activity, true);
                if (intent == null)
                    intent = FileOpenIntents.createViewIntent(localUri, getExtension2(), activity, false);
                else
                    RecentFilesList.addRecentFile(activity, getFileName(), path, getExtension());
                if (intent != null)
                    intent.putExtra(OriginalUriKeys.getOriginalUriKey(activity), path);
                callback.onOpened(intent, f);
            }

            public void onDownloadCancelled()
            {
                callback.onCancelled();
            }

            public void onError(Throwable e)
            {
                Throwable e1 = e instanceof IOException ? new NetworkException(e) : e;
                callback.onError(e1);
            }
        }).execute(new BoxNetFile[] {this});
    }

    public InputStream getInputStream()
    {
        InputStream in;
        try {
            in = getBoxNetService().getInputStream(getRemoteId());
        }
        catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return in;
    }

    public boolean isDownloadable()
    {
        return true;
    }

    @Override
    public String getRemoteId() {
        return boxFile.getId();
    }
    @Override
    protected String getRemoteType() {
        return boxFile.getType();
    }

    public String getDisplayName()
    {
        return getFileName();
    }

    public boolean hasThumbnail()
    {
        // Thumbnails are offered only for files whose extension maps to the image icon.
        return getIconId() == AppResources.drawable.icon_image;
    }

    public Bitmap getThumbnail(ThumbnailScannerProvider request)
    {
        Bitmap thumb = null;
        try {
            BoxNetAuth client = account.getClient();
            thumb = client.fetchThumbnail(getRemoteId(), 256, 256, 256, 256, this.getExtension2());
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
        return thumb;
    }

    @Override
    public String getId() {
        // Unlike the base class, which returns null, the id here is the Box item id.
        return boxFile.getId();
    }

    public boolean isRenamable()
    {
        return false;
    }

    public void openWith(Activity activity, FileCallbacks.OpenListener callback)
    {
    }

}
