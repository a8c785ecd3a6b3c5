package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * ftCmo: the common part of an object: its type, its id and its options.
 */
public final class CommonObjectDataSubRecord extends SubRecord {

    public static final short sid = 0x15;

    /** 5 chart, 8 picture, 25 comment */
    private short field_1_objectType;

    private short field_2_objectId;

    /** bit 0 locked, 4 printable, 13 automatic fill, 14 automatic line */
    private short field_3_option;

    private int field_4_reserved1;

    private int field_5_reserved2;

    private int field_6_reserved3;

    public CommonObjectDataSubRecord() {
    }

    public CommonObjectDataSubRecord(RecordInputStream in) {
        field_1_objectType = in.readShort();
        field_2_objectId = in.readShort();
        field_3_option = in.readShort();
        field_4_reserved1 = in.readInt();
        field_5_reserved2 = in.readInt();
        field_6_reserved3 = in.readInt();
    }

    /** sets the object type */
    public void aW(short value) {
        field_1_objectType = value;
    }

    /** sets the object id */
    public void aX(short value) {
        field_2_objectId = value;
    }

    /** sets the options */
    public void aY(short value) {
        field_3_option = value;
    }

    /** sets the first reserved value */
    public void Cy(int value) {
        field_4_reserved1 = value;
    }

    /** sets the second reserved value */
    public void Cz(int value) {
        field_5_reserved2 = value;
    }

    /** sets the third reserved value */
    public void CA(int value) {
        field_6_reserved3 = value;
    }

    /** the object type */
    public short bbb() {
        return field_1_objectType;
    }

    /** the object id */
    public int aMt() {
        return (int) field_2_objectId;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        LittleEndian.putShort(data, 4 + offset, field_1_objectType);
        LittleEndian.putShort(data, 6 + offset, field_2_objectId);
        LittleEndian.putShort(data, 8 + offset, field_3_option);
        LittleEndian.putInt(data, 10 + offset, field_4_reserved1);
        LittleEndian.putInt(data, 14 + offset, field_5_reserved2);
        LittleEndian.putInt(data, 18 + offset, field_6_reserved3);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + 18;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public CommonObjectDataSubRecord aUk() {
        CommonObjectDataSubRecord rec = new CommonObjectDataSubRecord();
        rec.field_1_objectType = field_1_objectType;
        rec.field_2_objectId = field_2_objectId;
        rec.field_3_option = field_3_option;
        rec.field_4_reserved1 = field_4_reserved1;
        rec.field_5_reserved2 = field_5_reserved2;
        rec.field_6_reserved3 = field_6_reserved3;
        return rec;
    }

}
