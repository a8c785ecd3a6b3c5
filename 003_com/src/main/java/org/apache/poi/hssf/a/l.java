package org.apache.poi.hssf.a;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.SharedFormulaRecord;

/**
 * Takes the block of row and cell records of a sheet out of a record stream. Merged cell records
 * found inside the block are kept apart, and the shared formula, array and table records go to a
 * shared value manager; the other records form a stream of their own.
 */
public final class l {

    private final List<Record> plainRecords;
    private final org.apache.poi.hssf.record.aggregates.a sharedValueManager;
    private final MergeCellsRecord[] mergedCellsRecords;

    public l(k rs) {
        List<Record> plain = new ArrayList<Record>();
        List<SharedFormulaRecord> shared = new ArrayList<SharedFormulaRecord>();
        List<MergeCellsRecord> merged = new ArrayList<MergeCellsRecord>();
        while (rs.hasNext()) {
            int sid = rs.peekNextSid();
            if (sid == MergeCellsRecord.sid) {
                merged.add((MergeCellsRecord) rs.getNext());
                continue;
            }
            if (!j.Bs(sid))
                break;
            Record rec = rs.getNext();
            if (rec instanceof SharedFormulaRecord)
                shared.add((SharedFormulaRecord) rec);
            plain.add(rec);
        }
        plainRecords = plain;
        sharedValueManager = org.apache.poi.hssf.record.aggregates.a.a(shared);
        mergedCellsRecords = merged.toArray(new MergeCellsRecord[merged.size()]);
    }

    /** The merged cell records found inside the row block. */
    public MergeCellsRecord[] getLooseMergedCells() {
        return mergedCellsRecords;
    }

    /** The shared formulas of the block. */
    public org.apache.poi.hssf.record.aggregates.a getSharedFormulaManager() {
        return sharedValueManager;
    }

    /** The row and cell records, shared formula, array and table records included. */
    public k getPlainRecordStream() {
        return new k(plainRecords, 0);
    }
}
