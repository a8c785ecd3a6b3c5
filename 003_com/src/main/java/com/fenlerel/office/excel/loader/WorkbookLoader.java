/*
 * Loads a workbook on its own maximum-priority thread. run opens workbookFile as a compound file,
 * builds the workbook from it with the password, this loader, the listener and tempFiles, and
 * delivers it through onLoaded, or delivers any Throwable through onError. cancel sets a flag that
 * isCancelled reads; both are synchronized, so the flag is seen across threads.
 */
package com.fenlerel.office.excel.loader;

import android.graphics.Bitmap;

import com.fenlerel.office.exceptions.CanceledException;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.poifs.filesystem.k;

public class WorkbookLoader extends Thread
{
	protected RandomAccessFile workbookFile;
	protected LoaderListener listener;
	protected TempFileManager tempFiles;

	private String password;
	private boolean cancelled = false;

	/**
	 * Leaves workbookFile and password null for subclasses to supply.
	 */
	protected WorkbookLoader(LoaderListener listener, TempFileManager tempFiles)
	{
		this.setPriority(Thread.MAX_PRIORITY);
		this.workbookFile = null;
		this.listener = listener;
		this.tempFiles = tempFiles;
	}

	public WorkbookLoader(RandomAccessFile workbookFile, String password, LoaderListener listener, TempFileManager tempFiles)
	{
		this.setPriority(Thread.MAX_PRIORITY);
		this.workbookFile = workbookFile;
		this.listener = listener;
		this.password = password;
		this.tempFiles = tempFiles;
	}

	public void reportProgress(int progress)
	{
		listener.onProgress(progress);
	}

	public void run()
	{
		Bitmap bm = null;
		try
		{
			// A 200x200 bitmap is allocated before parsing and recycled on both paths; if it
			// cannot be allocated, loading goes on without it.
			bm = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_4444);
		}
		catch (Throwable e2)
		{

		}
		try
		{
			k fs = new k(workbookFile);
			an workbook = new an(fs, password, this, listener, tempFiles);
			listener.onLoaded(workbook);
			if (bm != null)
			{
				bm.recycle();
				bm = null;
			}
			System.gc();
		}
		catch (Throwable e)
		{
			if (bm != null)
				bm.recycle();
			System.gc();
			// A dead temp-file manager is reported as a cancellation rather than as an error.
			if (e instanceof TempFilesManagerDeadException)
			{
				e = new CanceledException();
			}
			listener.onError(e);
		}
	}

	synchronized public boolean isCancelled()
	{
		return cancelled;
	}

	synchronized public void cancel()
	{
		cancelled = true;
	}

	public interface LoaderListener
	{
		public void onProgress(int progress);

		public void onLoaded(an workbook);

		public void onError(Throwable e);
	}

}
