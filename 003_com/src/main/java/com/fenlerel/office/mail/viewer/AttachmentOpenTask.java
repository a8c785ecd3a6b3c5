/*
 * Runs a message opener such as reply, forward or edit off the UI thread. The constructor shows a
 * cancelable progress dialog with this task as its cancel listener, then starts the task.
 * doInBackground prepares the opener with the viewer's message and posts a chooser launch to the
 * UI thread. A dismissal of the progress dialog is always posted afterwards.
 */
package com.fenlerel.office.mail.viewer;

import android.content.Intent;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.mail.viewer.openers.MessageOpener;
import com.fenlerel.office.ui.FileOpenTask;

import java.io.IOException;

final class AttachmentOpenTask extends ViewerTask
{
  private MessageOpener opener;
  private Intent chooserIntent;

  public AttachmentOpenTask(MessageViewer viewer, MessageOpener opener)
  {
    super(viewer);

    viewer.showProgress(viewer.getString(AppResources.AppStrings.preparing_message), this);
    this.opener = opener;

    start();
  }

  @Override
  protected void doInBackground() throws IOException
  {
    try
    {
      opener.prepare(getViewer().getMessage());
      chooserIntent = opener.getIntent();
      FileOpenTask task = new FileOpenTask(getViewer())
      {
        @Override
        protected void doWork()
        {
          // The posted step runs later on the UI thread, so it checks again and launches nothing
          // once the task has been cancelled.
          if (!AttachmentOpenTask.this.isCancelled())
          {
            Intent intent = Intent.createChooser(chooserIntent, null);
            getViewer().startActivity(intent);
          }
        }
      };

      task.postToUiThread();
    }
    finally
    {
      // Sits in finally so the dialog from the constructor is also hidden when prepare or
      // getIntent throws.
      FileOpenTask task = new FileOpenTask(getViewer())
      {
        @Override
        protected void doWork()
        {
          if (!AttachmentOpenTask.this.isCancelled())
            getViewer().hideProgress();
        }
      };

      task.postToUiThread();
    }
  }

  @Override
  public boolean showsProgress()
  {
    return false;
  }

  @Override
  protected void onCancel()
  {
  }
}
