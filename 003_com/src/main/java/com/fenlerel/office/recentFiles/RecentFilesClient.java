/*
 * Client side of a recent-files service that runs as a bound Android service: each public call
 * binds `RecentFilesService`, exchanges `Message` objects through a `Messenger`, then unbinds.
 * One-way updates (add, remove, thumbnail, state) are sent through a one-shot `MessageSender`.
 * Reads (`loadRecentFiles`, `getState`) use a `Handler` that is also the connection: the calling
 * thread waits on that object's monitor until the reply handler or a send failure sets `done` and
 * calls `notifyAll`. The message codes and bundle keys used here ("u", "n", "t", "s", "c", "m")
 * are the wire format the service side must read.
 */
package com.fenlerel.office.recentFiles;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.fenlerel.office.AppResources;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public final class RecentFilesClient
{
  public static final Bitmap.Config THUMB_CONFIG = Bitmap.Config.RGB_565;

  /**
   * Every call binds a new connection that carries a single message, so a `Message` object is
   * never shared between two sends.
   */
  private static void sendMessage(Context context, Message message)
  {
    // MessageSender sends the message and then unbinds. If binding
    // fails no callback ever runs, so the message is returned to the pool here.
    if (!context.bindService(new Intent(context, RecentFilesService.class), new MessageSender(message, context), Context.BIND_AUTO_CREATE))
      message.recycle();
  }

  public static void sendThumbnail(Context context, String uri, Bitmap bitmap)
  {
    try
    {
      byte[] thumb = compressBitmap(bitmap);

      // `compressBitmap` returns null when encoding fails, and in that case nothing is sent.
      if (thumb != null)
      {
        Message message = Message.obtain();
        // Code 3 carries the compressed image under "t" and the document URI under "u"; `arg1` and
        // `arg2` are the source bitmap's pixel size, not the byte length of the compressed data.
        message.what = 3;
        message.arg1 = bitmap.getWidth();
        message.arg2 = bitmap.getHeight();
        Bundle data = new Bundle(2);
        data.putString("u", uri);
        data.putByteArray("t", thumb);
        message.setData(data);
        sendMessage(context, message);
      }
    }
    catch (Throwable e)
    {
      // Failures are only logged, so callers get no signal about whether the update was delivered.
      e.printStackTrace();
    }
  }

  public static void sendState(Context context, String uri, byte[] state)
  {
    try
    {
      Message message = Message.obtain();
      // Code 4 stores the opaque state bytes under "s" for the URI under "u".
      message.what = 4;
      Bundle data = new Bundle(2);
      data.putString("u", uri);
      data.putByteArray("s", state);
      message.setData(data);
      sendMessage(context, message);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  public static int getThumbnailSize(Context context)
  {
    // Converts the dimension resource to whole pixels for the current display density.
    return context.getResources().getDimensionPixelSize(AppResources.dimen.recent_thumbnail_size);
  }

  /**
   * Returns null only when binding fails; otherwise it returns the items in the order the service
   * sent them, which can be a partial list if a page request failed. Both the connection callback
   * and the replies run on the main looper, so this wait can only finish when the caller is on
   * another thread.
   */
  public static ArrayList<RecentItem> loadRecentFiles(Context context, boolean withThumbnails)
  {
    ListRequest request = new ListRequest(context, withThumbnails);

    if (!context.bindService(new Intent(context, RecentFilesService.class), request, Context.BIND_AUTO_CREATE))
      return null;

    // Block until the service has delivered all pages of the list
    synchronized (request)
    {
      while (!request.isDone())
        try
        {
          request.wait();
        }
        catch (InterruptedException ignored)
        {
        }
    }
    return request.getList();
  }

  public static void sendAddRecent(Context context, String name, String uri)
  {
    try
    {
      Message message = Message.obtain();
      // Code 0 asks the service to add the file or refresh its entry, with the display name under
      // "n".
      message.what = 0;
      Bundle data = new Bundle(2);
      data.putString("n", name);
      data.putString("u", uri);
      message.setData(data);
      sendMessage(context, message);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * In list replies, "n" and "u" hold parallel arrays: index i of each describes the same file.
   */
  private static String[] getNames(Bundle data)
  {
    return data.getStringArray("n");
  }

  private static String[] getUris(Bundle data)
  {
    return data.getStringArray("u");
  }

  /**
   * Returns the encoded bytes, or null when the first encoding fails or throws. Example: a
   * thumbnail that encodes to 500 000 bytes at quality 75 reaches the size limit, so the buffer is
   * cleared and the image is encoded again at quality 25.
   */
  static byte[] compressBitmap(Bitmap bitmap)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;

      try
      {
        format = Bitmap.CompressFormat.WEBP;
      }
      catch (Throwable ignored)
      {
      }

      if (bitmap.compress(format, 75, out))
      {
        out.close();

        // Too large: compress again with a lower quality
        if (out.size() >= 409600)
        {
          out.reset();
          Bitmap.CompressFormat retryFormat = Bitmap.CompressFormat.JPEG;

          try
          {
            retryFormat = Bitmap.CompressFormat.WEBP;
          }
          catch (Throwable ignored)
          {
          }

          bitmap.compress(retryFormat, 25, out);
        }

        return out.toByteArray();
      }
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Reads the thumbnail block of a list reply: "c" is the count, and each index i has "t_i" bytes
   * with sizes "w_i" and "h_i". Returns null when the count is zero or negative; otherwise it
   * returns an array of that length in which slots that cannot be decoded stay null.
   */
  private static Bitmap[] getBitmaps(Bundle data)
  {
    Bitmap[] bitmaps = null;
    int i;

    try
    {
      i = data.getInt("c");

      if (i <= 0)
        return null;

      bitmaps = new Bitmap[i];
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      return bitmaps;
    }

    while (true)
    {
      // The count is decremented before use, so with "c" = 3 the loop visits indices 2, 1 and 0.
      i--;

      try
      {
        byte[] bytes = data.getByteArray("t_" + i);
        int width = data.getInt("w_" + i);
        int height = data.getInt("h_" + i);

        // The stored width and height only gate decoding; the bitmap keeps the size it decodes to.
        if ((bytes != null) && (width > 0) && (height > 0))
        {
          Bitmap bitmap = decodeBitmap(bytes);

          if (bitmap != null)
          {
            // The bitmap is not rescaled when drawn.
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            bitmaps[i] = bitmap;
          }
        }
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }

      // The loop stops right after index 0 has been handled.
      if (i <= 0)
        return bitmaps;
    }
  }

  public static void sendRemove(Context context, String uri)
  {
    try
    {
      Message message = Message.obtain();
      // Code 2 removes the entry whose URI is under "u".
      message.what = 2;
      Bundle data = new Bundle(1);
      data.putString("u", uri);
      message.setData(data);
      sendMessage(context, message);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Blocks the same way `loadRecentFiles` does. Returns null when binding fails, when the reply
   * has no bundle, or when the bundle has no "s" entry.
   */
  public static byte[] getState(Context context, String uri)
  {
    StateRequest request = new StateRequest(context, uri);

    if (context.bindService(new Intent(context, RecentFilesService.class), request, Context.BIND_AUTO_CREATE))
    {
      synchronized (request)
      {
        while (!request.isDone())
          try
          {
            request.wait();
          }
          catch (InterruptedException ignored)
          {
          }
      }
      Bundle reply = request.getBundle();

      if (reply != null)
      {
        return reply.getByteArray("s");
      }
    }

    return null;
  }

  static Bitmap decodeBitmap(byte[] bytes)
  {
    // `BitmapFactory` returns null when the bytes are not a decodable image.
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
  }

  /**
   * One-shot connection: it sends its single message as soon as the service connects and then
   * releases the binding.
   */
  static class MessageSender
    implements ServiceConnection
  {
    private Context context;
    private Message message;

    private MessageSender(Message message, Context context)
    {
      this.message = message;
      this.context = context;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      try
      {
        new Messenger(service).send(this.message);
        return;
      }
      catch (Throwable e)
      {
        e.printStackTrace();
      }
      finally
      {
        // Runs after both the successful return and a failed send, so the binding is always
        // released once the service has connected.
        this.context.unbindService(this);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
  }

  /**
   * Fetches the list page by page. Every reply asks for the next page until the service clears
   * "m", and only then does it mark the request done for the waiting caller.
   */
  static class ListRequest extends Handler
    implements ServiceConnection
  {
    private IBinder binder;
    private Context context;
    private boolean done = false;
    private ArrayList<RecentFilesClient.RecentItem> items;
    private boolean withThumbnails;

    ListRequest(Context context, boolean withThumbnails)
    {
      // Replies are delivered to the main thread's looper rather than to the thread that created
      // this object.
      super(Looper.getMainLooper());
      this.context = context;
      this.withThumbnails = withThumbnails;
    }

    // Requests the next page, starting after the items received so far
    private void sendListRequest()
    {
      try
      {
        Message message = Message.obtain();
        message.what = 1;
        message.arg1 = this.withThumbnails ? 1 : 0;
        // `arg2` is the offset of the next page. Example: after two pages of 10 items it is 20.
        message.arg2 = this.items.size();
        // Replies come back to this `Handler`, which is how `handleMessage` receives each page.
        message.replyTo = new Messenger(this);
        new Messenger(this.binder).send(message);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        try
        {
          this.context.unbindService(this);
        }
        catch (Throwable ignored)
        {
        }
        // Marking the request done after a failure wakes the waiting caller, which then receives
        // whatever items arrived so far.
        synchronized (this)
        {
          this.done = true;
          notifyAll();
        }
      }
    }

    synchronized ArrayList<RecentFilesClient.RecentItem> getList()
    {
      return this.items;
    }

    synchronized boolean isDone()
    {
      return this.done;
    }

    @Override
    public void handleMessage(Message msg)
    {
      Bundle data = msg.peekData();

      if (data != null)
      {
        String[] names = RecentFilesClient.getNames(data);
        String[] uris = RecentFilesClient.getUris(data);
        Bitmap[] bitmaps;

        if (this.withThumbnails)
          bitmaps = RecentFilesClient.getBitmaps(data);
        else
          bitmaps = null;

        // Names, URIs and (when present) bitmaps are matched by index; the length of `names` sets
        // the number of items.
        for (int i = 0; i < names.length; i += 1)
          this.items.add(new RecentFilesClient.RecentItem(names[i], uris[i], bitmaps != null ? bitmaps[i] : null));
      }

      // "m" marks that the service has more items to send
      if ((data != null) && (data.getBoolean("m")))
      {
        sendListRequest();
      }
      else
      {
        // Unbinding before setting `done` ensures the connection is released before the caller
        // resumes.
        try
        {
          this.context.unbindService(this);
        }
        catch (Throwable ignored)
        {
        }
        synchronized (this)
        {
          this.done = true;
          notifyAll();
        }
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // A fresh list is created here, so items only exist once the service has connected.
      this.items = new ArrayList<>();
      this.binder = service;
      sendListRequest();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
  }

  /**
   * A single entry of the recent list; the thumbnail is null when it was not requested or could
   * not be decoded.
   */
  public static class RecentItem
  {
    Bitmap bitmap;
    String uri;
    String _name;

    public RecentItem(String name, String uri, Bitmap bitmap)
    {
      this._name = name;
      this.uri = uri;
      this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
      return this.bitmap;
    }

    public String getName()
    {
      return this._name;
    }

    public String getUri()
    {
      return this.uri;
    }

    /**
     * Frees the thumbnail's pixel memory; afterwards `getBitmap` returns null.
     */
    public void recycle()
    {
      if (this.bitmap != null)
      {
        this.bitmap.recycle();
        this.bitmap = null;
      }
    }
  }

  /**
   * A single request/reply exchange that fetches the saved state bytes for one URI.
   */
  static class StateRequest extends Handler
    implements ServiceConnection
  {
    private Context context;
    private boolean done = false;
    private Bundle result;
    String uri;

    StateRequest(Context context, String uri)
    {
      super(Looper.getMainLooper());
      this.context = context;
      this.uri = uri;
    }

    synchronized Bundle getBundle()
    {
      return this.result;
    }

    synchronized boolean isDone()
    {
      return this.done;
    }

    @Override
    public void handleMessage(Message msg)
    {
      // The reply has already arrived, so the binding is released before the result is published.
      try
      {
        this.context.unbindService(this);
      }
      catch (Throwable ignored)
      {
      }
      synchronized (this)
      {
        // `peekData` returns null when the reply has no bundle, which makes `getState` return
        // null.
        this.result = msg.peekData();
        this.done = true;
        notifyAll();
      }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      try
      {
        Message message = Message.obtain();
        // Code 5 asks for the saved state of the URI under "u", with the answer sent to `replyTo`.
        message.what = 5;
        Bundle data = new Bundle(1);
        data.putString("u", this.uri);
        message.setData(data);
        message.replyTo = new Messenger(this);
        new Messenger(service).send(message);
      }
      catch (Throwable e)
      {
        e.printStackTrace();
        try
        {
          this.context.unbindService(this);
        }
        catch (Throwable ignored)
        {
        }
        synchronized (this)
        {
          this.done = true;
          notifyAll();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
    }
  }
}
