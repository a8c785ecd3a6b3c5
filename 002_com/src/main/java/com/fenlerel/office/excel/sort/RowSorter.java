/*
 * Sorts the rows of a sheet range by the cells of one column and rewrites the range's cells in the
 * new order. sortRows reads each row's key cell, sorts with the ascending or descending comparator
 * and records two index lists. moveRows then takes sheet row numbers in target order, buffers
 * every value and style of the range into a CellGrid, and writes them back row by row.
 * getSortedRows and getRowMapping return null until sortRows has run, and the getSortedRows result
 * is the form of input moveRows expects. hasValues is a standalone check for any cell in a range
 * whose bOC() is non-null.
 */
package com.fenlerel.office.excel.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.t;

public class RowSorter {

    private am _sheet;
    private b cellRange;
    /**
     * Sheet row numbers in sorted order: element i is the original row that belongs at position i
     * of the range.
     */
    private ArrayList<Integer> sortedRows;
    /**
     * Indexed by original row minus the range's first row; each element is the sheet row that the
     * original row moves to.
     */
    private ArrayList<Integer> rowMapping;
    /**
     * Absolute sheet column passed straight to Ln, not an offset from the range's first column.
     */
    private int sortColumn;
    private boolean ascending;

    public RowSorter(am sheet, b cellRange, int sortColumn, boolean ascending) {
        this._sheet = null;
        this.cellRange = null;
        this.sortedRows = null;
        this.rowMapping = null;
        this.sortColumn = 0;
        this.ascending = true;
        this.cellRange = cellRange;
        _sheet = sheet;
        this.ascending = ascending;
        this.sortColumn = sortColumn;
    }

    public void sortRows() {
        // Both lists are replaced on every call, so they come back empty rather than null when the
        // sheet or range is missing or no rows remain after clipping.
        sortedRows = new ArrayList<>();
        rowMapping = new ArrayList<>();
        if (_sheet != null && cellRange != null) {
            int firstRow = cellRange.bDa();
            int lastRow = cellRange.bDb();
            // The last row is clipped to _sheet.bSc(). For example, a range over rows 0 to 65535
            // with bSc() 20 sorts only 21 rows. If firstRow lies past that value, rowCount is zero
            // or less and nothing is sorted.
            int lastSheetRow = _sheet.bSc();
            if (lastRow > lastSheetRow) {
                lastRow = lastSheetRow;
            }

            int rowCount = lastRow - firstRow + 1;
            if (rowCount > 0) {
                RowSorter.SortRow[] sortRows = new RowSorter.SortRow[rowCount];

                for (int i = 0; i < rowCount; ++i) {
                    ai row = _sheet.Lr(i + firstRow);
                    RowSorter.SortRow sortRow = new RowSorter.SortRow();
                    sortRow.row = i + firstRow;
                    // A missing row keeps a null key, which both comparators place after every
                    // non-null cell.
                    if (row == null) {
                        sortRow.cell = null;
                    } else {
                        sortRow.cell = row.Ln(this.sortColumn);
                    }

                    sortRows[i] = sortRow;
                }

                // Arrays.sort on objects is stable, so rows with equal keys keep their original
                // relative order.
                if (this.ascending) {
                    Arrays.sort(sortRows, new RowSorter.AscendingCellComparator());
                } else {
                    Arrays.sort(sortRows, new RowSorter.DescendingCellComparator());
                }

                int i;
                // Placeholders are filled in first so the next loop can set entries out of order,
                // by original row.
                for (i = 0; i < rowCount; ++i) {
                    this.rowMapping.add(0);
                }

                // Example: firstRow 10 with keys 5, 1, 3 sorted ascending orders the rows 11, 12,
                // 10. sortedRows becomes [11, 12, 10] and rowMapping becomes [12, 10, 11], so row
                // 10 moves to 12, row 11 to 10 and row 12 to 11.
                for (i = 0; i < rowCount; ++i) {
                    this.sortedRows.add(new Integer(sortRows[i].row));
                    this.rowMapping.set(sortRows[i].row - firstRow, i + firstRow);
                }

            }
        }
    }

