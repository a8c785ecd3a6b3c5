package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.UnknownRecord;
import org.apache.poi.util.LittleEndian;

/**
 * The conditional formats of a sheet: each CFHEADER record with the ranges it applies to, followed
 * by its CF rules (and the CF12/CFEX records of newer files), kept as read.
 */
public final class ConditionalFormattingTable extends RecordAggregate {

    private static final int CFHEADER_SID = 0x1B0;

    private final List<Record> records = new ArrayList<Record>();

    public ConditionalFormattingTable() {
    }

    /** Reads the conditional format records that come next in the stream. */
    public ConditionalFormattingTable(org.apache.poi.hssf.a.k rs) {
        while (isConditionalFormatRecord(rs.peekNextSid()))
            records.add(rs.getNext());
    }

    private static boolean isConditionalFormatRecord(int sid) {
        return sid == CFHEADER_SID || sid == 0x1B1 || sid == 0x879 || sid == 0x87A || sid == 0x87B;
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        for (Record r : records)
            rv.visitRecord(r);
    }

    /**
     * Moves the ranges of the formats after rows or columns were inserted or removed. A format
     * whose ranges all went away is dropped with its rules.
     */
    public void a(org.apache.poi.hssf.record.formula.v shifter, int externSheetIndex) {
        for (int i = 0; i < records.size(); i++) {
            Record rec = records.get(i);
            if (rec.aUi() != CFHEADER_SID || !(rec instanceof UnknownRecord))
                continue;
            byte[] data = ((UnknownRecord) rec).getData();
            int count = LittleEndian.getUShort(data, 12);
            List<org.apache.poi.hssf.b.b> ranges = new ArrayList<org.apache.poi.hssf.b.b>();
            for (int n = 0; n < count; n++) {
                int pos = 14 + n * 8;
                org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(LittleEndian.getUShort(data, pos),
                        LittleEndian.getUShort(data, pos + 2), LittleEndian.getUShort(data, pos + 4),
                        LittleEndian.getUShort(data, pos + 6));
                org.apache.poi.hssf.b.b moved = shifter.adjustRange(range, externSheetIndex);
                if (moved != null)
                    ranges.add(moved);
            }
            if (ranges.isEmpty()) {
                // drop the header and its rules
                records.remove(i);
                while (i < records.size() && records.get(i).aUi() != CFHEADER_SID)
                    records.remove(i);
                i--;
                continue;
            }
            byte[] newData = new byte[14 + 8 * ranges.size()];
            System.arraycopy(data, 0, newData, 0, 4);
            int firstRow = Integer.MAX_VALUE, lastRow = 0, firstCol = Integer.MAX_VALUE, lastCol = 0;
            for (org.apache.poi.hssf.b.b r : ranges) {
                firstRow = Math.min(firstRow, r.aXz());
                lastRow = Math.max(lastRow, r.aXA());
                firstCol = Math.min(firstCol, r.aWD());
                lastCol = Math.max(lastCol, r.aWE());
            }
            new org.apache.poi.hssf.b.b(firstRow, lastRow, firstCol, lastCol).g(4, newData);
            LittleEndian.putUShort(newData, 12, ranges.size());
            for (int n = 0; n < ranges.size(); n++)
                ranges.get(n).g(14 + n * 8, newData);
            records.set(i, new UnknownRecord(CFHEADER_SID, newData));
        }
    }
}
