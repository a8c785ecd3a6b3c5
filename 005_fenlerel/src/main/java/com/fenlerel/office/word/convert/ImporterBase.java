package com.fenlerel.office.word.convert;

import com.fenlerel.office.OOXML.OOXMLCanceledException;
import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.convert.rtf.BadRTFFormatException;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelHost;
import com.fenlerel.office.word.documentModel.DocumentModelListener;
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

    protected transient File inputFile;
    protected transient DocumentModelHost document;
    protected transient DocumentModelListener listener;
    protected transient TempFileManager tempFiles = null;

    private transient boolean canceled;
    protected boolean _encrypted;
    public boolean _graphicsCanNotBeLoaded;

    @Override
    public synchronized void cancel()
    {
        // The flag is set before close() so that a concurrent import polling throwIfCanceled stops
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
    public void start(TempFileManager tempFiles, DocumentModelHost doc, DocumentModelListener listener)
    {
        // Requires open, prepare or checkEncrypted to have set inputFile first. It also requires
        // that start has not been called before. The import then runs on its own low-priority
        // thread.
        assert (inputFile != null && document == null && this.listener == null);
        assert (doc != null && listener != null);
        document = doc;
        this.listener = listener;
        this.tempFiles = tempFiles;
        Thread importer = new Thread(this);
        importer.setPriority(3);
        importer.start();
    }

    @Override
    public void open(File file, DocumentModel doc)
    {
        assert (inputFile == null);
        assert (file != null && doc != null);
        inputFile = file;
        tempFiles = doc.getTempFiles();
    }

    @Override
    public void prepare(File file, DocumentModel doc)
    {
        assert (file != null && doc != null);
        inputFile = file;
        _encrypted = (doc.getPassword() != null);
    }

    @Override
    public void run()
    {
        try
        {
            // onStart is reported only after doImport returns normally.
            doImport();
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
                // SAX wrappers are unwrapped so that a cancellation thrown inside a parser is
                // still recognised as one.
                while (th instanceof SAXException && th.getCause() != null)
                    th = th.getCause();


                // Cancellation ends with onFinish rather than an error report.
                if (th instanceof OOXMLCanceledException || th instanceof ImportCanceledException || th instanceof TempFilesManagerDeadException)
                    listener.onFinish();
                else
                    listener.reportError(th);
            }
        }
        try
        {
            // Always runs after success or failure. Dropping the listener turns later progress
            // reports into no-ops.
            reset2();
        }
        catch(Exception e)
        {
            if (DebugFlags.DEBUG)
                e.printStackTrace();
        }
    }

    protected abstract void doImport() throws BadRTFFormatException, IOException;

    public synchronized void throwIfCanceled()
    {
        if (canceled)
            throw new ImportCanceledException();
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

    public void reset2() throws IOException
    {
        document = null;
        listener = null;
    }

    @Override
    public void close() throws IOException
    {
    }

    @Override
    public final boolean checkEncrypted(File in)
    {
        // inputFile is assigned before detectEncryption so the subclass check can read it.
        assert (inputFile == null && in != null);
        inputFile = in;
        _encrypted = detectEncryption();
        return _encrypted;
    }

    protected abstract boolean detectEncryption();
}
