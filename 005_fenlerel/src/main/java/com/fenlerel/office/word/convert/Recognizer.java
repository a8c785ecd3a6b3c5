/*
 * Guesses a word-processing file's format from its leading bytes and contents, with a MIME type or
 * file extension as a last resort. detectFileFormat runs its probes in a fixed order: the OLE
 * compound-file probe, then the zip signature with a look at the ODF mimetype, then the RTF
 * prefix. Each later probe runs only while the result is still UNKNOWN. The public entry points
 * add the plain-text fallbacks on top, so PLAIN_TEXT never comes from file content alone.
 */
package com.fenlerel.office.word.convert;

import com.fenlerel.office.exceptions.FileCorruptedException;
import com.fenlerel.office.util.DebugFlags;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.apache.poi.poifs.filesystem.POIFSFileNotFoundException;
import org.apache.poi.poifs.filesystem.k;

public class Recognizer
{
    /**
     * UNKNOWN is what every probe returns when nothing matches, and the callers replace it step by
     * step.
     */
    public enum Format
    {
        UNKNOWN,
        PLAIN_TEXT,
        DOC,
        DOCX,
        ODT,
        RTF
    }

    /**
     * A missing or unreadable file throws from the RandomAccessFile constructor, but any exception
     * raised by k or detectPoiFormat is swallowed, leaving UNKNOWN so the zip and RTF probes still
     * run; the file is closed in every case.
     */
    private static Format detectOleFormat(File file) throws IOException
    {
        Format result = Format.UNKNOWN;
        RandomAccessFile raf = null;
        try
        {
            raf = new RandomAccessFile(file, "r");
            try
            {
                k fs = new k(raf);
                result = detectPoiFormat(fs);
            }
            catch (Exception e)
            {
            }
        }
        finally
        {
            if (raf != null)
            {
                try
                {
                    raf.close();
                }
                catch (IOException e)
                {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Only the EncryptedPackage check can give DOCX here; every other file that got through the k
     * constructor is taken as DOC.
     */
    private static Format detectPoiFormat(k fs)
    {
        Format result;
        result = detectEncryptedPackage(fs.sY());
        if (result == Format.UNKNOWN)
            result = Format.DOC;
        return result;
    }

    /**
     * Encrypted OOXML documents are stored in a compound file under a stream named
     * EncryptedPackage, so a call that does not throw POIFSFileNotFoundException means DOCX; any
     * other exception escapes to detectOleFormat, which swallows it.
     */
    private static Format detectEncryptedPackage(org.apache.poi.poifs.filesystem.b entry)
    {
        Format result;
        try
        {
            entry.nt("EncryptedPackage");
            result = Format.DOCX;
        }
        catch (POIFSFileNotFoundException e)
        {
            result = Format.UNKNOWN;
        }
        return result;
    }

    /**
     * Assembles four bytes little-endian: 0x50 0x4B 0x03 0x04 gives 0x04034B50, which is 67324752.
     * At end of file read returns -1, so a file shorter than four bytes sets the top byte to 0xFF
     * and never matches.
     */
    private static int readZipInt(InputStream stream) throws IOException
    {
        return stream.read() << 0 | stream.read() << 8 |
               stream.read() << 16 | stream.read() << 24;
    }

    private static boolean hasZipHeader(File file) throws IOException
    {
        FileInputStream stream = null;
        try
        {
            stream = new FileInputStream(file);
            // zip local file header signature
            return readZipInt(stream) == 67324752;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }
            }
        }
    }

    /**
     * A zip without a mimetype entry, or whose first line names another type, stays UNKNOWN; the
     * three accepted values are the ODF text document, template and master types.
     */
    private static Format detectOpenDocument(File file) throws IOException
    {
        ZipFile zip = null;
        InputStream in = null;
        BufferedReader reader = null;
        Format result = Format.UNKNOWN;
        try
        {
            zip = new ZipFile(file);
            ZipEntry mimeTypeEntry = zip.getEntry("mimetype");
            if (mimeTypeEntry != null)
            {
                in = zip.getInputStream(mimeTypeEntry);
                reader = new BufferedReader(new InputStreamReader(in));
                String mimeType = reader.readLine();
                if ("application/vnd.oasis.opendocument.text".equals(mimeType) || "application/vnd.oasis.opendocument.text-template".equals(mimeType) || "application/vnd.oasis.opendocument.text-master".equals(mimeType))
                    result = Format.ODT;
            }
        }
        catch (ZipException e)
        {
            // A file that passed the zip signature check but cannot be opened as a zip is reported
            // as corrupted rather than falling through to the RTF probe.
            throw new FileCorruptedException();
        }
        finally
        {
            try
            {
                if (reader != null)
                    reader.close();
                if (in != null)
                    in.close();
            }
            finally
            {
                // The nested finally closes the zip even when closing the reader or stream throws.
                if (zip != null)
                    zip.close();
            }
        }

        return result;
    }

    /**
     * Any zip whose mimetype is not an ODF text type becomes DOCX with no further look inside;
     * IOExceptions from the probes reach the caller.
     */
    public static Format detectFileFormat(File file) throws IOException
    {
        Format result = detectOleFormat(file);
        if (result == Format.UNKNOWN)
        {
            if (hasZipHeader(file))
            {
                result = detectOpenDocument(file);
                if (result == Format.UNKNOWN)
                    result = Format.DOCX;
            }
        }
        if (result == Format.UNKNOWN)
            result = detectRtfFormat(file);
        return result;
    }

    /**
     * Matches the six-byte prefix {\rtf1; a shorter file yields -1 from read at the missing
     * positions and so stays UNKNOWN.
     */
    private static Format detectRtfFormat(File file) throws IOException
    {
        FileInputStream stream = null;
        Format result = Format.UNKNOWN;
        try
        {
            stream = new FileInputStream(file);
            int c1 = stream.read();
            int c2 = stream.read();
            int c3 = stream.read();
            int c4 = stream.read();
            int c5 = stream.read();
            int c6 = stream.read();
            if (c1 == '{' && c2 == '\\' && c3 == 'r' && c4 == 't' && c5 == 'f' && c6 == '1')
                result = Format.RTF;
            else
                result = Format.UNKNOWN;
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    if (DebugFlags.DEBUG)
                        e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * The MIME type is consulted only when the content gives no answer, so a zip sent as
     * text/plain is still DOCX.
     */
    public static Format detectFormatWithMime(String mime, String path) throws IOException
    {
        Format result = detectFileFormat(new File(path));
        if (result == Format.UNKNOWN)
            result = detectPlainTextMime(mime);
        return result;
    }

    /**
     * Detects the format from the file content; when the content says nothing, a ".txt"
     * extension (with or without the dot) makes it plain text.
     */
    public static Format recognize(String extension, String path) throws IOException
    {
        Format result = detectFileFormat(new File(path));
        if (result == Format.UNKNOWN && extension != null)
        {
            String ext = extension.startsWith(".") ? extension.substring(1) : extension;
            if ("txt".equalsIgnoreCase(ext))
                result = Format.PLAIN_TEXT;
        }
        return result;
    }

    /**
     * A null mime fails both case-insensitive comparisons and gives UNKNOWN.
     */
    private static Format detectPlainTextMime(String mime)
    {
        Format result;
        if ("text/plain".equalsIgnoreCase(mime) || "appl/text".equalsIgnoreCase(mime))
            result = Format.PLAIN_TEXT;
        else
            result = Format.UNKNOWN;
        return result;
    }
}
