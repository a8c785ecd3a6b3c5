package com.fenlerel.office.OOXML.crypt.agile;

import com.fenlerel.office.OOXML.crypt.OOXMLDecrypter;
import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.util.LittleEndian;

/**
 * Decrypter for OOXML packages with agile encryption.  This class
 * consults the document to retrieve the information it needs to decrypt.
 */
public class AgileOOXMLDecrypter extends OOXMLDecrypter {

    private static final long serialVersionUID = -936398668031042869L;

    private XmlEncryptionDescriptor _descriptor;

    private Key _key;

    private long _size;

    /**
     * Parse the encryption descriptors, locate and open the package.
     */
    public AgileOOXMLDecrypter(AgileDecryptionInfo info)
        throws IOException
    {
        setDocument(info.getDirectory());

        _descriptor = info.getDescriptor();
        _key = info.getKey();

        // peek at the decrypted size
        InputStream stream = openEncryptedPackage();
        try {
            _size = LittleEndian.t(stream);
        }
        catch (LittleEndian.BufferUnderrunException e) {
            throw new FileCorruptedException(e);
        }
        try {
            stream.close();
        }
        catch (IOException e) {
        }

        if (_size < 0) {
            throw new FileCorruptedException();
        }
    }

    /**
     * @return  An input stream for the {@code EncryptedPackage}.
     */
    private InputStream openEncryptedPackage() {
        try {
            return getDocument().ns("EncryptedPackage");
        }
        catch (POIFSException e) {
            throw new FileCorruptedException(e);
        }
    }

    @Override  // OOXMLDecrypter
    public InputStream getInputStream()
        throws IOException
    {
        return new EncryptedPackageInputStream(
            openEncryptedPackage(), _descriptor, _key);
    }

    @Override  // OOXMLDecrypter
    public long size() {
        return _size;
    }
}
