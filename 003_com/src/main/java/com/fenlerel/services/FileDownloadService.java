/*
 * Downloads a zip archive from a URL supplied by the subclass into a directory supplied by the
 * subclass and unpacks it there. It can also unpack an archive passed in the start intent, and it
 * shows progress in notification 1. Each start command becomes a message for one background
 * HandlerThread. ServiceHandler runs downloadFile (what 1) or extractZip (what 2), passes any
 * Throwable to onDownloadFailed, then stops the service. The notification object is built on the
 * start thread and updated from the worker, so downloadFile and updateProgress rely on
 * showNotification having run first.
 */
package com.fenlerel.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.exceptions.NetworkException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class FileDownloadService extends Service {

  private static final String TAG = "FileDownloadService";
  private static final String CANCEL_NOTIFICATION = "CANCEL_NOTIFICATION";
  private static final String ZIP_FILE = "ZIP_FILE";

  private NotificationManager notificationManager;
  private Notification notification;
  private ServiceHandler handler;
  volatile Throwable error = null;
  /**
   * Volatile, so any thread reads either the connection now in use or null; downloadFile sets it
   * to null after disconnecting.
   */
  volatile HttpURLConnection connection = null;
  /**
   * Archive named by the ZIP_FILE extra of the latest start intent; it is reset to null on every
   * command that is not a cancel.
   */
  private File zipFile = null;

  protected abstract String getNotificationTitle();

  protected abstract String getProgressTitle();

  protected abstract String getCompletedTitle();

  protected abstract String getFailedTitle();

  protected abstract String getDownloadUrl();

  protected abstract File getDownloadDirectory();

  /**
   * Maximum of the notification progress bar. updateProgress receives the running byte count from
   * downloadFile, so the bar fills only if this value is also a byte count.
   */
  protected abstract int getProgressMax();

  /**
   * Created by init on the first command and reused afterwards, so all jobs run one after another
   * on its queue.
   */
  private HandlerThread handlerThread = null;

  @Override
  public void onCreate() {
    notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
  }

  @Override
  public void onDestroy() {

    // Quitting the looper ends the worker thread, and any messages still queued are dropped.
    if (handlerThread != null) {
      Looper looper = handlerThread.getLooper();
      if (looper != null)
        looper.quit();
    }
  }


  @SuppressWarnings("deprecation")
  @Override
  public void onStart(Intent intent, int startId) {
    super.onStart(intent, startId);

    handleCommand(intent, startId);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return handleCommand(intent, startId);
  }

  private int handleCommand(Intent intent, int startId) {

    Log.d(TAG, "handleCommand " + startId);

    // A CANCEL_NOTIFICATION extra equal to 1 comes from the tap intent that ServiceHandler sets
    // after a job. It only removes notification 1 and stops the service; no work is queued.
    if (intent != null && intent.getIntExtra(CANCEL_NOTIFICATION, -1) == 1) {
      notificationManager.cancel(1);
      stopSelf();

    } else {
      // The worker and its handler must exist before handler is used below.
      init();

      zipFile = null;
      if (intent != null) {
        zipFile = (File) intent.getSerializableExtra(ZIP_FILE);
      }

      // With an archive in the intent, only extraction is queued and no progress notification is
      // posted. Otherwise the ongoing notification is posted first and then a full download is
      // queued.
      if (zipFile != null) {
        handler.sendMessage(handler.obtainMessage(2, zipFile));

      } else {
        showNotification();
        notificationManager.notify(1, notification);

        handler.sendMessage(handler.obtainMessage(1));
      }
    }

    // START_STICKY: if the process is killed, the system may restart the service with a null
    // intent, which takes the download branch above and starts a fresh download.
    return Service.START_STICKY;
  }

  private void showNotification() {
    // The ongoing flag keeps the entry in place while the job runs; the completion and failure
    // paths clear it.
    notification = new Notification(AppResources.AppDrawables.icon, getNotificationTitle(), System.currentTimeMillis());
    notification.flags |= Notification.FLAG_ONGOING_EVENT;

    Intent intent = new Intent(this, getClass());
    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, 0);
    notification.contentIntent = pendingIntent;

    // Custom layout with an icon, a title and a determinate progress bar that starts at 0 of
    // getProgressMax.
    notification.contentView = new RemoteViews(getApplicationContext().getPackageName(), AppResources.AppLayouts.download_notification);
    notification.contentView.setImageViewResource(AppResources.AppViewIds.icon, AppResources.AppDrawables.icon);
    notification.contentView.setTextViewText(AppResources.AppViewIds.title, getProgressTitle());
    notification.contentView.setProgressBar(AppResources.AppViewIds.progress, getProgressMax(), 0, false);
  }

  protected void onDownloadComplete() {
  }

  /**
   * The default failure handling only updates the notification; subclasses can override it to act
   * on the error.
   */
  protected void onDownloadFailed(Throwable error) {
    showFailedNotification();
  }

  protected void showFailedNotification() {
    // There is nothing to update when no notification was built, as happens on the ZIP_FILE
    // extraction path.
    if (notification == null)
      return;
    notification.contentView.setTextViewText(AppResources.AppViewIds.title, getFailedTitle());
    notification.contentView.setViewVisibility(AppResources.AppViewIds.progress, View.GONE);
    // Clearing the ongoing flag lets the user dismiss the failed entry.
    notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
    notificationManager.notify(1, notification);
  }

  /**
   * Creates the thread and handler only once. getLooper waits until the started HandlerThread has
   * its looper ready.
   */
  private void init() {
    if (handlerThread == null) {
      handlerThread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
      handlerThread.start();

      handler = new ServiceHandler(handlerThread.getLooper());
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Deletes dir with all its contents and recreates it empty, so each download starts in an empty
   * directory; subclasses may override this.
   */
  protected void prepareDirectory(File dir) {
    FileUtils.deleteRecursive(dir);
    dir.mkdirs();
  }

  private final class ServiceHandler extends Handler {
    public ServiceHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      Log.d(TAG, "handleMessage " + msg.what);
      // what 1 runs a full download; what 2 unpacks the File in msg.obj and deletes that file if
      // unpacking fails. A Throwable from either job is passed to onDownloadFailed.
      switch (msg.what) {
      case 1:
        try {
          downloadFile();
        } catch (Throwable t) {
          if (DebugFlags.DEBUG)
            t.printStackTrace();
          onDownloadFailed(t);
        }
        break;

      case 2:
        try {
          extractZip(getDownloadDirectory(), (File) msg.obj, true);
        } catch (Throwable t) {
          if (DebugFlags.DEBUG)
            t.printStackTrace();
          onDownloadFailed(t);
        }
        break;
      }

      // Download or extract messages queued while this job ran are discarded, because the service
      // stops right after.
      removeMessages(1);
      removeMessages(2);

      // The tap action of the notification becomes a CANCEL_NOTIFICATION request, which
      // handleCommand turns into removing the notification and stopping the service.
      if (notification != null) {
        Intent intent = new Intent(FileDownloadService.this, FileDownloadService.this.getClass());
        intent.putExtra(CANCEL_NOTIFICATION, 1);
        // FLAG_UPDATE_CURRENT replaces the extras of the matching PendingIntent created in
        // showNotification, since both use request code 0 and the same component.
        PendingIntent pendingIntent = PendingIntent.getService(FileDownloadService.this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
      }

      // stopSelf() without a start id stops the service even if other start requests arrived
      // meanwhile.
      stopSelf();
    }
  }

  private void downloadFile() throws IOException {

    // The directory is wiped first, and the archive is saved inside it as tmpFile.zip, so it is
    // later unpacked next to itself.
    File downloadDir = getDownloadDirectory();
    prepareDirectory(downloadDir);

    File tmpFile = new File(downloadDir, "tmpFile.zip");

    WifiManager.WifiLock wifiLock = null;
    try {
      // acquire wifi lock
      WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
      // The Wi-Fi lock is held only during the network transfer; the outer finally releases it
      // even when the transfer fails.
      wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "File downlaod WifiLock");
      wifiLock.acquire();

      connection = (HttpURLConnection) new URL(getDownloadUrl()).openConnection();

      InputStream in = null;
      OutputStream out = null;
      try {
        in = new BufferedInputStream(connection.getInputStream());
        out = new FileOutputStream(tmpFile);

        int count;
        // Worked throttle: with 8 KiB reads, total passes 100000 bytes after 13 full reads (13 x
        // 8192 = 106496), so the first update shows 106496 and later updates come about every 13
        // reads.
        byte buf[] = new byte[8 * 1024];
        int lastCount = 0;
        int total = 0;

        while ((count = in.read(buf)) != -1) {
          out.write(buf, 0, count);

          total += count;
          // update the notification only after every ~100 KB
          if (total - lastCount > 100 * 1000) {
            updateProgress(total);
            lastCount = total;
          }
        }
      } catch (IOException e) {
        // Read and write failures during the transfer come out as NetworkException. An IOException
        // thrown while closing in the finally is not wrapped.
        throw new NetworkException(e);

      } finally {

        if (in != null)
          in.close();
        if (out != null)
          out.close();
      }

    } finally {
      if (connection != null) {
        connection.disconnect();
        connection = null;
      }
      if (wifiLock != null) {
        wifiLock.release();
      }
    }

    // Extraction runs after the connection and the lock are released. deleteZip is false here, so
    // the temporary archive is removed only by the delete below, after the completed notification
    // is posted.
    extractZip(downloadDir, tmpFile, false);

    // The final notification shows the completed title, hides the bar and clears the ongoing flag
    // so the user can dismiss it.
    notification.contentView.setTextViewText(AppResources.AppViewIds.title, getCompletedTitle());
    notification.contentView.setViewVisibility(AppResources.AppViewIds.progress, View.GONE);
    notification.flags &= ~Notification.FLAG_ONGOING_EVENT;
    notificationManager.notify(1, notification);

    tmpFile.delete();
    onDownloadComplete();
  }

  /**
   * Unpacks every entry of zipFile under downloadDir, creating directories as needed and
   * overwriting files with the same names. If an IOException occurs and deleteZip is true, zipFile
   * is deleted before the exception is rethrown; on success zipFile is kept.
   */
  public void extractZip(File downloadDir, File zipFile, boolean deleteZip) throws IOException {
    if (!downloadDir.exists() || !downloadDir.isDirectory()) {
      downloadDir.mkdirs();
    }

    ZipInputStream zin = null;
    try {
      zin = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
      ZipEntry ze;

      while ((ze = zin.getNextEntry()) != null) {
        String zipEntryName = ze.getName();
        File file = new File(downloadDir, zipEntryName);

        // reject entries that would end up outside the target directory
        if (!file.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator)) {
          // Example: with downloadDir /data/d, the entry ../d2/f resolves to /data/d2/f. That path
          // starts with /data/d but not with /data/d/, so the added separator stops sibling names
          // from passing. The whole extraction stops at the first such entry.
          throw new IOException("Invalid zip entry: " + zipEntryName);
        }

        // Directory entries are created and then skipped. File entries get their parent
        // directories created, because an archive does not have to list a directory before its
        // files.
        if (ze.isDirectory()) {
          file.mkdirs();
          continue;
        }
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
          parent.mkdirs();
        }

        OutputStream outputStream = new FileOutputStream(file);
        try {
          // copy reads only the current entry's data, because ZipInputStream reports end of stream
          // at the boundary of each entry.
          FileUtils.copy(zin, outputStream);
        } finally {
          outputStream.close();
        }
      }
    } catch (IOException e) {
      if (deleteZip) {
        zipFile.delete();
      }
      throw e;
    } finally {
      if (zin != null)
        zin.close();
    }
  }

  /**
   * Posts notification 1 again with the new bar position; showNotification must have built the
   * notification first.
   */
  public void updateProgress(int progress) {
    notification.contentView.setProgressBar(AppResources.AppViewIds.progress, getProgressMax(), progress, false);
    notificationManager.notify(1, notification);
  }
}
