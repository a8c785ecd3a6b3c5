// Stand-in for the sfntly font library: an OpenType font as its tables; tables are parsed when asked for.
package com.google.typography.font.sfntly;

import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.g;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Font {
    public enum PlatformId {
        Unicode(0), Macintosh(1), ISO(2), Windows(3);

        private final int value;

        PlatformId(int value) {
            this.value = value;
        }

        public int value() {
            return value;
        }
    }

    private final TreeMap<Integer, byte[]> tables;
    private final Map<Integer, g> parsed = new HashMap<Integer, g>();

    Font(Map<Integer, byte[]> tables) {
        this.tables = new TreeMap<Integer, byte[]>(tables);
    }

    /** The raw tables by tag. */
    public Map<Integer, byte[]> tableData() {
        return tables;
    }

    private int u16(byte[] data, int offset) {
        return data == null || offset + 1 >= data.length ? 0 : ((data[offset] & 0xff) << 8) | (data[offset + 1] & 0xff);
    }

    public synchronized g getTable(int tag) {
        g table = parsed.get(tag);
        if (table != null)
            return table;
        byte[] data = tables.get(tag);
        if (data == null)
            return null;
        if (tag == Tag.hmtx) {
            table = new HorizontalMetricsTable(data, u16(tables.get(Tag.hhea), 34));
        } else if (tag == Tag.loca) {
            FontHeaderTable head = (FontHeaderTable) getTable(Tag.head);
            table = new LocaTable(data, head != null && head.indexToLocFormat() == 1, u16(tables.get(Tag.maxp), 4));
        } else if (tag == Tag.glyf) {
            table = new GlyphTable(data);
        } else {
            table = g.create(tag, data);
        }
        parsed.put(tag, table);
        return table;
    }

    /** Tables that can be dropped before the font is built. */
    public static class Builder {
        private final TreeMap<Integer, byte[]> tables;

        public Builder(Map<Integer, byte[]> tables) {
            this.tables = new TreeMap<Integer, byte[]>(tables);
        }

        public Map<Integer, byte[]> tableBuilderMap() {
            return tables;
        }

        public void removeTableBuilder(Integer tag) {
            tables.remove(tag);
        }

        public Font build() {
            return new Font(tables);
        }

        public Font eR() {
            return build();
        }
    }
}
