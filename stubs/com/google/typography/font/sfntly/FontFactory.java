// Stand-in for the sfntly font library: reads fonts (single or collection) through Apache FontBox (TTFParser,
// OTFParser, TrueTypeCollection) and writes a font file. What stays here is the file's table directory: FontBox
// writes one only inside its subsetter.
package com.google.typography.font.sfntly;

import org.apache.fontbox.ttf.OTFParser;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FontFactory {
    private boolean fingerprint;

    public static FontFactory getInstance() {
        return new FontFactory();
    }

    /**
     * The flag is stored but never read: no font is fingerprinted on load, whereas sfntly then
     * computes a SHA-1 digest of each loaded font.
     */
    public void fingerprintFont(boolean fingerprint) {
        this.fingerprint = fingerprint;
    }

    /** FontBox's parse of a font file (TrueType or CFF outlines); only the tables every font needs are required. */
    public static TrueTypeFont parse(byte[] data) throws IOException {
        boolean cff = data.length >= 4 && data[0] == 'O' && data[1] == 'T' && data[2] == 'T' && data[3] == 'O';
        TTFParser parser = cff ? new OTFParser(true) : new TTFParser(true);
        return parser.parse(new RandomAccessReadBuffer(data));
    }

    public Font[] loadFonts(InputStream in) throws IOException {
        byte[] data = in.readAllBytes();
        final List<Font> fonts = new ArrayList<Font>();
        if (data.length >= 4 && data[0] == 't' && data[1] == 't' && data[2] == 'c' && data[3] == 'f') {
            new TrueTypeCollection(new ByteArrayInputStream(data)).processAllFonts(ttf -> fonts.add(Font.of(ttf)));
        } else {
            fonts.add(Font.of(parse(data)));
        }
        return fonts.toArray(new Font[0]);
    }

    /**
     * Each builder starts from the loaded font's full table set and shares its FontBox parse,
     * where sfntly makes table builders from the file's bytes.
     */
    public Font.Builder[] loadFontsForBuilding(InputStream in) throws IOException {
        Font[] fonts = loadFonts(in);
        Font.Builder[] builders = new Font.Builder[fonts.length];
        for (int i = 0; i < builders.length; i++)
            builders[i] = new Font.Builder(fonts[i]);
        return builders;
    }

    /** Writes the font as a TrueType file. */
    public void a(Font font, OutputStream out) throws IOException {
        write(font.tableData(), out);
    }

    private static long checksum(byte[] data) {
        long sum = 0;
        for (int i = 0; i < data.length; i += 4) {
            long word = 0;
            for (int j = 0; j < 4; j++)
                word = (word << 8) | (i + j < data.length ? data[i + j] & 0xff : 0);
            sum = (sum + word) & 0xffffffffL;
        }
        return sum;
    }

    private static void put32(byte[] d, int o, long v) {
        d[o] = (byte) (v >> 24);
        d[o + 1] = (byte) (v >> 16);
        d[o + 2] = (byte) (v >> 8);
        d[o + 3] = (byte) v;
    }

    /** Writes tables as a TrueType file, in tag order, with their checksums and head's checksum adjustment. */
    public static void write(Map<Integer, byte[]> tableData, OutputStream out) throws IOException {
        Map<Integer, byte[]> tables = new TreeMap<Integer, byte[]>(tableData);
        byte[] head = tables.get(Tag.head);
        if (head != null && head.length >= 12) {
            head = head.clone();
            put32(head, 8, 0);
            tables.put(Tag.head, head);
        }
        int count = tables.size();
        int log = 31 - Integer.numberOfLeadingZeros(Math.max(count, 1));
        int size = 12 + 16 * count;
        for (byte[] table : tables.values())
            size += (table.length + 3) & ~3;
        byte[] file = new byte[size];
        put32(file, 0, 0x00010000);
        put32(file, 4, ((long) count << 16) | (16 << log));
        put32(file, 8, ((long) log << 16) | (16 * count - (16 << log)));
        int record = 12;
        int offset = 12 + 16 * count;
        int headOffset = -1;
        for (Map.Entry<Integer, byte[]> entry : tables.entrySet()) {
            byte[] table = entry.getValue();
            put32(file, record, entry.getKey());
            put32(file, record + 4, checksum(table));
            put32(file, record + 8, offset);
            put32(file, record + 12, table.length);
            System.arraycopy(table, 0, file, offset, table.length);
            if (entry.getKey() == Tag.head)
                headOffset = offset;
            record += 16;
            offset += (table.length + 3) & ~3;
        }
        if (headOffset >= 0)
            put32(file, headOffset + 8, (0xB1B0AFBAL - checksum(file)) & 0xffffffffL);
        out.write(file);
    }
}
