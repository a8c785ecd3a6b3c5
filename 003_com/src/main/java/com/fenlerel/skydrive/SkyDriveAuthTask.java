/*
 * Runs a SkyDrive file request for one SkyDriveEntry on the task's background thread and blocks
 * that thread until the request's listener reports success or failure, or until the dialog is
 * cancelled. The two a callbacks and onCancel each clear awaitingLogin and call notifyAll under
 * the task's monitor, which wakes the waiting authenticate. The stored error or the entry is then
 * given to the LoadListener, or onCancelled is called on the cancel path.
 */
package com.fenlerel.skydrive;

import android.app.Activity;
import android.content.DialogInterface;

import com.microsoft.live.LiveOperationException;
import com.microsoft.live.o;
import com.microsoft.live.p;
import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.onlineDocs.accounts.SkyDriveAccount;

public class SkyDriveAuthTask extends ProgressDialogTask implements p {

	private final Activity activity;
	private final SkyDriveAccount account;
    private final FileListEntry.LoadListener callback;

    private o operation = null;
    private SkyDriveEntry entry = null;
    private Throwable error = null;
    
    /**
     * True until a callback or a cancel arrives; it is written and waited on under this task's
     * monitor.
     */
    private volatile boolean awaitingLogin;

    public SkyDriveAuthTask(Activity activity, SkyDriveAccount account,
			FileListEntry.LoadListener callback) {
		super(activity, AppResources.AppStrings.progress_dialog_title, AppResources.AppStrings.progress_dialog_message);

		this.activity = activity;    	
        this.callback = callback;
        this.account = account;
        this.awaitingLogin = true;
	}
    
    @Override
    protected void onPreExecute() {
        showProgressDialog();
    }

    protected Void authenticate(SkyDriveEntry... entries) {
    	
    	
    	// At least one entry is required, and only the first is used.
    	entry = entries[0];

        try {
        	if (!isCancelled()) {
				operation = account.requestFile(activity,
						entry.getFileId(), this);

				synchronized (this) {
					// The loop checks the condition again after every wake-up, including wake-ups
					// from interrupts, which are ignored.
					while (!isCancelled() && awaitingLogin) {
						try {
							wait();
						} catch (InterruptedException e) {
						}
					}
				}
			}
		} catch (Throwable e) {
        	error = e;
		}

        return null;
    }
    
	@Override
	public void a(LiveOperationException exception, o operation) {
		synchronized (this) {
			error = exception;
			awaitingLogin = false;
			notifyAll();
		}
	}

	@Override
	public void a(o operation) {
		synchronized (this) {
			awaitingLogin = false;
			notifyAll();
		}
	}

    protected void deliverResult(Void result) {
        super.onPostExecute(result);

        if (error != null) {
            callback.onError(error);
        } else {
            callback.onLoaded(entry);
        }
    }

    protected void deliverCancel(Void result) {
        super.onCancelled(result);

        callback.onCancelled();
    }

    /**
     * The cast needs params to be a SkyDriveEntry[] at runtime, so callers must pass such an array
     * rather than separate arguments.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return authenticate((SkyDriveEntry[]) params);
    }

	@Override
	public void onCancel(DialogInterface di) {

		// the request may not have been started yet
		if (operation != null) {
			operation.cancel();
		}
		synchronized (this) {
			awaitingLogin = false;
			notifyAll();
		}
		super.onCancel(di);
	}

    @Override
    protected void onCancelled(Object result) {
        deliverCancel((Void)result);
    }

    @Override
    protected void onPostExecute(Object result) {
        deliverResult((Void)result);
    }

}
