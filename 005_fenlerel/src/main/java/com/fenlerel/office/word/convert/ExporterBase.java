package com.fenlerel.office.word.convert;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;
import java.io.IOException;

/**
 * Base class for Word document exporters: export runs exportDocument on a new thread and reports
 * the end, a cancel or an error to the listener.
 */
public abstract class ExporterBase implements Exporter, Runnable
{
    protected DocumentModel _wordDocument;
    protected File outputFile;
    protected TempFileManager tempFiles;
    protected boolean canceled;
    protected RecoveryListener listener;
    /**
     * The converter the document held when the export started.
     */
    protected Converter importer;

    /**
     * Must not already be started. The export runs on a new thread at default priority.
     */
    @Override
    public void export(File file, DocumentModel document, TempFileManager tempFiles, Converter converter, RecoveryListener listener)
    {
        assert (outputFile == null && _wordDocument == null && this.listener == null);
        assert (file != null && document != null && listener != null);
        outputFile = file;
        _wordDocument = document;
        this.listener = listener;
        this.importer = converter;
        this.tempFiles = tempFiles;
        Thread exporter = new Thread(this);
        exporter.start();
    }

    @Override
    public void run()
    {
        try
        {
            // onDocumentReady is reported only after exportDocument returns normally;
            // cancellation ends with onDocumentLoadCancelled.
            exportDocument();
            if (listener != null)
                listener.onDocumentReady();
        }
        catch (Throwable t)
        {
            if (DebugFlags.DEBUG)
                t.printStackTrace();
            if (listener != null)
            {
                if (t instanceof OOXMLCanceledException || t instanceof ExportCanceledException)
                    listener.onDocumentLoadCancelled();
                else
                    listener.onLoadError(t);
            }
        }
    }

    protected abstract void exportDocument() throws Exception;

    public synchronized void cancel()
    {
        canceled = true;
    }

    public synchronized void checkCanceled()
    {
        if (canceled)
            throw new ExportCanceledException();
    }

    /**
     * Last progress reported, in thousandths.
     */
    protected int progress;

    /**
     * Progress in thousandths.
     */
    protected void setProgress(int progress)
    {
        this.progress = progress;
        if (listener != null)
            listener.onProgressChanged(progress);
    }

    /**
     * Start of the current progress stage, in thousandths; startProgressStage moves it on.
     */
    private int stageStart;
    private int stageEnd;

    /**
     * Ends the current stage and starts one that runs up to stageEnd (in thousandths).
     */
    protected void startProgressStage(int stageEnd)
    {
        stageStart = this.stageEnd;
        this.stageEnd = stageEnd;
        setProgress(stageStart);
    }

    /**
     * Reports done of total steps of the current stage (all of the export before the first
     * startProgressStage).
     */
    protected void reportProgress(long done, long total)
    {
        int end = stageEnd > stageStart ? stageEnd : 1000;
        if (total > 0)
            setProgress(stageStart + (int) ((end - stageStart) * done / total));
    }

    public synchronized boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Lets go of the file, document and listener.
     */
    @Override
    public void release() throws IOException
    {
        outputFile = null;
        _wordDocument = null;
        importer = null;
        listener = null;
    }
}
