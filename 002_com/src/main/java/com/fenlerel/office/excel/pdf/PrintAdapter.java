/*
 * Bridges Android printing to the app's PDF writing. Layout always reports one fixed document
 * info; each onWrite wraps the framework's descriptor and result callback in a WriteTask, records
 * it in writeTasks and hands the stream, page spans and task to PrintCallback.startWriting. The
 * writer later ends the task through finish or cancel, and whichever comes first is the only one
 * reported to the framework. onFinish and cancelAll cancel tasks still pending.
 */
package com.fenlerel.office.excel.pdf;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import java.util.LinkedList;
import java.util.List;

public class PrintAdapter extends PrintDocumentAdapter
{
    
    public interface PrintCallback
    {
        void onPrintCancelled();

        void onPrintStarted();

        void onPrintFinished();

        /**
         * The framework's write callback is answered only when the given task's finish or cancel
         * is called.
         */
        void startWriting(ParcelFileDescriptor.AutoCloseOutputStream output,
                PageSpan[] ranges, Cancellable task);
    }

    public interface Cancellable
    {
        public void cancel();
        public void finish(boolean error);
    }

    private String _name;

    private PrintCallback callback;

    /**
     * Every add, remove and clear synchronizes on the list itself.
     */
    private List<Cancellable> writeTasks = new LinkedList<Cancellable>();
    
    public PrintAdapter(String name, PrintCallback callback)
    {
        _name = name;
        this.callback = callback;
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder(_name);
        builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);
        // Page count left unknown so it is taken from the written document; onLayout reports this
        // same info every time.
        builder.setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN);
        info = builder.build();
    }

    PrintDocumentInfo info = null;
    
    @TargetApi(19)
    @Override
    public void onLayout(PrintAttributes oldAttributes,
            PrintAttributes newAttributes, CancellationSignal cancellationSignal,
            LayoutResultCallback callback, Bundle extras)
    {
        // false tells the framework the content did not change with the new attributes.
        callback.onLayoutFinished(info, false);
    }

    class WriteTask implements
        CancellationSignal.OnCancelListener,
        Cancellable
    {
        
        private WriteResultCallback resultCallback;

        /**
         * Set under the task's own monitor by whichever of finish or cancel runs first; the other
         * then returns at once.
         */
        private boolean done;

        private PageRange[] ranges;

        private ParcelFileDescriptor.AutoCloseOutputStream output;
        
        /**
         * Nulling the stream afterwards makes repeated calls harmless; close errors are ignored.
         */
        protected void close()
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
            // The framework's cancellation: reports onWriteCancelled unless the writer already
            // finished, then drops the task from the list.
            cancel();
            synchronized (writeTasks)
            {
                writeTasks.remove(this);
            }
        }

        @Override
        public void finish(boolean error)
        {
            synchronized (this)
            {
                if (done)
                {
                    return;
                }
                done = true;
            }
            close();
            // Success reports back the same ranges the framework requested.
            if (error)
            {
                resultCallback.onWriteFailed("");
            }
            else
            {
                resultCallback.onWriteFinished(ranges);
            }
            synchronized (writeTasks)
            {
                writeTasks.remove(this);
            }
        }

        @Override
        public void cancel()
        {
            synchronized (this)
            {
                if (done)
                {
                    return;
                }
                done = true;
            }
            close();
            if (resultCallback != null)
            {
                resultCallback.onWriteCancelled();
            }
        }
    }

    @Override
    public void onWrite(PageRange[] ranges, ParcelFileDescriptor output,
            CancellationSignal cancellationSignal, WriteResultCallback callback)
    {
        WriteTask writeTask = new WriteTask();
        writeTask.resultCallback = callback;
        writeTask.done = false;
        writeTask.ranges = ranges;
        cancellationSignal.setOnCancelListener(writeTask);
        // AutoCloseOutputStream closes the descriptor when the stream is closed, which
        // WriteTask.close does.
        writeTask.output = new ParcelFileDescriptor.AutoCloseOutputStream(output);
        synchronized (writeTasks)
        {
            writeTasks.add(writeTask);
        }
        // Each PageRange is wrapped rather than copied; a null ranges array stays null for the
        // writer.
        PageSpan[] pageSpans = null;
        if (writeTask.ranges != null)
        {
            pageSpans = new PageSpan[writeTask.ranges.length];
            for (int i = 0, len = pageSpans.length; i < len; i++)
            {
                final PageRange range = writeTask.ranges[i];
                pageSpans[i] = new PageRangeSpan(range);
            }
        }
        this.callback.startWriting(writeTask.output, pageSpans, writeTask);
    }

    @Override
    public void onFinish()
    {
        super.onFinish();
        // Tasks still listed when printing ends are cancelled, which also fires onPrintCancelled
        // before onPrintFinished.
        if (!writeTasks.isEmpty())
        {
            cancelAll();
        }
        callback.onPrintFinished();
    }

    /**
     * Cancels every pending task, which reports onWriteCancelled for those not yet done, and
     * always notifies onPrintCancelled even when the list was empty.
     */
    public void cancelAll()
    {
        synchronized(writeTasks)
        {
            for (Cancellable task : writeTasks)
            {
                task.cancel();
            }
            writeTasks.clear();
        }
        callback.onPrintCancelled();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        callback.onPrintStarted();
    }

}
