package com.fenlerel.office;

import android.app.Activity;
import android.content.Context;

/**
 * What a background task needs from the screen or service that runs it: a context, an activity to
 * show dialogs on, and a way to pause while the user is asked for something.
 */
public interface ActivityHost
{
	Context getContext();

	/**
	 * May block until an activity is attached.
	 */
	Activity getActivity();

	/**
	 * Pauses the host's task while the user is asked; unlockActivity ends the pause.
	 */
	void lockActivity();

	void unlockActivity();

	/**
	 * Tells the user the message and returns the activity to ask on once there is one.
	 */
	Activity waitForActivity(CharSequence message);

	void runOnUiThread(Runnable action);
}
