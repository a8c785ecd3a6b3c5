package org.apache.poi.hssf.record.aggregates;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;

/**
 * A group of records that a sheet keeps as one entry of its record list: rows and cells, column
 * infos, merged cells, page settings and the like. It is written as the records it holds.
 */
public abstract class RecordAggregate extends RecordBase {

    /** Receives the records of an aggregate in the order they are written. */
    public interface RecordVisitor {
        void visitRecord(Record r);
    }

    /** Hands each record of the aggregate, in file order, to rv. */
    public abstract void visitContainedRecords(RecordVisitor rv);

    @Override
    public int serialize(final int offset, final byte[] data) {
        final int[] pos = { offset };
        visitContainedRecords(new RecordVisitor() {
            public void visitRecord(Record r) {
                pos[0] += r.serialize(pos[0], data);
            }
        });
        return pos[0] - offset;
    }

    @Override
    public int getRecordSize() {
        final int[] size = { 0 };
        visitContainedRecords(new RecordVisitor() {
            public void visitRecord(Record r) {
                size[0] += r.getRecordSize();
            }
        });
        return size[0];
    }

    /**
     * Writes the records to out, one at a time through buffer, which must hold the largest record.
     * offset is the stream position of the first byte. Returns the bytes written.
     */
    public int b(final OutputStream out, int offset, final byte[] buffer) throws IOException {
        final int[] written = { 0 };
        final IOException[] error = { null };
        visitContainedRecords(new RecordVisitor() {
            public void visitRecord(Record r) {
                if (error[0] != null)
                    return;
                try {
                    byte[] b = buffer;
                    int size = r.getRecordSize();
                    if (size > b.length)
                        b = new byte[size];
                    int n = r.serialize(0, b);
                    out.write(b, 0, n);
                    written[0] += n;
                } catch (IOException e) {
                    error[0] = e;
                }
            }
        });
        if (error[0] != null)
            throw error[0];
        return written[0];
    }
}
