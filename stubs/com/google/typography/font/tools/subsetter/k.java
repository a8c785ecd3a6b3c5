// Stand-in for the sfntly font tools: a subsetter makes a new font from some glyphs and tables of a font.
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMapTable;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public abstract class k {
    protected final Font font;
    protected final FontFactory factory;
    protected List<Integer> glyphs;
    protected List<CMapTable.c> cmaps = new ArrayList<CMapTable.c>();
    protected Set<Integer> removeTables = new HashSet<Integer>();

    public k(Font font, FontFactory factory) {
        this.font = font;
        this.factory = factory;
    }

    /** The cmaps that the subset has, at most count of them. */
    public void a(List<CMapTable.c> cmapIds, int count) {
        cmaps = new ArrayList<CMapTable.c>(cmapIds.subList(0, Math.min(count, cmapIds.size())));
    }

    /** The glyphs of the subset. */
    public void j(List<Integer> glyphIds) {
        glyphs = new ArrayList<Integer>(glyphIds);
    }

    /** The tables that the subset leaves out. */
    public void b(Set<Integer> tags) {
        removeTables = new HashSet<Integer>(tags);
    }

    /** Builds the subset. */
    public Font.Builder hf() {
        Map<Integer, byte[]> tables = new TreeMap<Integer, byte[]>(font.tableData());
        for (Integer tag : removeTables)
            tables.remove(tag);
        transform(tables);
        return new Font.Builder(tables);
    }

    protected abstract void transform(Map<Integer, byte[]> tables);

    static int u16(byte[] d, int o) {
        return ((d[o] & 0xff) << 8) | (d[o + 1] & 0xff);
    }

    static void put16(byte[] d, int o, int v) {
        d[o] = (byte) (v >> 8);
        d[o + 1] = (byte) v;
    }

    /** Writes glyf and loca (long offsets) from the glyphs' data, and marks head as long. */
    static void putGlyphs(Map<Integer, byte[]> tables, List<byte[]> glyphData) {
        ByteArrayOutputStream glyf = new ByteArrayOutputStream();
        byte[] loca = new byte[4 * (glyphData.size() + 1)];
        for (int i = 0; i < glyphData.size(); i++) {
            put32(loca, 4 * i, glyf.size());
            byte[] data = glyphData.get(i);
            if (data != null) {
                glyf.write(data, 0, data.length);
                while (glyf.size() % 4 != 0)
                    glyf.write(0);
            }
        }
        put32(loca, 4 * glyphData.size(), glyf.size());
        tables.put(Tag.glyf, glyf.toByteArray());
        tables.put(Tag.loca, loca);
        byte[] head = tables.get(Tag.head);
        if (head != null && head.length >= 52) {
            head = head.clone();
            put16(head, 50, 1);
            tables.put(Tag.head, head);
        }
    }

    static void put32(byte[] d, int o, long v) {
        d[o] = (byte) (v >> 24);
        d[o + 1] = (byte) (v >> 16);
        d[o + 2] = (byte) (v >> 8);
        d[o + 3] = (byte) v;
    }
}
