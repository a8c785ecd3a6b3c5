/*
 * Presents one Box folder in the file list, taking its name, id, type and modification time from
 * the wrapped Box folder object. It has no extension, size or content stream. Opening does not
 * download anything: it returns an intent that shows the folder's URI in the activity that
 * ActivityRouter maps to that class index.
 */
package com.fenlerel.boxnet;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxjavalibv2.utils.ISO8601DateParser;
import com.fenlerel.office.ActivityRouter;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;

import java.io.InputStream;
import java.text.ParseException;

public class BoxNetFolder extends BoxNetEntry
{
    private BoxAndroidFolder boxFolder;
    public BoxNetFolder(BoxNetAccountV2 account, Uri parentUri, BoxAndroidFolder boxFolder, boolean appendFlag)
    {
        super(account, parentUri, appendFlag);
        this.boxFolder = boxFolder;
    }

    @Override
    public String getFileName()
    {
        return boxFolder.getName();
    }

    public String getExtension2()
    {
        return null;
    }

    /**
     * Overrides the base lookup, so a folder name that contains a dot still reports no extension.
     */
    public String getExtension()
    {
        return null;
    }

    public String getEntryName()
    {
        return this.getFileName();
    }

    public boolean isDirectory()
    {
        return true;
    }

    /**
     * A folder's size is always reported as 0, whatever it holds.
     */
    public long getFileSize()
    {
        return 0;
    }

    public int getIconId()
    {
        return AppResources.drawable.folder;
    }

    public long lastModified()
    {
        long dt = 0;
        try {
            // When the date cannot be parsed the time stays 0, and the base getDescription then
            // leaves the description null.
            dt = ISO8601DateParser.parse(boxFolder.getModifiedAt()).getTime();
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
        return AppResources.string.folder;
    }

    public int getDeleteMessageRes()
    {
        return AppResources.string.delete_folder_message2;
    }

    public int getPropertiesTitleResId()
    {
        return AppResources.string.properties_title_folder;
    }

    public void open(Activity activity, FileCallbacks.OpenListener callback)
    {
        // The URI from getUri carries the folder id, and the VIEW intent passes it on to the list
        // activity. Nothing is fetched here.
        Intent openFolder = new Intent("android.intent.action.VIEW", getUri(), activity, ActivityRouter.getActivityClass(5));
        callback.onOpened(openFolder, null);
    }

    public void openWith(Activity activity, FileCallbacks.OpenListener callback)
    {
    }

    public InputStream getInputStream()
    {
        return null;
    }

    public boolean isDownloadable()
    {
        return true;
    }

    @Override
    public String getRemoteId() {
        return boxFolder.getId();
    }
    @Override
    protected String getRemoteType() {
        return boxFolder.getType();
    }

    public String getDisplayName()
    {
        return getFileName();
    }

    public boolean isRenamable()
    {
        return false;
    }

}
