/*
 * Base for workbook loaders that run on their own thread at maximum priority and report to a
 * LoadListener. The public constructor keeps a RandomAccessFile and password for the default run,
 * which builds the workbook from them and then calls loaded or failed. The protected constructor
 * leaves file null, so a subclass using it must override run. cancel and isCancelled share a
 * synchronized flag.
 */
package com.fenlerel.office.excel.loader;

import android.graphics.Bitmap;

import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.tempFiles.TempFileManager2;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.poifs.filesystem.k;

public class BaseLoader extends Thread
{
	protected RandomAccessFile file;
	private String _password;
	protected LoadListener listener;
	protected TempFileManager2 tempFiles;
	private boolean cancelled = false;

	public interface LoadListener
	{
		public void loaded (at workbook);

		public void failed (Throwable t);

		public void setExcelProgress (int progress);
	}

	public BaseLoader (RandomAccessFile file, String password, LoadListener listener, TempFileManager2 tempFiles)
	{
		setPriority (MAX_PRIORITY);

		this.file = file;
		this.listener = listener;
		this._password = password;
		this.tempFiles = tempFiles;
	}

	protected BaseLoader (LoadListener listener, TempFileManager2 tempFiles)
	{
		setPriority (MAX_PRIORITY);

		this.file = null;
		this.listener = listener;
		this.tempFiles = tempFiles;
	}

	/**
	 * Synchronized so that a flag set by cancel on another thread is seen by the loader thread.
	 */
	synchronized public boolean isCancelled ()
	{
		return cancelled;
	}

	synchronized public void cancel ()
	{
		cancelled = true;
	}
	
	public void reportProgress (int progress)
	{
		listener.setExcelProgress (progress);
	}

	@Override
	public void run ()
	{
		Bitmap bitmap = null;
		try
		{
			bitmap = Bitmap.createBitmap (200, 200, Bitmap.Config.ARGB_4444); // dummy bitmap
		}
		catch (Throwable e1)
		{
		}

		try
		{
			k fs = new k (file);
			
			at workbook = new at (fs, _password, this, listener, tempFiles);
			listener.loaded (workbook);

			if (bitmap != null)
			{
				bitmap.recycle ();
				bitmap = null;
			}
			System.gc ();
		}
		catch (Throwable e)
		{
			if (bitmap != null)
				bitmap.recycle ();
			System.gc ();

			Throwable t = e;
			// A dead temp-file manager is reported to the listener as a cancellation rather than
			// as the original error.
			if (e instanceof TempFilesManagerDeadException)
				t = new CanceledException ();

			listener.failed (t);
		}		
	}
}
