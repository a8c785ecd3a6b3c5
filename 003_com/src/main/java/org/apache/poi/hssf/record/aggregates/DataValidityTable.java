package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.Record;

/**
 * The data validation of a sheet: the DVAL record and its DV records, kept as read.
 */
public final class DataValidityTable extends RecordAggregate {

    private final List<Record> records = new ArrayList<Record>();

    /** Reads the DVAL record and the DV records that follow it. */
    public DataValidityTable(org.apache.poi.hssf.a.k rs) {
        records.add(rs.getNext());
        while (rs.peekNextSid() == 0x1BE)
            records.add(rs.getNext());
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        for (Record r : records)
            rv.visitRecord(r);
    }
}
