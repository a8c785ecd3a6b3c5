/*
 * Writes the viewer's workbook as PDF into a print output stream on a background thread, limited
 * to the requested page spans. start2 launches run, which wraps the stream in a PdfWriter, writes,
 * closes, and then reports success or failure to the listener on its activity's UI thread.
 */
package com.fenlerel.office.excel.pdf;

import android.app.Activity;
import android.os.ParcelFileDescriptor;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.pdfExport.PdfWriter;

import java.lang.ref.WeakReference;

public class PdfExportTask implements Runnable
{
    private WeakReference<ExcelViewer> _excelRef = null;
    
    /**
     * Destination stream; run builds the PdfWriter on it and closes the writer when done.
     */
    protected ParcelFileDescriptor.AutoCloseOutputStream output;
    
    /**
     * Checked once at the start of run; a null listener skips the export entirely.
     */
    protected volatile ExportListener listener = null;
    
    private boolean started = false;
    
    protected int progress = 0;
    
    /**
     * Forwarded unchanged to the viewer's writePdf; may be null.
     */
    private PageSpan[] ranges = null;

    protected ExcelViewer getViewer()
    {
        return _excelRef == null ? null : _excelRef.get();
    }
    
    protected void writeContent(PdfWriter writer)
    {
        writer.beginDocument();
        getViewer().writePdf(writer, ranges);
        writer.endDocument();
    }
    
    public PdfExportTask(ExcelViewer viewer,
            ParcelFileDescriptor.AutoCloseOutputStream output,
            ExportListener listener, PageSpan[] ranges)
    {
        this.output = output;
        this.listener = listener;
        _excelRef = new WeakReference<ExcelViewer>(viewer);
        this.ranges = ranges;
    }

    public interface ExportListener
    {
        void onFinished(boolean error);

        Activity getActivity();
    }

    /**
     * Starts the worker once; started is set only after Thread.start succeeds, so a failed start
     * can be retried.
     */
    public void start2()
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

    @Override
    public void run()
    {
        PdfWriter writer = null;
        if (listener != null)
        {
            // Starts as true and is cleared only after writeContent returns, so any throwable
            // reports failure.
            boolean error = true;
            try
            {
                writer = new PdfWriter(output);
                writeContent(writer);
                error = false;
            }
            catch (Throwable e)
            {
                e.printStackTrace();
            }
            finally
            {
                if (writer != null)
                {
                    writer.close();
                }
                // finish runs in finally, so the listener hears once per run whether writing
                // succeeded or not, provided it has an activity.
                finish(error);
            }
        }
    }

    private void finish(boolean error)
    {
        try
        {
            notifyFinished(error);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }
}
