package com.fenlerel.office;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.fenlerel.office.filesList.FileListEntry;

import java.util.HashSet;
import java.util.Set;

/**
 * Deletes entries in the background behind a progress dialog that can cancel it. The listener
 * always learns which entries are gone, also after a failure or a cancel.
 */
public class DeleteTask extends AsyncTask<FileListEntry, Integer, Throwable> implements DialogInterface.OnCancelListener {
	public interface Listener {
		void onDeleteFailed(Throwable e, Set<FileListEntry> deleted);

		void onDeleteFinished(Set<FileListEntry> deleted);

		void onDeleteCancelled(Set<FileListEntry> deleted);
	}

	private final Activity activity;
	private final Listener listener;
	private final Set<FileListEntry> deleted = new HashSet<FileListEntry>();
	private ProgressDialog progressDialog;
	private int done;

	public DeleteTask(Activity activity, Listener listener) {
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getString(R.string.deleting));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setCancelable(true);
		progressDialog.setOnCancelListener(this);
		progressDialog.show();
	}

	@Override
	protected Throwable doInBackground(FileListEntry... entries) {
		int total = 0;
		for (FileListEntry entry : entries) {
			// getPriority is the number of files the entry holds
			total += Math.max(1, entry.getPriority());
		}
		publishProgress(0, total);
		try {
			for (FileListEntry entry : entries) {
				if (isCancelled()) {
					break;
				}
				entry.delete(activity, new FileListEntry.CompletionCallback() {
					@Override
					public void onComplete() {
						publishProgress(++done);
					}
				});
				synchronized (deleted) {
					deleted.add(entry);
				}
			}
		} catch (Throwable t) {
			return t;
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values.length > 1) {
			progressDialog.setMax(values[1]);
		}
		progressDialog.setProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Throwable error) {
		dismiss();
		if (error != null) {
			listener.onDeleteFailed(error, deleted);
		} else {
			listener.onDeleteFinished(deleted);
		}
	}

	@Override
	protected void onCancelled() {
		dismiss();
		synchronized (deleted) {
			listener.onDeleteCancelled(deleted);
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(false);
	}

	private void dismiss() {
		try {
			progressDialog.dismiss();
		} catch (Throwable t) {
			// The activity may already be gone
		}
	}
}
