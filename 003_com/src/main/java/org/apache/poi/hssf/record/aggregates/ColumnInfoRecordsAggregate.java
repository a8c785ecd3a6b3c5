package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.poi.hssf.record.ColumnInfoRecord;

/**
 * The COLINFO records of a sheet: width, style, visibility and outline level of column ranges,
 * kept sorted and without overlaps.
 */
public final class ColumnInfoRecordsAggregate extends RecordAggregate {

    private final List<ColumnInfoRecord> records = new ArrayList<ColumnInfoRecord>();

    private static final Comparator<ColumnInfoRecord> BY_FIRST_COLUMN = new Comparator<ColumnInfoRecord>() {
        public int compare(ColumnInfoRecord a, ColumnInfoRecord b) {
            return a.aWD() - b.aWD();
        }
    };

    public ColumnInfoRecordsAggregate() {
    }

    /** Reads the COLINFO records that come next in the stream. */
    public ColumnInfoRecordsAggregate(org.apache.poi.hssf.a.k rs) {
        while (rs.peekNextSid() == ColumnInfoRecord.sid)
            records.add((ColumnInfoRecord) rs.getNext());
        Collections.sort(records, BY_FIRST_COLUMN);
    }

    /** Adds a record and keeps the list sorted. */
    public void g(ColumnInfoRecord col) {
        records.add(col);
        Collections.sort(records, BY_FIRST_COLUMN);
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        for (ColumnInfoRecord r : records)
            rv.visitRecord(r);
    }

    public int getNumColumns() {
        return records.size();
    }

    /** The record at index in the list. */
    public ColumnInfoRecord DC(int index) {
        return index >= 0 && index < records.size() ? records.get(index) : null;
    }

    /** The settings of the record at index in the list. */
    public ColumnInfoRecord.a DD(int index) {
        ColumnInfoRecord r = DC(index);
        return r == null ? null : new ColumnInfoRecord.a(r);
    }

    /** The record that covers the column, or null. */
    public ColumnInfoRecord DF(int columnIndex) {
        for (ColumnInfoRecord r : records) {
            if (r.containsColumn(columnIndex))
                return r;
        }
        return null;
    }

    /** The last column any record covers, or -1. */
    public int bfA() {
        int result = -1;
        for (ColumnInfoRecord r : records)
            result = Math.max(result, r.aWE());
        return result;
    }

    /**
     * Changes the settings of one column; the parameters that are null stay as they are. A record
     * covering more columns is split so that only this column changes.
     */
    public void a(int targetColumnIx, Short xfIndex, Integer width, Integer level, Boolean hidden, Boolean collapsed) {
        ColumnInfoRecord ci = null;
        int k;
        for (k = 0; k < records.size(); k++) {
            ColumnInfoRecord tci = records.get(k);
            if (tci.containsColumn(targetColumnIx)) {
                ci = tci;
                break;
            }
            if (tci.aWD() > targetColumnIx)
                break;
        }
        if (ci == null) {
            ColumnInfoRecord nci = new ColumnInfoRecord();
            nci.Ct(targetColumnIx);
            nci.Cu(targetColumnIx);
            setColumnInfoFields(nci, xfIndex, width, level, hidden, collapsed);
            g(nci);
            return;
        }
        boolean styleChanged = xfIndex != null && ci.aWF() != xfIndex.shortValue();
        boolean widthChanged = width != null && ci.getColumnWidth() != width.intValue();
        boolean levelChanged = level != null && ci.getOutlineLevel() != level.intValue();
        boolean hiddenChanged = hidden != null && ci.aWG() != hidden.booleanValue();
        boolean collapsedChanged = collapsed != null && ci.isCollapsed() != collapsed.booleanValue();
        if (!styleChanged && !widthChanged && !levelChanged && !hiddenChanged && !collapsedChanged)
            return;
        if (ci.aWD() == targetColumnIx && ci.aWE() == targetColumnIx) {
            setColumnInfoFields(ci, xfIndex, width, level, hidden, collapsed);
            return;
        }
        // split the record: the columns before, this column, the columns after
        records.remove(k);
        if (ci.aWD() < targetColumnIx) {
            ColumnInfoRecord before = ci.aUk();
            before.Cu(targetColumnIx - 1);
            records.add(before);
        }
        ColumnInfoRecord target = ci.aUk();
        target.Ct(targetColumnIx);
        target.Cu(targetColumnIx);
        setColumnInfoFields(target, xfIndex, width, level, hidden, collapsed);
        records.add(target);
        if (ci.aWE() > targetColumnIx) {
            ColumnInfoRecord after = ci.aUk();
            after.Ct(targetColumnIx + 1);
            records.add(after);
        }
        Collections.sort(records, BY_FIRST_COLUMN);
    }

    private static void setColumnInfoFields(ColumnInfoRecord ci, Short xfStyle, Integer width, Integer level,
            Boolean hidden, Boolean collapsed) {
        if (xfStyle != null)
            ci.Cv(xfStyle.shortValue());
        if (width != null)
            ci.setColumnWidth(width.intValue());
        if (level != null)
            ci.setOutlineLevel(level.intValue());
        if (hidden != null)
            ci.setHidden(hidden.booleanValue());
        if (collapsed != null)
            ci.dY(collapsed.booleanValue());
    }
}
