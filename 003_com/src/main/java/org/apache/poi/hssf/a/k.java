package org.apache.poi.hssf.a;

import java.util.List;

import org.apache.poi.hssf.record.Record;

/**
 * Hands out the records of a list one by one, from a start index up to an end index, with a look
 * at the type of the next one.
 */
public final class k {

    private final List<Record> list;
    private int nextIndex;
    private final int endIx;

    public k(List<Record> inputList, int startIndex, int endIx) {
        this.list = inputList;
        this.nextIndex = startIndex;
        this.endIx = endIx;
    }

    public k(List<Record> records, int startIx) {
        this(records, startIx, records.size());
    }

    public boolean hasNext() {
        return nextIndex < endIx;
    }

    /** The next record; the stream moves past it. */
    public Record getNext() {
        if (!hasNext())
            throw new RuntimeException("Attempt to read past end of record stream");
        return list.get(nextIndex++);
    }

    /** The type of the next record, or -1 at the end. */
    public int peekNextSid() {
        if (!hasNext())
            return -1;
        return list.get(nextIndex).aUi();
    }

    /** The index of the next record in the list. */
    public int position() {
        return nextIndex;
    }
}
