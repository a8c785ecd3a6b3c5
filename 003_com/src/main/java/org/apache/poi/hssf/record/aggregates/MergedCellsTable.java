package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.MergeCellsRecord;
import org.apache.poi.hssf.record.Record;

/**
 * The merged cell ranges of a sheet, written as MERGEDCELLS records of at most 1027 ranges each.
 */
public final class MergedCellsTable extends RecordAggregate {

    private final List<org.apache.poi.hssf.b.b> mergedRegions = new ArrayList<org.apache.poi.hssf.b.b>();

    public MergedCellsTable() {
    }

    /** Reads the MERGEDCELLS records that come next in the stream. */
    public void c(org.apache.poi.hssf.a.k rs) {
        while (rs.peekNextSid() == MergeCellsRecord.sid)
            addRecord((MergeCellsRecord) rs.getNext());
    }

    /** Takes the ranges of merged cell records found elsewhere in the sheet. */
    public void a(MergeCellsRecord[] records) {
        for (MergeCellsRecord rec : records)
            addRecord(rec);
    }

    private void addRecord(MergeCellsRecord rec) {
        int n = rec.getNumAreas();
        for (int i = 0; i < n; i++)
            mergedRegions.add(rec.getAreaAt(i));
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        int total = mergedRegions.size();
        if (total < 1)
            return;
        org.apache.poi.hssf.b.b[] regions = mergedRegions.toArray(new org.apache.poi.hssf.b.b[total]);
        for (int start = 0; start < total; start += MergeCellsRecord.MAX_RANGES)
            rv.visitRecord(new MergeCellsRecord(regions, start, Math.min(MergeCellsRecord.MAX_RANGES, total - start)));
    }

    /** Adds a range; returns nothing, the new range is the last one. */
    public void C(int rowFrom, int colFrom, int rowTo, int colTo) {
        mergedRegions.add(new org.apache.poi.hssf.b.b(rowFrom, rowTo, colFrom, colTo));
    }

    /**
     * Puts region at index, replacing the range there, or adds it when index is past the end.
     * Returns the index used.
     */
    public int a(org.apache.poi.hssf.b.b region, int index) {
        if (index >= 0 && index < mergedRegions.size()) {
            mergedRegions.set(index, region);
            return index;
        }
        mergedRegions.add(region);
        return mergedRegions.size() - 1;
    }

    public void remove(int index) {
        if (index < 0 || index >= mergedRegions.size())
            throw new IllegalArgumentException("Specified CF index " + index
                    + " is outside the allowable range (0.." + (mergedRegions.size() - 1) + ")");
        mergedRegions.remove(index);
    }

    /** The range at index. */
    public org.apache.poi.hssf.b.b DH(int index) {
        return mergedRegions.get(index);
    }

    /** The number of ranges. */
    public int getNumberOfMergedRegions() {
        return mergedRegions.size();
    }
}
