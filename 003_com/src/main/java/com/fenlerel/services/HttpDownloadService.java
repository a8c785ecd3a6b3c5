/*
 * Supplies the download-specific parts that BaseDownloadService asks for: localized status texts,
 * the public Downloads folder as the target, and the URL taken from the starting intent's data.
 * After a successful download, it builds a view intent for the saved file from its extension and
 * opens that file in a new task.
 */
package com.fenlerel.services;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.office.FileOpenIntents;
import com.fenlerel.util.FileUtils;

import java.io.File;

public class HttpDownloadService extends BaseDownloadService
{
    /**
     * Resolved once, when the class loads, and shared by every instance.
     */
    public static final File downloadDirectory = 
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    
    @Override
    protected String getDownloadingMessage()
    {
        return getString(StringIds.file_downloading);
    }

    @Override
    protected String getDownloadedMessage()
    {
        return getString(StringIds.file_downloaded);
    }

    @Override
    protected String getCanceledMessage()
    {
        return getString(StringIds.file_download_canceled);
    }

    @Override
    protected String getFailedMessage()
    {
        return getString(StringIds.file_downloading_failed);
    }
    
    @Override
    protected String getDownloadingTitle()
    {
        return getString(StringIds.file_downloading_title);
    }

    @Override
    protected File getDownloadDirectory()
    {
        return downloadDirectory;
    }

    @Override
    protected int getContentLength()
    {
        // -1 is returned when no connection is open, the same value used for an unknown length.
        return connection != null ? connection.getContentLength() : -1;
    }

    @Override
    protected String getDownloadUrl()
    {
        return mIntent != null ? mIntent.getDataString() : null;
    }

    @Override
    protected void onDownloadFinished(boolean downloadSuccess)
    {
        if (downloadSuccess)
        {
            File file = getTargetFile(getDownloadDirectory());
            Intent destIntent = FileOpenIntents.createViewIntent(Uri.fromFile(file), FileUtils.getFileExtension(file.getPath()), 
                getBaseContext(), false);

            // A null intent means the file is only saved and not opened.
            if (destIntent != null)
            {
                // NEW_TASK is required because a service is not an activity context.
                destIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(destIntent);
            }
        }
    }
}
