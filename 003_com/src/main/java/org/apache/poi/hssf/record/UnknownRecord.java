package org.apache.poi.hssf.record;

import org.apache.poi.util.LittleEndian;

/**
 * A record of a type the model does not read. Its body is kept as read and written back unchanged.
 */
public final class UnknownRecord extends Record {

    private final short _sid;

    private final byte[] _data;

    public UnknownRecord(int sid, byte[] data) {
        _sid = (short) sid;
        _data = data == null ? new byte[0] : data;
    }

    public UnknownRecord(RecordInputStream in) {
        _sid = in.aUi();
        _data = in.bcm();
    }

    /**
     * @return the body
     */
    public byte[] getData() {
        return _data;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, _sid);
        LittleEndian.putShort(data, 2 + offset, (short) _data.length);
        System.arraycopy(_data, 0, data, 4 + offset, _data.length);
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        return 4 + _data.length;
    }

    @Override
    public short getSid() {
        return _sid;
    }

    @Override
    public UnknownRecord aUk() {
        return new UnknownRecord(_sid, _data.clone());
    }
}
