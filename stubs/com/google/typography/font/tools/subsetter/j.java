// Stand-in for the sfntly font tools: keeps the given glyphs, numbered in the given order, with their metrics.
// Apache FontBox's TTFSubsetter makes the subset: it picks the glyphs and the composites' parts, leaves out the
// tables the callers drop, and renumbers. It numbers the glyphs in ascending order of their old numbers, while
// the callers need glyph k of the subset to be their k-th glyph (a PDF font whose character codes are glyph
// numbers), so what stays here brings FontBox's glyphs into the callers' order: the glyph data in loca and
// glyf, the composites' part numbers, hmtx, and the glyph counts in hhea and maxp. The subset has no cmap or
// post table, which would name the glyphs by FontBox's numbers (a PDF font reads its glyphs by number).
package com.google.typography.font.tools.subsetter;

import com.google.typography.font.sfntly.Font;
import com.google.typography.font.sfntly.FontFactory;
import com.google.typography.font.sfntly.Tag;

import org.apache.fontbox.ttf.GlyfCompositeComp;
import org.apache.fontbox.ttf.GlyfCompositeDescript;
import org.apache.fontbox.ttf.GlyphDescription;
import org.apache.fontbox.ttf.HorizontalMetricsTable;
import org.apache.fontbox.ttf.TTFSubsetter;
import org.apache.fontbox.ttf.TTFTable;
import org.apache.fontbox.ttf.TrueTypeFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class j extends k {
    public j(Font font, FontFactory factory) {
        super(font, factory);
    }

    @Override
    public Font.Builder hf() throws IOException {
        if (glyphs == null)
            return super.hf();
        List<String> keep = new ArrayList<String>();
        for (Integer tag : super.hf().tableBuilderMap().keySet()) {
            if (tag != Tag.cmap && tag != Tag.post)
                keep.add(Tag.stringValue(tag));
        }
        TTFSubsetter subsetter = new TTFSubsetter(font.trueTypeFont(), keep);
        subsetter.addGlyphIds(new TreeSet<Integer>(glyphs));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        subsetter.writeToStream(bytes);
        TrueTypeFont subset = FontFactory.parse(bytes.toByteArray());

        // FontBox's number of each old glyph, and the callers' order, then the glyphs that FontBox added
        Map<Integer, Integer> fontBoxIds = new HashMap<Integer, Integer>();
        for (Map.Entry<Integer, Integer> entry : subsetter.getGIDMap().entrySet())
            fontBoxIds.put(entry.getValue(), entry.getKey());
        List<Integer> order = new ArrayList<Integer>(glyphs);
        for (Integer old : new TreeSet<Integer>(fontBoxIds.keySet())) {
            if (!glyphs.contains(old))
                order.add(old);
        }
        int count = order.size();
        Map<Integer, Integer> newIds = new HashMap<Integer, Integer>();
        for (int i = count - 1; i >= 0; i--)
            newIds.put(fontBoxIds.get(order.get(i)), i);

        Map<Integer, byte[]> tables = new TreeMap<Integer, byte[]>();
        for (TTFTable table : subset.getTables())
            tables.put(Tag.intValue(table.getTag()), subset.getTableBytes(table));
        byte[] glyf = tables.get(Tag.glyf);
        long[] offsets = subset.getIndexToLocation().getOffsets();
        HorizontalMetricsTable hmtx = subset.getHorizontalMetrics();
        ByteArrayOutputStream newGlyf = new ByteArrayOutputStream();
        ByteBuffer loca = ByteBuffer.allocate(4 * (count + 1));
        ByteBuffer metrics = ByteBuffer.allocate(4 * count);
        for (int gid : order) {
            int fontBoxId = fontBoxIds.get(gid);
            loca.putInt(newGlyf.size());
            byte[] data = Arrays.copyOfRange(glyf, (int) offsets[fontBoxId], (int) offsets[fontBoxId + 1]);
            GlyphDescription description = data.length > 0 ? subset.getGlyph().getGlyph(fontBoxId).getDescription() : null;
            if (description != null && description.isComposite()) {
                // each part: flags, glyph number, two arguments, then a scale, two or a 2x2 matrix
                int at = 10;
                for (GlyfCompositeComp part : ((GlyfCompositeDescript) description).getComponents()) {
                    int flags = part.getFlags();
                    ByteBuffer.wrap(data).putShort(at + 2, (short) (int) newIds.get(part.getGlyphIndex()));
                    at += ((flags & 0x1) != 0 ? 8 : 6)
                            + ((flags & 0x8) != 0 ? 2 : (flags & 0x40) != 0 ? 4 : (flags & 0x80) != 0 ? 8 : 0);
                }
            }
            newGlyf.write(data);
            metrics.putShort((short) hmtx.getAdvanceWidth(fontBoxId)).putShort((short) hmtx.getLeftSideBearing(fontBoxId));
        }
        loca.putInt(newGlyf.size());
        tables.put(Tag.glyf, newGlyf.toByteArray());
        tables.put(Tag.loca, loca.array());
        tables.put(Tag.hmtx, metrics.array());
        ByteBuffer.wrap(tables.get(Tag.hhea)).putShort(34, (short) count);
        ByteBuffer.wrap(tables.get(Tag.maxp)).putShort(4, (short) count);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        FontFactory.write(tables, file);
        return new Font.Builder(factory.loadFonts(new ByteArrayInputStream(file.toByteArray()))[0]);
    }
}