    // Buffers the cells of the range, then writes each buffered row to its new position.
    public void moveRows(ArrayList<Integer> sortedIndex) {
        // sortedIndex holds sheet row numbers, as getSortedRows gives them. Its size, not the
        // range's last row, sets how many rows are rewritten starting at the range's first row.
        if (sortedIndex != null && _sheet != null && cellRange != null) {
            int firstRow = cellRange.bDa();
            int lastRow = sortedIndex.size() + firstRow - 1;
            int rowCount = lastRow - firstRow + 1;
            CellGrid grid = new CellGrid();
            // One grid row per rewritten row and one grid column per range column; bCd() 2 and
            // bCe() 4 give three columns.
            grid.initGrid(rowCount, cellRange.bCe() - cellRange.bCd() + 1);

            int i;
            // Every row is buffered before any is written. Writing a target row first would remove
            // cells that a later position still has to read from that row.
            for (i = 0; i < rowCount; ++i) {
                bufferRow(_sheet.Lr(i + firstRow), i, grid);
            }

            for (i = 0; i < rowCount; ++i) {
                // restoreRow subtracts the range's first row from this number to find the buffered
                // grid row.
                int sourceIndex = sortedIndex.get(i);
                int targetRow = i + firstRow;
                ai row = _sheet.Lr(targetRow);
                // When Lr gives no row, the row from Lo(targetRow) is used so the buffered values
                // still have a row to go into.
                if (row == null) {
                    row = _sheet.Lo(targetRow);
                }

                restoreRow(row, targetRow, grid, sourceIndex);
            }

        }
    }

    /**
     * Stores each cell whose column lies inside the range into grid row logicalIdx, at offset
     * column minus bCd(). Cells outside those columns stay in the sheet untouched. A null row
     * leaves its grid row all null, so the position written from it ends up cleared.
     */
    private void bufferRow(ai row, int logicalIdx, CellGrid grid) {
        if (row != null && grid != null) {
            int minCol = cellRange.bCd();
            int maxCol = cellRange.bCe();
            Iterator<j> iter = row.bRP();

            while (iter.hasNext()) {
                j cell = iter.next();
                int column = cell.getColumnIndex();
                if (column <= maxCol && column >= minCol) {
                    CellValueRecordInterface value = cell.bOT();
                    if (value != null) {
                        // The grid keeps what bBg() returns for the record; restoreRow later moves
                        // that record to its new row and adds it.
                        value = value.bBg();
                    }

                    int row1 = row.bRH();
                    t style = cell.bOU();
                    if (style != null) {
                        _sheet.gB(row1, column);
                    }

                    grid.setCell(logicalIdx, column - minCol, value, style);
                }
            }

        }
    }

    /**
     * Every range column of the destination row is emptied first, then refilled from grid row
     * logicalIdx minus bDa(), so logicalIdx is a sheet row number. With bDa() 10 and logicalIdx 12
     * the values come from grid row 2. A slot with no value leaves the destination cell removed.
     */
    protected void restoreRow(ai row, int poiIndex, CellGrid grid, int logicalIdx) {
        if (row != null && grid != null) {
            int minRow = cellRange.bDa();
            int minCol = cellRange.bCd();
            int maxCol = cellRange.bCe();

            for (int i = minCol; i <= maxCol; ++i) {
                j destCell = row.Ln(i);
                if (destCell != null) {
                    row.z(destCell);
                }

                CellValueRecordInterface value = grid.getCell(logicalIdx - minRow, i - minCol);
                if (value != null) {
                    // The record is given the destination row poiIndex before it is added to the
                    // row and passed to bSg().a, so it is filed under its new row rather than its
                    // source row.
                    value.lO(poiIndex);
                    row.f(value);
                    _sheet.bSg().a(poiIndex, value);
                }

                t style = grid.getStyle(logicalIdx - minRow, i - minCol);
                // A buffered style is applied by sheet row and column even when the slot holds no
                // value.
                if (style != null) {
                    _sheet.a(poiIndex, i, style);
                }
            }

        }
    }

