/*
 * Copies the decoded attachment body on the ViewerTask thread. A file URI is written through its
 * path, and any other scheme goes through the content resolver. The loop stops early once the task
 * or the viewer is cancelled. Errors propagate to ViewerTask.run, which reports them unless
 * cancelled.
 */
package com.fenlerel.office.mail.viewer;

import android.net.Uri;

import com.fenlerel.office.mail.data.MailAttachment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes the content of an attachment to the place chosen in the file browser.
 */
final class AttachmentSaveTask extends ViewerTask
{
  private final MailAttachment attachment;
  private final Uri destination;

  AttachmentSaveTask(MessageViewer viewer, MailAttachment attachment, Uri destination)
  {
    super(viewer);
    this.attachment = attachment;
    this.destination = destination;
    // The thread starts last, because it reads the fields set above.
    start();
  }

  @Override
  protected void doInBackground() throws IOException
  {
    InputStream in = attachment.openStream();
    try
    {
      OutputStream out = "file".equals(destination.getScheme())
        ? new FileOutputStream(new File(destination.getPath()))
        : context.getContentResolver().openOutputStream(destination);
      try
      {
        byte[] buffer = new byte[8192];
        int n;
        // Cancellation is checked before each read, so the copy stops within one 8 KiB buffer.
        while (!isCancelled() && (n = in.read(buffer)) > 0)
          out.write(buffer, 0, n);
      }
      finally
      {
        out.close();
      }
    }
    finally
    {
      in.close();
    }
  }

  @Override
  public boolean showsProgress()
  {
    return false;
  }

  /**
   * There is nothing to release here; the cancelled flag alone ends the copy loop.
   */
  @Override
  protected void onCancel()
  {
  }
}
