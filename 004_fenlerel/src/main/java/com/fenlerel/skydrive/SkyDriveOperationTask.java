/*
 * Starts one SkyDrive item operation through the Live SDK and blocks the background thread on the
 * task's own monitor until the Live listener callbacks or a dialog cancel release it. The
 * operation returned by the account is kept so onCancel can abort it, and the waiting flag plus
 * error field are the state shared between the waiting thread and those callbacks. When the task
 * finishes, the outcome goes to the delete callback: failure if error was set, otherwise the
 * processed entry.
 */
package com.fenlerel.skydrive;

import android.app.Activity;
import android.content.DialogInterface;

import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveOperationListener;
import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;

public class SkyDriveOperationTask extends ProgressDialogTask<SkyDriveEntry, Void> implements LiveOperationListener
{
    private final Activity activity;
    private final FileCallbacks.DeleteCallback callback;
    
    private final SkyDriveAccount account;
    /**
     * Volatile because it is cleared by listener callbacks and onCancel while the worker thread
     * checks it.
     */
    private volatile boolean waiting;
    
    private LiveOperation operation = null;
    private SkyDriveEntry entry = null;
    /**
     * Set either by doInBackground when starting the operation throws, or by onError from the
     * listener.
     */
    private Throwable error = null;
    
    public SkyDriveOperationTask(Activity activity, SkyDriveAccount account, FileCallbacks.DeleteCallback callback)
    {
        super(activity, AppResources.StringIds.online_docs_progress_title, AppResources.StringIds.common_accountprogress_message);
        
        this.activity = activity;      
        this.callback = callback;
        this.account = account;
        waiting = true;
    }

    @Override
    protected void onPreExecute()
    {
        showIndeterminateProgress();
    }
    
    @Override
    protected void onPostExecute(Void result)
    {
        super.onPostExecute(result);
        
        if (error != null)
            callback.onDeleteFailed(error);            
        else
            callback.onDeleted(entry);
    }

    @Override
    protected Void doInBackground(SkyDriveEntry ... params)
    {
        entry = params[0];
        try {
            if (!isCancelled()) {
                // This task is passed as the listener, so onComplete or onError will end the wait
                // below.
                operation = account.renameItem( 
                                new com.fenlerel.office.SimpleActivityHost(activity),
                                entry.getFileId(), this);

                // wait until the operation listener reports completion or the task is cancelled
                synchronized (this) {
                    // The loop re-checks the flag after every wake-up, so spurious wake-ups and
                    // ignored interruptions just resume waiting.
                    while (!isCancelled() && waiting)
                        try {
                            this.wait();
                        } catch (InterruptedException e) { }
                }
            }
        }
        catch (Throwable e) {
            error = e;
        }
        return null;
    }
    
    @Override
    protected void onCancelled()
    {
        super.onCancelled();
        callback.onDeleteCancelled();
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // The Live operation is cancelled first, then the waiting thread is woken so
        // doInBackground can return.
        if (operation != null)
            operation.cancel();
        synchronized (this) 
        {
            waiting = false;
            this.notifyAll();
        }
        super.onCancel(dialog);
    }    

    @Override
    public void onComplete(LiveOperation operation) {
        synchronized (this) {
            waiting = false;
            this.notifyAll();
        }
    }

    @Override
    public void onError(LiveOperationException exception, LiveOperation operation) {
        synchronized (this) {
            // The error is stored before the flag is cleared and the waiter woken, so
            // onPostExecute sees it.
            error = exception;
            waiting = false;
            this.notifyAll();
        }    
    }
}
