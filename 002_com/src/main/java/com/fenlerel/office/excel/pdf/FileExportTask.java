package com.fenlerel.office.excel.pdf;

import android.app.Activity;
import android.net.Uri;

import com.fenlerel.TempFiles;
import com.fenlerel.mediastore.MediaStoreUpdater;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.AppUris;
import com.fenlerel.office.DocumentRecoveryManager;
import com.fenlerel.office.ExportCallback;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.pdfExport.PdfWriter;
import com.fenlerel.office.recentFiles.RecentFilesList;
import com.fenlerel.office.search.EnumerateFilesService;
import com.fenlerel.office.ui.DocumentInfo;
import com.fenlerel.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class FileExportTask implements Runnable,ExportCallback
{

    private Uri uri;
    /**
     * Built from the URI's path only; the direct copy in run writes here, and addToRecents derives
     * the recent-file entry from it.
     */
    protected File targetFile;

    /**
     * Holds the rendered PDF between run and finish; deleteTempFile nulls it so repeated deletion
     * is harmless.
     */
    private File tempFile;
    
    /**
     * Weak so a running export does not keep the viewer alive; getViewer returns null once it is
     * collected.
     */
    private WeakReference<ExcelViewer> _excelRef = null;

    protected ExcelViewer getViewer()
    {
        return _excelRef == null ? null : _excelRef.get();
    }
    
    protected void writeContent(PdfWriter writer)
    {
        new PdfCanvas(writer);

        writer.beginDocument();
        // Passes null for the page ranges, where PdfExportTask passes the print ranges.
        getViewer().writePdf(writer, null);
        writer.endDocument();
    }

    /**
     * Callbacks are invoked on the UI thread of the activity it returns; a null activity
     * suppresses them.
     */
    public interface FileExportListener
    {
        void onFinished(boolean error);
        
        void onProgress(int progress);

        Activity getActivity();

    }
    
    public FileExportTask(ExcelViewer viewer,
            Uri uri,
            FileExportListener listener)
    {
        this.uri = uri;
        this.targetFile = new File(uri.getPath());
        this.listener = listener;
        _excelRef = new WeakReference<ExcelViewer>(viewer);
    }
    

    /**
     * Volatile because cancel may clear it from another thread while run checks it between steps;
     * null means cancelled.
     */
    protected volatile FileExportListener listener = null;
    
    /**
     * Set only after Thread.start returns, so a failed start leaves the task startable again.
     */
    private boolean started = false;
    
    protected int progress = 0;
    
    public void start3()
    {
        if (!started)
        {
            try
            {
                Thread thread = new Thread(this);
                thread.start();
                started = true;
            }
            catch (Throwable e)
            {

            }
        }
    }
    
    
    public void updateProgress(int p)
    {
        if (listener != null)
        {
            Activity activity = listener.getActivity();
            if (activity != null)
            {
                // Stored in the field and read when the posted runnable runs, so a burst of
                // updates reports the latest value.
                progress = p;
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // Rechecked on the UI thread because cancel may have cleared the
                            // listener after posting.
                            if (listener != null)
                                listener.onProgress(progress);
                        }
                        catch (Throwable e)
                        {

                        }
                    }
                });
            }
        }
    }
    
    private void notifyFinished(final boolean error)
    {
        if (listener != null)
        {
            Activity activity = listener.getActivity();
            if (activity != null)
            {
                activity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        if (listener != null)
                        {
                            try
                            {
                                listener.onFinished(error);
                            }
                            catch (Throwable e)
                            {
                                
                            }
                        }
                    }
                });
            }
        }
    }
    
    public void cancel()
    {
        // Posted callbacks and run's later checks see null, so no further notifications go out and
        // run discards its temp file.
        listener = null;
    }
    
    
    private void deleteTempFile()
    {
        if (tempFile != null)
        {
            tempFile.delete();
            tempFile = null;
        }
    }

    @Override
    public void run()
    {
        PdfWriter writer = null;
        if (listener != null)
        {
            try 
            {
                // A failure here or while writing reports an error and returns before any copy or
                // save.
                tempFile = TempFiles.createTempFile(listener.getActivity(), "content", ".pdf");
                writer = new PdfWriter(tempFile);
                writeContent(writer);
            } 
            catch (Throwable e) 
            {
                e.printStackTrace();
                finish(true);
                return;
            }
            finally
            {
                if (writer != null)
                    writer.close();
                // Checked after the writer closes: a cancel during writing deletes the output and
                // skips delivery.
                if (listener == null)
                {
                    deleteTempFile();
                    return;
                }
            }
            // local targets get the temp file copied over, others go through openDocument()
            if (uri.toString().startsWith("file://"))
            {
                boolean error = false;
                try
                {
                    FileUtils.copyFile(tempFile, targetFile);
                    MediaStoreUpdater.scanFile(targetFile.getAbsolutePath(), 
                            _excelRef.get().getActivity());
                }
                catch (Throwable e)
                {
                    e.printStackTrace();
                    error = true;
                }
                finish(error);
            }
            else
            {
                openDocument();
            }
        }
    }

    protected void openDocument()
    {
        try
        {
            if (listener != null)
            {
                final Activity activity = listener.getActivity();
                // Refuses to overwrite a document that is currently open, reporting an error
                // through finish instead.
                if (DocumentRecoveryManager.isDocumentOpen(activity, this.uri))
                    throw new IOException(activity.getString(AppResources.string.file_already_open_error));
                activity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // Passes this task as the ExportCallback; addToRecents, onFailed and
                            // onError each end in finish, which deletes tempFile.
                            AppUris
                                .saveFile(
                                        listener.getActivity(),
                                        uri,
                                        FileExportTask.this,
                                        tempFile, true);
                        }
                        catch (Throwable e)
                        {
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
    
    @Override
    public void addToRecents(String mimeType)
    {
        if (listener != null)
        {
            try
            {
                // The entry is built from targetFile rather than uri, so the name and directory
                // come from the URI path.
                Uri uri = Uri.fromFile(targetFile);
                DocumentInfo docInfo = new DocumentInfo(uri);
                String dirUri = AppUris.uriToString(docInfo._dirUri);
                Activity activity = listener.getActivity();
                String fileName = docInfo._name + docInfo._extension;
                RecentFilesList.addRecentFile(activity, fileName, mimeType);
                long timestamp = System.currentTimeMillis();
                EnumerateFilesService.addFile(
                        activity,
                        fileName,
                        dirUri,
                        FileUtils.getMimeType(docInfo._extension.substring(1)),
                        timestamp,
                        dirUri, 
                        timestamp, false);
            }
            catch (Throwable e)
            {
                
            }
        }
        // Runs even if recording the recent file failed, so a successful save is never reported as
        // an error.
        finish(false);
    }

    @Override
    public void onFailed()
    {
        finish(true);
    }

    @Override
    public void onError(Throwable t)
    {
        finish(true);
    }

    /**
     * Deletes the temp file first, then posts the result; any exception is only logged so callers
     * are never interrupted.
     */
    private void finish(boolean error)
    {
        try
        {
            deleteTempFile();
            notifyFinished(error);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

}
