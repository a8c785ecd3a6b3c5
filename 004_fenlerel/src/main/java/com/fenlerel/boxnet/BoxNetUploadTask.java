/*
 * Uploads one local file to the Box location named by a target URI while a progress dialog runs.
 * The URI decides between adding a new file to a folder and replacing an existing one. Success is
 * reported from inside upload by calling onExported with the resulting URI. Failures are kept in
 * error and reported later by onCancelled or onUploadResult, as in the download task.
 */
package com.fenlerel.boxnet;

import android.net.Uri;

import com.box.boxjavalibv2.dao.BoxFile;
import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.BoxNetAccountV2;

import java.io.File;
import java.io.IOException;

public class BoxNetUploadTask extends ProgressDialogTask<File, Void> implements IFileTransferListener
{
    protected Void upload(File[] files)
    {
        try
        {
            File file = files[0];
            // The target URI is read as the item's location: the id of its parent folder and, for
            // an existing file, the file's own id.
            String folderId = OnlineDocsUtils.getParentId(targetUri);
            String fileId = OnlineDocsUtils.getFileId(targetUri);
            final String targetUriStr = targetUri.toString();
            // Cutting at the last '/' drops the file segment and leaves the folder's URI; for
            // ".../A/report.docx" it leaves ".../A".
            final Uri folderUri = Uri.parse(targetUriStr.substring(0, targetUriStr.lastIndexOf('/')));
            final String parentFolderId = OnlineDocsUtils.getParentId(folderUri);
            final BoxFile boxFile = account.getClient().uploadFile(file , OnlineDocsUtils.getFileName(targetUri), fileId, folderId , parentFolderId , this);
            String newUri = targetUri.toString();
            // A new file (no id in the target URI) gets its exported URI rebuilt from the uploaded
            // file's name and id. A new version of a file keeps the target URI unchanged.
            if(fileId == null) {
                newUri = BoxNetUris.buildUri(folderUri, boxFile, OnlineDocsUtils.isWritable(folderUri)).toString();
            }
            if(callback != null) {
                // Success is reported here, from inside doInBackground; onUploadResult reports
                // only errors.
                callback.onExported(newUri);
            }
        }
        catch(InterruptedException ie)
        {
            // An interruption caused by a cancel leaves error as it is, so onCancelled can tell a
            // failed transfer from a plain cancel.
            if(!isCancelled())
                error = new BoxNetException(context.getString(AppResources.string.box_net_err_upload_failed));
        }
        catch (Throwable e)
        {
            error = e;
        }
        return null;
    }

    private final BoxNetAccountV2 account;
    private final Uri targetUri;
    /**
     * It may be null, and every use checks for that first.
     */
    private final ExportCallback callback;

    private Throwable error;

    public BoxNetUploadTask(ActivityHost ah, BoxNetAccountV2 account, Uri targetUri, ExportCallback callback)
    {
        super(ah.getContext(), AppResources.string.online_docs_progress_title, AppResources.string.common_accountprogress_message);
        this.account = account;
        this.targetUri = targetUri;
        this.callback = callback;
    }

    protected Void doInBackground(File... params) {
        return upload(params);
    }

    protected void onCancelled()
    {
        super.onCancelled();
        if(callback != null)
            if(error != null)
                callback.onError(error);
            else
                callback.onCancelled();
    }

    protected void onUploadResult(Void r)
    {
        super.onPostExecute(r);
        // No success call here, because upload has already called onExported.
        if(error != null && callback != null)
            callback.onError(error);
    }

    protected void onPostExecute(Void v)
    {
        onUploadResult(v);
    }

    public void onComplete(String s)
    {
    }

    public void onCanceled()
    {
        cancel(true);
    }

    public void onProgress(long l)
    {
        setProgressValue(l);
    }

    public void onIOException(IOException ioexception)
    {
        error = ioexception;
        // The IOException is stored before cancelling, so onCancelled reports it as an error
        // rather than as a cancel.
        cancel(true);
    }
}
