// Stand-in for the sfntly font library: an OpenType font as Apache FontBox parsed it (TrueTypeFont), limited
// to the tables it still has; its tables are FontBox's, seen through the sfntly table classes.
package com.google.typography.font.sfntly;

import com.google.typography.font.sfntly.table.core.FontHeaderTable;
import com.google.typography.font.sfntly.table.core.HorizontalMetricsTable;
import com.google.typography.font.sfntly.table.core.NameTable;
import com.google.typography.font.sfntly.table.core.OS2Table;
import com.google.typography.font.sfntly.table.core.PostScriptTable;
import com.google.typography.font.sfntly.table.g;
import com.google.typography.font.sfntly.table.truetype.GlyphTable;
import com.google.typography.font.sfntly.table.truetype.LocaTable;

import org.apache.fontbox.ttf.TTFTable;
import org.apache.fontbox.ttf.TrueTypeFont;

import java.io.IOException;
import java.io.UncheckedIOException;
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

    final TrueTypeFont ttf;
    private final TreeMap<Integer, TTFTable> tables;

    Font(TrueTypeFont ttf, Map<Integer, TTFTable> tables) {
        this.ttf = ttf;
        this.tables = new TreeMap<Integer, TTFTable>(tables);
    }

    /** All the tables of a font that FontBox parsed. */
    static Font of(TrueTypeFont ttf) {
        Map<Integer, TTFTable> tables = new TreeMap<Integer, TTFTable>();
        for (Map.Entry<String, TTFTable> table : ttf.getTableMap().entrySet())
            tables.put(Tag.intValue(table.getKey()), table.getValue());
        return new Font(ttf, tables);
    }

    /** FontBox's parse of the font (which may hold tables that this font has dropped). */
    public TrueTypeFont trueTypeFont() {
        return ttf;
    }

    /** The raw tables by tag. */
    Map<Integer, byte[]> tableData() throws IOException {
        Map<Integer, byte[]> data = new TreeMap<Integer, byte[]>();
        for (Map.Entry<Integer, TTFTable> table : tables.entrySet())
            data.put(table.getKey(), ttf.getTableBytes(table.getValue()));
        return data;
    }

    /**
     * Each call wraps FontBox's parse in a new table object, where sfntly hands back the table it
     * stored; a FontBox read failure comes out unchecked.
     */
    public g getTable(int tag) {
        if (!tables.containsKey(tag))
            return null;
        try {
            if (tag == Tag.head)
                return new FontHeaderTable(ttf.getHeader());
            if (tag == Tag.OS_2)
                return new OS2Table(ttf.getOS2Windows());
            if (tag == Tag.post)
                return new PostScriptTable(ttf.getPostScript());
            if (tag == Tag.name)
                return new NameTable(ttf.getNaming());
            if (tag == Tag.hmtx)
                return new HorizontalMetricsTable(ttf.getHorizontalMetrics());
            if (tag == Tag.loca)
                return new LocaTable(ttf.getIndexToLocation());
            if (tag == Tag.glyf)
                return new GlyphTable(ttf.getGlyph(), ttf.getIndexToLocation());
            return new g(tag);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Tables that can be dropped before the font is built. */
    public static class Builder {
        private final TrueTypeFont ttf;
        private final TreeMap<Integer, TTFTable> tables;

        public Builder(Font font) {
            this.ttf = font.ttf;
            this.tables = new TreeMap<Integer, TTFTable>(font.tables);
        }

        /**
         * Values are FontBox tables, not sfntly table builders, so a table can only be dropped
         * here, not edited.
         */
        public Map<Integer, TTFTable> tableBuilderMap() {
            return tables;
        }

        public void removeTableBuilder(Integer tag) {
            tables.remove(tag);
        }

        /**
         * The new font keeps the same FontBox parse and only narrows its tag set.
         */
        public Font build() {
            return new Font(ttf, tables);
        }

        public Font eR() {
            return build();
        }
    }
}
