/*
 * Determines a presentation file's format from its content alone. detect first tries to read the
 * file as an OLE2 compound file, looking for an EncryptedPackage entry or asking a_2.i whether the
 * document is password protected. If that yields UNKNOWN and the file starts with the ZIP
 * signature, the mimetype entry decides between ODP and, by default, PPTX. Files that pass neither
 * test are UNKNOWN.
 */
package com.fenlerel.office.powerpoint.formats;

import com.fenlerel.office.util.DebugFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.poi.poifs.POIFSException;
import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.b;
import org.apache.poi.poifs.filesystem.k;

public class Recognizer {
    public enum Format {
        UNKNOWN,
        PPT,
        PASSWORD_PROTECTED_PPT, 
        PPTX,
        PASSWORD_PROTECTED_PPTX, 
        ODP,
        PASSWORD_PROTECTED_ODP
    }
    
    /**
     * Any exception while parsing the compound file gives UNKNOWN, but an IOException from opening
     * the file is outside the inner try and reaches the caller.
     */
    private static Format probeOleFormat(File file) throws IOException {
        RandomAccessFile rof = null;
        try {
            rof = new RandomAccessFile(file, "r");
            try {
                return detectOleFormat(new k(rof));
            } catch (Exception e) {
                return Format.UNKNOWN;
            }
        }
        finally {
           if (rof != null) {
               try {
                    rof.close();
                } catch (IOException ex) {
                    if (DebugFlags.DEBUG)
                        ex.printStackTrace();
                }
            }
        }
    }

    private static Format detectOleFormat(k poiFs) {
        b root = poiFs.KI();
        // The encrypted-package check runs first, and only when it gives UNKNOWN is the root
        // checked as a PPT.
        Format format = detectEncryptedPackage(root);
        if (format != Format.UNKNOWN) {
            return format;
        }
        return detectPpt(root);
    }

    private static Format detectEncryptedPackage(b root) {
        Format format = Format.UNKNOWN;
        try {
            // Only POIFSFileNotFoundException means the entry is absent; other exceptions from
            // so() propagate to probeOleFormat, which turns them into UNKNOWN.
            root.so("EncryptedPackage");
            format = Format.PASSWORD_PROTECTED_PPTX;
        } catch (POIFSFileNotFoundException ex) {
            //fall thru and return UNKNOWN
        }
        return format;
    }

	private static Format detectPpt(b root) {
        Format format = Format.UNKNOWN;
        try {
            format = org.apache.poi.hslf.a_2.i(root) ? Format.PASSWORD_PROTECTED_PPT : Format.PPT;
        } catch (POIFSException ex) {
            // fall thru and return UNKNOWN
        }
        return format;
    }
    
    private static boolean hasZipSignature(File file)
        throws IOException
    {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            int b0 = fis.read();
            int b1 = fis.read();
            int b2 = fis.read();
            int b3 = fis.read();
            // The first four bytes are combined little-endian, with b0 as the low byte, before the
            // comparison with the signature constant.
            int cn = (b0 << 0) | (b1 << 8) | (b2 << 16) | (b3 << 24);
            return cn == 0x4034b50;
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException ex) {
                    if (DebugFlags.DEBUG) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
    
    private static Format detectOdp(File file) throws IOException {
        InputStream is = null;
        BufferedReader br = null;
        ZipFile zf = null;
        try {
            // Opening the ZipFile can still throw an IOException here, which detect passes on to
            // its caller.
            zf = new ZipFile(file);

            ZipEntry contentEntry = zf.getEntry("mimetype");
            if (contentEntry == null) {
                return Format.UNKNOWN;
            }
            is = zf.getInputStream(contentEntry);
            br = new BufferedReader(new InputStreamReader(is));

            // Only the first line of the mimetype entry is compared, so either the presentation
            // type or its template type gives ODP.
            String line = br.readLine();
            if ("application/vnd.oasis.opendocument.presentation".equals(line)) {
                return Format.ODP;
            }
            if ("application/vnd.oasis.opendocument.presentation-template"
                    .equals(line)) {
                return Format.ODP;
            }

            return Format.UNKNOWN;
        }
        finally {
            // The nested finally closes the ZipFile even if closing the reader or the stream
            // throws.
            try {
                if (br != null) {
                    br.close();
                }
                if (is != null) {
                    is.close();
                }
            }
            finally {
                if (zf != null) {
                    zf.close();
                }
            }
        }
    }
    
    public static Format detect(File file)
        throws IOException
    {
        Format format = probeOleFormat(file);
        // A ZIP file whose mimetype is not a presentation type, including an ODF file of another
        // kind, is reported as PPTX without further checks.
        if (format == Format.UNKNOWN && hasZipSignature(file)) {
            format = detectOdp(file);
            if (format == Format.UNKNOWN) {
                format = Format.PPTX;
            }
        }
        return format;
    }
    
    public static Format detectFromPath(String name, String path)
        throws IOException
    {
        File file = new File(path);
        return detect(file);
    }
}
