// Stand-in for the sfntly font tools: keeps the given glyphs, numbered in the given order, with their metrics and a cmap for them.
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;
import com.google.typography.font.sfntly.table.core.CMap;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.truetype.CompositeGlyph;
import com.google.typography.font.sfntly.table.truetype.Glyph;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class j extends k {
    public j(Font font, FontFactory factory) {
        super(font, factory);
    }

    @Override
    protected void transform(Map<Integer, byte[]> tables) {
        if (glyphs == null)
            return;
        Map<Integer, Integer> newIds = new HashMap<Integer, Integer>();
        for (int i = 0; i < glyphs.size(); i++) {
            if (!newIds.containsKey(glyphs.get(i)))
                newIds.put(glyphs.get(i), i);
        }
        LocaTable loca = (LocaTable) font.getTable(Tag.loca);
        GlyphTable glyf = (GlyphTable) font.getTable(Tag.glyf);
        if (loca != null && glyf != null) {
            List<byte[]> data = new ArrayList<byte[]>();
            for (int gid : glyphs) {
                Glyph glyph = glyf.glyph(loca.glyphOffset(gid), loca.glyphLength(gid));
                if (glyph instanceof CompositeGlyph) {
                    CompositeGlyph composite = (CompositeGlyph) glyph;
                    int[] components = new int[composite.numGlyphs()];
                    for (int c = 0; c < components.length; c++) {
                        Integer id = newIds.get(composite.glyphIndex(c));
                        components[c] = id != null ? id : 0;
                    }
                    data.add(composite.renumbered(components));
                } else {
                    data.add(glyph != null ? glyph.data() : null);
                }
            }
            putGlyphs(tables, data);
        }

        int count = glyphs.size();
        HorizontalMetricsTable hmtx = (HorizontalMetricsTable) font.getTable(Tag.hmtx);
        if (hmtx != null) {
            byte[] metrics = new byte[4 * count];
            for (int i = 0; i < count; i++) {
                put16(metrics, 4 * i, hmtx.advanceWidth(glyphs.get(i)));
                put16(metrics, 4 * i + 2, hmtx.leftSideBearing(glyphs.get(i)));
            }
            tables.put(Tag.hmtx, metrics);
        }
        byte[] hhea = tables.get(Tag.hhea);
        if (hhea != null && hhea.length >= 36) {
            hhea = hhea.clone();
            put16(hhea, 34, count);
            tables.put(Tag.hhea, hhea);
        }
        byte[] maxp = tables.get(Tag.maxp);
        if (maxp != null && maxp.length >= 6) {
            maxp = maxp.clone();
            put16(maxp, 4, count);
            tables.put(Tag.maxp, maxp);
        }
        byte[] post = tables.get(Tag.post);
        if (post != null && post.length >= 32) {
            // format 3: no glyph names, which would refer to the old numbers
            byte[] header = new byte[32];
            System.arraycopy(post, 0, header, 0, 32);
            put32(header, 0, 0x00030000);
            tables.put(Tag.post, header);
        }
        byte[] cmapData = tables.get(Tag.cmap);
        if (cmapData != null) {
            if (cmaps.isEmpty())
                tables.remove(Tag.cmap);
            else
                tables.put(Tag.cmap, buildCMap(cmapData, newIds));
        }
    }

    /** A Windows BMP cmap (format 4) from the characters of the old cmap to the new glyph numbers. */
    private static byte[] buildCMap(byte[] oldTable, Map<Integer, Integer> newIds) {
        TreeMap<Integer, Integer> map = new TreeMap<Integer, Integer>();
        try {
            CMap old = com.google.typography.font.sfntly.table.core.j.b(oldTable);
            if (old != null) {
                for (int c = 0; c < 0xffff; c++) {
                    int gid = old.glyphId(c);
                    Integer id = gid == 0 ? null : newIds.get(gid);
                    if (id != null && id != 0)
                        map.put(c, id);
                }
            }
        } catch (IOException e) {
            // an unreadable cmap gives an empty one
        }
        int segments = map.size() + 1;
        int subtableLength = 16 + 8 * segments;
        byte[] table = new byte[12 + subtableLength];
        put16(table, 2, 1);
        put16(table, 4, 3);
        put16(table, 6, 1);
        put32(table, 8, 12);
        int s = 12;
        put16(table, s, 4);
        put16(table, s + 2, subtableLength);
        put16(table, s + 6, 2 * segments);
        int power = 1;
        int log = 0;
        while (power * 2 <= segments) {
            power *= 2;
            log++;
        }
        put16(table, s + 8, 2 * power);
        put16(table, s + 10, log);
        put16(table, s + 12, 2 * segments - 2 * power);
        int ends = s + 14;
        int starts = ends + 2 * segments + 2;
        int deltas = starts + 2 * segments;
        int i = 0;
        for (Map.Entry<Integer, Integer> entry : map.entrySet()) {
            put16(table, ends + 2 * i, entry.getKey());
            put16(table, starts + 2 * i, entry.getKey());
            put16(table, deltas + 2 * i, (entry.getValue() - entry.getKey()) & 0xffff);
            i++;
        }
        put16(table, ends + 2 * i, 0xffff);
        put16(table, starts + 2 * i, 0xffff);
        put16(table, deltas + 2 * i, 1);
        return table;
    }
}
