/*
 * One receiver hears both the service's progress and finish actions between register() and
 * unregister(), and the two calls must be paired on the same context. A finish goes straight to
 * onDownloadFinished. Each progress broadcast first reports a changed file name, then the progress
 * and maximum.
 */
package com.fenlerel.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;

/**
 * Brings the progress of the download service to a screen while it is registered.
 */
public class HttpDownloadController
{
    public interface DownloadProgressListener
    {
        File getDownloadFile();

        String getDownloadName();

        void onFileNameChanged(String fileName);

        /** max -1: the size is unknown and progress is the amount received. */
        void onProgress(int progress, int max);

        void onDownloadFinished();
    }

    private final Context context;
    private final DownloadProgressListener listener;
    /**
     * This holds the last name passed to the listener, so onFileNameChanged fires only when the
     * name differs; it is null until the first progress broadcast.
     */
    private String fileName;

    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BaseDownloadService.ACTION_FINISHED.equals(intent.getAction()))
            {
                listener.onDownloadFinished();
                return;
            }
            String name = intent.getStringExtra(BaseDownloadService.EXTRA_FILE_NAME);
            if (name != null && !name.equals(fileName))
            {
                fileName = name;
                listener.onFileNameChanged(name);
            }
            listener.onProgress(intent.getIntExtra(BaseDownloadService.EXTRA_PROGRESS, 0),
                intent.getIntExtra(BaseDownloadService.EXTRA_MAX, -1));
        }
    };

    public HttpDownloadController(Context context, DownloadProgressListener listener)
    {
        this.context = context;
        this.listener = listener;
    }

    public void register()
    {
        IntentFilter filter = new IntentFilter(BaseDownloadService.ACTION_PROGRESS);
        filter.addAction(BaseDownloadService.ACTION_FINISHED);
        context.registerReceiver(receiver, filter);
    }

    public void unregister()
    {
        // This throws if register() was not called first.
        context.unregisterReceiver(receiver);
    }
}
