package com.fenlerel.gdrive;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.io.ProgressNotificationInputStream;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.GoogleAccount;

import java.io.IOException;

/**
 * Uploads one local file to Drive in the background, with progress. The outcome goes to the
 * ExportCallback when one is given; otherwise it is shown as a toast or an error in onPostExecute.
 */
public class GoogleDriveUploadTask extends ProgressDialogTask<java.io.File, Void> implements ProgressNotificationInputStream.ProgressListener
{
    private final Uri fileUri;

    private final GoogleAccount account;

    private final ActivityHost host;

    private final boolean replace;
    private final ExportCallback callback;

    Throwable exception;
    
    public GoogleDriveUploadTask(final ActivityHost host, final GoogleAccount account,
        final ExportCallback callback, final Uri fileUri, final boolean replace)
    {
        super(host.getContext(), AppResources.StringIds.online_docs_progress_title,
                AppResources.StringIds.common_accountprogress_message);
        this.account = account;
        this.host = host;
        this.fileUri = fileUri;
        this.replace = replace;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(final java.io.File... files)
    {
        // Only the first file is uploaded. The progress maximum is its length in bytes, advanced
        // through onBytesRead as the upload reads it.
        final java.io.File file = files[0];
        setProgressMessage(AppResources.StringIds.uloading_file_message);
        setProgressMax(file.length());
        final String name = OnlineDocsUtils.getFileName(fileUri);
        final String parentId = OnlineDocsUtils.getParentId(fileUri);
        final String fileId = OnlineDocsUtils.getFileId(fileUri);
        Uri result = null;
        try
        {
            final GoogleDriveClient gDrivePath = account.gDrive(host);
            boolean mustConnect = true;
            // An expired token is refreshed and the upload retried. Cancellation is checked before
            // every attempt.
            while (mustConnect)
            {
                if (isCancelled())
                    return null;
                mustConnect = false;
                try
                {
                    final com.google.api.services.drive.model.File remoteFile = gDrivePath.uploadFile(file, name, fileId, parentId, replace, this);
                    // For a new file (no id in fileUri), the result URI is rebuilt from fileUri's
                    // parent, which is everything before the last '/'. For example,
                    // ".../folder/report.docx" gives ".../folder", and the new Drive file's URI is
                    // built under it. An existing file's fileUri is returned unchanged.
                    if (fileId == null)
                    {
                        final String s = fileUri.toString();
                        final Uri parent = Uri.parse(s.substring(0, s.lastIndexOf('/')));
                        result = GoogleDriveClient.buildFileUri(parent, remoteFile);
                    }
                    else
                        result = fileUri;
                }
                catch (final InvalidTokenException e)
                {
                    gDrivePath.clearToken();
                    gDrivePath.connect();
                    mustConnect = true;
                }
                // a task cancelled during the upload reports nothing here
                if (isCancelled())
                    return null;
            }
        }
        catch (final IOException e)
        {
            // IO failures are reported as NetworkException; any other throwable is kept as it is.
            this.exception = new NetworkException(e);
        }
        catch (Throwable e) {
            this.exception = e;

        }
        // The callback, when present, is told from this background thread, but of a cancel only by
        // onCancelled. A cancel discards any stored error.
        if (isCancelled())
        {
            this.exception = null;
        }
        else if(this.exception != null) {
            if(callback != null) callback.onError(this.exception);
        }
        else if(callback != null) {
            callback.onExported(result.toString());
        }
        return null;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();

        if(callback != null) callback.onCancelled();
    }

    @Override
    protected void onPostExecute(final Void result)
    {
        super.onPostExecute(null);
        final Context ctx = host.getContext();
        if (ctx instanceof Activity)
        {
            Activity activity = (Activity) ctx;

            // With a callback present, the outcome was already delivered from doInBackground, so
            // nothing is shown here.
            if(this.exception != null) {
                if(callback == null) ErrorDialogs.showError(activity, this.exception);
            }
            else {
                if(callback == null) Toast.makeText(activity, AppResources.StringIds.file_uploaded_successfully, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBytesRead(final long bytesRead)
    {
        setProgressValue(bytesRead);
    }

    /**
     * Passes this task's cancelled state to the progress stream.
     */
    public boolean isTaskCancelled()
    {
        return isCancelled();
    }
}
