package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.util.LittleEndian;

/**
 * SST (0xFC): the shared string table. Text cells hold an index into it. A long table goes on in
 * CONTINUE records; a string cut at a record boundary goes on after a new option byte.
 */
public final class SSTRecord extends Record {

    public static final short sid = 0xFC;

    /** The number of text cells that refer to the table. */
    private int numStrings;
    private final List<h> strings = new ArrayList<h>();
    private final Map<h, Integer> index = new HashMap<h, Integer>();
    private byte[] serialized;

    public SSTRecord() {
    }

    public SSTRecord(RecordInputStream in) {
        numStrings = in.readInt();
        int numUniqueStrings = in.readInt();
        for (int i = 0; i < numUniqueStrings; i++) {
            if (in.available() == 0 && in.bcf() != ContinueRecord.sid)
                break;
            h str = new h(in);
            index.put(str, Integer.valueOf(strings.size()));
            strings.add(str);
        }
    }

    /** Adds a string, or finds it when the table has it; returns its index. */
    public int addString(h string) {
        serialized = null;
        numStrings++;
        Integer existing = index.get(string);
        if (existing != null)
            return existing.intValue();
        int i = strings.size();
        strings.add(string);
        index.put(string, Integer.valueOf(i));
        return i;
    }

    /** Counts one reference less to the table, when a text cell goes away. */
    public void releaseString() {
        if (numStrings > 0)
            numStrings--;
        serialized = null;
    }

    public int getNumStrings() {
        return numStrings;
    }

    public int getNumUniqueStrings() {
        return strings.size();
    }

    public h getString(int id) {
        return strings.get(id);
    }

    private byte[] serializeAll() {
        if (serialized != null)
            return serialized;
        int dataSize = 0;
        for (h s : strings)
            dataSize += s.getDataSize();
        byte[] buf = new byte[12 + dataSize + 5 * (dataSize / (RecordInputStream.MAX_RECORD_DATA_SIZE - 8) + 2)];
        LittleEndian.putShort(buf, 0, sid);
        LittleEndian.putInt(buf, 4, numStrings);
        LittleEndian.putInt(buf, 8, strings.size());
        h.b stats = new h.b();
        stats.eyo = 0;
        stats.eyn = RecordInputStream.MAX_RECORD_DATA_SIZE - 8;
        int pos = 12;
        for (h s : strings)
            pos += s.a(stats, pos, buf, true);
        LittleEndian.putShort(buf, stats.eyo + 2, (short) (pos - stats.eyo - 4));
        serialized = new byte[pos];
        System.arraycopy(buf, 0, serialized, 0, pos);
        return serialized;
    }

    @Override
    public int serialize(int offset, byte[] data) {
        byte[] bytes = serializeAll();
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        return bytes.length;
    }

    @Override
    public int getRecordSize() {
        return serializeAll().length;
    }

    @Override
    public short getSid() {
        return sid;
    }
}
