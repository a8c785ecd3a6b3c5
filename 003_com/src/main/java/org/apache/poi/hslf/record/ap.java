/*
 * Holds the 16-byte interactive-info body in one array, and each accessor uses a fixed offset in
 * it: offsets 0 and 4 go through LittleEndian, and single bytes sit at 8 to 12. Bytes 13 to 15
 * have no accessor and are written back as read. writeOut always passes 16 with the header, which
 * matches the array.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * What a click or a mouse over does: the sound, the hyperlink, the action (3 jump, 4 hyperlink, 5
 * OLE verb, 6 media...), the OLE verb, the jump (1 next slide, 2 previous, 3 first, 4 last...),
 * flags and the hyperlink type.
 */
public class ap extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public ap() {
        this.header = createAtomHeader(0, 0, RecordTypes.InteractiveInfoAtom.typeID, 16);
        this._data = new byte[16];
    }

    protected ap(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[16];
        // A shorter body leaves the rest at zero and a longer one is cut to 16 bytes, so writing
        // always emits exactly 16. For example, a 12-byte body (len 20) keeps bytes 12 to 15 at
        // zero.
        System.arraycopy(source, start + 8, this._data, 0, Math.min(16, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.InteractiveInfoAtom.typeID;
    }

    public int getSoundRef() {
        return LittleEndian.Q(this._data, 0);
    }

    public int aMO() {
        return LittleEndian.Q(this._data, 4);
    }

    public void zG(int hyperlinkId) {
        LittleEndian.r(this._data, 4, hyperlinkId);
    }

    public byte aMP() {
        return this._data[8];
    }

    public void C(byte action) {
        this._data[8] = action;
    }

    public byte getOleVerb() {
        return this._data[9];
    }

    public byte aMQ() {
        return this._data[10];
    }

    public void D(byte jump) {
        this._data[10] = jump;
    }

    public byte getFlags() {
        return this._data[11];
    }

    public byte aMR() {
        return this._data[12];
    }

    public void E(byte hyperlinkType) {
        this._data[12] = hyperlinkType;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 16);
        out.write(this.header);
        out.write(this._data);
    }
}
