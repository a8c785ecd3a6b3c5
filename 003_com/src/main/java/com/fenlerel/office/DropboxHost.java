package com.fenlerel.office;

import android.app.Activity;

import com.fenlerel.dropbox.DropBoxManager;

/**
 * The activity that hosts the accounts: it reloads its listing when the accounts change and hands
 * its resume to the Dropbox sign-in that is waiting for it.
 */
public interface DropboxHost
{
	/**
	 * Told when the activity comes back from the Dropbox sign-in.
	 */
	public interface Callback
	{
		void activityResumed(Activity activity);
	}

	void reload();

	void setDropBoxManager(DropBoxManager manager);

	void setCallback(Callback callback);
}
