package com.fenlerel.office;

import android.content.Intent;

/**
 * The activity that hosts the accounts hands the results of the sign-in screens it starts on to
 * the listener that started them.
 */
public interface PlayServicesHost
{
	public interface PlayServicesListener
	{
		void onActivityResult(int requestCode, int resultCode, Intent data);
	}

	void setAccountHandler(PlayServicesListener handler);

	void setPlayServicesListener(PlayServicesListener listener);
}
