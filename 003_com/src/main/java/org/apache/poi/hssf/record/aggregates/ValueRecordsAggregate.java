/*
 * Keeps a sheet's cell records in a jagged array indexed by row and then by column, growing it as
 * cells are inserted. RowRecordsAggregate reads it when writing: getColumnRange sets each ROW
 * record's column span, and visitCellsForRow hands a row's records to a visitor and returns their
 * byte count for the DBCELL offsets. Removing a cell only clears its slot, so row arrays stay
 * allocated and the lookups treat null slots as empty.
 */
package org.apache.poi.hssf.record.aggregates;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.Record;

/**
 * The cell records of a sheet, row by row and column by column.
 */
final class ValueRecordsAggregate {

    private static final int INDEX_NOT_SET = -1;

    /**
     * Smallest and largest column inserted in any row; only insertCell changes them.
     */
    private int firstcell = INDEX_NOT_SET;
    private int lastcell = INDEX_NOT_SET;
    /**
     * One array per row, null until the row gets a cell; there are 30 row slots to start.
     */
    private CellValueRecordInterface[][] records = new CellValueRecordInterface[30][];

    void insertCell(CellValueRecordInterface cell) {
        // Keeping the low 16 bits reads a column held as a negative short as its unsigned value.
        int column = cell.aVU() & 0xFFFF;
        int row = cell.getRow();
        if (row >= records.length) {
            CellValueRecordInterface[][] old = records;
            // Grows to double the size, or straight to the row when that is larger: 30 slots and
            // row 100 give 101.
            int newSize = Math.max(old.length * 2, row + 1);
            records = new CellValueRecordInterface[newSize][];
            System.arraycopy(old, 0, records, 0, old.length);
        }
        CellValueRecordInterface[] rowCells = records[row];
        if (rowCells == null) {
            // A new row gets at least 10 column slots.
            rowCells = new CellValueRecordInterface[Math.max(column + 1, 10)];
            records[row] = rowCells;
        }
        if (column >= rowCells.length) {
            CellValueRecordInterface[] old = rowCells;
            // The same growth rule per row: 10 slots and column 25 give 26.
            rowCells = new CellValueRecordInterface[Math.max(old.length * 2, column + 1)];
            System.arraycopy(old, 0, rowCells, 0, old.length);
            records[row] = rowCells;
        }
        // A second cell at the same row and column replaces the first.
        rowCells[column] = cell;
        if (column < firstcell || firstcell == INDEX_NOT_SET)
            firstcell = column;
        if (column > lastcell || lastcell == INDEX_NOT_SET)
            lastcell = column;
    }

    void removeCell(CellValueRecordInterface cell) {
        if (cell == null)
            throw new IllegalArgumentException("cell must not be null");
        int row = cell.getRow();
        if (row >= records.length || records[row] == null)
            return;
        int column = cell.aVU() & 0xFFFF;
        // The emptied slot stays, so a row may end up holding only nulls.
        if (column < records[row].length)
            records[row][column] = null;
    }

    CellValueRecordInterface getCell(int row, int column) {
        if (row >= records.length || records[row] == null || column >= records[row].length)
            return null;
        return records[row][column];
    }

    boolean rowHasCells(int row) {
        if (row >= records.length)
            return false;
        CellValueRecordInterface[] rowCells = records[row];
        if (rowCells == null)
            return false;
        // A row array of only null slots counts as having no cells.
        for (CellValueRecordInterface c : rowCells) {
            if (c != null)
                return true;
        }
        return false;
    }

    /** The first and last used column of a row, or null when it has no cells. */
    int[] getColumnRange(int row) {
        if (!rowHasCells(row))
            return null;
        CellValueRecordInterface[] rowCells = records[row];
        int first = -1;
        int last = -1;
        // Example: cells in columns 2 and 5 give {2, 5}; RowRecordsAggregate adds one to the last
        // value for the ROW record.
        for (int i = 0; i < rowCells.length; i++) {
            if (rowCells[i] != null) {
                if (first < 0)
                    first = i;
                last = i;
            }
        }
        return new int[] { first, last };
    }

    /** Hands the records of a row to rv, in column order; returns the bytes they take. */
    int visitCellsForRow(int row, RecordAggregate.RecordVisitor rv) {
        int size = 0;
        if (row >= records.length || records[row] == null)
            return 0;
        for (CellValueRecordInterface cell : records[row]) {
            if (cell == null)
                continue;
            // A formula cell kept as an aggregate is written as the records it holds, and its size
            // is the sum of theirs.
            if (cell instanceof RecordAggregate) {
                RecordAggregate agg = (RecordAggregate) cell;
                agg.visitContainedRecords(rv);
                size += agg.getRecordSize();
            } else {
                rv.visitRecord((Record) cell);
                size += ((Record) cell).getRecordSize();
            }
        }
        return size;
    }

    /** All cell records, row by row. */
    CellValueRecordInterface[] getValueRecords() {
        List<CellValueRecordInterface> temp = new ArrayList<CellValueRecordInterface>();
        // Rows in ascending order, then columns in ascending order inside each row.
        for (CellValueRecordInterface[] rowCells : records) {
            if (rowCells == null)
                continue;
            for (CellValueRecordInterface cell : rowCells) {
                if (cell != null)
                    temp.add(cell);
            }
        }
        return temp.toArray(new CellValueRecordInterface[temp.size()]);
    }

    void updateFormulasAfterRowShift(org.apache.poi.hssf.record.formula.v shifter, int currentExternSheetIndex) {
        for (CellValueRecordInterface[] rowCells : records) {
            if (rowCells == null)
                continue;
            for (CellValueRecordInterface cell : rowCells) {
                if (cell instanceof FormulaRecordAggregate) {
                    org.apache.poi.hssf.record.FormulaRecord fr = ((FormulaRecordAggregate) cell).bfD();
                    org.apache.poi.hssf.record.formula.as[] ptgs = fr.aZq();
                    // The shifter changes the tokens in place; they are set back on the record
                    // only when it reports a change.
                    if (shifter.adjustFormula(ptgs, currentExternSheetIndex))
                        fr.setParsedExpression(ptgs);
                }
            }
        }
    }
}
