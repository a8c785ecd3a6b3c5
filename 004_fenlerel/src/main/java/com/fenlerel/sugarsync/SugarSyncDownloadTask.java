/*
 * Copies a SugarSync entry into a new temporary directory on a background thread while a progress
 * dialog shows the bytes received, then reports to a DownloadListener. doInBackground runs
 * downloadEntry and onPostExecute runs deliverResult; a failure in the worker reaches the UI side
 * through lastError. accountEntry is kept so that cancelling the dialog can abort the entry's
 * session request. A cancelled or failed download deletes its partial file.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.content.DialogInterface;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.gdrive.DownloadTask.DownloadListener;
import com.fenlerel.office.AppResources.StringIds;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SugarSyncDownloadTask extends ProgressDialogTask<SugarSyncAccountEntry, File>
{
    private Throwable lastError = null;
    private DownloadListener callback;
    private Activity activity;
    private SugarSyncAccountEntry accountEntry = null;

    public SugarSyncDownloadTask(Activity activity, DownloadListener aCallback)
    {
        super(activity,
              StringIds.online_docs_progress_title,
              StringIds.common_accountprogress_message);
        this.activity = activity;
        this.callback = aCallback;
    }

    /**
     * Uses only params[0]; returns the written file, or null after a failure or cancellation.
     */
    protected File downloadEntry(SugarSyncAccountEntry... params)
    {
        File tmpFile = null;
        File ret = null;
        InputStream is = null;
        FileOutputStream fs = null;
        int read = 0;
        int total = 0;
        byte[] buffer = new byte[4096];

        try
        {
            accountEntry = params[0];
            String ext = accountEntry.getFileExtension();
            String fname = accountEntry.getFileName();
            // Appends the extension when the name lacks it, e.g. report with docx becomes
            // report.docx.
            if (!fname.endsWith(ext))
                fname += "." + ext;
            File tmpRoot = FileUtils.createTempDirectory(activity, "remotetmp_", fname, false);
            File target = new File(tmpRoot, fname);
            // Rejects names such as ../x whose canonical path leaves the temp directory; the throw
            // lands in the catch below with tmpFile still null, so nothing outside is deleted.
            if (!target.getCanonicalPath().startsWith(tmpRoot.getCanonicalPath() + File.separator))
                throw new IOException("Invalid file name: " + fname);
            tmpFile = target;
            String msg = this.activity.getString(StringIds.downloading_online_document, fname);
            setProgressMessage(msg);
            startProgress();
            try
            {
                is = accountEntry.getInputStream();
                fs = new FileOutputStream(tmpFile);
                long contentLen = accountEntry.getFileSize();
                // A size of -1 means unknown, so no progress maximum is set.
                if (contentLen != -1)
                    setProgressMax(contentLen);
                while((read = is.read(buffer)) != -1)
                {
                    fs.write(buffer, 0, read);
                    total += read;
                    // Cancellation is checked after each chunk is written, so the loop stops
                    // within one 4096-byte buffer; the partial file is deleted below.
                    if (isCancelled())
                    {
                        break;
                    }
                    if (read > 0)
                    {
                        setProgressValue(total);
                    }
                }
            }
            finally
            {
                if (is != null)
                    is.close();
                if (fs != null)
                {
                    fs.flush();
                    fs.close();
                }
                // Runs in finally so the session request is ended on success, failure or
                // cancellation alike.
                accountEntry.getSession().endRequest();
            }
            if (isCancelled())
            {
                tmpFile.delete();
            }
            else
                ret = tmpFile;
        }
        catch (Throwable e)
        {
            // Any failure, from setup or from copying, removes the partial file and leaves ret
            // null, so deliverResult reports lastError.
            if (tmpFile != null)
                tmpFile.delete();
            lastError = e;
        }
        
        return ret;
    }
    
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        callback.onDownloadCancelled();
    }

    // runs on UI thread
    protected void deliverResult(File result)
    {
        super.onPostExecute(result);
        if (isCancelled())
        {
            callback.onDownloadCancelled();
        }
        else
        {
            if (result != null)
                callback.onDownloaded(result);
            else
                callback.onError(lastError);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog)
    {
    	// Aborts the entry's session request before the base class handles the dialog cancel.
    	accountEntry.getSession().cancelRequest();
    	super.onCancel(dialog);
    }

	@Override
	protected File doInBackground(SugarSyncAccountEntry[] params)
	{
		return downloadEntry(params);
	}

	@Override
	protected void onPostExecute(File result)
	{
		deliverResult(result);
	}

}