    // Ascending order: numbers, strings, booleans, errors; blank and missing cells last.
    protected static int compareCells(j cell1, j cell2) {
        // Type codes are plain local numbers; a code of 2 is replaced by bOW(), and code 4 cells
        // are compared by their bOP() booleans.
        int CELL_TYPE_BLANK = 3;
        int CELL_TYPE_ERROR = 5;
        int CELL_TYPE_FORMULA = 2;
        int CELL_TYPE_NUMERIC = 0;
        int CELL_TYPE_STRING = 1;

        // A null cell sorts after any non-null one, and two nulls are equal.
        if (cell1 == null) {
            return cell2 != null ? 1 : 0;
        } else if (cell2 == null) {
            return -1;
        } else {
            int cellValue1 = cell1.bOE();
            if (cellValue1 == CELL_TYPE_FORMULA) {
                cellValue1 = cell1.bOW();
            }

            int cellValue2 = cell2.bOE();
            if (cellValue2 == CELL_TYPE_FORMULA) {
                cellValue2 = cell2.bOW();
            }

            int result;
            double dval1;
            double dval2;
            // Each branch fixes the first cell's type and ranks it against the second's, so
            // swapping the cells flips the sign: string against number gives 1, number against
            // string gives -1.
            if (cellValue1 == CELL_TYPE_BLANK) {
                result = cellValue2 != CELL_TYPE_BLANK ? 1 : 0;
            } else if (cellValue1 == CELL_TYPE_ERROR) {
                if (cellValue2 == CELL_TYPE_BLANK) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_ERROR) {
                    byte eval1 = cell1.bOQ();
                    byte eval2 = cell2.bOQ();
                    // Two error cells are ordered by their bOQ() byte values, lower first.
                    result = eval1 < eval2 ? -1 : (eval1 > eval2 ? 1 : 0);
                } else {
                    result = 1;
                }
            } else if (cellValue1 == 4) {
                if (cellValue2 == CELL_TYPE_BLANK) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_ERROR) {
                    result = -1;
                } else if (cellValue2 == 4) {
                    boolean bval1 = cell1.bOP();
                    boolean bval2 = cell2.bOP();
                    // false sorts before true.
                    result = !bval1 && bval2 ? -1 : (bval1 && !bval2 ? 1 : 0);
                } else {
                    result = 1;
                }
            } else if (cellValue1 == CELL_TYPE_STRING) {
                if (cellValue2 == CELL_TYPE_BLANK) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_ERROR) {
                    result = -1;
                } else if (cellValue2 == 4) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_STRING) {
                    String sval1 = cell1.bON().getString();
                    String sval2 = cell2.bON().getString();
                    // Case is ignored, so "apple" and "Apple" compare equal and keep their row
                    // order.
                    result = sval1.compareToIgnoreCase(sval2);
                } else {
                    result = 1;
                }
            } else if (cellValue2 == CELL_TYPE_BLANK) {
                result = -1;
            } else if (cellValue2 == CELL_TYPE_ERROR) {
                result = -1;
            } else if (cellValue2 == 4) {
                result = -1;
            } else if (cellValue2 == CELL_TYPE_STRING) {
                result = -1;
            } else {
                // This branch is reached only when neither type is blank, error, 4 or string. A
                // type other than numeric counts as 0.0, so such a cell ties with a numeric 0. For
                // example, 2.5 against 10 gives -1.
                dval1 = 0.0D;
                dval2 = 0.0D;
                if (cellValue1 == CELL_TYPE_NUMERIC) {
                    dval1 = cell1.bOK();
                }

                if (cellValue2 == CELL_TYPE_NUMERIC) {
                    dval2 = cell2.bOK();
                }

                result = dval1 < dval2 ? -1 : (dval1 > dval2 ? 1 : 0);
            }

            return result;
        }
    }

    // Descending order: errors, booleans, strings, numbers; blank and missing cells last.
    protected static int compareCellsDescending(j cell1, j cell2) {
        // Same branch structure as compareCells with every non-blank comparison reversed, so null
        // and blank cells still sort last rather than first.
        int CELL_TYPE_BLANK = 3;
        int CELL_TYPE_ERROR = 5;
        int CELL_TYPE_FORMULA = 2;
        int CELL_TYPE_NUMERIC = 0;
        int CELL_TYPE_STRING = 1;

        if (cell1 == null) {
            return cell2 != null ? 1 : 0;
        } else if (cell2 == null) {
            return -1;
        } else {
            int cellValue1 = cell1.bOE();
            if (cellValue1 == CELL_TYPE_FORMULA) {
                cellValue1 = cell1.bOW();
            }

            int cellValue2 = cell2.bOE();
            if (cellValue2 == CELL_TYPE_FORMULA) {
                cellValue2 = cell2.bOW();
            }

            int result;
            double dval1;
            double dval2;
            if (cellValue1 == CELL_TYPE_BLANK) {
                result = cellValue2 != CELL_TYPE_BLANK ? 1 : 0;
            } else if (cellValue1 == CELL_TYPE_ERROR) {
                if (cellValue2 == CELL_TYPE_BLANK) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_ERROR) {
                    byte eval1 = cell1.bOQ();
                    byte eval2 = cell2.bOQ();
                    // The higher error byte sorts first.
                    result = eval1 < eval2 ? 1 : (eval1 > eval2 ? -1 : 0);
                } else {
                    result = -1;
                }
            } else if (cellValue1 == 4) {
                if (cellValue2 == CELL_TYPE_BLANK) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_ERROR) {
                    result = 1;
                } else if (cellValue2 == 4) {
                    boolean bval1 = cell1.bOP();
                    boolean bval2 = cell2.bOP();
                    // true sorts before false.
                    result = bval1 == bval2 ? 0 : (!bval1 && bval2 ? 1 : -1);
                } else {
                    result = -1;
                }
            } else if (cellValue1 == CELL_TYPE_STRING) {
                if (cellValue2 == CELL_TYPE_BLANK) {
                    result = -1;
                } else if (cellValue2 == CELL_TYPE_ERROR) {
                    result = 1;
                } else if (cellValue2 == 4) {
                    result = 1;
                } else if (cellValue2 == CELL_TYPE_STRING) {
                    String sval1 = cell1.bON().getString();
                    String sval2 = cell2.bON().getString();
                    // The arguments are swapped so later strings, ignoring case, come first.
                    result = sval2.compareToIgnoreCase(sval1);
                } else {
                    result = -1;
                }
            } else if (cellValue2 == CELL_TYPE_BLANK) {
                result = -1;
            } else if (cellValue2 == CELL_TYPE_ERROR) {
                result = 1;
            } else if (cellValue2 == 4) {
                result = 1;
            } else if (cellValue2 == CELL_TYPE_STRING) {
                result = 1;
            } else {
                dval1 = 0.0D;
                dval2 = 0.0D;
                if (cellValue1 == CELL_TYPE_NUMERIC) {
                    dval1 = cell1.bOK();
                }

                if (cellValue2 == CELL_TYPE_NUMERIC) {
                    dval2 = cell2.bOK();
                }

                // Example: 10 against 2.5 gives -1, so the larger number comes first.
                result = dval1 < dval2 ? 1 : (dval1 > dval2 ? -1 : 0);
            }

            return result;
        }
    }

    public ArrayList<Integer> getSortedRows() {
        return this.sortedRows;
    }

    public ArrayList<Integer> getRowMapping() {
        return this.rowMapping;
    }

    /**
     * Rows are clipped to _sheet.bSc() and columns to _sheet.bSi(), then cells are scanned row by
     * row, skipping missing rows. The first cell with a non-null bOC() returns true. A null
     * argument or an empty clipped range returns false.
     */
    public static boolean hasValues(am _sheet, b cellRange) {
        if (_sheet == null) {
            return false;
        } else if (cellRange == null) {
            return false;
        } else {
            int firstRow = cellRange.bDa();
            int lastRow = cellRange.bDb();
            int lastSheetRow = _sheet.bSc();
            if (lastRow > lastSheetRow) {
                lastRow = lastSheetRow;
            }

            int firstColumn = cellRange.bCd();
            int lastColumn = cellRange.bCe();
            int lastAcceptableColumn = _sheet.bSi();
            if (lastColumn > lastAcceptableColumn) {
                lastColumn = lastAcceptableColumn;
            }

            int rowCount = lastRow - firstRow + 1;
            if (rowCount <= 0) {
                return false;
            } else {
                int columnCount = lastColumn - firstColumn + 1;
                if (columnCount <= 0) {
                    return false;
                } else {
                    int i;
                    int j;
                    for (i = 0; i < rowCount; ++i) {
                        ai row = _sheet.Lr(i + firstRow);
                        if (row != null) {
                            for (j = 0; j < columnCount; ++j) {
                                j cell = row.Ln(j + firstColumn);
                                if (cell != null && cell.bOC() != null) {
                                    return true;
                                }
                            }
                        }
                    }

                    return false;
                }
            }
        }
    }

    /**
     * Pairs a sheet row number with its key cell. cell stays null when the row or the cell is
     * absent, and row holds -1 until sortRows sets it.
     */
    static class SortRow {

        protected j cell = null;
        protected int row = -1;

        public SortRow() {
        }
    }

    /**
     * Raw Comparator: compare casts both arguments to SortRow, so it must only be used on SortRow
     * arrays.
     */
    static class DescendingCellComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareRows((SortRow) o1, (SortRow) o2);
        }

        public int compareRows(SortRow row1, SortRow row2) {
            return compareCellsDescending(row1.cell, row2.cell);
        }
    }

    /**
     * Orders SortRow objects through compareCells on their key cells, with the same casts as the
     * descending comparator.
     */
    static class AscendingCellComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            return this.compareRows((SortRow) o1, (SortRow) o2);
        }

        public int compareRows(SortRow row1, SortRow row2) {
            return compareCells(row1.cell, row2.cell);
        }
    }

    /**
     * Fixed-size table of value records and styles, addressed by zero-based row and column offsets
     * within the range. initGrid must run before use. Writes outside its rows are ignored, and
     * reads there give null.
     */
    static class CellGrid {

        protected ArrayList<GridRow> rows = new ArrayList<>();
        protected int rowCount = 0;

        protected void initGrid(int rowCount, int colCount) {
            for (int i = 0; i < rowCount; ++i) {
                GridRow rowValues = new GridRow();
                rowValues.init(colCount);
                rows.add(rowValues);
            }

            this.rowCount = rowCount;
        }

        protected void setCell(int row, int column, CellValueRecordInterface value, t style) {
            if (row >= 0 && row < rowCount) {
                GridRow rowValues = rows.get(row);
                if (rowValues != null) {
                    rowValues.setValue(value, column, style);
                }

            }
        }

        protected CellValueRecordInterface getCell(int row, int column) {
            if (row < 0) {
                return null;
            } else if (row >= rowCount) {
                return null;
            } else {
                GridRow rowValues = rows.get(row);
                return rowValues == null ? null : rowValues.getValue(column);
            }
        }

        protected t getStyle(int row, int column) {
            if (row < 0) {
                return null;
            } else if (row >= rowCount) {
                return null;
            } else {
                GridRow rowValues = rows.get(row);
                return rowValues == null ? null : rowValues.getStyle(column);
            }
        }
    }

    /**
     * Values and styles are parallel lists of columnCount null slots, set and read by the same
     * column offset.
     */
    static class GridRow {

        protected ArrayList<CellValueRecordInterface> values = new ArrayList<>();
        protected ArrayList<t> styles = new ArrayList<>();
        protected int columnCount = 0;

        protected void init(int columnCount) {
            for (int i = 0; i < columnCount; ++i) {
                this.values.add(null);
                this.styles.add(null);
            }

            this.columnCount = columnCount;
        }

        protected void setValue(CellValueRecordInterface value, int column, t style) {
            // Columns at or beyond columnCount are dropped without error.
            if (column < columnCount) {
                values.set(column, value);
                styles.set(column, style);
            }

        }

        protected CellValueRecordInterface getValue(int column) {
            // An out-of-range column reads as null, the same as an empty slot.
            return column >= 0 && column < columnCount ? values.get(column) : null;
        }

        protected t getStyle(int column) {
            return column >= 0 && column < columnCount ? styles.get(column) : null;
        }
    }
}
