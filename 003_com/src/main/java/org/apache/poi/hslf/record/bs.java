/*
 * Slide atom with a 24-byte body read and written at fixed offsets: geometry at 0, eight
 * placeholder type bytes at 4, master id at 12, notes id at 16 and flag bits at 20. A new atom
 * starts with all three follow-master flags set. The private flag pair changes one bit while
 * keeping the others.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The slide atom: the layout, the master and notes the slide refers to, and whether it follows
 * its master's shapes, color scheme and background.
 */
public class bs extends RecordAtom {

    private static final int MASTER_OBJECTS = 1;
    private static final int MASTER_SCHEME = 2;
    private static final int MASTER_BACKGROUND = 4;

    private byte[] header;
    private byte[] _data;

    public bs() {
        this.header = createAtomHeader(2, 0, RecordTypes.SlideAtom.typeID, 24);
        this._data = new byte[24];
        // 1 | 2 | 4 gives 7, so a new slide follows its master's objects, scheme and background.
        LittleEndian.a(this._data, 20, (short) (MASTER_OBJECTS | MASTER_SCHEME | MASTER_BACKGROUND));
    }

    protected bs(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[24];
        // Copies up to 24 body bytes. A shorter record leaves the tail zero, and bytes beyond 24
        // are not kept, so writeOut always emits 24.
        System.arraycopy(source, start + 8, this._data, 0, Math.min(24, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SlideAtom.typeID;
    }

    /**
     * The layout geometry of the slide.
     */
    public int getGeometry() {
        return LittleEndian.Q(this._data, 0);
    }

    public void setGeometry(int geometry) {
        LittleEndian.r(this._data, 0, geometry);
    }

    public byte[] getPlaceholderTypes() {
        byte[] types = new byte[8];
        // Returns a fresh 8-byte copy, so changes to the returned array do not reach the atom.
        System.arraycopy(this._data, 4, types, 0, 8);
        return types;
    }

    public int aNr() {
        return LittleEndian.Q(this._data, 12);
    }

    public void zS(int masterId) {
        LittleEndian.r(this._data, 12, masterId);
    }

    public int aNs() {
        return LittleEndian.Q(this._data, 16);
    }

    public void zT(int notesId) {
        LittleEndian.r(this._data, 16, notesId);
    }

    private boolean flag(int bit) {
        return (LittleEndian.O(this._data, 20) & bit) != 0;
    }

    private void flag(int bit, boolean on) {
        int flags = LittleEndian.O(this._data, 20);
        // For example, flags 7 with MASTER_SCHEME cleared become 5, and flags 0 with
        // MASTER_BACKGROUND set become 4.
        flags = on ? flags | bit : flags & ~bit;
        LittleEndian.a(this._data, 20, (short) flags);
    }

    public boolean aIW() {
        return flag(MASTER_OBJECTS);
    }

    public boolean aIP() {
        return flag(MASTER_SCHEME);
    }

    public boolean aIV() {
        return flag(MASTER_BACKGROUND);
    }

    public void eR(boolean on) {
        flag(MASTER_OBJECTS, on);
    }

    public void eW(boolean on) {
        flag(MASTER_SCHEME, on);
    }

    public void eQ(boolean on) {
        flag(MASTER_BACKGROUND, on);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 24);
        out.write(this.header);
        out.write(this._data);
    }
}
