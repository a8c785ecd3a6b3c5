/*
 * Subclasses supply the URL, folder, length, messages and finish hook. onStartCommand runs
 * download() on a worker thread, then calls onDownloadFinished, broadcasts the finish action and
 * stops itself by start id. The cancel receiver only sets a volatile flag, which the copy loop
 * checks before each read. Progress goes both to one notification under a fixed id and to
 * broadcasts carrying the bytes so far, the announced maximum and the target file name.
 */
package com.fenlerel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the URL of the start intent into a file on a thread of its own, shows the progress in
 * a notification and broadcasts it to HttpDownloadController. The cancel broadcast stops the
 * transfer; the file of an unfinished download is deleted.
 */
public abstract class BaseDownloadService extends Service
{
    static final String ACTION_PROGRESS = "com.fenlerel.services.BaseDownloadService.progress";
    static final String ACTION_FINISHED = "com.fenlerel.services.BaseDownloadService.finished";
    static final String ACTION_CANCEL = "com.fenlerel.services.CancelReceiver.cancel";
    static final String EXTRA_PROGRESS = "progress";
    static final String EXTRA_MAX = "max";
    static final String EXTRA_FILE_NAME = "fileName";
    private static final int NOTIFICATION_ID = 0x444c;

    /**
     * The worker sets this for the duration of one transfer and resets it to null afterwards.
     */
    protected volatile HttpURLConnection connection;
    /**
     * This is the start intent that getTargetFile reads; it is replaced only when no worker is
     * alive.
     */
    protected Intent mIntent;
    /**
     * The cancel receiver writes this on the main thread and the worker reads it, hence volatile;
     * each accepted start resets it.
     */
    private volatile boolean cancelled;
    private Thread worker;

    private final BroadcastReceiver cancelReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            cancelled = true;
        }
    };

    protected abstract String getDownloadingMessage();

    protected abstract String getDownloadedMessage();

    protected abstract String getCanceledMessage();

    protected abstract String getFailedMessage();

    protected abstract String getDownloadingTitle();

    protected abstract File getDownloadDirectory();

    /** The length the server announced, -1 when unknown. */
    protected abstract int getContentLength();

    protected abstract String getDownloadUrl();

    protected abstract void onDownloadFinished(boolean downloadSuccess);

    /**
     * The file the download goes to: the "dstFile" extra, else the last segment of the URL in dir.
     */
    protected File getTargetFile(File dir)
    {
        File destination = mIntent != null ? (File) mIntent.getSerializableExtra("dstFile") : null;
        if (destination != null)
            return destination;
        String name = mIntent != null && mIntent.getData() != null ? mIntent.getData().getLastPathSegment() : null;
        // For example, data ending in report.docx gives dir/report.docx, and missing data or an
        // empty segment gives dir/download.
        return new File(dir, name == null || name.length() == 0 ? "download" : name);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The receiver stays registered for the service's whole lifetime, so a cancel can arrive
        // while the worker runs; onDestroy removes it.
        registerReceiver(cancelReceiver, new IntentFilter(ACTION_CANCEL));
    }

    @Override
    public void onDestroy()
    {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * One download at a time; a start during a download is ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId)
    {
        // A start during a running worker leaves mIntent and the flag untouched, so the running
        // download keeps its intent.
        if (worker != null && worker.isAlive())
            return START_NOT_STICKY;
        mIntent = intent;
        cancelled = false;
        worker = new Thread("download")
        {
            @Override
            public void run()
            {
                boolean success = download();
                onDownloadFinished(success);
                sendBroadcast(new Intent(ACTION_FINISHED));
                // Stopping by this start id stops the service only if no later start has arrived
                // since.
                stopSelf(startId);
            }
        };
        worker.start();
        return START_NOT_STICKY;
    }

    private void notify(String text, boolean ongoing, int progress, int max)
    {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(this)
            .setSmallIcon(ongoing ? android.R.drawable.stat_sys_download : android.R.drawable.stat_sys_download_done)
            .setContentTitle(getDownloadingTitle())
            .setContentText(text)
            .setOngoing(ongoing);
        // A max of 0 or below, such as -1 for an unknown length, gives an indeterminate bar.
        if (ongoing)
            builder.setProgress(Math.max(max, 0), progress, max <= 0);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void reportProgress(int progress, int max, String fileName)
    {
        Intent intent = new Intent(ACTION_PROGRESS);
        intent.putExtra(EXTRA_PROGRESS, progress);
        intent.putExtra(EXTRA_MAX, max);
        intent.putExtra(EXTRA_FILE_NAME, fileName);
        sendBroadcast(intent);
    }

    private boolean download()
    {
        String url = getDownloadUrl();
        // With no URL the method returns before any notification, yet the worker still calls
        // onDownloadFinished(false) and broadcasts the finish.
        if (url == null)
            return false;
        File target = getTargetFile(getDownloadDirectory());
        boolean complete = false;
        try
        {
            target.getParentFile().mkdirs();
            connection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = new BufferedInputStream(connection.getInputStream());
            OutputStream out = new FileOutputStream(target);
            try
            {
                // This is asked after the response stream is open; a value of -1 reaches the
                // notification and the broadcasts unchanged.
                int max = getContentLength();
                notify(getDownloadingMessage(), true, 0, max);
                reportProgress(0, max, target.getName());
                byte[] buffer = new byte[8192];
                int total = 0;
                int reported = 0;
                // The flag is checked before each read, so a cancel stops the copy at the next
                // buffer; a read of 0 or -1 ends the loop.
                for (int n; !cancelled && (n = in.read(buffer)) > 0;)
                {
                    out.write(buffer, 0, n);
                    total += n;
                    // progress about every 64 KB
                    if (total - reported >= 65536)
                    {
                        // For example, with full 8192-byte reads the eighth read brings total to
                        // 65536 and triggers a report, and the next one comes at 131072.
                        reported = total;
                        notify(getDownloadingMessage(), true, total, max);
                        reportProgress(total, max, target.getName());
                    }
                }
                // A cancel that arrives after the last read still marks the download incomplete,
                // so the file is deleted.
                complete = !cancelled;
                // This final report carries the exact total, which the 64 KB steps usually miss.
                reportProgress(total, max, target.getName());
            }
            finally
            {
                out.close();
                in.close();
            }
        }
        catch (IOException e)
        {
            complete = false;
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
            connection = null;
        }
        // Any outcome short of a complete copy, whether a cancel or an I/O error, removes the
        // partial file.
        if (!complete)
            target.delete();
        // The last notification is no longer ongoing. It says downloaded, else canceled if the
        // flag is set, else failed, so an I/O error after a cancel shows canceled.
        notify(complete ? getDownloadedMessage() : cancelled ? getCanceledMessage() : getFailedMessage(), false, 0, 0);
        return complete;
    }
}
