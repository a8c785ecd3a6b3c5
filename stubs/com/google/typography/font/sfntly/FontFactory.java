// Stand-in for the sfntly font library: reads fonts (single or collection) and writes a font file.
package com.google.typography.font.sfntly;

import java.io.ByteArrayOutputStream;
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

    public void fingerprintFont(boolean fingerprint) {
        this.fingerprint = fingerprint;
    }

    private static int u16(byte[] d, int o) {
        return ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
    }

    private static int s32(byte[] d, int o) {
        return (u16(d, o) << 16) | u16(d, o + 2);
    }

    private static Map<Integer, byte[]> readTables(byte[] data, int start) throws IOException {
        if (start + 12 > data.length)
            throw new IOException("not a font");
        int count = u16(data, start + 4);
        Map<Integer, byte[]> tables = new TreeMap<Integer, byte[]>();
        for (int i = 0; i < count; i++) {
            int record = start + 12 + 16 * i;
            int tag = s32(data, record);
            int offset = s32(data, record + 8);
            int length = s32(data, record + 12);
            if (offset < 0 || length < 0 || offset + length > data.length)
                throw new IOException("table outside the font");
            byte[] table = new byte[length];
            System.arraycopy(data, offset, table, 0, length);
            tables.put(tag, table);
        }
        return tables;
    }

    private static List<Map<Integer, byte[]>> read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0;)
            bytes.write(buffer, 0, n);
        byte[] data = bytes.toByteArray();
        List<Map<Integer, byte[]>> fonts = new ArrayList<Map<Integer, byte[]>>();
        if (data.length >= 12 && s32(data, 0) == Tag.intValue("ttcf")) {
            int count = s32(data, 8);
            for (int i = 0; i < count; i++)
                fonts.add(readTables(data, s32(data, 12 + 4 * i)));
        } else {
            fonts.add(readTables(data, 0));
        }
        return fonts;
    }

    public Font[] loadFonts(InputStream in) throws IOException {
        List<Map<Integer, byte[]>> tables = read(in);
        Font[] fonts = new Font[tables.size()];
        for (int i = 0; i < fonts.length; i++)
            fonts[i] = new Font(tables.get(i));
        return fonts;
    }

    public Font.Builder[] loadFontsForBuilding(InputStream in) throws IOException {
        List<Map<Integer, byte[]>> tables = read(in);
        Font.Builder[] builders = new Font.Builder[tables.size()];
        for (int i = 0; i < builders.length; i++)
            builders[i] = new Font.Builder(tables.get(i));
        return builders;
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

    /** Writes the font as a TrueType file, tables in tag order, with their checksums. */
    public void a(Font font, OutputStream out) throws IOException {
        Map<Integer, byte[]> tables = new TreeMap<Integer, byte[]>(font.tableData());
        byte[] head = tables.get(Tag.head);
        if (head != null && head.length >= 12) {
            head = head.clone();
            put32(head, 8, 0);
            tables.put(Tag.head, head);
        }
        int count = tables.size();
        int power = 1;
        int log = 0;
        while (power * 2 <= count) {
            power *= 2;
            log++;
        }
        int size = 12 + 16 * count;
        for (byte[] table : tables.values())
            size += (table.length + 3) & ~3;
        byte[] file = new byte[size];
        put32(file, 0, 0x00010000);
        file[4] = (byte) (count >> 8);
        file[5] = (byte) count;
        file[6] = (byte) ((power * 16) >> 8);
        file[7] = (byte) (power * 16);
        file[8] = (byte) (log >> 8);
        file[9] = (byte) log;
        int rangeShift = count * 16 - power * 16;
        file[10] = (byte) (rangeShift >> 8);
        file[11] = (byte) rangeShift;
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
