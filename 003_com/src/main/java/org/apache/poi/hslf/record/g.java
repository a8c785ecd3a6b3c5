package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * A color scheme: eight colors for background, text and lines, shadows, title text, fills,
 * accent, accent and hyperlink, and accent and followed hyperlink. Each is stored as red, green,
 * blue and an unused byte.
 */
public class g extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public g() {
        this.header = createAtomHeader(0, 1, RecordTypes.ColorSchemeAtom.typeID, 32);
        this._data = new byte[32];
        int[] defaults = {0xFFFFFF, 0x000000, 0x808080, 0x000000, 0x00CC99, 0x3333CC, 0xCCCCFF, 0xB2B2B2};
        for (int i = 0; i < defaults.length; i++) {
            zt(i, defaults[i]);
        }
    }

    protected g(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[32];
        System.arraycopy(source, start + 8, this._data, 0, Math.min(32, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.ColorSchemeAtom.typeID;
    }

    /**
     * Color index as 0x00BBGGRR, the order the shape properties use.
     */
    public int getColor(int index) {
        return LittleEndian.Q(this._data, index * 4) & 0xFFFFFF;
    }

    /**
     * Color index as an opaque ARGB value.
     */
    public int zs(int index) {
        int bgr = getColor(index);
        int red = bgr & 0xFF;
        int green = (bgr >> 8) & 0xFF;
        int blue = (bgr >> 16) & 0xFF;
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * The text and lines color (index 1) as an opaque ARGB value.
     */
    public int aLW() {
        return zs(1);
    }

    /**
     * Sets color index from an RGB value.
     */
    public void zt(int index, int rgb) {
        int red = (rgb >> 16) & 0xFF;
        int green = (rgb >> 8) & 0xFF;
        int blue = rgb & 0xFF;
        LittleEndian.r(this._data, index * 4, red | (green << 8) | (blue << 16));
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 32);
        out.write(this.header);
        out.write(this._data);
    }
}
