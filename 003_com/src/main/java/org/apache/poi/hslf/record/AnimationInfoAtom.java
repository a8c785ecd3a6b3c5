package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * The old-style build effect of a shape: dim color, flags (1 reverse, 4 automatic, 0x10 sound,
 * 0x40 stop sound, 0x400 play, 0x1000 synchronous, 0x4000 hide, 0x10000 animate background),
 * sound, delay, order and effect.
 */
public class AnimationInfoAtom extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public AnimationInfoAtom() {
        this.header = createAtomHeader(1, 0, RecordTypes.AnimationInfoAtom.typeID, 28);
        this._data = new byte[28];
    }

    protected AnimationInfoAtom(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[28];
        System.arraycopy(source, start + 8, this._data, 0, Math.min(28, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.AnimationInfoAtom.typeID;
    }

    public int getMask() {
        return LittleEndian.Q(this._data, 4);
    }

    public boolean getFlag(int mask) {
        return (getMask() & mask) != 0;
    }

    public void setFlag(int mask, boolean value) {
        int flags = getMask();
        flags = value ? flags | mask : flags & ~mask;
        LittleEndian.r(this._data, 4, flags);
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 28);
        out.write(this.header);
        out.write(this._data);
    }
}
