package org.apache.poi.hssf.record;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * OBJ: an object of a sheet, such as a chart, a picture or a comment box, as a list of
 * sub-records. The first is the common object data (type and id), the last ends the list.
 */
public final class ObjRecord extends Record {

    public static final short sid = 0x5D;

    private final List<Record> subrecords = new ArrayList<Record>(2);

    public ObjRecord() {
    }

    public ObjRecord(RecordInputStream in) {
        byte[] body = in.bcm();
        int pos = 0;
        while (pos + 4 <= body.length) {
            int subSid = LittleEndian.getUShort(body, pos);
            int subSize = LittleEndian.getUShort(body, pos + 2);
            if (subSid == EndSubRecord.sid) {
                subrecords.add(new EndSubRecord());
                break;
            }
            // the size of a list box's data does not count its items; the rest of the body is
            // taken then
            int size = subSid == 0x13 ? body.length - pos - 4 : Math.min(subSize, body.length - pos - 4);
            byte[] sub = new byte[4 + size];
            System.arraycopy(body, pos, sub, 0, sub.length);
            LittleEndian.putUShort(sub, 2, size);
            subrecords.add(createSubRecord(subSid, sub));
            pos += 4 + size;
        }
    }

    private static Record createSubRecord(int subSid, byte[] sub) {
        RecordInputStream in = new RecordInputStream(new ByteArrayInputStream(sub));
        in.bcj();
        switch (subSid) {
            case CommonObjectDataSubRecord.sid:
                return new CommonObjectDataSubRecord(in);
            case GroupMarkerSubRecord.sid:
                return new GroupMarkerSubRecord(in);
            case PictFlagsSubRecord.sid:
                return new PictFlagsSubRecord(in);
            case PictFormatSubRecord.sid:
                return new PictFormatSubRecord(in);
            default:
                return new UnknownRecord(in);
        }
    }

    /**
     * @return the id of the object
     */
    public int aMt() {
        CommonObjectDataSubRecord cmo = getCommonObjectData();
        return cmo == null ? -1 : cmo.aMt();
    }

    /**
     * @return the type of the object: 5 chart, 8 picture, 25 comment; -1 when unknown
     */
    public short bbb() {
        CommonObjectDataSubRecord cmo = getCommonObjectData();
        return cmo == null ? -1 : cmo.bbb();
    }

    /** @return whether the object is a chart, whose substream follows */
    public boolean bbd() {
        return bbb() == 5;
    }

    private CommonObjectDataSubRecord getCommonObjectData() {
        for (Record r : subrecords) {
            if (r instanceof CommonObjectDataSubRecord) {
                return (CommonObjectDataSubRecord) r;
            }
        }
        return null;
    }

    /**
     * Adds a sub-record at the end.
     */
    public void c(SubRecord record) {
        subrecords.add(record);
    }

    @Override
    public int serialize(int offset, byte[] data) {
        LittleEndian.putShort(data, 0 + offset, sid);
        LittleEndian.putShort(data, 2 + offset, (short) (getRecordSize() - 4));
        int pos = offset + 4;
        for (Record r : subrecords) {
            pos += r.serialize(pos, data);
        }
        return getRecordSize();
    }

    @Override
    public int getRecordSize() {
        int size = 0;
        for (Record r : subrecords) {
            size += r.getRecordSize();
        }
        return 4 + size;
    }

    @Override
    public short getSid() {
        return sid;
    }

    @Override
    public ObjRecord aUk() {
        ObjRecord rec = new ObjRecord();
        for (Record r : subrecords) {
            rec.subrecords.add(r.aUk());
        }
        return rec;
    }
}
