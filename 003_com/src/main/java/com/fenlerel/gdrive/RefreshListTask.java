/*
 * Deletes the Drive file passed as the first parameter through that file's client, on a background
 * task with a progress dialog, then reports to a FileListEntry.LoadListener. An invalid token
 * triggers a sign-out, a reconnect and another attempt, while any other failure is stored and ends
 * the loop. When the task finishes, onError gets the stored failure and otherwise onLoaded gets
 * the file; a cancellation goes to onCancelled instead.
 */
package com.fenlerel.gdrive;

import android.content.Context;

import com.fenlerel.android.ui.ProgressDialogTask;
import com.fenlerel.office.R;
import com.fenlerel.office.exceptions.InvalidTokenException;
import com.fenlerel.office.filesList.FileListEntry;

/**
 * Deletes a file from Google Drive.
 *
 */
public class RefreshListTask extends ProgressDialogTask {

  private final FileListEntry.LoadListener listener;
  private Throwable error = null;
  private GoogleDriveFile currentItem = null;

  public RefreshListTask(Context context,
        FileListEntry.LoadListener listener)
  {
    super(context, R.string.gdrive_task_title, R.string.progress_message);
    this.listener = listener;
  }

  protected Void runWithTokenRetry(GoogleDriveFile... items) {
    boolean retry = true;
    // Only the first item is handled; further parameters are ignored.
    currentItem = items[0];
    while (retry) {
      try {
        try {
          currentItem.getManager().deleteFile(currentItem.getDriveFile().getId());
          retry = false;
        } catch (InvalidTokenException itExc) {
          // reconnect and try again
          currentItem.getManager().signOut();
          currentItem.getManager().connect();
        }
      } catch (Throwable t) {
        retry = false;
        error = t;
      }
    }
    return null;
  }

  public void onResult(Void result) {
      super.onPostExecute(result);
      if (error != null) {
        listener.onError(error);
      } else {
        listener.onLoaded(currentItem);
      }
  }

  @Override
  protected Object doInBackground(Object[] params) {
    return runWithTokenRetry((GoogleDriveFile[]) params);
  }

  @Override
  public void onCancelled() {
    super.onCancelled();
    listener.onCancelled();
  }

  @Override
  public void onPostExecute(Object result) {
    onResult((Void) result);
  }

}
