/*
 * Deletes one SugarSync entry on the background thread behind an indeterminate progress dialog,
 * then reports deletion, failure or cancellation to the delete callback. The account comes from
 * the entry itself, and onCancel asks that account to cancel its running operation.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileCallbacks;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;

import java.io.IOException;

public class SugarSyncEntryTask extends ProgressDialogTask<SugarSyncAccountEntry, Void>
{
	private SugarSyncAccountEntry entry = null;
	private SugarSyncAccount account = null;
	private Throwable error = null;
    private final Activity activity;
    private final FileCallbacks.DeleteCallback callback;
	
    public SugarSyncEntryTask(Context context, FileCallbacks.DeleteCallback callback)
    {
        super(context, AppResources.StringIds.online_docs_progress_title, AppResources.StringIds.common_accountprogress_message);
        this.callback = callback;
        // The context must be an Activity, or this cast throws.
        this.activity = (Activity) context;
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
    protected Void doInBackground(SugarSyncAccountEntry ... params)
    {
    	entry = params[0];
    	account = entry.getAccount();
    	showIndeterminateProgress();
        try
        {
			// The account is taken from the entry, so onCancel can reach it only after this task
			// has started.
			account.deleteEntry(entry.getEntryUri(), new com.fenlerel.office.SimpleActivityHost(activity));
		} 
        catch (IOException e) {
			// I/O failures are wrapped as network errors for the callback.
			error = new NetworkException(e);
		}
        catch (CanceledException e) {
			// An operation cancelled at the account is treated as a task cancellation, not a
			// failure.
			cancel(false);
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
        if (callback != null)
            callback.onDeleteCancelled();
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
    	// Cancels the account's running request before the dialog's own cancel handling.
    	account.cancelOperation();
        super.onCancel(dialog);
    } 
}
