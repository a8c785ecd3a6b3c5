/*
 * Copies one Drive file into a new temporary directory on a background task with a progress
 * dialog, then hands the result to a DownloadCallback. downloadFile picks the target name, opens
 * the content stream with a token retry, copies it in 4096-byte chunks while updating progress,
 * and returns the file or null, keeping any failure in the error field. onPostExecute then calls
 * onFileDownloaded, onDownloadError or onDownloadCancelled, depending on cancellation and on
 * whether a file came back.
 */
package com.fenlerel.gdrive;

import android.app.Activity;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Downloads a file from Google Drive.
 * 
 */
public class DownloadTask extends ProgressDialogTask {

  private Activity activity;
  private Throwable error;
  private DownloadCallback callback;

  //-------------------------------------------------------------------

  public DownloadTask(Activity activity, DownloadCallback callback) {
    super(activity, R.string.gdrive_task_title, 0);
    this.activity = activity;
    this.callback = callback;
  }

  protected File downloadFile(GoogleDriveFile... items) {
    File outFile = null;
    try {
      boolean retry = true;
      InputStream source = null;
      OutputStream output = null;
      int downloadSize = 0;
      GoogleDriveFile currentItem = items[0];
      GoogleDriveClient client = currentItem.getManager();
      long fileSize;

      String subtitle = currentItem.getSubtitle();
      String displayName  = currentItem.getFileName();

      // always add extension to the downloaded file name
      if (!displayName.endsWith("." + subtitle)) {
        displayName += "." + subtitle;
      }

      // preserve the original file name
      File tmpDir = FileUtils.createTempDir(
          activity, "gdrive_", displayName, false);
      File target = new File(tmpDir, displayName);
      // Rejects a name that resolves outside the temporary directory, for example one whose ".."
      // segments climb out of it.
      if (!isInsideDir(tmpDir, target)) {
        throw new IOException("Invalid file name: " + displayName);
      }
      outFile = target;

      String title = this.activity.getString(R.string.downloading_file_format, displayName);
      fileSize = currentItem.getFileSize();
      setProgressTitle(title);
      // A size of -1 means the size is unknown, so the bar runs indeterminate and the copy loop
      // skips progress updates.
      if (fileSize != -1) {
        setProgressMax(fileSize);
      } else {
        setIndeterminate();
      }

      Throwable downloadError = null;
      try {
        String mime = currentItem.getExportMimeType();
        // Only InvalidTokenException leads to another attempt, after a sign-out and reconnect; any
        // other failure ends up in downloadError.
        while (retry) {
          try {
            source = client.getContentStream(mime);
            retry = false;
          } catch (InvalidTokenException itExc) {
            // reconnect and try again
            client.signOut();
            client.connect();
          }
        }
        output = new FileOutputStream(outFile);
        byte buffer[] = new byte[4096];
        int c;
        // The copy also stops when the task is cancelled, leaving a partial file that is deleted
        // below.
        while ((c = source.read(buffer)) != -1 && !isCancelled()) {
          output.write(buffer, 0, c);
          downloadSize += c;
          if (0 < fileSize) {
            setProgressValue(downloadSize);
          }
        }
      } catch (Throwable t) {
        downloadError = t;
      }

      // Streams are closed here, after the download block. An exception from close falls to the
      // outer catch, which deletes the file.
      try {
        if (source != null) {
          source.close();
        }
      } finally {
        if (output != null) {
          try {
            output.flush();
          } finally {
            output.close();
          }
        }
      }

      // a failure after cancellation is not reported
      if (downloadError != null && !isCancelled()) {
        throw downloadError;
      }

      // A cancelled download returns null and removes the partial file, so no incomplete file
      // reaches a caller.
      if (isCancelled()) {
        outFile.delete();
        return null;
      }
      return outFile;
    } catch (Throwable t) {
      error = t;
      if (outFile != null) {
        outFile.delete();
      }
      return null;
    }
  }

  private static boolean isInsideDir(File dir, File file) throws IOException {
    String base = dir.getCanonicalPath();
    // The trailing separator keeps out a sibling with the same prefix: with base "/c/gdrive_1/", a
    // path inside "/c/gdrive_12" does not match.
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    return file.getCanonicalPath().startsWith(base);
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return downloadFile((GoogleDriveFile[]) params);
  }

  protected void deliverResult(File file) {
    super.onPostExecute(file);
    // Cancellation is checked first; a null file without cancellation means the error field holds
    // the failure.
    if(this.isCancelled()) {
      this.callback.onDownloadCancelled();
    } else if (file != null) {
      this.callback.onFileDownloaded(file);
    } else {
      this.callback.onDownloadError(error);
    }
  }

  @Override
  protected void onCancelled() {
    super.onCancelled();
    this.callback.onDownloadCancelled();
  }

  @Override
  protected void onPostExecute(Object result) {
    deliverResult((File) result);
  }

  //-----------------------------------------------------------------------

  public static interface DownloadCallback {
    void onFileDownloaded(File file);
    void onDownloadError(Throwable t);
    void onDownloadCancelled();
  }
}
