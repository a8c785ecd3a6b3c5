/*
 * An encryption record held as a raw byte body behind an 8-byte header. The array passed to the
 * constructor or setter, and the one returned by the getter, is kept as is and not copied. Changes
 * made to it therefore show up in the next writeOut, which sets the header length to the body's
 * current size.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The encryption record of an encrypted document: its body is the encryption info (key size,
 * salt and password verifier). It is itself never encrypted.
 */
public class CryptSession10Container extends PositionDependentRecordAtom {

    private byte[] header;
    private byte[] _data;

    public CryptSession10Container(byte[] encryptionInfo) {
        this.header = createAtomHeader(15, 0, RecordTypes.CryptSession10Container.typeID, encryptionInfo.length);
        this._data = encryptionInfo;
    }

    protected CryptSession10Container(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        // len counts the header, so the body is len - 8 bytes. A len under 8 throws, and
        // createRecordForType then keeps the bytes as an unknown record.
        this._data = new byte[len - 8];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.CryptSession10Container.typeID;
    }

    public byte[] getEncryptionInfo() {
        return this._data;
    }

    public void setEncryptionInfo(byte[] encryptionInfo) {
        this._data = encryptionInfo;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        // Written from the current body, so a replaced array of a different size still gets a
        // matching length.
        LittleEndian.r(this.header, 4, this._data.length);
        out.write(this.header);
        out.write(this._data);
    }
}
