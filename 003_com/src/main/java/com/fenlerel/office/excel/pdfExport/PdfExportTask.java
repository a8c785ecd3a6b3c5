package com.fenlerel.office.excel.pdfExport;

import android.app.Activity;
import android.net.Uri;

import com.fenlerel.TempFiles;
import com.fenlerel.office.AccountFileHelper;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.filesList.LocalFileItem;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.recentFiles.RecentFilesClient;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class PdfExportTask implements ExportCallback, Runnable
{
	/// referenced Excel viewer
	private WeakReference<ExcelViewer> _excelRef = null;
	/// listener for various events
	public interface Listener
	{
		void onFinished(boolean failed);
		void onProgress(int progress);
		Activity getActivity();
	}
	
	private Uri uri;
	protected File sourceFile;
    /**
     * Cleared by cancel on one thread and read by the worker and the posted UI runnables; volatile
     * so each thread sees the latest value.
     */
    protected volatile Listener listener = null;
    private File tempFile;
    
    /**
     * Set only after Thread.start returns, so a failed start leaves start2 able to try again.
     */
    private boolean started = false;

    
    /**
     * The posted runnable reads this field when it runs, so it reports the newest value stored
     * rather than the one current at posting time.
     */
    protected int progress = 0;
	public PdfExportTask(ExcelViewer excel, Uri uri2, Listener listener2)
	{
		uri = uri2;
		sourceFile = new File(uri2.getPath());
		listener = listener2;
		// Held weakly, so getExcelViewer can return null; writeDocument then throws inside run's
		// try, which ends in finish(true).
		_excelRef = new WeakReference<ExcelViewer>(excel);

	}
	
	private void notifyOnUiThread(boolean failed)
    {
        if(null != listener)
        {
            Activity act = listener.getActivity();
            if (null != act)
            {
                act.runOnUiThread(
                    new Runnable()
                    {
						@Override
						public void run()
						{
	                        // Checked again here because cancel may clear the listener between
	                        // posting and running; anything thrown by onFinished is swallowed.
	                        if(null != listener)
	                        { 
								try{ 
									listener.onFinished(failed);
								}catch(Throwable exc){};
	                        }	                            
						}
                    });
            }
        }
    }
	
	/**
	 * Common end of an export: the temp PDF is removed first, then success or failure is reported;
	 * any throwable here is only printed.
	 */
	private void finish(boolean failed)
	{
		try
		{
			deleteTempFile(); 
			notifyOnUiThread(failed);
		}
		catch (Throwable e)
		{
			e.printStackTrace();
		}
	}

	private void deleteTempFile() 
	{
		if (tempFile != null)
		{
			tempFile.delete();
			// Nulling the field makes a second call a no-op, as when run's finally block deletes
			// again after the catch has already called finish.
			tempFile = null;
		}
	}
	
	protected void writeDocument(PdfWriter pdfDocument)
	{
        new PdfCanvas(pdfDocument);
		
		// The order is fixed: beginDocument before the viewer emits pages through exportPdf, and
		// endDocument after.
		pdfDocument.beginDocument();
		{
			getExcelViewer().exportPdf(pdfDocument);
		}
        pdfDocument.endDocument();
	}

	public void cancel()
	{
		// Only the listener is detached; the worker keeps writing, but run then skips the copy or
		// upload and just deletes the temp file.
		listener = null;
    }

	public void reportProgress(int progressParam) 
	{
        if(null != listener)
        {
            Activity act = listener.getActivity();
            if (null != act)
            {
            	progress = progressParam;
            	
                act.runOnUiThread(new Runnable()
                {
					@Override
					public void run()
					{
						try{ 
	                        if(null != listener)
	                        { 
	                            listener.onProgress(progress);
	                        }
						}catch(Throwable e){}
	                }});
            }
        }
	}

	@Override
	public void onExported(String recentPath)
	{
        if(null != listener)
        {
        	try{
	    		// Records the exported document in recent files and the file index under its
	    		// source name and folder, timestamped now; failures here are ignored and the
	    		// export still counts as a success.
	    		Uri sourceUri = Uri.fromFile(sourceFile);
	            DocumentInfo docInfo = new DocumentInfo(sourceUri);
	            String path = AccountFileHelper.getAccountPathFromString(docInfo._dirUri);
	            String biStr = docInfo._name + docInfo._extension;
	            
	            Activity activity = listener.getActivity();
	            
	            RecentFilesClient.sendAddRecent(activity, biStr, recentPath);
	                         
	            long t = System.currentTimeMillis();
	            // substring(1) drops the extension's first character; an empty extension throws
	            // here, and the catch swallows it.
	            EnumerateFilesService.addFile(activity, biStr, path, LocalFileItem.getSmallIconForExtension(docInfo._extension.substring(1)), t, path, t, false);
	    	}
	    	catch(Throwable e){}
        }        
        finish(false);
		
	}

	@Override
	public void onError(Throwable exception)
	{
		// Upload errors and cancellation (onCancelled) are both reported as a failed export.
		finish(true);
	}

	@Override
	public void run()
	{
		PdfWriter pdfWriter = null;
        if(null != listener)
        {
        	boolean written = false;
			try
			{
				// Stored in the field so that finish and the finally block can delete it.
				tempFile = TempFiles.createTempFile(listener.getActivity(), "content", ".pdf");
				pdfWriter = new PdfWriter(tempFile);
				writeDocument(pdfWriter);
				written = true;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				// A write error finishes as a failure at once; the finally block still closes the
				// writer.
				finish(true);
			}
			finally
			{
				if (pdfWriter != null) 
				{
					// The writer is closed before the temp file is copied or uploaded.
					pdfWriter.close();
		            if(written && null != listener)
		            {
	                    boolean isNetworkDoc = uri.toString().startsWith("file://") == false;
	    			    //if the document is not a local file upload the result to remote
	                    if(isNetworkDoc)
	                    {
	                        openResult();
	                    }
	                    else
	                    {
	                        boolean exception = false;
	                        try
	                        {
	                            // A local export overwrites the source path with the PDF; an
	                            // IOException turns into finish(true).
	                            FileUtils.copyFile(tempFile, sourceFile);
	                        }
	                        catch (IOException e)
	                        {
	                            e.printStackTrace();
	                            exception = true;
	                        }
	                        finish(exception);
	                    }
		            }
		            else
		            {
		            	// failed or cancelled during the write: the PDF is not used
		            	deleteTempFile();
		            }
				}
			}
        }        
	}

	@Override
	public void onCancelled()
	{
		finish(true);		
	}

    /**
     * Gets the Excel viewer/editor.
     * 
     * @return The Excel viewer/editor.
     */
    protected ExcelViewer getExcelViewer()
    {
        return _excelRef == null ? null : _excelRef.get();
    }

    public void start2() 
	{
    	if (!started)
    	{
			try{
				new Thread(this).start();
				started = true;
			}catch (Throwable e) {
			}
    	}		
	}
	
    protected void openResult()
    {
    	try
		{
            if (null != listener)
            {
                Activity act = listener.getActivity();
                
                // A document with recovery data is not uploaded: the IOException carries the
                // localized message and reaches the outer catch, which finishes as a failure.
                if (DocumentRecoveryManager.hasRecoveryFor(act, uri))
                {
                    final String msg = act.getString(AppResources.string.file_in_recovery_error);
                    throw new IOException(msg);
                }
                
                act.runOnUiThread(
                		new Runnable()
                		{
							@Override
							public void run() 
                            {
							    try {
		                            // This task is passed as the callback whose onExported,
		                            // onError and onCancelled end the export; a throw from the
		                            // call itself finishes as a failure.
		                            AccountFileHelper.uploadFile(listener.getActivity(), uri, PdfExportTask.this, tempFile, true);
							    } catch (Throwable e) {
							        finish(true);
							    }
							}
                		});                
            }
		}
		catch (Exception e)
		{
			e.printStackTrace();
			finish(true);
		}        
    }
}
