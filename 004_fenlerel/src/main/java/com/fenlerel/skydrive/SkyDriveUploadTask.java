/*
 * Uploads a local file to SkyDrive beside a saved document URI and reports the outcome.
 * doInBackground derives the target folder and name from the URI, starts the Live upload with this
 * task as listener, and waits on the task's monitor until onUploadCompleted, onUploadFailed or
 * onCancel wakes it. It then checks the JSON result for an error object and builds the new file's
 * URI from the returned id. With an export callback, results go to that callback from the worker
 * thread; without one, onPostExecute shows an error dialog, and a success toast is shown in either
 * case when the host context is an activity.
 */
package com.fenlerel.skydrive;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.Toast;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveUploadOperationListener;
import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.ActivityHost;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.ServerErrorException;
import com.fenlerel.office.onlineDocs.OnlineDocsUtils;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class SkyDriveUploadTask extends ProgressDialogTask<File, Void> implements LiveUploadOperationListener
{   
    private final Uri fileUri;
    private final SkyDriveAccount account;
    private final ActivityHost host;
    private final ExportCallback callback;
    
    private Throwable error = null;
    /**
     * Only read and written while holding the task's monitor.
     */
    private boolean uploadDone = false;
    private LiveOperation operation = null;
    
    public SkyDriveUploadTask(ActivityHost host, ExportCallback callback,
                               SkyDriveAccount account, Uri savedUri)
    {
        super(host.getContext(), AppResources.StringIds.online_docs_progress_title, AppResources.StringIds.common_accountprogress_message);
        this.host = host;
        this.callback = callback;
        this.account = account;
        this.fileUri = savedUri;
    }

    @Override
    protected void onPreExecute()
    {
        setProgressMessage(AppResources.StringIds.uloading_file_message);
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        
        Context ctx = host.getContext();
        // UI feedback needs an activity; errors are only shown here when there is no callback,
        // because the callback already received them from doInBackground.
        if (ctx instanceof Activity)
        {
            Activity activity = (Activity) ctx;
            if (error != null) {
                if (callback == null)
                    ErrorDialogs.showError(activity, error);
            }
            else
                Toast.makeText(activity, AppResources.StringIds.file_uploaded_successfully, Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected Void doInBackground(File ... params)
    {
        Uri newFileUri = null;
        try 
        {
            File fileToUpload = params[0];
            
            // Progress is measured in bytes, matching the counts reported by onUploadProgress.
            setProgressMax(fileToUpload.length());
            
            String fileName = OnlineDocsUtils.getFileName(fileUri);
            String uriStr = fileUri.toString();
            // The folder URI is everything up to and including the last slash, e.g. "a/b/doc.docx"
            // becomes "a/b/".
            Uri dirUri = Uri.parse(uriStr.substring(0, uriStr.lastIndexOf('/')+1));
            operation = account.uploadFile(host, dirUri, fileName, fileToUpload, this);

            // wait until the upload listener reports completion or the task is cancelled
            synchronized (this) {
                // Woken by the upload listener or by onCancel; the loop re-checks its condition
                // after every wake-up, and interruptions are ignored.
                while (!isCancelled() && !uploadDone)
                    try {
                        this.wait();
                    } catch (InterruptedException e) { }
            }
            
            // A null result skips both the error check and the URI build.
            JSONObject result = operation.getResult();
            if (result != null) {
                // An error object in the server reply becomes an exception, caught below and
                // reported as the task's error.
                throwOnError(result);
                newFileUri = OnlineDocsUtils.buildFileUri(
                        dirUri, result.getString("id"), fileName);
            }
        }
        catch (Throwable t) {
            error = t;
        }

        // Runs on the worker thread; a cancelled task leaves reporting to onCancelled instead.
        if (!isCancelled() && callback != null)
        {
            if ( error != null )
                callback.onError(error);
            else
                callback.onExported(newFileUri.toString());
        }        
              
        return null;
    }
    
    @Override
    protected void onCancelled()
    {
        // A failure recorded before the cancel is still reported as an error rather than a plain
        // cancellation.
        super.onCancelled();
        if (callback != null)
        {
            if ( error != null )
                callback.onError(error);
            else            
                callback.onCancelled();
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        
        // The Live operation is aborted after the dialog's own cancel handling, then the waiting
        // worker is woken.
        if (operation != null)
            operation.cancel();
        synchronized (this) {
            this.notifyAll();
        }
    }

    /**
     * Only an "error" object with a "message" string produces SkyDriveException; getString throws
     * JSONException if that field is absent.
     */
    private void throwOnError(JSONObject result) throws JSONException, SkyDriveException
    {
        if ( result != null && result.has("error") )
        {
            JSONObject jsonErr = result.getJSONObject("error");
            if ( jsonErr != null )
            {
                String msg = jsonErr.getString("message");
                throw new SkyDriveException(msg);
            }
        }
    }
    
    @Override
    public void onUploadCompleted(LiveOperation operation) {
        synchronized (this) {
            uploadDone = true;
            this.notifyAll();
        }
    }
    
    @Override
    public void onUploadFailed(LiveOperationException exception, LiveOperation operation) {
        synchronized (this) {
            uploadDone = true;
            String msg = exception.getMessage();
            // Only a failure carrying exactly this message is wrapped as ServerErrorException;
            // every other failure is kept as the Live exception.
            if ("An error occured while communicating with the server during the operation. Please try again later.".equals(msg))
                error = new ServerErrorException(exception);
            else            
                error = exception;
            
            this.notifyAll();
        }
    }
    
    @Override
    public void onUploadProgress( int totalBytes, int bytesRemaining, LiveOperation operation ) 
    {
        // Bytes sent are the total minus the remainder, e.g. 10000 total with 2500 remaining gives
        // 7500.
        setProgressValue(totalBytes-bytesRemaining);
    }
}
