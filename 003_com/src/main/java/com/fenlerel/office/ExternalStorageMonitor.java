package com.fenlerel.office;

import android.content.Context;

/**
 * Hands a pending file (its path or URL) to the browser's controller when one turns up. This
 * build has no source of pending files, so it only keeps the listener.
 */
public class ExternalStorageMonitor
{
	public interface StorageListener
	{
		void onPendingFileReady(String path);
	}

	private final Context context;
	private StorageListener listener;

	public ExternalStorageMonitor(Context context)
	{
		this.context = context;
	}

	/**
	 * A null listener stops the monitor.
	 */
	public void setListener(StorageListener listener)
	{
		this.listener = listener;
	}
}
