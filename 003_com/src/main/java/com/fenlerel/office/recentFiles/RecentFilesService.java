/*
 * Bound Android service that gives clients access to the recent-files database through a
 * Messenger. Messages with what codes 0 to 5 add a recent file, query one page of recent files,
 * remove a file by URI, save a thumbnail, save a snippet, or query a snippet, and each runs on the
 * handler's thread. The two query operations reply through msg.replyTo, and writes that change the
 * list or its thumbnails refresh the widget.
 */
package com.fenlerel.office.recentFiles;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;

import com.fenlerel.office.AppResources;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class RecentFilesService extends Service
{
	/**
	 * Keeps only a weak reference, so queued messages do not keep the service alive; messages that
	 * arrive after the service is collected are dropped.
	 */
	static class ServiceHandler extends Handler 
	{
		WeakReference<RecentFilesService> serviceRef;
		
		public ServiceHandler(RecentFilesService service)
		{
			serviceRef = new WeakReference<RecentFilesService>(service);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			// Any Throwable from a handler is printed and swallowed, so one bad message cannot
			// stop later ones from being handled.
			try
			{
				RecentFilesService service = serviceRef.get();
				if (service != null)
				{
					switch (msg.what) 
					{
						case 0:
							service.addRecent(msg);
							break;
							
						case 1:
							service.queryRecent(msg);
							break;
							
						case 2:
							service.removeRecent(msg);
							break;
							
						case 3:
							service.saveThumbnail(msg);
							break;
							
						case 4:
							service.saveSnippet(msg);
							break;
							
						case 5:
							service.querySnippet(msg);
							break;
							
						default:
							break;
					}
				}
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		
	}
	
    /** {@inheritDoc}
	 * @see android.app.Service#onBind(android.content.Intent) */
	 
	@Override
	public IBinder onBind(Intent intent)
	{
		return messenger.getBinder();
	}
	
	/** {@inheritDoc}
	 * @see android.app.Service#onCreate() */
	 
	@Override
	public void onCreate()
	{
		database = new RecentFilesDb(this);
		messenger = new Messenger(new ServiceHandler(this));
		super.onCreate();
	}
	
	/** {@inheritDoc}
	 * @see android.app.Service#onDestroy() */
	 
	@Override
	public void onDestroy()
	{
		messenger = null;
		database.close();
		database = null;
		super.onDestroy();
	}

	private void refreshWidget()
	{
		// The widget is updated only when the recent_widget_enabled string resource is exactly
		// "true".
		if ("true".equals(getString(AppResources.AppStrings.recent_widget_enabled)))
			com.fenlerel.office.recentFiles.widget.Service.update(this);
	}
	
	private void addRecent(Message msg)
	{
		Bundle data = msg.peekData();
		database.addRecent(data.getString("n"), data.getString("u"));
		refreshWidget();
	}
	
	private void removeRecent(Message msg)
	{
		Bundle data = msg.peekData();
		database.removeByUri(data.getString("u"));
		refreshWidget();
	}
	
	/**
	 * arg1 != 0 asks for thumbnails and arg2 is the first row to return. A reply is always sent
	 * from finally, and its data is null when offset >= count or an error occurs. Example: with 10
	 * rows and offset 4, rows 4 to 9 are returned, and the bundle is sized (10-4)*3+3 = 21.
	 */
	private void queryRecent(Message msg)
	{
		Bundle bundle = null;
		Cursor cursor = null;
		try
		{
			try
			{
				boolean useBlobs = msg.arg1 != 0;
				int offset = msg.arg2;
				
				cursor = database.queryRecent(useBlobs);
				int count = cursor.getCount();

				if (count <= offset)
					return;

				{
					bundle = new Bundle(useBlobs ? (count - offset) * 3 + 3 : 2);
					
					ArrayList<String> names = new ArrayList<String>(count);
					ArrayList<String> uris = new ArrayList<String>(count);
					
					// Moves to one row before offset so that the first moveToNext lands on offset;
					// for offset 0 this is position -1.
					cursor.moveToPosition(offset - 1);
					int i = 0;
					int thumbsSize = 0;
					while (cursor.moveToNext())
					{
						if (useBlobs)
						{
							try
							{
								byte[] thumb = cursor.getBlob(2);
								int width = cursor.getInt(3);
								int height = cursor.getInt(4);
								// A row without a usable thumbnail, or with one larger than the
								// cap by itself, is still listed, just with no t_/w_/h_ keys at
								// its index.
								if (thumb != null && width > 0 && height > 0 && thumb.length <= 400 * 1024)
								{
									// The total thumbnail bytes are capped at 400 KiB. If 300 KiB
									// is already used and the next thumbnail is 150 KiB, the loop
									// stops, that row is not listed, and "m" reports more rows.
									if (thumb.length + thumbsSize > 400 * 1024)
										break;
									thumbsSize += thumb.length;
									bundle.putByteArray("t_" + i, thumb);
									bundle.putInt("w_" + i, width);
									bundle.putInt("h_" + i, height);
								}
							}
							catch (Throwable e)
							{
								e.printStackTrace();
							}
						}
						names.add(cursor.getString(0));
						uris.add(cursor.getString(1));
						i++;
					}
					
					// "c" is the number of rows returned and is only sent when thumbnails were
					// requested.
					if (useBlobs)
						bundle.putInt("c", i);
					// "m" is true when rows remain after this page, which the client can use to
					// request the next offset.
					bundle.putBoolean("m", offset + i < count);

					bundle.putStringArray("n", names.toArray(new String[i]));
					bundle.putStringArray("u", uris.toArray(new String[i]));
				}
			}
			catch (AssertionError e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			try
			{
				Message reply = Message.obtain();
				reply.setData(bundle);
				msg.replyTo.send(reply);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
	private void saveThumbnail(Message msg)
	{
		Bundle data = msg.peekData();
		database.saveThumbnail(data.getString("u"), data.getByteArray("t"), msg.arg1, msg.arg2);
		refreshWidget();
	}
	
	private void saveSnippet(Message msg)
	{
		Bundle data = msg.peekData();
		// Saving a snippet does not refresh the widget, unlike the other writes.
		database.saveState(data.getString("u"), data.getByteArray("s"));
	}
	
	/**
	 * Replies with a null bundle unless exactly one row matches the URI; the "s" key is left out
	 * when the stored blob is null.
	 */
	private void querySnippet(Message msg)
	{
		Bundle bundle = null;
		Cursor cursor = null;
		try
		{
			try
			{
				Bundle request = msg.peekData();
				String uri = request.getString("u");
				cursor = database.queryState(uri);
				int count = cursor.getCount();

				if (count != 1)
					return;

				{
					bundle = new Bundle(1);
					
					boolean moved = cursor.moveToNext();
					assert moved;
					
					byte[] snippet = cursor.getBlob(0);
					if (snippet != null)
						bundle.putByteArray("s", snippet);
				}
			}
			catch (AssertionError e)
			{
				throw e;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
		finally
		{
			if (cursor != null)
				cursor.close();
			try
			{
				Message reply = Message.obtain();
				reply.setData(bundle);
				msg.replyTo.send(reply);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
		}
	}
	
    /** The database of recent files. */
   	private RecentFilesDb database;

	/** The messenger service. */
	private Messenger messenger;
}
