/*
 * A font entry made of a 64-byte, zero-padded UTF-16LE name followed by four single bytes:
 * character set, flags, type, and pitch and family. The font index lives in the header's instance
 * bits. Parsing keeps at least 68 body bytes, and writeOut sets the header length to the body
 * size.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.util.LittleEndian;

/**
 * One font of the font list: its name (up to 32 UTF-16 characters), character set, flags and
 * pitch and family. The instance is the font's index.
 */
public class FontEntityAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public FontEntityAtom() {
        this._data = new byte[68];
        this.header = createAtomHeader(0, 0, RecordTypes.FontEntityAtom.typeID, this._data.length);
    }

    protected FontEntityAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        // Short records are zero-padded and long ones kept whole. A 60-byte body becomes 68 with
        // the last 8 bytes zero, while an 80-byte body stays 80 and is written back in full.
        this._data = new byte[Math.max(68, len - 8)];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.FontEntityAtom.typeID;
    }

    public int getFontIndex() {
        return org.apache.poi.a_2.L(this.header);
    }

    public void setFontIndex(int index) {
        // Overwrites all the options, so the low 4 bits become zero. Index 2 gives 0x20.
        LittleEndian.a(this.header, 0, (short) (index << 4));
    }

    public String getFontName() {
        // Reads only bytes 0–63 (32 characters) and cuts at the first NUL. A name filling all 64
        // bytes has no NUL and is returned whole.
        String name = new String(this._data, 0, 64, StandardCharsets.UTF_16LE);
        int end = name.indexOf('\0');
        return end < 0 ? name : name.substring(0, end);
    }

    public void setFontName(String name) {
        byte[] bytes = name.getBytes(StandardCharsets.UTF_16LE);
        // The name takes up to 31 characters and a terminating zero.
        int length = Math.min(bytes.length, 62);
        // Clearing all 64 bytes first removes the tail of a longer earlier name. Bytes 62–63 are
        // never copied into, so they stay zero as the terminator.
        java.util.Arrays.fill(this._data, 0, 64, (byte) 0);
        System.arraycopy(bytes, 0, this._data, 0, length);
    }

    public int getCharSet() {
        // Masking with 0xFF gives 0–255 instead of a negative byte, so a stored 0xCC reads as 204.
        return this._data[64] & 0xFF;
    }

    public void setCharSet(int charset) {
        this._data[64] = (byte) charset;
    }

    public int getFontFlags() {
        return this._data[65] & 0xFF;
    }

    public void setFontFlags(int flags) {
        this._data[65] = (byte) flags;
    }

    public int getFontType() {
        return this._data[66] & 0xFF;
    }

    public void setFontType(int type) {
        this._data[66] = (byte) type;
    }

    public int getPitchAndFamily() {
        return this._data[67] & 0xFF;
    }

    public void setPitchAndFamily(int pitchAndFamily) {
        this._data[67] = (byte) pitchAndFamily;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, this._data.length);
        out.write(this.header);
        out.write(this._data);
    }
}
