package com.fenlerel.office.pdfExport;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.fenlerel.TempFiles;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;

public abstract class PdfExportTask implements ExportCallback, Runnable
{
	private Uri uri;
	private File file;
	/**
	 * Set to null by cancel(); read from both the worker and UI threads, hence volatile.
	 */
	protected volatile PdfExportListener listener;
	private boolean started = false;
	private File tempFile;
	
	public PdfExportTask(final Context context, Uri uri, PdfExportListener listener)
	{
		this.uri = uri;
		this.file = new File(uri.getPath());
		assert listener != null;
		this.listener = listener;
	}

	/**
	 * The listener is re-read inside the posted runnable, so a cancel() that lands after posting
	 * but before running still suppresses onFinished.
	 */
	private void postResult(final boolean saveFailed)
	{
		PdfExportListener current = listener;
		if (current != null)
		{
			current.runOnUiThread(new Runnable()
			{
				public void run()
				{
					PdfExportListener _listener = PdfExportTask.this.listener;
					if(_listener != null)
						_listener.onFinished(saveFailed);
				}
			});
		}
	}
	
	/**
	 * Removes the temp file before notifying, so the listener never sees the file still on disk.
	 */
	private void finish(boolean saveFailed)
	{
		deleteTempFile();
		postResult(saveFailed);
	}

	private void deleteTempFile()
	{
		if(tempFile != null)
		{
			tempFile.delete();
			tempFile = null;
		}
	}
	
	protected abstract void writeContent(PdfWriter w);
	
	public void cancel()
	{
		listener = null;
	}

	protected void reportProgress(final int progress)
	{
		PdfExportListener current = listener;
		if (current != null)
		{
			current.runOnUiThread(new Runnable()
			{
				public void run()
				{
					PdfExportListener _listener = PdfExportTask.this.listener;
					if(_listener != null)
						_listener.onProgress2(progress);
				}
			});
		}
	}
	
	@Override
	public void onExported(String savedPath)
	{
        // Builds the recent-files entry and the file-index entry from the source file's name,
        // extension and account directory, then completes successfully.
        Uri sourceUri = Uri.fromFile(file);
        DocumentInfo docInfo = new DocumentInfo(sourceUri);
        String savedDir = AccountFileHelper.getAccountPathFromString(docInfo._dirUri);
        
        // The listener must also be a Context; a cancelled task (null listener) would fail this
        // cast.
        assert listener instanceof Context;
        Context context = (Context) listener;
        
        String docName = docInfo._name + docInfo._extension;
        RecentFilesClient.sendAddRecent(context, docName, savedPath);
        
        long modified = System.currentTimeMillis();
        
        // substring(1) assumes the extension starts with a separator character, such as ".pdf"
        // giving "pdf".
        EnumerateFilesService.addFile(context, docName, savedDir, LocalFileItem.getSmallIconForExtension(docInfo._extension.substring(1)), modified,
                                savedDir, modified, false);
            	
		finish(false);
	}

	@Override
	public void onError(final Throwable e)
	{
		finish(true);
	}

	@Override
	public void run()
	{
		assert listener instanceof Context;
		Context context = (Context) listener;
		
		PdfWriter w = null;
		// Stays true unless writeContent returns normally, so any Throwable from temp-file
		// creation or writing counts as failure.
		boolean failed = true;
		try
		{
			tempFile = TempFiles.createTempFile(context, "content", ".pdf");
			w = new PdfWriter(tempFile);
			writeContent(w);
			failed = false;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
		finally
		{
			// a failure is reported when the writer could not be created
			if (w != null)
			{
				w.close();
				if (listener != null && !failed)
				{
					// Local file targets are overwritten directly; any other URI goes through
					// openInApp, whose finish call comes later through the ExportCallback methods.
					if(uri.toString().startsWith("file://"))
					{
						try
						{
							FileUtils.copyFile(tempFile, file);
						}
						catch (IOException e)
						{
							e.printStackTrace();
							failed = true;
						}
						
						// A failed copy still reaches finish, with failed set to true.
						finish(failed);
					}
					else
						openInApp();
				}
				else
					finish(failed);
			}
			else
				finish(true);
		}
	}

	
	@Override
	public void onCancelled()
	{
		finish(true);
	}

	/**
	 * Guards against starting a second worker thread; calling it again has no effect.
	 */
	public void start3()
	{
		if(!started)
		{
			new Thread(this).start();
			started = true;
		}
	}
	
	protected void openInApp()
	{
		// The listener must be an Activity here, because the upload needs it and must start on its
		// UI thread.
		assert listener instanceof Activity;
		Activity activity = (Activity) listener;
		
		try
		{
			// A document with pending recovery data is refused by throwing, which routes to
			// finish(true).
			if (DocumentRecoveryManager.hasRecoveryFor(activity, uri))
				throw new IOException(activity.getString(AppResources.AppStrings.file_has_recovery_error));
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AccountFileHelper.uploadFile(activity, uri, PdfExportTask.this, tempFile, true);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish(true);
		}
	}
}
