package com.fenlerel.office.ui;

import java.util.TimerTask;

/**
 * Timer task that posts a {@link FileOpenTask} to the UI thread when it fires.
 */

public class DelayedTaskRunner extends TimerTask
{
	private final FileOpenTask task;

	public DelayedTaskRunner(FileOpenTask task)
	{
		this.task = task;
	}

	/**
	 * Runs on the timer thread; it only posts, so doWork still runs on the UI thread.
	 */
	public void run()
	{
		task.postToUiThread();
	}
}
