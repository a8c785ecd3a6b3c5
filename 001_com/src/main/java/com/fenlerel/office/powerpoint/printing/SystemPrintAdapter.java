/*
 * Serves Android print requests by handing each write to a PrintHost and reporting the outcome to
 * the print framework. onLayout returns fixed document info built in the constructor. Each onWrite
 * wraps its page ranges, output stream and callback in a WriteJob, adds it to writeJobs and calls
 * host.startWrite with this adapter as listener and the job as page-range source. The host answers
 * through onJobFinished with the job as source. A job is cancelled through its own
 * CancellationSignal, or all jobs through onCancel, which onFinish also calls while jobs remain.
 * Whichever path takes a job out of writeJobs under the list's lock reports to its callback.
 */
package com.fenlerel.office.powerpoint.printing;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.pdfExport.DocumentExporter;
import com.fenlerel.office.pdfExport.EmbeddedFont;
import com.fenlerel.office.pdfExport.PdfExportListener;

import java.util.LinkedList;
import java.util.List;

@TargetApi(19)
public class SystemPrintAdapter extends PrintDocumentAdapter implements CancellationSignal.OnCancelListener, PdfExportListener 
{
	public interface PrintHost
	{
		Context getContext();
		void runOnUiThread(Runnable runnable);
		void onCancelAll();
		void startWrite(ParcelFileDescriptor.AutoCloseOutputStream output, PdfExportListener listener, DocumentExporter.PageRangeSource pageRanges);
	}

	private PrintDocumentInfo.Builder documentInfo;
	
	private int _pageCount;
	
	private String _name;
	
	private PrintHost host;
	
	@TargetApi(19)
	public SystemPrintAdapter(String name, int pageCount, PrintHost host) 
	{
		super();
		_name = name;
		_pageCount = pageCount;
		
		this.host = host;

		documentInfo = new PrintDocumentInfo.Builder(_name);
		documentInfo.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
		documentInfo.setPageCount(_pageCount);
	}

	@Override
	public void onLayout(
			PrintAttributes oldAttributes,
			PrintAttributes newAttributes, 
			CancellationSignal cancelObj,
			android.print.PrintDocumentAdapter.LayoutResultCallback callback,
			Bundle metadata) 
	{
		// Layout is always reported unchanged, whatever the new attributes, so the page count
		// given to the constructor is final.
		callback.onLayoutFinished(documentInfo.build(), false);
	}

	private List<WriteJob> writeJobs = 
			new LinkedList<WriteJob>();
	
	class WriteJob implements CancellationSignal.OnCancelListener, DocumentExporter.PageRangeSource
	{
		public PageRange[] pages;
		public ParcelFileDescriptor.AutoCloseOutputStream output;
		public WriteResultCallback resultCallback;
		public boolean finished;

		/**
		 * Errors from closing are ignored, and output is cleared so later calls do nothing.
		 */
		private void close()
		{
			if (output != null)
			{
				try
				{
					output.close();
				}
				catch (Throwable e)
				{
				}
				output = null;
			}
		}
		
		@Override
		public void onCancel()
		{
			Log.v("PowerPointSystemPrintAdapter", "canceling: " + pages[0].toString());
			synchronized (writeJobs)
			{
				// A job already finished or cancelled is no longer in the list, so its callback is
				// not called twice.
				if (!writeJobs.remove(this))
					return;
			}
			close();
			if (resultCallback != null)
				resultCallback.onWriteCancelled();
		}

		@Override
		public int getRangeCount()
		{
			return pages.length;
		}

		@Override
		public int getRangeStart(int index)
		{
			return pages[index].getStart();
		}

		@Override
		public int getRangeEnd(int index)
		{
			return pages[index].getEnd();
		}

		@Override
		public boolean isAllPages(int index)
		{
			return PageRange.ALL_PAGES.equals(pages[index]);
		}
	}
	
	@Override
	public void onWrite(
			final PageRange[] pages, 
			final ParcelFileDescriptor destination,
			final CancellationSignal cancellationSignal,
			final WriteResultCallback resultCallback)
	{
		WriteJob job = new WriteJob();
		job.resultCallback = resultCallback;
		job.finished = false;
		job.pages = pages;
		cancellationSignal.setOnCancelListener(job);
		// Closing this stream also closes destination.
		job.output = new ParcelFileDescriptor.AutoCloseOutputStream(destination);
		synchronized (writeJobs)
		{
			writeJobs.add(job);
		}
		host.startWrite(job.output, this, job);
		Log.v("PowerPointSystemPrintAdapter", "starting: " + job.pages[0].toString());
	}

	public void onFinish()
	{
		super.onFinish();
		if (!writeJobs.isEmpty())
		{
			onCancel();
		}
	}
	
	public void onCancel() 
	{		
		synchronized (writeJobs)
		{
			// Every waiting job is closed and told it was cancelled before the list is emptied and
			// the host is told to stop all work.
			for (WriteJob writeJob : writeJobs)
			{
				writeJob.close();
				if (writeJob.resultCallback != null)
					writeJob.resultCallback.onWriteCancelled();
			}
			writeJobs.clear();
		}
		
		host.onCancelAll();
	}
	
	public void onPage(int number)
	{
	}

	public void onJobFinished(boolean failure, Object source, Throwable cause) 
	{
		// source must be the WriteJob given to startWrite.
		WriteJob job = (WriteJob)source;
		// Output is closed before any callback, even for a job already cancelled.
		job.close();
		synchronized (writeJobs)
		{
			if (!writeJobs.remove(job))
				return;
		}
		if (failure)
		{
			// A font that may not be embedded gets a message naming it when the name is known.
			if (cause instanceof EmbeddedFont.FontEmbeddingNotAllowedException)
			{
				String fontName = ((EmbeddedFont.FontEmbeddingNotAllowedException)cause).getFontName();
				if (fontName == null)
					job.resultCallback.onWriteFailed(getContext().getString(AppResources.StringIds.printtopdf_toast_failed_embedding_font_unknown_name));
				else
					job.resultCallback.onWriteFailed(getContext().getString(AppResources.StringIds.printtopdf_toast_failed_embedding_font_font_name, fontName));
			}
			else
			{
				// Failures other than font embedding carry an empty message.
				job.resultCallback.onWriteFailed("");
			}
		}
		else
			job.resultCallback.onWriteFinished(job.pages);
		
		Log.v("PowerPointSystemPrintAdapter", "finishing: " + job.toString() + " failure: " + failure);

		// The job was removed above, which stops a later onFinish from cancelling it.
		job.finished = true;
		synchronized (writeJobs)
		{
			writeJobs.remove(job);
		}
	}
	
	public void runOnUiThread(Runnable runnable)
	{
		host.runOnUiThread(runnable);
	}

	public Context getContext()
	{
		return host.getContext();
	}
}
