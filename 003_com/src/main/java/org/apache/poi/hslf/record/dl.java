/*
 * User edit atom whose body is at least 28 bytes, with each field at a fixed offset: last viewed
 * slide at 0, previous edit offset at 8, persist directory offset at 12, document persist id at
 * 16, highest persist id at 20 and view type at 24. An optional encryption persist id sits at 28
 * in the 32-byte form. a(Hashtable) remaps the two stream offsets through an old-to-new map when
 * records move. writeOut emits the header and then the whole current body.
 */
package org.apache.poi.hslf.record;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import org.apache.poi.util.LittleEndian;

/**
 * The record of one save of the document: the last slide viewed, the offset of the previous save
 * and of this save's persist directory, the persist id of the document record, the highest persist
 * id written and the view the document was left in.
 */
public class dl extends PositionDependentRecordAtom {

    private byte[] header;
    private byte[] _data;

    public dl() {
        this.header = createAtomHeader(0, 0, RecordTypes.UserEditAtom.typeID, 28);
        this._data = new byte[28];
        LittleEndian.a(this._data, 4, (short) 0);
        this._data[6] = 0;
        this._data[7] = 3;
        LittleEndian.a(this._data, 24, (short) 1);
    }

    protected dl(byte[] source, int start, int len) {
        this.header = new byte[8];
        System.arraycopy(source, start, this.header, 0, 8);
        // The body takes the larger of 28 and the record's body length, so short records are
        // padded with zeros and longer ones, such as the 32-byte form, are kept whole.
        this._data = new byte[Math.max(28, len - 8)];
        System.arraycopy(source, start + 8, this._data, 0, len - 8);
    }

    @Override
    public long getRecordType() {
        return RecordTypes.UserEditAtom.typeID;
    }

    public int getLastViewedSlideID() {
        return LittleEndian.Q(this._data, 0);
    }

    public void setLastViewedSlideID(int slideId) {
        LittleEndian.r(this._data, 0, slideId);
    }

    public int getLastUserEditAtomOffset() {
        return LittleEndian.Q(this._data, 8);
    }

    public void setLastUserEditAtomOffset(int offset) {
        LittleEndian.r(this._data, 8, offset);
    }

    public int getPersistPointersOffset() {
        return LittleEndian.Q(this._data, 12);
    }

    public void setPersistPointersOffset(int offset) {
        LittleEndian.r(this._data, 12, offset);
    }

    public int getDocPersistRef() {
        return LittleEndian.Q(this._data, 16);
    }

    public void setDocPersistRef(int persistId) {
        LittleEndian.r(this._data, 16, persistId);
    }

    /**
     * The highest persist id used.
     */
    public int getMaxPersistWritten() {
        return LittleEndian.Q(this._data, 20);
    }

    public void setMaxPersistWritten(int persistId) {
        LittleEndian.r(this._data, 20, persistId);
    }

    public short getLastViewType() {
        return LittleEndian.O(this._data, 24);
    }

    public void setLastViewType(short viewType) {
        LittleEndian.a(this._data, 24, viewType);
    }

    /**
     * The persist id of the encryption record, when the document is encrypted (32-byte form).
     */
    public int getEncryptSessionPersistRef() {
        // Only a body of 32 bytes or more has this field; a 28-byte body reports 0.
        return this._data.length >= 32 ? LittleEndian.Q(this._data, 28) : 0;
    }

    public void setEncryptSessionPersistRef(int persistId) {
        // Zero drops the field by cutting the body back to its first 28 bytes.
        if (persistId == 0) {
            byte[] data = new byte[28];
            System.arraycopy(this._data, 0, data, 0, 28);
            this._data = data;
        } else {
            // A non-zero id grows a 28-byte body to 32 before the value is stored at 28.
            if (this._data.length < 32) {
                byte[] data = new byte[32];
                System.arraycopy(this._data, 0, data, 0, 28);
                this._data = data;
            }
            LittleEndian.r(this._data, 28, persistId);
        }
    }

    @Override
    public void a(Hashtable<Integer, Integer> oldToNew) {
        // Offsets missing from the map are left unchanged. With the map {100 to 40}, a previous
        // edit offset of 100 becomes 40, while a directory offset of 200 stays 200.
        Integer last = oldToNew.get(getLastUserEditAtomOffset());
        if (last != null) {
            setLastUserEditAtomOffset(last);
        }
        Integer directory = oldToNew.get(getPersistPointersOffset());
        if (directory != null) {
            setPersistPointersOffset(directory);
        }
    }

    @Override
    public void writeOut(OutputStream out) throws IOException {
        LittleEndian.r(this.header, 4, this._data.length);
        out.write(this.header);
        out.write(this._data);
    }
}
