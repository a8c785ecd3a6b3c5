/*
 * Runs a background job on an AsyncTask while a ProgressDialog shows how far it has got.
 * onPreExecute builds and shows a cancelable horizontal dialog. The progress setters store their
 * state in fields and call publishProgress, and onProgressUpdate then copies that state onto the
 * dialog on the UI thread. A CharSequence passed through publishProgress replaces the dialog's
 * message instead. Cancelling the dialog cancels the task, and both onPostExecute and onCancelled
 * dismiss the dialog.
 */
package com.fenlerel.android.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.fenlerel.office.exceptions.ErrorDialogs;

/**
 * A background task that shows a progress dialog while it runs. The progress setters may be
 * called from the background thread; the dialog is updated on the UI thread. Cancelling the
 * dialog cancels the task.
 */
public abstract class ProgressDialogTask<Params, Result> extends AsyncTask<Params, Object, Result>
		implements DialogInterface.OnCancelListener
{
	protected final Context context;
	private final int titleId;
	private final int messageId;
	private ProgressDialog dialog;
	/**
	 * These fields are written by the setters and read by onProgressUpdate; indeterminate stays
	 * true until startProgress or a positive setProgressMax clears it.
	 */
	private boolean indeterminate = true;
	private long max;
	private long value;

	public ProgressDialogTask(Context context, int titleId, int messageId)
	{
		this.context = context;
		this.titleId = titleId;
		this.messageId = messageId;
	}

	public Context getContext()
	{
		return context;
	}

	@Override
	protected void onPreExecute()
	{
		dialog = new ProgressDialog(context);
		// A resource id of zero means no title, and below it no message.
		if (titleId != 0)
			dialog.setTitle(titleId);
		if (messageId != 0)
			dialog.setMessage(context.getString(messageId));
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		dialog.setCancelable(true);
		dialog.setOnCancelListener(this);
		dialog.show();
	}

	@Override
	protected void onProgressUpdate(Object... values)
	{
		// The dialog is null once it has been dismissed, so progress published after the task ends
		// is ignored.
		if (dialog == null)
			return;
		if (values.length > 0 && values[0] instanceof CharSequence)
		{
			dialog.setMessage((CharSequence) values[0]);
			return;
		}
		dialog.setIndeterminate(indeterminate);
		if (!indeterminate && max > 0)
		{
			// the dialog counts in ints, so large sizes are shown in kilobytes
			int scale = max > Integer.MAX_VALUE ? 1024 : 1;
			dialog.setMax((int) (max / scale));
			dialog.setProgress((int) (Math.min(value, max) / scale));
		}
	}

	public void setProgressMessage(String message)
	{
		publishProgress(message);
	}

	public void setProgressMessage(int resId)
	{
		publishProgress(context.getString(resId));
	}

	public void showIndeterminateProgress()
	{
		setProgressIndeterminate();
	}

	public void startProgress()
	{
		value = 0;
		indeterminate = false;
		publishProgress();
	}

	public void setProgressIndeterminate()
	{
		indeterminate = true;
		publishProgress();
	}

	public void setProgressMax(long max)
	{
		this.max = max;
		// A max of zero or less switches the dialog back to indeterminate.
		indeterminate = max <= 0;
		publishProgress();
	}

	public void setProgressValue(long value)
	{
		this.value = value;
		publishProgress();
	}

	public void incrementProgress(long delta)
	{
		setProgressValue(value + delta);
	}

	/**
	 * Shows the error on the task's activity.
	 */
	public void showError(Throwable error)
	{
		if (context instanceof Activity)
			ErrorDialogs.showError((Activity) context, error);
	}

	private void dismissDialog()
	{
		if (dialog != null && dialog.isShowing())
		{
			try
			{
				dialog.dismiss();
			}
			catch (IllegalArgumentException e)
			{
				// the activity is already gone
			}
		}
		dialog = null;
	}

	@Override
	protected void onPostExecute(Result result)
	{
		dismissDialog();
	}

	@Override
	protected void onCancelled()
	{
		dismissDialog();
	}

	@Override
	public void onCancel(DialogInterface dialogInterface)
	{
		// cancel(false) does not interrupt the worker thread, so doInBackground must check
		// isCancelled itself; onCancelled then dismisses the dialog.
		cancel(false);
	}
}
