package org.apache.poi.hssf.usermodel;

import org.apache.poi.hssf.record.PaletteRecord;

/**
 * The color palette of a workbook: indexes 8 to 63 with their colors, 64 the system foreground and
 * 65 the system background.
 */
public class aa {

    private final PaletteRecord palette;

    protected aa(PaletteRecord palette) {
        this.palette = palette;
    }

    /** The color of a palette index, or null when the index has none. */
    public org.apache.poi.hssf.b.i dE(short index) {
        if (index == 64 || index == 0x7FFF)
            return null;
        int rgb = palette.getColor(index);
        if (rgb < 0) {
            if (index >= 0 && index < PaletteRecord.FIRST_COLOR_INDEX)
                rgb = palette.getColor(index + PaletteRecord.FIRST_COLOR_INDEX);
            else
                return null;
        }
        return new CustomColor(index, rgb);
    }

    /** The color with exactly these components, or null. */
    public org.apache.poi.hssf.b.i a(byte red, byte green, byte blue) {
        int wanted = ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
        for (short i = PaletteRecord.FIRST_COLOR_INDEX; i < 64; i++) {
            if (palette.getColor(i) == wanted)
                return new CustomColor(i, wanted);
        }
        return null;
    }

    /** The color nearest to these components. */
    public org.apache.poi.hssf.b.i b(byte red, byte green, byte blue) {
        int r = red & 0xFF, g = green & 0xFF, b = blue & 0xFF;
        short best = PaletteRecord.FIRST_COLOR_INDEX;
        int bestDistance = Integer.MAX_VALUE;
        for (short i = PaletteRecord.FIRST_COLOR_INDEX; i < 64; i++) {
            int c = palette.getColor(i);
            int dr = ((c >> 16) & 0xFF) - r, dg = ((c >> 8) & 0xFF) - g, db = (c & 0xFF) - b;
            int d = dr * dr + dg * dg + db * db;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return new CustomColor(best, palette.getColor(best));
    }

    /** Sets the color of a palette index. */
    public void b(short index, byte red, byte green, byte blue) {
        palette.setColor(index, ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF));
    }

    /** A palette color. */
    private static final class CustomColor extends org.apache.poi.hssf.b.i {
        private final short index;
        private final short[] rgb;

        CustomColor(short index, int color) {
            this.index = index;
            this.rgb = new short[] { (short) ((color >> 16) & 0xFF), (short) ((color >> 8) & 0xFF), (short) (color & 0xFF) };
        }

        @Override
        public short bcU() {
            return index;
        }

        @Override
        public short[] bli() {
            return rgb;
        }
    }
}
