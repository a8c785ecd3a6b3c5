package org.apache.poi.hssf.a;

import java.util.List;

import org.apache.poi.hssf.record.ColumnInfoRecord;
import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.WindowTwoRecord;
import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.record.aggregates.RowRecordsAggregate;

/**
 * Knows the order of the records in a sheet: which records belong to the row block, and where a
 * record added later to a sheet's list has to go.
 */
public final class j {

    private j() {
    }

    /** Whether records of this type belong to the block of rows and cells. */
    public static boolean Bs(int sid) {
        switch (sid) {
            case 0x0208: // ROW
            case 0x0201: // BLANK
            case 0x0205: // BOOLERR
            case 0x00BE: // MULBLANK
            case 0x00BD: // MULRK
            case 0x0203: // NUMBER
            case 0x027E: // RK
            case 0x00FD: // LABELSST
            case 0x0204: // LABEL
            case 0x00D6: // RSTRING
            case 0x0006: // FORMULA
            case 0x0207: // STRING
            case 0x04BC: // SHRFMLA
            case 0x0221: // ARRAY
            case 0x0236: // TABLE
            case 0x00D7: // DBCELL
                return true;
        }
        return false;
    }

    /**
     * Inserts a record into a sheet's list at the place the file format gives it: page settings
     * before the default column width, merged cells after WINDOW2 and the selection and pane
     * records, anything else just before EOF.
     */
    public static void a(List<RecordBase> records, RecordBase newRecord) {
        records.add(findInsertPos(records, newRecord), newRecord);
    }

    private static int findInsertPos(List<RecordBase> records, RecordBase newRecord) {
        if (newRecord instanceof PageSettingsBlock) {
            for (int i = 0; i < records.size(); i++) {
                RecordBase rb = records.get(i);
                if (rb instanceof ColumnInfoRecordsAggregate || rb instanceof DimensionsRecord
                        || rb instanceof RowRecordsAggregate)
                    return i;
                if (rb instanceof Record) {
                    int sid = ((Record) rb).aUi();
                    if (sid == 0x55 || sid == ColumnInfoRecord.sid)
                        return i;
                }
            }
        }
        if (newRecord instanceof MergedCellsTable) {
            for (int i = records.size() - 1; i >= 0; i--) {
                RecordBase rb = records.get(i);
                if (rb instanceof WindowTwoRecord)
                    return findAfterWindowRecords(records, i + 1);
            }
        }
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i) instanceof EOFRecord)
                return i;
        }
        return records.size();
    }

    /** The index after WINDOW2 and the records that follow it (SCL, PANE, SELECTION). */
    private static int findAfterWindowRecords(List<RecordBase> records, int start) {
        int i = start;
        while (i < records.size()) {
            RecordBase rb = records.get(i);
            if (!(rb instanceof Record))
                break;
            int sid = ((Record) rb).aUi();
            if (sid != 0xA0 && sid != 0x41 && sid != 0x1D && sid != 0x99)
                break;
            i++;
        }
        return i;
    }
}
