/*
 * Reads single tables from TrueType font files with the sfntly library by walking the table
 * directory of a forward-only stream, and also subsets fonts. loadTable and loadCMap open a file,
 * wrap it in a buffered stream and pass it to readTable or readCMap. Those methods locate the
 * table record with readTableRecord and move the stream to the table with seekToTable.
 * getStyleFlags builds the Typeface style bits that FontFamily uses as slot indexes.
 */
package com.fenlerel.font;

import android.graphics.Typeface;
import android.os.Environment;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.a_2;
import com.google.typography.font.sfntly.data.c;
import com.google.typography.font.sfntly.data.h;
import com.google.typography.font.sfntly.table.d;
import com.google.typography.font.sfntly.table.g;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.CMapTable;
import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.tools.subsetter.j;
import com.google.typography.font.tools.subsetter.k;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utilities for work with fonts.
 */
public class FontUtils {
    /**
     * Extends IOException so callers that catch IOException also handle it, while getStyleFlags
     * catches this type alone to switch to its fallback table.
     */
    public static class FontDataNotFoundException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Both branches end with a slash, so callers append a bare file name.
     */
    static String fontDirectory;

    static {
        File root = Environment.getRootDirectory();
        if (root == null) {
            fontDirectory = "/system/fonts/";
        }
        else {
            fontDirectory = root.getPath() + "/fonts/";
        }
    }

    /**
     * Reads TableRecord from the supplied InputStream.
     * @param stream
     * @return TableRecord or null
     * @throws IOException
     */
    private static d readTableRecord(
        int id, // Table Tag
        c stream) throws IOException {
        // The stream must sit at the very start of the font, because these skips and reads count
        // from offset 0 and the directory can't be read again.
        stream.skip(4); // Skip sfnt
        int numTables = stream.eV();
        stream.skip(6); // Skip searchRange entrySelector
                        // rangeshift
        boolean found = false;
        // Entries are checked in order, and a non-matching entry is passed by skipping 12 more
        // bytes. The first match stops the loop and leaves the stream positioned for the three
        // reads below.
        for (int i = 0; i < numTables; ++i) {
            int type = stream.eX();
            if (type == id) {
                found = true;
                break;
            }
            stream.skip(12);
        }
        // Null when no entry matches; the callers turn that into FontDataNotFoundException through
        // seekToTable.
        if (!found) {
            return null;
        }
        long checkSum = stream.eW();
        int offset = stream.eX();
        int length = stream.eX();
        return new d(id, checkSum, offset, length);
    }

    /**
     * Reads table with given id from the supplied stream.
     * @param tableId Id of the table.
     * @param stream Stream containing font.
     * @return g.
     * @throws IOException
     */
    public static g readTable(int tableId,
        InputStream stream) throws IOException {
        c data = new c(stream);
        d tableRecord = readTableRecord(tableId, data);
        // A missing record, or a table placed before the current read position, both end in
        // FontDataNotFoundException.
        if (!seekToTable(tableRecord, data)) {
            throw new FontDataNotFoundException();
        }
        int tableLength = tableRecord.length();
        h tableData = h.ai(tableLength);
        tableData.a(data, tableLength);
        g table =
            g.a.c(tableRecord, tableData).ff();

        return table;
    }

    /**
     * Runs two subsetting passes with the same factory. The first pass is given the codepoints, a
     * one-entry cmap list and one set of table ids. The second starts from the first pass's font
     * and gets a different set, and only its result is passed along with out.
     */
    public static void subsetFont(Font font, List<Integer> codepoints,
        OutputStream out) throws IOException {
        FontFactory fontFactory = FontFactory.getInstance();
        List<CMapTable.c> cmapLookupTable = new ArrayList<CMapTable.c>();
        cmapLookupTable.add(CMapTable.c.wJ);
        k subsetter = new j(
            font, fontFactory);
        subsetter.a(cmapLookupTable, 1);
        subsetter.j(codepoints);
        Set<Integer> nameIds = new HashSet<Integer>();
        nameIds.add(a_2.sn);
        nameIds.add(a_2.so);
        nameIds.add(a_2.sp);
        nameIds.add(a_2.su);
        nameIds.add(a_2.st);
        nameIds.add(a_2.sz);
        nameIds.add(a_2.sx);
        nameIds.add(a_2.sv);
        nameIds.add(a_2.sr);
        nameIds.add(a_2.g(new byte[] {
            0x6d, 0x6f, 0x72, 0x74 // mort
        }));
        nameIds.add(a_2.sD);
        subsetter.b(nameIds);

        Font firstPass = subsetter.hf().eR();
        subsetter = new com.google.typography.font.tools.subsetter.e(
            firstPass, fontFactory);
        // The id set is cleared and refilled, so the second pass sees only the ids added below.
        nameIds.clear();
        nameIds.add(a_2.se);
        nameIds.add(a_2.sh);
        nameIds.add(a_2.sd);
        nameIds.add(a_2.st);
        nameIds.add(a_2.sx);
        nameIds.add(a_2.sv);
        nameIds.add(a_2.sr);
        subsetter.b(nameIds);
        fontFactory.a(subsetter.hf().eR(), out);
    }

