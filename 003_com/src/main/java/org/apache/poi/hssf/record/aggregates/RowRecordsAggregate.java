package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.DBCellRecord;
import org.apache.poi.hssf.record.FormulaRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SharedFormulaRecord;
import org.apache.poi.hssf.record.StringRecord;
import org.apache.poi.hssf.record.UnknownRecord;

/**
 * The rows and cells of a sheet. It writes them in blocks of 32 rows: the ROW records of the
 * block, their cells, and a DBCELL record with the offsets Excel uses to find them.
 */
public final class RowRecordsAggregate extends RecordAggregate {

    private static final int ROWS_PER_BLOCK = 32;

    private final TreeMap<Integer, RowRecord> rowRecords = new TreeMap<Integer, RowRecord>();
    private final ValueRecordsAggregate valuesAgg = new ValueRecordsAggregate();
    private final a sharedValueManager;

    public RowRecordsAggregate() {
        this(a.ezb);
    }

    private RowRecordsAggregate(a svm) {
        sharedValueManager = svm;
    }

    /** Reads the rows and cells of the stream; shared formulas become formulas of their own. */
    public RowRecordsAggregate(org.apache.poi.hssf.a.k rs, a svm) {
        this(svm);
        FormulaRecordAggregate lastFormula = null;
        while (rs.hasNext()) {
            Record rec = rs.getNext();
            switch (rec.aUi()) {
                case RowRecord.sid:
                    c((RowRecord) rec);
                    continue;
                case DBCellRecord.sid:
                case SharedFormulaRecord.sid:
                    // rebuilt when written, and shared formulas are expanded
                    continue;
                case 0x221: // ARRAY
                case 0x236: // TABLE
                    if (lastFormula != null)
                        lastFormula.attachRecord(rec);
                    continue;
                case StringRecord.sid:
                    // a STRING record without its formula is dropped
                    continue;
            }
            if (rec instanceof FormulaRecord) {
                StringRecord sr = null;
                if (rs.peekNextSid() == StringRecord.sid)
                    sr = (StringRecord) rs.getNext();
                lastFormula = new FormulaRecordAggregate((FormulaRecord) rec, sr, sharedValueManager);
                valuesAgg.insertCell(lastFormula);
                continue;
            }
            if (rec instanceof CellValueRecordInterface) {
                valuesAgg.insertCell((CellValueRecordInterface) rec);
                continue;
            }
            if (!(rec instanceof UnknownRecord))
                throw new RuntimeException("Unexpected record type (" + rec.getClass().getName() + ")");
        }
    }

    /** Adds a row, replacing one of the same number. */
    public void c(RowRecord row) {
        rowRecords.put(Integer.valueOf(row.bcu()), row);
    }

    /** Removes a row and its cells. */
    public void b(RowRecord row) {
        int rowIndex = row.bcu();
        rowRecords.remove(Integer.valueOf(rowIndex));
        for (CellValueRecordInterface cell : valuesAgg.getValueRecords()) {
            if (cell.getRow() == rowIndex)
                valuesAgg.removeCell(cell);
        }
    }

    /** The row of the given number, or null. */
    public RowRecord Bx(int rowIndex) {
        if (rowIndex < 0 || rowIndex > 65535)
            throw new IllegalArgumentException("The row number must be between 0 and 65535");
        return rowRecords.get(Integer.valueOf(rowIndex));
    }

    /** The rows in ascending order. */
    public Iterator<RowRecord> getIterator() {
        return rowRecords.values().iterator();
    }

    public int getPhysicalNumberOfRows() {
        return rowRecords.size();
    }

    /** Adds a cell. */
    public void b(CellValueRecordInterface cell) {
        valuesAgg.insertCell(cell);
    }

    /** Removes a cell. */
    public void c(CellValueRecordInterface cell) {
        if (cell instanceof FormulaRecordAggregate)
            ((FormulaRecordAggregate) cell).clearCachedStringResult();
        valuesAgg.removeCell(cell);
    }

    /** All cells, row by row. */
    public CellValueRecordInterface[] getValueRecords() {
        return valuesAgg.getValueRecords();
    }

    public a getSharedFormulaManager() {
        return sharedValueManager;
    }

    /** Moves the references of all formulas after rows or columns were inserted or removed. */
    public void c(org.apache.poi.hssf.record.formula.v shifter, int currentExternSheetIndex) {
        valuesAgg.updateFormulasAfterRowShift(shifter, currentExternSheetIndex);
    }

    @Override
    public void visitContainedRecords(RecordVisitor rv) {
        // cells whose row has no ROW record still have to be written
        for (CellValueRecordInterface cell : valuesAgg.getValueRecords()) {
            if (!rowRecords.containsKey(Integer.valueOf(cell.getRow()))) {
                RowRecord row = new RowRecord(cell.getRow());
                rowRecords.put(Integer.valueOf(cell.getRow()), row);
            }
        }
        List<RowRecord> rows = new ArrayList<RowRecord>(rowRecords.values());
        for (int start = 0; start < rows.size(); start += ROWS_PER_BLOCK) {
            int end = Math.min(rows.size(), start + ROWS_PER_BLOCK);
            int rowBlockSize = 0;
            for (int i = start; i < end; i++) {
                RowRecord row = rows.get(i);
                int[] range = valuesAgg.getColumnRange(row.bcu());
                if (range != null) {
                    row.setFirstCol(range[0]);
                    row.setLastCol(range[1] + 1);
                }
                rowBlockSize += row.getRecordSize();
                rv.visitRecord(row);
            }
            // offset from the first ROW record to the first cell, then from each row's first cell
            // to the next
            int pos = rowBlockSize;
            short[] cellOffsets = new short[end - start];
            int cellRefOffset = rowBlockSize - RowRecord.ENCODED_SIZE;
            for (int i = start; i < end; i++) {
                int rowIndex = rows.get(i).bcu();
                cellOffsets[i - start] = (short) cellRefOffset;
                int size = valuesAgg.visitCellsForRow(rowIndex, rv);
                pos += size;
                cellRefOffset = size;
            }
            rv.visitRecord(new DBCellRecord(pos, cellOffsets));
        }
    }
}
