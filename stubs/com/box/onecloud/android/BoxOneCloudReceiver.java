// Stand-in for the Box OneCloud Android SDK (not on Maven Central): the receiver that the Box app's OneCloud requests reach.
package com.box.onecloud.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands a OneCloud request (its action, the file's OneCloudData in the extra
 * {@link #EXTRA_ONE_CLOUD}) to the method of that request.
 */
public abstract class BoxOneCloudReceiver extends BroadcastReceiver
{
	public static final String ACTION_EDIT_FILE = "com.box.onecloud.android.EDIT_FILE";
	public static final String ACTION_CREATE_FILE = "com.box.onecloud.android.CREATE_FILE";
	public static final String ACTION_VIEW_FILE = "com.box.onecloud.android.VIEW_FILE";
	public static final String ACTION_LAUNCH = "com.box.onecloud.android.LAUNCH";
	public static final String EXTRA_ONE_CLOUD = "com.box.android.ONE_CLOUD";

	public abstract void onEditFileRequested(Context context, OneCloudData oneCloudData);

	public abstract void onCreateFileRequested(Context context, OneCloudData oneCloudData);

	public abstract void onViewFileRequested(Context context, OneCloudData oneCloudData);

	public abstract void onLaunchRequested(Context context, OneCloudData oneCloudData);

	@Override
	public void onReceive(Context context, Intent intent)
	{
		OneCloudData data = intent.getParcelableExtra(EXTRA_ONE_CLOUD);
		String action = intent.getAction();
		if (ACTION_EDIT_FILE.equals(action))
			onEditFileRequested(context, data);
		else if (ACTION_CREATE_FILE.equals(action))
			onCreateFileRequested(context, data);
		else if (ACTION_VIEW_FILE.equals(action))
			onViewFileRequested(context, data);
		else if (ACTION_LAUNCH.equals(action))
			onLaunchRequested(context, data);
	}
}
