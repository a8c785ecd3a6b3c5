package org.apache.poi.a;

import org.apache.poi.util.LittleEndian;

/**
 * The shape record (id -4086): the shape id and the shape flags. The instance holds the shape
 * type.
 */
public class ab extends w {

    private int eff;
    private int efg;
    /**
     * The id the shape was read or imported with; animations and links name shapes by it. -1 until
     * set, then aHs() gives the current shape id.
     */
    private int efh = -1;

    public ab() {
        super((short) -4086);
        W((short) 0x0002);
    }

    @Override
    public int a(byte[] data, int offset, a factory) {
        int length = m(data, offset);
        this.eff = LittleEndian.Q(data, offset + 8);
        this.efg = LittleEndian.Q(data, offset + 12);
        return 8 + length;
    }

    @Override
    public int b(int offset, byte[] data) {
        a(data, offset, 8);
        LittleEndian.r(data, offset + 8, this.eff);
        LittleEndian.r(data, offset + 12, this.efg);
        return 16;
    }

    @Override
    public int getRecordSize() {
        return 16;
    }

    public int sf() {
        return this.eff;
    }

    /**
     * Sets the shape id. The first id a shape gets is also kept as its original id.
     */
    public void dD(int shapeId) {
        if (this.efh == -1) {
            this.efh = this.eff != 0 ? this.eff : shapeId;
        }
        this.eff = shapeId;
    }

    public int aHs() {
        return this.efh == -1 ? this.eff : this.efh;
    }

    public void ye(int originalId) {
        this.efh = originalId;
    }

    public int getFlags() {
        return this.efg;
    }

    public void setFlags(int flags) {
        this.efg = flags;
    }
}
