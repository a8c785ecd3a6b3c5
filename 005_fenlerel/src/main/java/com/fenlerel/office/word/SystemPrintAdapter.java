/*
 * Feeds a word-processing document to the Android print framework by exporting its pages to PDF.
 * onLayout puts the editor into page view if needed and reports the page count once the whole
 * document is wrapped, either at once or later from a page listener. onWrite queues a
 * PrintWriteJob holding the output stream, callback and page ranges, then starts the page view's
 * PDF export with this adapter as listener and the job as user data. The export-finished and
 * cancel paths close the job's stream, answer its callback and drop it from pendingWrites.
 * onFinish switches back to the document view when onLayout had left it.
 */
package com.fenlerel.office.word;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Log;

import com.fenlerel.office.R;
import com.fenlerel.office.pdfExport.EmbeddedFont;
import com.fenlerel.office.pdfExport.PdfExportListener;
import com.fenlerel.office.pdfExport.PdfExporter;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.view.pageView.PageView;

import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class SystemPrintAdapter extends PrintDocumentAdapter implements
        CancellationSignal.OnCancelListener,
        PdfExportListener {

    private static String TAG = "SystemPrintAdapter";
    private static boolean DEBUG = DebugFlags.DEBUG;

    protected WordEditor editor;
    protected String _name;
    /**
     * Jobs whose export has started but has not yet finished or been cancelled; changes to it are
     * made while holding the list's own lock.
     */
    private List<PrintWriteJob> pendingWrites = new LinkedList<PrintWriteJob>();
    /**
     * Set when onLayout had to leave the document view; it is cleared only in onFinish, after
     * switching back.
     */
    protected boolean layoutStarted;
    protected PageView pageView;

    public SystemPrintAdapter(WordEditor editor, String name) {
        this.editor = editor;
        this._name = name;
    }

    @Override
    public void onLayout(PrintAttributes printAttributes, PrintAttributes printAttributes1, CancellationSignal cancellationSignal, LayoutResultCallback layoutResultCallback, Bundle bundle) {
        if (DEBUG)
            Log.e(TAG, "onLayout");

        // A cancelled layout ends up in the adapter's onCancel, which cancels every pending write
        // and the running export.
        cancellationSignal.setOnCancelListener(this);

        final PrintDocumentInfo.Builder infoBuilder = new PrintDocumentInfo.Builder(_name);
        infoBuilder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT);

        final WordEditorView editorView = editor.getEditorView();
        boolean switchNeeded = !editorView.isPageViewActive();
        // The OR keeps the flag from an earlier onLayout, which had already made page view active,
        // so a repeated layout does not forget to switch back.
        layoutStarted = layoutStarted || switchNeeded;
        if (switchNeeded)
            editorView.switchToPageView();
        // After the switch above, the document view is the page view, which is what makes this
        // cast hold.
        pageView = (PageView) editorView.documentView;

        // When the document is already fully wrapped, the page count is final and the callback can
        // be answered now; otherwise the answer waits for the page listener.
        if (pageView.getLayoutInfo().isWholeDocumentWrapped()) {
            if (DEBUG)
                Log.e(TAG, "onLayout -> wholeSoneWrapped");

            infoBuilder.setPageCount(pageView.getPageLayout().getPageCount());
            // The false argument tells the framework that the content has not changed.
            layoutResultCallback.onLayoutFinished(infoBuilder.build(), false);
        } else {
            if (DEBUG)
                Log.e(TAG, "onLayout -> not wrapped");
            // The listener answers the layout callback on the first layout change and then removes
            // itself, so later changes do not call the same callback again.
            pageView.setPageListener(new PageView.PageListener() {
                @Override
                public void onLayoutChanged() {
                    if (DEBUG)
                        Log.e(TAG, "onEntireDocumentWrapped()");

                    infoBuilder.setPageCount(pageView.getPageLayout().getPageCount());
                    layoutResultCallback.onLayoutFinished(infoBuilder.build(), false);
                    pageView.setPageListener(null);
                }
            });
        }
    }

    @Override
    public void onWrite(PageRange[] pageRanges, ParcelFileDescriptor parcelFileDescriptor, CancellationSignal cancellationSignal, WriteResultCallback writeResultCallback) {
        if (DEBUG)
            Log.e(TAG, "onWrite");

        PrintWriteJob job = new PrintWriteJob();
        job.writeCallback = writeResultCallback;
        job.pageRanges = pageRanges;
        cancellationSignal.setOnCancelListener(job);
        // The auto-close stream closes the file descriptor when the stream is closed, which is
        // what PrintWriteJob.close relies on.
        job.outputStream = new ParcelFileDescriptor.AutoCloseOutputStream(parcelFileDescriptor);

        synchronized (pendingWrites) {
            pendingWrites.add(job);
        }

        // Setting a listener replaces the one set on the job above, so a cancelled write goes to
        // the adapter's onCancel and ends all pending jobs.
        cancellationSignal.setOnCancelListener(this);
        // The job serves both as the page range source for the export and as the user data handed
        // back to onPdfExportFinished.
        pageView.startPdfExportToStream(job.outputStream, this, job);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DEBUG)
            Log.e(TAG, "SystemPrintAdapter onStart");
    }

    @Override
    public void onFinish() {
        super.onFinish();
        if (layoutStarted) {
            editor.getEditorView().switchToDocumentView();
            layoutStarted = false;
        }
        // Jobs still pending when printing ends are cancelled, which also stops the export.
        if (!pendingWrites.isEmpty()) onCancel();
    }

    /**
     * One onWrite request: its stream, its result callback, and the page ranges, which it exposes
     * to the exporter by index.
     */
    public class PrintWriteJob implements CancellationSignal.OnCancelListener, PdfExporter.PageRangeSource {
        public OutputStream outputStream;
        public WriteResultCallback writeCallback;
        public PageRange[] pageRanges;

        /**
         * Setting the stream to null after closing makes repeat calls do nothing; errors from
         * close are swallowed so the callback is still answered.
         */
        private void close() {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (Throwable e) {
                    // ignore
                }
                outputStream = null;
            }
        }

        @Override
        public void onCancel() {
            if (DEBUG)
                Log.v(TAG, "canceling: " + pageRanges[0].toString());
            close();
            if (writeCallback != null) writeCallback.onWriteCancelled();
            synchronized (pendingWrites) {
                pendingWrites.remove(PrintWriteJob.this);
            }
        }

        @Override
        public int getPageCount() {
            // This is the number of ranges, not of pages; a single range such as 0 to 4 gives 1.
            return pageRanges.length;
        }

        @Override
        public int getPageStart(int index) {
            return pageRanges[index].getStart();
        }

        @Override
        public int getPageEnd(int index) {
            return pageRanges[index].getEnd();
        }

        @Override
        public boolean isAllPages(int index) {
            // The framework's ALL_PAGES marker is a range and is recognised by equality rather
            // than by its bounds.
            return PageRange.ALL_PAGES.equals(pageRanges[index]);
        }
    }

    @Override
    public void onPageExported(int pageNo) {
    }

    @Override
    public void onPdfExportFinished(boolean success, Object userData, Throwable t) {
        if (DEBUG)
            Log.e(TAG, "SystemPrintAdapter onPdfExportFinished");

        // The user data is the job passed to startPdfExportToStream in onWrite.
        PrintWriteJob job = (PrintWriteJob) userData;
        job.close();
        // The flag is true when the export failed, as in the presentation's print adapter.
        if (success) {
            // A font that may not be embedded gets a message naming it, or a generic one when the
            // exception carries no name.
            if (t instanceof EmbeddedFont.FontEmbeddingNotAllowedException) {
                String fontName = ((EmbeddedFont.FontEmbeddingNotAllowedException)t).getFontName();
                if (fontName == null) {
                    job.writeCallback.onWriteFailed(getContext().getString(R.string.printtopdf_toast_failed_embedding_font_unknown_name));
                } else {
                    job.writeCallback.onWriteFailed(getContext().getString(R.string.printtopdf_toast_failed_embedding_font_font_name, fontName));
                }
            } else {
                job.writeCallback.onWriteFailed("");
            }
        } else {
            // The written pages are reported as exactly the ranges that were requested.
            job.writeCallback.onWriteFinished(job.pageRanges);
        }
        synchronized (pendingWrites) {
            pendingWrites.remove(job);
        }
    }

    @Override
    public void runOnUiThread(Runnable runnable) {
        // Export callbacks are run on the UI thread through the editor.
        editor.runOnUiThread(runnable);
    }

    public Context getContext() {
        return editor.getHostActivity();
    }

    @Override
    public void onCancel() {
        if (DEBUG)
            Log.e(TAG, "onCancel");

        synchronized (pendingWrites) {
            // Each job's stream is closed before its callback is cancelled; the list is then
            // cleared under the same lock before the export itself is stopped.
            for (PrintWriteJob job :  pendingWrites) {
                job.close();
                if (job.writeCallback != null)
                    job.writeCallback.onWriteCancelled();
            }
            pendingWrites.clear();
        }
        pageView.cancelExport();
    }
}
