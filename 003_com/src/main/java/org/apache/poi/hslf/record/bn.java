/*
 * Wraps the 16-byte body of a slide show transition atom, with each getter and setter using a
 * fixed offset in _data: delay at 0, sound id at 4, direction at 8, effect at 9, flag bits at 10
 * and speed at 12. All three flags go through the private flag pair, which reads the flag word,
 * changes one bit and writes it back. The default constructor turns manual advance on and sets
 * speed 2. writeOut emits the header followed by exactly the 16 data bytes.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The slide show settings of a slide: the time before it advances, its sound, and the transition
 * effect with its direction, flags and speed (0 slow, 1 medium, 2 fast).
 */
public class bn extends RecordAtom {

    private static final int MANUAL_ADVANCE = 0x0001;
    private static final int HIDDEN = 0x0004;
    private static final int AUTO_ADVANCE = 0x0400;

    private byte[] header;
    private byte[] _data;

    public bn() {
        this.header = createAtomHeader(0, 0, RecordTypes.SSSlideInfoAtom.typeID, 16);
        this._data = new byte[16];
        fb(true);
        zR(2);
    }

    protected bn(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[16];
        // At most 16 body bytes are copied. A shorter record leaves the rest zero, and bytes past
        // 16 are dropped, so writeOut re-emits exactly 16.
        System.arraycopy(source, start + 8, this._data, 0, Math.min(16, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.SSSlideInfoAtom.typeID;
    }

    /**
     * The time in milliseconds before an automatic advance.
     */
    public int aNn() {
        return LittleEndian.Q(this._data, 0);
    }

    public void zO(int millis) {
        LittleEndian.r(this._data, 0, millis);
    }

    public int getSoundIdRef() {
        return LittleEndian.Q(this._data, 4);
    }

    public byte aNo() {
        return this._data[8];
    }

    public void zP(int direction) {
        // Only the low 8 bits of the argument are kept, so a value such as 0x102 stores 2.
        this._data[8] = (byte) direction;
    }

    public byte aNp() {
        return this._data[9];
    }

    public void zQ(int effect) {
        this._data[9] = (byte) effect;
    }

    private boolean flag(int bit) {
        return (LittleEndian.O(this._data, 10) & bit) != 0;
    }

    private void flag(int bit, boolean on) {
        int flags = LittleEndian.O(this._data, 10);
        // Read-modify-write keeps the other bits; for example, flags 0x0401 with HIDDEN set on
        // become 0x0405, and with AUTO_ADVANCE set off they become 0x0001.
        flags = on ? flags | bit : flags & ~bit;
        LittleEndian.a(this._data, 10, (short) flags);
    }

    public boolean aNl() {
        return flag(MANUAL_ADVANCE);
    }

    public void fb(boolean manual) {
        flag(MANUAL_ADVANCE, manual);
    }

    public boolean aNm() {
        return flag(AUTO_ADVANCE);
    }

    public void fc(boolean auto) {
        flag(AUTO_ADVANCE, auto);
    }

    public boolean isHidden() {
        return flag(HIDDEN);
    }

    public void setHidden(boolean hidden) {
        flag(HIDDEN, hidden);
    }

    public int aNq() {
        // The stored byte is sign-extended when widened to int, so a stored value above 127 comes
        // back negative.
        return this._data[12];
    }

    public void zR(int speed) {
        this._data[12] = (byte) speed;
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 16);
        out.write(this.header);
        out.write(this._data);
    }
}
