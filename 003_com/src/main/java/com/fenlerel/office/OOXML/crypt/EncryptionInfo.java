/*
 * Reads two version numbers from the "EncryptionInfo" entry of the given directory and hands the
 * rest of that stream to the subclass that fits the pair. Minor 2 with major 3 or 4 gives
 * StandardEncryptionInfo, and minor 4 with major 4 gives AgileDecryptionInfo. Any other pair
 * throws UnsupportedCryptographyException. Parsing failures are rethrown as
 * FileCorruptedException. Each subclass keeps the directory for later use and supplies
 * createDecrypter and isStandardEncryption.
 */
package com.fenlerel.office.OOXML.crypt;

import com.fenlerel.office.OOXML.crypt.agile.AgileDecryptionInfo;
import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.exceptions.UnsupportedCryptographyException;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.d;
import org.apache.poi.poifs.filesystem.k;
import org.apache.poi.util.LittleEndian;

public abstract class EncryptionInfo
{
    // Note: Copy and adjust as new encryption types are supported.
    public static EncryptionInfo readInfo (b root)
            throws IOException
    {
        try {
            d infoStream = root.ns ("EncryptionInfo");
            // The same two-byte buffer is reused for both version reads; major comes first in the
            // stream, then minor.
            byte b[] = new byte[2];
            int vmajor = LittleEndian.b (infoStream, b);
            int vminor = LittleEndian.b (infoStream, b);
            EncryptionInfo info = null;
            // The minor version is tested first: major 4 and minor 2 pick standard, 4 and 4 pick
            // agile, and 3 and 4 leave info null.
            switch (vminor) {
            case 2:
                switch (vmajor) {
                case 3:
                    // FALLTHROUGH
                case 4:
                    info = new StandardEncryptionInfo (infoStream, root);
                    break;
                }
                break;

            case 4:
                switch (vmajor) {
                case 4:
                    info = new AgileDecryptionInfo (infoStream, root);
                    break;
                }
                break;
            }
            // Null means no case matched, including a known minor version with an unknown major
            // version.
            if (info == null)
                throw new UnsupportedCryptographyException ();
            return info;
        }
        catch (POIFSException _ex) {
            // Both library failures become FileCorruptedException, so callers only need to tell
            // corrupt input from unsupported encryption.
            throw new FileCorruptedException (_ex);
        }
        catch (LittleEndian.BufferUnderrunException e) {
            throw new FileCorruptedException (e);
        }
    }

    public static EncryptionInfo readFile (RandomAccessFile raf)
            throws IOException
    {
        try {
            k filesys = new k (raf);
            return readInfo (filesys.sY ());
        }
        catch (POIFSException e) {
            throw new FileCorruptedException (e);
        }
    }

    public abstract OOXMLDecrypter createDecrypter (String password, ProgressListener2 progress)
        throws IOException;

    protected EncryptionInfo (b dir)
    {
        directory = dir;
    }

    public abstract boolean isStandardEncryption ();

    protected b getDirectory ()
    {
        return directory;
    }

    private b directory;
}
