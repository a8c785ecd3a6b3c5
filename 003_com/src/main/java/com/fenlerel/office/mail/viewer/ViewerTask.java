package com.fenlerel.office.mail.viewer;

import android.content.Context;
import android.content.DialogInterface;

import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.ui.FileOpenTask;

import java.io.IOException;

/**
 * Background work of the message viewer, run on its own thread. A failure is reported on the UI
 * thread unless the task was cancelled; the task is the cancel listener of its progress dialog.
 */
abstract class ViewerTask implements Runnable, DialogInterface.OnCancelListener
{
  protected final Context context;
  private final MessageViewer viewer;
  private volatile boolean cancelled;

  ViewerTask(MessageViewer viewer)
  {
    this.viewer = viewer;
    this.context = viewer.getApplicationContext();
  }

  MessageViewer getViewer()
  {
    return viewer;
  }

  protected void start()
  {
    new Thread(this, getClass().getSimpleName()).start();
  }

  @Override
  public void run()
  {
    try
    {
      doInBackground();
    }
    catch (final Throwable e)
    {
      FileOpenTask task = new FileOpenTask(viewer)
      {
        @Override
        protected void doWork()
        {
          if (!isCancelled())
            ErrorDialogs.reportError(viewer, e, null, null);
        }
      };
      task.postToUiThread();
    }
  }

  boolean isCancelled()
  {
    return cancelled || viewer.isCancelled();
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    cancelled = true;
    onCancel();
  }

  protected abstract void doInBackground() throws IOException;

  /**
   * Whether the task shows its progress while it runs.
   */
  public abstract boolean showsProgress();

  protected abstract void onCancel();
}
