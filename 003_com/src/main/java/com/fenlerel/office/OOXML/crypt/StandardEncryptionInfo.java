/*
 * Parses the standard-encryption part of the "EncryptionInfo" stream, which must be read in order:
 * a flags value, then an EncryptionHeader, then an EncryptionVerifier. Both flag values must pass
 * validateFlags. The header's algorithm id must be one of the three AES ids, its key size must
 * match that id, and its hash id must be SHA-1. Any failed check throws FileCorruptedException.
 * createDecrypter passes this object, with the password and progress listener, to
 * StandardOOXMLDecrypter.
 */
package com.fenlerel.office.OOXML.crypt;

import com.fenlerel.office.crypto.EncryptionHeader;
import com.fenlerel.office.crypto.EncryptionVerifier;
import com.fenlerel.office.exceptions.FileCorruptedException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.util.LittleEndian;

public class StandardEncryptionInfo extends EncryptionInfo {

    public StandardEncryptionInfo(InputStream infoStream, b directory) throws IOException {
        super (directory);
        int i;
        validateFlags (LittleEndian.s (infoStream));
        encryptionHeader = new EncryptionHeader (infoStream);
        validateFlags (encryptionHeader.getFlags ());
        switch (encryptionHeader.getAlgId ()) {
        case 0x660e: // AES-128
            i = 128;
            break;

        case 0x660f: // AES-192
            i = 192;
            break;

        case 0x6610: // AES-256
            i = 256;
            break;

        default:
            throw new FileCorruptedException ();
        }
        // For example, id 0x660f sets i to 192, so a header claiming a 128-bit key is rejected.
        if (encryptionHeader.getKeySize () != i)
            throw new FileCorruptedException ();
        // SHA-1
        if (encryptionHeader.getAlgIdHash () != 0x8004)
            throw new FileCorruptedException ();
        // EncryptingOutputStream writes a 32-byte encrypted verifier hash, the same count passed
        // here.
        encryptionVerifier = new EncryptionVerifier (infoStream, 32);
    }

    protected static void validateFlags (int flags)
    {
        // The mask ignores bit 0, so 0x24 and 0x25 pass, while 0x20 or 0x34 throw.
        if ((flags & 0xfffffffe) != 0x24)
            throw new FileCorruptedException ();
        else
            return;
    }

    @Override
    public OOXMLDecrypter createDecrypter (String password, ProgressListener2 progress)
            throws IOException
    {
        return new StandardOOXMLDecrypter (this, password, progress);
    }

    @Override
    public boolean isStandardEncryption ()
    {
        return true;
    }

    EncryptionHeader getEncryptionHeader () {
        return encryptionHeader;
    }

    EncryptionVerifier getEncryptionVerifier () {
        return encryptionVerifier;
    }

    private EncryptionHeader encryptionHeader;
    private EncryptionVerifier encryptionVerifier;
}