    /**
     * Moves pointer of the reader to the beginning of the given table. Reader
     * may continue using after this method returns.
     * @param tableRecord TableRecord for requested table.
     * @param reader IReader containing font data.
     * @return true If seek succeeded false table record is null or position is
     *         behind target.
     * @throws IOException
     */
    private static boolean seekToTable(d tableRecord, c reader)
        throws IOException {
        // Null comes from readTableRecord when the table id is absent.
        if (tableRecord == null) {
            return false;
        }
        int seekPosition = tableRecord.ft();
        // The stream only moves forward, so a table positioned before the current one can't be
        // reached. For example, a seek position of 300 with the reader at 60 skips 240, while 40
        // gives -20 and returns false.
        long skip = seekPosition - reader.position();
        if (skip < 0) {
            return false;
        }
        reader.skip(skip);
        return true;
    }

    /**
     * Loads and reads CMap from font file with path <code>path</code>.
     * @param path Path to the .ttf file.
     * @return CMap instance.
     * @throws IOException
     */
    public static CMap loadCMap(String path) throws IOException {
        InputStream stream = null;
        BufferedInputStream bufferedStream = null;
        try {
            stream = new FileInputStream(path);
            bufferedStream = new BufferedInputStream(stream, 4 * 1024);
            return readCMap(bufferedStream);
        }
        finally {
            // Closing the buffered wrapper also closes the file stream, so the else branch is
            // needed only when the file opened but the wrapper was never built.
            if (bufferedStream != null) {
                // Close errors are printed rather than thrown, so they neither replace the
                // returned cmap nor hide an exception already in flight.
                try {
                    bufferedStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Prefers the bold and italic bits of the OS2Table's fsSelection, and uses the font header's
     * macStyle bits only when that table is missing. For example, both bits set give BOLD | ITALIC
     * = 3. Other IOExceptions, including one from the fallback read, reach the caller.
     */
    public static int getStyleFlags(String path) throws IOException {
        int style = 0;
        try {
            OS2Table os2Table = (OS2Table) loadTable(a_2.sb, path);
            final int fsSelection = os2Table.fsSelection();
            if ((fsSelection & OS2Table.FsSelection.BOLD.mask()) != 0) {
                style |= Typeface.BOLD;
            }
            if ((fsSelection & OS2Table.FsSelection.ITALIC.mask()) != 0) {
                style |= Typeface.ITALIC;
            }
        }
        catch (FontDataNotFoundException e) {
            FontHeaderTable head = (FontHeaderTable) loadTable(a_2.rX,
                path);
            final int macStyle = head.gn();
            if ((macStyle & FontHeaderTable.MacStyle.Bold.mask()) != 0) {
                style |= Typeface.BOLD;
            }
            if ((macStyle & FontHeaderTable.MacStyle.Italic.mask()) != 0) {
                style |= Typeface.ITALIC;
            }
        }
        return style;
    }

    public static g loadTable(int tableId, String fontPath)
        throws IOException {
        InputStream stream = null;
        BufferedInputStream bufferedStream = null;
        try {
            stream = new FileInputStream(fontPath);
            bufferedStream = new BufferedInputStream(stream, 1 * 1024);
            return readTable(tableId, bufferedStream);
        }
        finally {
            // As in loadCMap, the else branch closes the file only when the buffered wrapper was
            // never created.
            if (bufferedStream != null) {
                try {
                    bufferedStream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            else if (stream != null) {
                try {
                    stream.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads CMap from the supplied stream.
     * @param stream data source.
     * @return CMap instance.
     * @throws IOException FontDataNotFoundException if there is no CMap.
     */
    public static CMap readCMap(InputStream stream) throws IOException {
        c data = new c(stream);
        d tableRecord = readTableRecord(a_2.rW,
            data);
        // Throws FontDataNotFoundException when the record is missing, when the table lies behind
        // the read position, or when no cmap comes back from the data.
        if (seekToTable(tableRecord, data)) {
            CMap cmap = com.google.typography.font.sfntly.table.core.j.b(data);
            if (cmap != null) {
                return cmap;
            }
        }
        throw new FontDataNotFoundException();
    }

}
