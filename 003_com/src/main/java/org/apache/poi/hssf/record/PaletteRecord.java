/*
 * Keeps 56 RGB colors for palette indexes 8 to 63, starting from DEFAULT_COLORS. The colors a
 * stream record holds, or later setColor calls, overwrite those defaults. serialize always writes
 * all 56 entries, so a record read with fewer colors is written back with the remaining defaults
 * filled in.
 */
package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * PALETTE (0x92): the colors of palette indexes 8 to 63, when the workbook changes the defaults.
 */
public final class PaletteRecord extends Record {

    public static final short sid = 0x92;

    /** The first palette index the record holds. */
    public static final int FIRST_COLOR_INDEX = 8;

    private static final int[] DEFAULT_COLORS = { 0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00,
            0xFF00FF, 0x00FFFF, 0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
            0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF, 0x000080, 0xFF00FF,
            0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF, 0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99,
            0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99, 0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600,
            0x666699, 0x969696, 0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

    private final int[] colors;

    /** The default palette. */
    public PaletteRecord() {
        // The array is cloned so that setColor never changes the shared defaults.
        colors = DEFAULT_COLORS.clone();
    }

    public PaletteRecord(RecordInputStream in) {
        int count = in.readUShort();
        // Slots that the stream record does not cover keep their default color.
        colors = DEFAULT_COLORS.clone();
        for (int i = 0; i < count; i++) {
            int r = in.readByte() & 0xFF;
            int g = in.readByte() & 0xFF;
            int b = in.readByte() & 0xFF;
            // Each entry takes four bytes, and the fourth one is skipped.
            in.readByte();
            // Entries past the 56th are still read from the stream, which keeps reading aligned,
            // but they are dropped.
            if (i < colors.length)
                colors[i] = (r << 16) | (g << 8) | b;
        }
    }

    /** The RGB color (0xRRGGBB) of the palette index, or -1 outside 8..63. */
    public int getColor(int index) {
        // Index 8 maps to slot 0. For example, index 10 gives slot 2, while index 64 gives 56 and
        // returns -1.
        int i = index - FIRST_COLOR_INDEX;
        if (i < 0 || i >= colors.length)
            return -1;
        return colors[i];
    }

    public void setColor(int index, int rgb) {
        // Indexes outside 8..63 are ignored silently, and the mask drops any bits above 0xRRGGBB.
        int i = index - FIRST_COLOR_INDEX;
        if (i >= 0 && i < colors.length)
            colors[i] = rgb & 0xFFFFFF;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, offset, sid);
        LittleEndian.putShort(data, offset + 2, (short) (getRecordSize() - 4));
        LittleEndian.putUShort(data, offset + 4, colors.length);
        for (int i = 0; i < colors.length; i++) {
            // Entry i starts after the 6 bytes of header and count, so entry 0 is at offset+6 and
            // entry 2 at offset+14. Its bytes are red, green, blue, then a zero.
            int pos = offset + 6 + i * 4;
            data[pos] = (byte) (colors[i] >> 16);
            data[pos + 1] = (byte) (colors[i] >> 8);
            data[pos + 2] = (byte) colors[i];
            data[pos + 3] = 0;
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        // The 6 covers the header and the count, so with 56 colors the record is 230 bytes.
        return 6 + colors.length * 4;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
