package com.fenlerel.office.word.convert;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.DocumentElements;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.RecoveryListener;
import com.fenlerel.tempFiles.TempFileManager;
import com.fenlerel.tempFiles.TempFilesManagerDeadException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

import org.xml.sax.SAXException;

/**
 * Only _encrypted and _graphicsCanNotBeLoaded survive serialization; the file, document, listener
 * and temp files are transient.
 */
public abstract class ImporterBase implements Importer, Serializable, Runnable
{
    private static final long serialVersionUID = 3646484490267571133L;

    protected transient File sourceFile;
    protected transient DocumentElements _document;
    protected transient RecoveryListener listener;
    protected transient TempFileManager tempFiles = null;

    private transient boolean canceled;
    protected boolean _encrypted;
    public boolean _graphicsCanNotBeLoaded;

    @Override
    public synchronized void cancel()
    {
        // The flag is set before close() so that a concurrent import polling checkCanceled stops
        // even if close() fails.
        canceled = true;
        try
        {
            close();
        }
        catch(IOException ioe)
        {
            ioe.printStackTrace();
        }
    }

    @Override
    public void startImport(TempFileManager tempFiles, DocumentElements doc, RecoveryListener listener)
    {
        // Requires reopen, prepareImport or detectFormat to have set sourceFile first. It also
        // requires that startImport has not been called before. The import then runs on its own
        // low-priority thread.
        assert (sourceFile != null && _document == null && this.listener == null);
        assert (doc != null && listener != null);
        _document = doc;
        this.listener = listener;
        this.tempFiles = tempFiles;
        Thread importer = new Thread(this);
        importer.setPriority(3);
        importer.start();
    }

    @Override
    public void reopen(File file, DocumentModel doc) throws IOException
    {
        assert (file != null && doc != null);
        sourceFile = file;
        tempFiles = doc.getTempFiles();
    }

    @Override
    public void prepareImport(File file, DocumentModel doc)
    {
        assert (file != null && doc != null);
        sourceFile = file;
        _encrypted = (doc.getPassword() != null);
    }

    @Override
    public void run()
    {
        try
        {
            // onDocumentReady is reported only after importDocument returns normally.
            importDocument();
            if (listener != null)
                listener.onDocumentReady();
        }
        catch (Throwable t)
        {
            if (DebugFlags.DEBUG)
                t.printStackTrace();
            Throwable th = t;
            if (listener != null)
            {
                // SAX wrappers are unwrapped so that a cancellation thrown inside a parser is
                // still recognised as one.
                while (th instanceof SAXException && th.getCause() != null)
                    th = th.getCause();


                // Cancellation ends with onDocumentLoadCancelled rather than an error report.
                if (th instanceof OOXMLCanceledException || th instanceof ImportCanceledException || th instanceof TempFilesManagerDeadException)
                    listener.onDocumentLoadCancelled();
                else
                    listener.onLoadError(th);
            }
        }
        try
        {
            // Always runs after success or failure. Dropping the listener turns later progress
            // reports into no-ops.
            dispose();
        }
        catch(Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
        }
    }

    protected abstract void importDocument() throws Exception;

    @Override
    public abstract int getImportType();

    /**
     * Whether the document is shown in page layout once read; plain and flowing text is not.
     */
    protected boolean needsPageLayout()
    {
        return true;
    }

    public synchronized void checkCanceled()
    {
        if (canceled)
            throw new ImportCanceledException();
    }

    /**
     * Progress in thousandths.
     */
    public void setProgress(int progress)
    {
        if (listener != null)
            listener.onProgressChanged(progress);
    }

    public synchronized boolean isCanceled()
    {
        return canceled;
    }

    public void dispose() throws IOException
    {
        _document = null;
        listener = null;
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public final boolean detectFormat(File in)
    {
        // sourceFile is assigned before detectEncryption so the subclass check can read it.
        assert (sourceFile == null && in != null);
        sourceFile = in;
        try
        {
            _encrypted = detectEncryption();
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return _encrypted;
    }

    /**
     * Tells whether sourceFile is encrypted; a format that has no encryption keeps false.
     */
    protected boolean detectEncryption() throws IOException
    {
        return false;
    }
}
