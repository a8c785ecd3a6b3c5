/*
 * Starts the file-enumeration service on every broadcast it receives, and resets recovery task
 * ownership and prunes unrecorded temp files only on boot completed.
 */
package com.fenlerel.office;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fenlerel.office.search.EnumerateFilesService;

public class BootCompletedReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent i = new Intent(context, EnumerateFilesService.class);
		context.startService(i);
		
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
			DocumentRecoveryManager.onBootCompleted(context);
	}

}
