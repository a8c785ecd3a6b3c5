/*
 * Runs a SugarSync account's loadEntry for one entry on a background thread behind a progress
 * dialog, then hands the entry or the failure to a FileListEntry.LoadListener. doInBackground
 * casts its arguments and delegates to performAction, which stores the entry, its account and any
 * error in fields. onPostExecute delegates to finishAction, which reads those fields. Cancelling
 * the dialog asks the account to cancel its request, and the cancelled path reports
 * onLoadCancelled instead.
 */
package com.fenlerel.sugarsync;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.filesList.FileListEntry;
import com.fenlerel.office.onlineDocs.accounts.SugarSyncAccount;

import java.io.IOException;

/** Loads the given entry through its SugarSync account and reports the result to the listener. */
public class AccountEntryTask extends ProgressDialogTask {

	private final Activity activity;

	private Throwable error = null;

	private SugarSyncAccountEntry entry = null;
	private SugarSyncAccount account = null;

	private final FileListEntry.LoadListener callback;

	public AccountEntryTask(Context context, FileListEntry.LoadListener loadCallback) {
		super(context, AppResources.AppStrings.progressDialogTitle, AppResources.AppStrings.progressDialogMessage);
		this.callback = loadCallback;
		// The context must be an Activity, or the cast throws ClassCastException; loadEntry later
		// receives it.
		this.activity = (Activity)context;
	}

	protected Void performAction(SugarSyncAccountEntry... params) {
		// Only the first argument is used, and an empty array throws before the try block is
		// reached.
		entry = params[0];
		account = entry.getAccount();
		showProgressDialog();
		try {
			account.loadEntry(entry.getUri(), activity);
		} catch (IOException e) {
			// I/O failures are wrapped as NetworkException, so the listener can treat them as
			// network errors.
			error = new NetworkException(e);
		} catch (CanceledException e) {
			// cancel(false) marks the task cancelled without interrupting it, so onCancelled runs
			// instead of onPostExecute and error stays null.
			this.cancel(false);
		} catch (Throwable t) {
			error = t;
		}
		return null;
	}

	protected void finishAction(Void result) {
		super.onPostExecute(result);
		// Success is decided only by error being null.
		if (error != null) {	
			callback.onError(error);
		} else {
			callback.onLoaded(entry);
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return performAction((SugarSyncAccountEntry[]) params);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		account.cancelRequest();
		super.onCancel(dialog);
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		if (callback != null) {
			callback.onLoadCancelled();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		finishAction((Void) result);
	}

}
