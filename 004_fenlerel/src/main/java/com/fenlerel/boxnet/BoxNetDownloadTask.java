/*
 * Downloads one remote file into a fresh temporary directory while a progress dialog runs, then
 * reports the outcome through a download listener. doInBackground runs download. The Box transfer
 * listener callbacks feed progress into the dialog and turn transfer failures or cancellation into
 * task cancellation. The shared error field carries the failure cause from the transfer to
 * whichever result method, onCancelled or onDownloadResult, reports it.
 */
package com.fenlerel.boxnet;

import android.app.Activity;

import com.box.boxjavalibv2.filetransfer.IFileTransferListener;
import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.boxnet.exception.BoxNetException;
import com.fenlerel.gdrive.DownloadTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;

public class BoxNetDownloadTask
        extends ProgressDialogTask<BoxNetFile, java.io.File>
        implements IFileTransferListener
{
    /**
     * Only the first array element is downloaded. On any failure the partly written local file is
     * deleted and null is returned, with the cause left in error for the result methods.
     */
    protected java.io.File download(BoxNetFile[] boxNetFiles)
    {
        java.io.File res = null;
        File tmpDir = null;
        try
        {
            BoxNetFile boxNetFile = boxNetFiles[0];
            String ext2 = boxNetFile.getExtension2();
            String boxFileName = boxNetFile.getFileName();
            // The local copy keeps the remote name, with the extension added if the name does not
            // already end with it; "notes.txt" with extension "txt" stays as it is.
            if(!boxFileName.endsWith("." + ext2))
                boxFileName += "." + ext2;
            tmpDir = FileUtils.createTempDirectory(activity, "remotetmp_", boxFileName, false);
            res = new File(tmpDir, boxFileName);
            String msg = activity.getString(AppResources.string.downloading_online_document,
                    boxFileName);
            long fileSize = boxNetFile.getFileSize();

            setProgressMessage(msg);
            // A size of -1 means unknown, so the dialog shows indeterminate progress; any other
            // size becomes the maximum that onProgress values are measured against.
            if (fileSize!=-1)
                setProgressMax(fileSize);
            else
                setProgressIndeterminate();
            boxNetFile.getBoxNetService().downloadFile(boxNetFile.getRemoteId(), res, this);
        }
        catch(InterruptedException ie)
        {
            // After a cancel, error already holds the IOException from onIOException or stays
            // null, so a generic failure is recorded only when the interruption did not come from
            // cancelling.
            if(!isCancelled())
                error = new BoxNetException(activity.getString(AppResources.string.box_net_err_download_failed));

            if (res!=null)
                res.delete();
            res = null;
        }
        catch (Throwable e)
        {
            error = e;
            if (res!=null)
                res.delete();
            res = null;
        }
        return res;
    }

    private final Activity activity;
    private final DownloadTask.DownloadListener callback;

    /**
     * Written by onIOException and by download, and read by onCancelled and onDownloadResult to
     * decide between an error and a plain cancel.
     */
    private Throwable error;

    public BoxNetDownloadTask(Activity activity, DownloadTask.DownloadListener callback)
    {
        // No progress message is passed here; download sets it once the file name is known.
        super(activity, AppResources.string.online_docs_progress_title, 0);
        this.activity = activity;
        this.callback = callback;
    }

    protected java.io.File doInBackground(BoxNetFile... afile)
    {
        return download(afile);
    }

    protected void onCancelled()
    {
        super.onCancelled();
        // Because onIOException stores the error before calling cancel, a failed transfer reaches
        // onError here, not onDownloadCancelled.
        if(error != null)
            callback.onError(error);
        else
            callback.onDownloadCancelled();
    }

    protected void onDownloadResult(java.io.File f)
    {
        super.onPostExecute(f);
        // The cancelled check comes first, so a file returned by a cancelled task is never handed
        // to onDownloaded.
        if(isCancelled())
            callback.onDownloadCancelled();
        else
        if(f != null)
            callback.onDownloaded(f);
        else
            callback.onError(error);
    }

    protected void onPostExecute(java.io.File obj)
    {
        onDownloadResult(obj);
    }

    public void onComplete(String s)
    {
    }

    public void onCanceled()
    {
        // A cancel reported by the transfer library cancels the task, and error stays null, so
        // onCancelled reports a plain cancellation.
        cancel(true);
    }

    public void onProgress(long l)
    {
        setProgressValue(l);
    }

    public void onIOException(IOException ioexception)
    {
        error = ioexception;
        cancel(true);
    }
}
