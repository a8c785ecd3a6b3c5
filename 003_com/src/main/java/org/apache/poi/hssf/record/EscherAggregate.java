package org.apache.poi.hssf.record;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.aggregates.RecordAggregate;

/**
 * The drawing records of a sheet kept together: MSODRAWING records with the OBJ, TXO and CONTINUE
 * records between them, written back in the order they were read.
 */
public final class EscherAggregate extends RecordAggregate {

    private final List<Record> records = new ArrayList<Record>();

    public EscherAggregate(List<Record> drawingRecords) {
        records.addAll(drawingRecords);
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        for (Record r : records)
            rv.visitRecord(r);
    }
}
