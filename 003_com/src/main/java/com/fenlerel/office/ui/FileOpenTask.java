package com.fenlerel.office.ui;

/**
 * Task that is posted to the UI thread of a {@link FileOpenActivity} and
 * does its work only if that activity is still active.
 */
public abstract class FileOpenTask implements Runnable
{
	// the activity this task is run for
	private final FileOpenActivity activity;

	public FileOpenTask(FileOpenActivity activity)
	{
		// Assertions are often disabled, but a null activity still fails later in postToUiThread
		// or run.
		assert activity != null;
		this.activity = activity;
	}

	/**
	 * Task being called only if file open activity is alive.
	 */
	abstract protected void doWork();

	/**
	 * Posts this task to the UI thread of the activity.
	 */
	public void postToUiThread()
	{
		activity.runOnUiThread(this);
	}

	public final void run()
	{
		// Checked when the task runs on the UI thread, not when it is posted, so work posted just
		// before deactivation is dropped.
		if (activity.active)
			doWork();
	}
}
