package org.apache.poi.hslf.record;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.poi.util.LittleEndian;

/**
 * A record whose body is more records.
 */
public abstract class RecordContainer extends Record {

    protected Record[] children;

    @Override
    public boolean isAnAtom() {
        return false;
    }

    @Override
    public Record[] getChildRecords() {
        return this.children;
    }

    /**
     * An 8-byte container header; the length is filled in when the record is written.
     */
    protected byte[] createContainerHeader(int version, int instance, int type) {
        byte[] header = new byte[8];
        LittleEndian.a(header, 0, (short) ((version & 0xF) | (instance << 4)));
        LittleEndian.a(header, 2, (short) type);
        return header;
    }

    /**
     * The size of the container with these children: its header and theirs.
     */
    protected int getChildrenSize(Record[] records) {
        int size = 8;
        if (records != null) {
            for (Record record : records) {
                if (record != null) {
                    size += record.getSize();
                }
            }
        }
        return size;
    }

    @Override
    public int getSize() {
        return getChildrenSize(this.children);
    }

    private List<Record> list() {
        return this.children == null ? new ArrayList<Record>() : new ArrayList<>(Arrays.asList(this.children));
    }

    public void appendChild(Record record) {
        List<Record> records = list();
        records.add(record);
        this.children = records.toArray(new Record[records.size()]);
    }

    /**
     * Puts record right after after, or at the end when after is not a child.
     */
    public void addChildAfter(Record record, Record after) {
        List<Record> records = list();
        int index = records.indexOf(after);
        records.add(index < 0 ? records.size() : index + 1, record);
        this.children = records.toArray(new Record[records.size()]);
    }

    /**
     * Puts record right before before, or at the end when before is not a child.
     */
    public void addChildBefore(Record record, Record before) {
        List<Record> records = list();
        int index = records.indexOf(before);
        records.add(index < 0 ? records.size() : index, record);
        this.children = records.toArray(new Record[records.size()]);
    }

    public Record removeChild(Record record) {
        List<Record> records = list();
        boolean removed = records.remove(record);
        this.children = records.toArray(new Record[records.size()]);
        return removed ? record : null;
    }

    /**
     * Every record of the type under this container, at any depth, in order.
     */
    public List<org.apache.poi.a_2> as(long type) {
        List<org.apache.poi.a_2> found = new ArrayList<>();
        if (this.children != null) {
            for (Record record : this.children) {
                if (record == null) {
                    continue;
                }
                if (record.getRecordType() == type) {
                    found.add(record);
                }
                if (record instanceof RecordContainer) {
                    found.addAll(((RecordContainer) record).as(type));
                }
            }
        }
        return found;
    }

    public Record findFirstOfType(long type) {
        if (this.children != null) {
            for (Record record : this.children) {
                if (record != null && record.getRecordType() == type) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Writes a container header with the two option bytes and the type, then the children, with
     * the length worked out from what they wrote.
     */
    public void writeOut(byte options1, byte options2, long type, Record[] records, OutputStream out) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (records != null) {
            for (Record record : records) {
                if (record != null) {
                    record.writeOut(body);
                }
            }
        }
        byte[] header = new byte[8];
        header[0] = options1;
        header[1] = options2;
        LittleEndian.a(header, 2, (short) type);
        LittleEndian.r(header, 4, body.size());
        out.write(header);
        body.writeTo(out);
    }
}
