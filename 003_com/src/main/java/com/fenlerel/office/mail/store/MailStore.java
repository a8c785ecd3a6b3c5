/*
 * Keeps one shared store. Its loadMessage reads the private copy that AttachmentStorage names for
 * a URI, parses it into a MailMessage and caches the result under the URI string. The cache is in
 * access order and holds at most four messages. Both public methods are synchronized, so threads
 * share the singleton and the cache.
 */
package com.fenlerel.office.mail.store;

import android.content.Context;
import android.net.Uri;

import com.fenlerel.office.mail.data.MailMessage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses messages from their private copies (see AttachmentStorage) and keeps the last few parsed.
 */
public final class MailStore
{
  private static final int CACHE_SIZE = 4;
  private static MailStore instance;

  private final Context context;
  /**
   * With access order set to true, get moves an entry to the newest end, so eviction drops the
   * entry used longest ago rather than the one added first.
   */
  private final Map<String, MailMessage> cache = new LinkedHashMap<String, MailMessage>(CACHE_SIZE, 0.75f, true)
  {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean removeEldestEntry(Map.Entry<String, MailMessage> eldest)
    {
      // This is checked after each put: with four messages cached, a fifth put makes the size 5
      // and drops the eldest.
      return size() > CACHE_SIZE;
    }
  };

  private MailStore(Context context)
  {
    this.context = context;
  }

  public static synchronized MailStore getInstance(Context context)
  {
    // Only the application context is kept, because this instance lives as long as the process.
    if (instance == null)
      instance = new MailStore(context.getApplicationContext());
    return instance;
  }

  /**
   * The message fetched for the URI; throws FileNotFoundException when it was never fetched.
   */
  public synchronized Object loadMessage(Uri uri) throws IOException
  {
    String key = uri.toString();
    MailMessage message = cache.get(key);
    if (message == null)
    {
      File file = AttachmentStorage.getInstance(context).getFile(uri);
      message = new MailMessage(uri, readAll(file));
      // Only a message that parsed is cached; if reading or parsing throws, nothing is stored and
      // the next call tries again.
      cache.put(key, message);
    }
    return message;
  }

  private static byte[] readAll(File file) throws IOException
  {
    InputStream in = new FileInputStream(file);
    try
    {
      // The file length only sets the starting capacity, and the buffer still grows if more bytes
      // arrive.
      ByteArrayOutputStream out = new ByteArrayOutputStream((int) file.length());
      byte[] buffer = new byte[8192];
      int n;
      while ((n = in.read(buffer)) > 0)
        out.write(buffer, 0, n);
      return out.toByteArray();
    }
    finally
    {
      in.close();
    }
  }
}
