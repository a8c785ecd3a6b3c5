/*
 * A string record with an 8-byte header, which holds the options and the instance, and a body of
 * UTF-16LE text bytes. Reading copies everything after the header into the body. writeOut
 * refreshes the header's length field from the body before writing, so setText needs no separate
 * length update.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.poi.util.LittleEndian;

/**
 * A UTF-16 string; its instance tells what it names.
 */
public class CString extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public CString() {
        this.header = createAtomHeader(0, 0, RecordTypes.CString.typeID, 0);
        this._data = new byte[0];
    }

    protected CString(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[len - 8];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.CString.typeID;
    }

    public int getOptions() {
        return LittleEndian.O(this.header, 0);
    }

    public void setOptions(int options) {
        LittleEndian.a(this.header, 0, (short) options);
    }

    public int getInstance() {
        // Reads the instance from the header's option bits.
        return org.apache.poi.a_2.L(this.header);
    }

    public void setInstance(int instance) {
        // Replaces the whole options field, so the low 4 bits become zero. For example, instance 3
        // gives options 0x30.
        setOptions(instance << 4);
    }

    public String getText() {
        // The whole body is decoded as text and no terminator is looked for. An odd trailing byte
        // becomes a replacement character.
        return new String(this._data, StandardCharsets.UTF_16LE);
    }

    public void setText(String text) {
        this._data = text.getBytes(StandardCharsets.UTF_16LE);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // The length field always follows the current body, for example 10 after setText("hello").
        LittleEndian.r(this.header, 4, this._data.length);
        out.write(this.header);
        out.write(this._data);
    }

    public String toString() {
        return getText();
    }
}
