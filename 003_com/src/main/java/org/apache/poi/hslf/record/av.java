package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.util.LittleEndian;

/**
 * Marks a shape as a placeholder: its position among the placeholders of the layout, its type and
 * its size.
 */
public class av extends RecordAtom {

    private byte[] header;
    private byte[] _data;

    public av() {
        this.header = createAtomHeader(0, 0, RecordTypes.OEPlaceholderAtom.typeID, 8);
        this._data = new byte[8];
    }

    protected av(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        this._data = new byte[8];
        System.arraycopy(source, start + 8, this._data, 0, Math.min(8, len - 8));
    }

    @Override
    public long getRecordType() {
        return RecordTypes.OEPlaceholderAtom.typeID;
    }

    public int getPlacementId() {
        return LittleEndian.Q(this._data, 0);
    }

    public void yI(int placementId) {
        LittleEndian.r(this._data, 0, placementId);
    }

    /**
     * The placeholder type, for example 13 title or 14 body on slides, 1 and 2 on masters.
     */
    public int aMW() {
        return this._data[4];
    }

    public void yH(int type) {
        this._data[4] = (byte) type;
    }

    public int getPlaceholderSize() {
        return this._data[5];
    }

    public void setPlaceholderSize(int size) {
        this._data[5] = (byte) size;
    }

    /**
     * The master placeholder type that a slide placeholder type takes its style from: titles map
     * to the master title, every kind of body and object to the master body. Master types map to
     * themselves.
     */
    public static int zI(int type) {
        switch (type) {
            case 13:
            case 15:
            case 17:
                return 1;
            case 14:
            case 16:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
                return 2;
            default:
                return type;
        }
    }

    /**
     * The slide placeholder type that takes its style from a master placeholder type: the
     * master title gives a title, the master body a body. Other types map to themselves.
     */
    public static int zJ(int type) {
        switch (type) {
            case 1:
                return 13;
            case 2:
                return 14;
            case 3:
                return 15;
            case 4:
                return 16;
            default:
                return type;
        }
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, 8);
        out.write(this.header);
        out.write(this._data);
    }
}
