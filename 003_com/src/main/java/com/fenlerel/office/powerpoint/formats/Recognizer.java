/*
 * Works out a presentation's format from the file's bytes; detectByPath ignores its name argument.
 * detect first tries to read the file as a POIFS compound document. Inside one, detectEncrypted
 * reports a password-protected PPTX unless the call with "EncryptedPackage" throws
 * POIFSFileNotFoundException, and detectLegacy then decides between PPT and password-protected
 * PPT. If that gives UNKNOWN, the first four bytes are compared with the ZIP signature, which
 * means PPTX.
 */
package com.fenlerel.office.powerpoint.formats;

import com.fenlerel.office.util.DebugFlags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.k;

public class Recognizer {
    public static enum Format {
        UNKNOWN,
        PPT, PASSWORD_PROTECTED_PPT,
        PPTX, PASSWORD_PROTECTED_PPTX;
    }

    /**
     * Any exception while parsing becomes UNKNOWN, so detect can go on to the zip check. Only a
     * missing file escapes, as FileNotFoundException from the RandomAccessFile constructor.
     */
    private static Format detectPoifsFile(File file)
            throws FileNotFoundException {
        RandomAccessFile raf = null;
        Format format;
        try {
            raf = new RandomAccessFile(file, "r");

            try {
                k poiFS = new k(raf);
                format = detectPoifs(poiFS);
            } catch (Exception e) {
                format = Format.UNKNOWN;
            }

            return format;
        } finally {
            if (null != raf)
                try {
                    raf.close();
                } catch (IOException e) {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }

        }
    }

    private static Format detectZipSignature(File file)
            throws IOException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // Bytes are combined little-endian. On a file shorter than four bytes, read returns
            // -1, which sets the high bits of sign, so it can never match and the result is
            // UNKNOWN.
            int sign = fis.read() << 0 | fis.read() << 8 | fis.read() << 16 | fis.read() << 24;
            // ZIP local file header signature "PK\3\4"
            return sign == 67324752 ? Format.PPTX : Format.UNKNOWN;
        } finally {
            if (null != fis)
                try {
                    fis.close();
                } catch (IOException e) {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }

        }
    }

    public static Format detect(File file)
            throws IOException {
        Format fmt = detectPoifsFile(file);
        if (fmt != Format.UNKNOWN)
            return fmt;
        fmt = detectZipSignature(file);
        if (fmt != Format.UNKNOWN)
            return fmt;
        return Format.UNKNOWN;
    }

    private static Format detectPoifs(k poiFS)
            throws IOException {
        b dir = poiFS.sY();
        Format fmt = detectEncrypted(dir);
        if (fmt != Format.UNKNOWN)
            return fmt;
        fmt = detectLegacy(dir);
        if (fmt != Format.UNKNOWN)
            return fmt;
        return Format.UNKNOWN;
    }

    public static Format detectByPath(String name, String path)
            throws IOException {
        return detect(new File(path));
    }

    /**
     * The result depends only on whether nt throws POIFSFileNotFoundException; a normal return
     * means PASSWORD_PROTECTED_PPTX.
     */
    private static Format detectEncrypted(b dir) {
        try {
            dir.nt("EncryptedPackage");
            return Format.PASSWORD_PROTECTED_PPTX;
        } catch (POIFSFileNotFoundException e) {
            return Format.UNKNOWN;
        }
    }

    /**
     * A POIFSException maps to UNKNOWN. Other IOExceptions propagate, but detectPoifsFile catches
     * them too, so through detect they also become UNKNOWN.
     */
    private static Format detectLegacy(b dir)
            throws IOException {
        try {
            boolean isEncrypted = org.apache.poi.hslf.EncryptedSlideShow.checkIfEncrypted(dir);
            if (isEncrypted)
                return Format.PASSWORD_PROTECTED_PPT;
            return Format.PPT;
        } catch (POIFSException e) {
        }
        return Format.UNKNOWN;
    }
}
