/*
 * Unlinks one Box entry's remote id through the entry's own service on a background thread, under
 * a progress dialog. It then reports on the UI thread: onDeleteFailed with the caught error,
 * onDeleted with the entry, or onDeleteCancelled if the task was cancelled.
 */
package com.fenlerel.boxnet;

import android.content.Context;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.filesList.FileCallbacks;

/**
 * Deletes one Box entry in the background and tells the callback how it ended.
 */
public class BoxNetOpenTask extends ProgressDialogTask<BoxNetEntry, Void>
{
	private final String remoteType;
	private final FileCallbacks.DeleteCallback callback;
	private BoxNetEntry entry;
	private Throwable error;

	public BoxNetOpenTask(Context context, String remoteType, FileCallbacks.DeleteCallback callback)
	{
		super(context, AppResources.string.online_docs_progress_title, AppResources.string.common_accountprogress_message);
		this.remoteType = remoteType;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(BoxNetEntry... entries)
	{
		// Only the first entry is used. It is kept in a field so that onPostExecute can hand it to
		// the callback.
		entry = entries[0];
		try
		{
			entry.getBoxNetService().unlink(entry.getRemoteId(), remoteType);
		}
		catch (Throwable e)
		{
			error = e;
		}
		return null;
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
	protected void onCancelled()
	{
		super.onCancelled();
		callback.onDeleteCancelled();
	}
}
