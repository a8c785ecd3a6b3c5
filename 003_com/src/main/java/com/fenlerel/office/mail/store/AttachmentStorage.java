package com.fenlerel.office.mail.store;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Keeps a private copy of each opened message file, named after its URI, so that its attachments
 * can still be read after the viewer's temporary files are gone.
 */
public final class AttachmentStorage
{
  private static AttachmentStorage instance;

  private final File directory;

  private AttachmentStorage(Context context)
  {
    directory = new File(context.getFilesDir(), "mail");
  }

  public static synchronized AttachmentStorage getInstance(Context context)
  {
    if (instance == null)
      instance = new AttachmentStorage(context.getApplicationContext());
    return instance;
  }

  /**
   * The private copy for the message URI; it need not exist.
   */
  public File getFile(Uri uri)
  {
    return new File(directory, Integer.toHexString(uri.toString().hashCode()) + ".eml");
  }

  /**
   * Copies source to the private copy for the URI, unless that copy is source itself, and returns
   * the copy.
   */
  public synchronized File fetch(Uri uri, File source) throws IOException
  {
    File target = getFile(uri);
    if (target.getCanonicalPath().equals(source.getCanonicalPath()))
      return target;

    directory.mkdirs();
    InputStream in = new FileInputStream(source);
    try
    {
      OutputStream out = new FileOutputStream(target);
      try
      {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0)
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
    return target;
  }
}
