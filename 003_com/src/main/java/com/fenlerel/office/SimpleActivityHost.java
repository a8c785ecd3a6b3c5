package com.fenlerel.office;

import android.app.Activity;
import android.content.Context;

/**
 * Host for a task started from a plain activity, which is always there to ask on.
 */
public class SimpleActivityHost implements ActivityHost
{
	private final Activity activity;

	public SimpleActivityHost(Activity activity)
	{
		this.activity = activity;
	}

	@Override
	public Context getContext()
	{
		return activity;
	}

	@Override
	public Activity getActivity()
	{
		return activity;
	}

	@Override
	public void lockActivity()
	{
	}

	@Override
	public void unlockActivity()
	{
	}

	@Override
	public Activity waitForActivity(CharSequence message)
	{
		return activity;
	}

	@Override
	public void runOnUiThread(Runnable action)
	{
		activity.runOnUiThread(action);
	}
}
