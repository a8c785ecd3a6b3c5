/*
 * Base for decrypters that supply a decrypted InputStream and its size; subclasses reach the
 * document object set by load or setDocument through getDocument.
 */
package com.fenlerel.office.OOXML.crypt;

import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.k;

public abstract class OOXMLDecrypter implements Serializable {
    private static final long serialVersionUID = 6719879939486525405L;

    /**
     * Transient, so it is not serialized and stays null after deserialization until load or
     * setDocument runs again.
     */
    private transient org.apache.poi.poifs.filesystem.b _document;

    public abstract InputStream getInputStream() throws IOException;

    public abstract long size();

    public void load(final RandomAccessFile raf)
    {
        try
        {
            setDocument(new k(raf).sY());
        }
        catch (final POIFSException e)
        {
            throw new FileCorruptedException(e);
        }
    }

    public void setDocument(final org.apache.poi.poifs.filesystem.b document)
    {
        _document = document;
    }

    protected org.apache.poi.poifs.filesystem.b getDocument()
    {
        return _document;
    }
}
