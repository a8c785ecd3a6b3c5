package com.fenlerel.office.word.convert;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.exceptions.ExportCanceledException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelListener;
import com.fenlerel.tempFiles.TempFileManager;

import java.io.File;

/**
 * Base class for Word document exporters.
 */
public abstract class ExporterBase implements ExportHandler, Runnable
{
    protected DocumentModel _wordDocument;
    protected File outputFile;
    protected TempFileManager tempFiles;
    protected boolean canceled;
    protected DocumentModelListener listener;
    protected Converter target;

    /**
     * Must not already be started. The export runs on a new thread at default priority.
     */
    public void start(File download, DocumentModel wd,
                      TempFileManager tempFiles, Converter target, DocumentModelListener listener)
    {
        assert (outputFile == null && _wordDocument == null && this.listener == null && this.target == null);
        assert (download != null && wd != null && listener != null);
        outputFile = download;
        _wordDocument = wd;
        this.listener = listener;
        this.target = target;
        this.tempFiles = tempFiles;
        Thread exporter = new Thread(this);
        exporter.start();
    }

    @Override
    public void run()
    {
        try
        {
            // onStart is reported only after doExport returns normally; cancellation ends with
            // onFinish.
            doExport();
            if (listener != null)
                listener.onStart();
        }
        catch (Throwable t)
        {
            if (DebugFlags.DEBUG)
                t.printStackTrace();
            Throwable th = t;
            if (listener != null)
            {
                if (th instanceof OOXMLCanceledException || th instanceof ExportCanceledException)
                    listener.onFinish();
                else
                    listener.reportError(th);
            }
        }
    }

    protected abstract void doExport();

    public synchronized void throwIfCanceled()
    {
        if (canceled)
            throw new ExportCanceledException();
    }

    public void reportProgress(int progress)
    {
        if (listener != null)
            listener.onProgressEnd(progress);
    }

    public synchronized boolean isCanceled()
    {
        return canceled;
    }

    /**
     * Clears the file, document and target, but keeps the listener and temp files.
     */
    public void reset()
    {
        outputFile = null;
        _wordDocument = null;
        target = null;
    }
}
