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

/**
 * Static helpers that talk to RecentFilesService through a Messenger. Message codes are 0 add, 1
 * list page, 2 remove, 3 thumbnail, 4 save state and 5 state request. The service must read the
 * same codes and bundle keys.
 */
public final class RecentFilesClient
{
  /**
   * RGB_565 has no alpha channel and uses two bytes per pixel.
   */
  public static final Bitmap.Config THUMB_CONFIG = Bitmap.Config.RGB_565;

  private static void sendMessage(Context paramContext, Message paramMessage)
  {
    // Flag 1 is BIND_AUTO_CREATE. MessageSender sends the message and then unbinds. If binding
    // fails no callback ever runs, so the message is returned to the pool here.
    if (!paramContext.bindService(new Intent(paramContext, RecentFilesService.class), new MessageSender(paramMessage, paramContext), 1))
      paramMessage.recycle();
  }

  public static void sendThumbnail(Context paramContext, String paramString, Bitmap paramBitmap)
  {
    try
    {
      byte[] arrayOfByte = compressBitmap(paramBitmap);

      // Nothing is sent when compression fails.
      if (arrayOfByte != null)
      {
        Message localMessage = Message.obtain();
        localMessage.what = 3;
        // arg1 and arg2 carry the size of the source bitmap, not of the compressed bytes.
        localMessage.arg1 = paramBitmap.getWidth();
        localMessage.arg2 = paramBitmap.getHeight();
        Bundle localBundle = new Bundle(2);
        localBundle.putString("u", paramString);
        localBundle.putByteArray("t", arrayOfByte);
        localMessage.setData(localBundle);
        sendMessage(paramContext, localMessage);
      }
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }

  public static void sendState(Context paramContext, String paramString, byte[] paramArrayOfByte)
  {
    try
    {
      Message localMessage = Message.obtain();
      localMessage.what = 4;
      Bundle localBundle = new Bundle(2);
      localBundle.putString("u", paramString);
      localBundle.putByteArray("s", paramArrayOfByte);
      localMessage.setData(localBundle);
      sendMessage(paramContext, localMessage);
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }

  public static int getThumbnailSize(Context paramContext)
  {
    return paramContext.getResources().getDimensionPixelSize(AppResources.dimen.recent_thumbnail_size);
  }

  /**
   * Blocks the calling thread until every page has arrived. Connection and reply callbacks run on
   * the main looper, so calling this from the main thread would never return. Returns null only
   * when binding fails.
   */
  public static ArrayList<RecentItem> loadRecentFiles(Context paramContext, boolean paramBoolean)
  {
    ListRequest localListRequest = new ListRequest(paramContext, paramBoolean);

    if (!paramContext.bindService(new Intent(paramContext, RecentFilesService.class), localListRequest, 1))
      return null;

    // Block until the service has delivered all pages of the list
    synchronized (localListRequest)
    {
      while (!localListRequest.isDone())
        try
        {
          // Interrupts are swallowed, and the loop checks done again, so an interrupt does not end
          // the wait.
          localListRequest.wait();
        }
        catch (InterruptedException localInterruptedException)
        {
        }
    }
    // After a failed page request this holds only the items received before the failure.
    return localListRequest.getList();
  }

  public static void sendAddRecent(Context paramContext, String paramString1, String paramString2)
  {
    try
    {
      Message localMessage = Message.obtain();
      localMessage.what = 0;
      Bundle localBundle = new Bundle(2);
      localBundle.putString("n", paramString1);
      localBundle.putString("u", paramString2);
      localMessage.setData(localBundle);
      sendMessage(paramContext, localMessage);
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }

  private static String[] getNames(Bundle paramBundle)
  {
    return paramBundle.getStringArray("n");
  }

  private static String[] getUris(Bundle paramBundle)
  {
    return paramBundle.getStringArray("u");
  }

  /**
   * Tries WEBP at quality 75 first. If the result is 409600 bytes (400 KiB) or more, it compresses
   * again at quality 25. Returns null if the first compress fails or anything throws.
   */
  static byte[] compressBitmap(Bitmap paramBitmap)
  {
    try
    {
      ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
      Bitmap.CompressFormat localCompressFormat = Bitmap.CompressFormat.PNG;

      // On platforms without the WEBP constant, reading it throws. The catch keeps PNG as the
      // fallback.
      try
      {
        localCompressFormat = Bitmap.CompressFormat.WEBP;
      }
      catch (Throwable localThrowable2)
      {
      }

      if (paramBitmap.compress(localCompressFormat, 75, localByteArrayOutputStream))
      {
        // Closing a ByteArrayOutputStream has no effect, so size() and toByteArray() still work
        // afterwards.
        localByteArrayOutputStream.close();

        // Too large: compress again with a lower quality
        if (localByteArrayOutputStream.size() >= 409600)
        {
          localByteArrayOutputStream.reset();
          Bitmap.CompressFormat localCompressFormat2 = Bitmap.CompressFormat.JPEG;

          try
          {
            localCompressFormat2 = Bitmap.CompressFormat.WEBP;
          }
          catch (Throwable localThrowable3)
          {
          }

          paramBitmap.compress(localCompressFormat2, 25, localByteArrayOutputStream);
        }

        return localByteArrayOutputStream.toByteArray();
      }
    }
    catch (Throwable localThrowable1)
    {
      localThrowable1.printStackTrace();
    }
    return null;
  }

  /**
   * Reads "c" entries keyed "t_i", "w_i" and "h_i", going from index c-1 down to 0; with c=3 it
   * reads 2, 1, 0. A slot whose bytes are missing, whose size is not positive, or which fails to
   * decode stays null. The array length therefore always equals c.
   */
  private static Bitmap[] getBitmaps(Bundle paramBundle)
  {
    Bitmap[] arrayOfBitmap = null;
    int i;

    try
    {
      i = paramBundle.getInt("c");

      if (i <= 0)
        return null;

      arrayOfBitmap = new Bitmap[i];
    }
    catch (Throwable localThrowable1)
    {
      localThrowable1.printStackTrace();
      return arrayOfBitmap;
    }

    while (true)
    {
      i--;

      try
      {
        byte[] arrayOfByte = paramBundle.getByteArray("t_" + i);
        int j = paramBundle.getInt("w_" + i);
        int k = paramBundle.getInt("h_" + i);

        if ((arrayOfByte != null) && (j > 0) && (k > 0))
        {
          Bitmap localBitmap = decodeBitmap(arrayOfByte);

          if (localBitmap != null)
          {
            // Density 0 is DENSITY_NONE, so the bitmap is not rescaled when drawn.
            localBitmap.setDensity(0);
            arrayOfBitmap[i] = localBitmap;
          }
        }
      }
      catch (Throwable localThrowable2)
      {
        localThrowable2.printStackTrace();
      }

      if (i <= 0)
        return arrayOfBitmap;
    }
  }

  public static void sendRemove(Context paramContext, String paramString)
  {
    try
    {
      Message localMessage = Message.obtain();
      localMessage.what = 2;
      Bundle localBundle = new Bundle(1);
      localBundle.putString("u", paramString);
      localMessage.setData(localBundle);
      sendMessage(paramContext, localMessage);
    }
    catch (Throwable localThrowable)
    {
      localThrowable.printStackTrace();
    }
  }

  public static byte[] getState(Context paramContext, String paramString)
  {
    StateRequest localStateRequest = new StateRequest(paramContext, paramString);

    if (paramContext.bindService(new Intent(paramContext, RecentFilesService.class), localStateRequest, 1))
    {
      synchronized (localStateRequest)
      {
        while (!localStateRequest.isDone())
          try
          {
            localStateRequest.wait();
          }
          catch (InterruptedException localInterruptedException)
          {
          }
      }
      Bundle localBundle = localStateRequest.getBundle();

      if (localBundle != null)
      {
        byte[] arrayOfByte = localBundle.getByteArray("s");
        return arrayOfByte;
      }
    }

    return null;
  }

  static Bitmap decodeBitmap(byte[] paramArrayOfByte)
  {
    return BitmapFactory.decodeByteArray(paramArrayOfByte, 0, paramArrayOfByte.length);
  }

  static class MessageSender
    implements ServiceConnection
  {
    private Context context;
    private Message message;

    private MessageSender(Message paramMessage, Context paramContext)
    {
      this.message = paramMessage;
      this.context = paramContext;
    }

    /**
     * Each binding carries exactly one message. It is unbound in finally whether or not send
     * succeeded.
     */
    @Override
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      try
      {
        new Messenger(paramIBinder).send(this.message);
        return;
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
      }
      finally
      {
        this.context.unbindService(this);
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
  }

  /**
   * Pages through the list. Each reply is appended, and another page is requested while the reply
   * sets "m".
   */
  static class ListRequest extends Handler
    implements ServiceConnection
  {
    private IBinder binder;
    private Context context;
    private boolean done = false;
    private ArrayList<RecentFilesClient.RecentItem> items;
    private boolean withThumbnails;

    ListRequest(Context paramContext, boolean paramBoolean)
    {
      super(Looper.getMainLooper());
      this.context = paramContext;
      this.withThumbnails = paramBoolean;
    }

    // Requests the next page, starting after the items received so far
    private void sendListRequest()
    {
      try
      {
        Message localMessage = Message.obtain();
        localMessage.what = 1;
        localMessage.arg1 = this.withThumbnails ? 1 : 0;
        // The offset is the number of items received so far. After a first page of 10 items, the
        // next request asks from 10.
        localMessage.arg2 = this.items.size();
        localMessage.replyTo = new Messenger(this);
        new Messenger(this.binder).send(localMessage);
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
        // Ends the request so the waiting thread wakes with whatever was collected.
        try
        {
          this.context.unbindService(this);
        }
        catch (Throwable localThrowable2)
        {
        }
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
    public void handleMessage(Message paramMessage)
    {
      Bundle localBundle = paramMessage.peekData();

      if (localBundle != null)
      {
        String[] arrayOfString1 = RecentFilesClient.getNames(localBundle);
        String[] arrayOfString2 = RecentFilesClient.getUris(localBundle);
        Bitmap[] arrayOfBitmap;

        if (this.withThumbnails)
          arrayOfBitmap = RecentFilesClient.getBitmaps(localBundle);
        else
          arrayOfBitmap = null;

        // Names and uris must have the same length. When thumbnails are on, "c" must be at least
        // that length, because the bitmap array is indexed the same way.
        for (int i = 0; i < arrayOfString1.length; i += 1)
          this.items.add(new RecentFilesClient.RecentItem(arrayOfString1[i], arrayOfString2[i], arrayOfBitmap != null ? arrayOfBitmap[i] : null));
      }

      // "m" marks that the service has more items to send
      if ((localBundle != null) && (localBundle.getBoolean("m")))
      {
        sendListRequest();
      }
      else
      {
        try
        {
          this.context.unbindService(this);
        }
        catch (Throwable localThrowable)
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
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      // The list is created before the first request, so getList is non-null on every path that
      // sets done.
      this.items = new ArrayList<>();
      this.binder = paramIBinder;
      sendListRequest();
    }

    @Override
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
  }

  public static class RecentItem
  {
    Bitmap bitmap;
    String uri;
    String _name;

    public RecentItem(String paramString1, String paramString2, Bitmap paramBitmap)
    {
      this._name = paramString1;
      this.uri = paramString2;
      this.bitmap = paramBitmap;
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
     * After this, getBitmap returns null.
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
   * One-shot request for code 5. It stores the reply bundle, unbinds, and wakes the waiter.
   */
  static class StateRequest extends Handler
    implements ServiceConnection
  {
    private Context context;
    private boolean done = false;
    private Bundle result;
    String uri;

    StateRequest(Context paramContext, String paramString)
    {
      super(Looper.getMainLooper());
      this.context = paramContext;
      this.uri = paramString;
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
    public void handleMessage(Message paramMessage)
    {
      try
      {
        this.context.unbindService(this);
      }
      catch (Throwable localThrowable)
      {
      }
      synchronized (this)
      {
        // peekData may be null, in which case getState returns null.
        this.result = paramMessage.peekData();
        this.done = true;
        notifyAll();
      }
    }

    @Override
    public void onServiceConnected(ComponentName paramComponentName, IBinder paramIBinder)
    {
      try
      {
        Message localMessage = Message.obtain();
        localMessage.what = 5;
        Bundle localBundle = new Bundle(1);
        localBundle.putString("u", this.uri);
        localMessage.setData(localBundle);
        localMessage.replyTo = new Messenger(this);
        new Messenger(paramIBinder).send(localMessage);
      }
      catch (Throwable localThrowable)
      {
        localThrowable.printStackTrace();
        try
        {
          this.context.unbindService(this);
        }
        catch (Throwable localThrowable2)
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
    public void onServiceDisconnected(ComponentName paramComponentName)
    {
    }
  }
}
