/*
 * Reorders the rows of a sheet range by the cell in one column. sortRows reads that cell for each
 * row up to getLastRowNum() and sorts the keys with compareValues or compareValuesDescending. It
 * stores the result in sortedRows and rowMapping, which stay null until sortRows has run.
 * applyRowOrder copies every cell of the range into a CellGrid, then pastes the cells back row by
 * row in the given order, using pasteCells for each target row.
 */
package com.fenlerel.office.excel.cellrange;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.p;

public class RangeSorter {

    private aj _sheet = null;
    private org.apache.poi.hssf.b.b range = null;
    /**
     * Absolute row numbers in sorted order; position i holds the source row that belongs at the
     * range's first row plus i.
     */
    private ArrayList<Integer> sortedRows = null;
    /**
     * Indexed by a row's offset from the range's first row, and holds the absolute row it moves
     * to.
     */
    private ArrayList<Integer> rowMapping = null;
    /**
     * Passed to FF as it is, so it is an absolute column, not an offset within the range.
     */
    private int columnIndex = 0;
    private boolean ascending = true;

    public RangeSorter(aj sheet, org.apache.poi.hssf.b.b cellRange, int column,
            boolean sortAscending) {
        range = cellRange;
        _sheet = sheet;
        ascending = sortAscending;
        columnIndex = column;
    }

    /**
     * Ascending order. A null cell sorts after every non-null cell. When big() is 2, the type from
     * bix() is used instead. The groups then run in this order: any type other than 1, 3, 4 and 5,
     * ordered by bil(); type 1 by case-insensitive text; type 4 with false before true; type 5 by
     * the bir() byte; type 3 last, all equal. Each branch returns the opposite sign of its mirror
     * case, so the order stays consistent for the sort.
     */
    protected static int compareValues(f cell1, f cell2) {
        if(cell1 == null)
            if(cell2 != null)
                return 1;
            else
                return 0;
        if(cell2 == null)
            return -1;
        int type1 = cell1.big();
        if(type1 == 2)
            type1 = cell1.bix();
        int type2 = cell2.big();
        if(type2 == 2)
            type2 = cell2.bix();
        if(type1 == 3) {
            if(type2 != 3)
                return 1;
            else
                return 0;
        }
        if(type1 == 5) {
            if(type2 == 3)
                return -1;
            if(type2 == 5) {
                byte error1 = cell1.bir();
                byte error2 = cell2.bir();
                if(error1 < error2)
                    return -1;
                if(error1 > error2)
                    return 1;
                else
                    return 0;
            } else {
                return 1;
            }
        }
        if(type1 == 4) {
            if(type2 == 3)
                return -1;
            if(type2 == 5)
                return -1;
            if(type2 == 4) {
                boolean logical1 = cell1.biq();
                boolean logical2 = cell2.biq();
                if(!logical1 && logical2)
                    return -1;
                if(logical1 && !logical2)
                    return 1;
                else
                    return 0;
            } else {
                return 1;
            }
        }
        if(type1 == 1) {
            if(type2 == 3)
                return -1;
            if(type2 == 5)
                return -1;
            if(type2 == 4)
                return -1;
            if(type2 == 1) {
                String text1 = cell1.bio().getString();
                String text2 = cell2.bio().getString();
                return text1.compareToIgnoreCase(text2);
            } else {
                return 1;
            }
        }
        if(type2 == 3)
            return -1;
        if(type2 == 5)
            return -1;
        if(type2 == 4)
            return -1;
        if(type2 == 1)
            return -1;
        // Both types are outside 1, 3, 4 and 5 here. A side whose type is not 0 keeps 0.0, so it
        // ties with a numeric 0 and sorts after negative numbers.
        double num1 = 0.0D;
        double num2 = 0.0D;
        if(type1 == 0)
            num1 = cell1.bil();
        if(type2 == 0)
            num2 = cell2.bil();
        if(num1 < num2)
            return -1;
        if(num1 > num2)
            return 1;
        return 0;
    }

    /**
     * Stores each existing cell of row whose bif() lies from aWD() to aWE() inclusive into grid
     * row rowIndex, at column offset bif() minus aWD(). The stored value is the aVX() result of
     * biu(). The p object from biv() goes into the grid's style slot, and when it is non-null
     * _sheet.fK is called with the row's blw() and the cell's column. Nothing is removed from the
     * row here; pasteCells does that.
     */
    private void collectCells(af row, int rowIndex, CellGrid grid) {
        if(row == null || grid == null)
            return;
        int i = range.aWD();
        int j = range.aWE();
        Iterator<f> iterator = row.blE();
        while(iterator.hasNext()) {
            f cell = iterator.next();
            int k = cell.bif();
            if(k <= j && k >= i) {
                CellValueRecordInterface value = cell.biu();
                if(value != null)
                    value = value.aVX();
                int l = row.blw();
                p comment = cell.biv();
                if(comment != null) {
                    _sheet.fK(l, k);
                }
                grid.setCell(rowIndex, k - i, value, comment);
            }
        }
    }

    /**
     * The descending counterpart is not a plain reverse of compareValues: null cells and type 3
     * cells still sort last. The non-null groups run as follows: type 5 first, larger bir() first;
     * type 4 with true before false; type 1 by reversed case-insensitive text; the remaining types
     * by bil() from largest down. Example: keys 1.0, 2.0, a type 1 text and a type 3 cell come out
     * as text, 2.0, 1.0, type 3. Ascending they come out as 1.0, 2.0, text, type 3.
     */
    protected static int compareValuesDescending(f cell1, f cell2) {
        if(cell1 == null)
            if(cell2 != null)
                return 1;
            else
                return 0;
        if(cell2 == null) {
            return -1;
        } else {
        int type1 = cell1.big();
        if(type1 == 2) {
            type1 = cell1.bix();
        }
        int type2 = cell2.big();
        if(type2 == 2)
            type2 = cell2.bix();
        if(type1 == 3) {
            if(type2 != 3)
                return 1;
            else
                return 0;
        }
        if(type1 == 5) {
            if(type2 == 3) {
                return -1;
            } else {
            if(type2 == 5) {
                byte error1 = cell1.bir();
                byte error2 = cell2.bir();
                if(error1 < error2)
                    return 1;
                if(error1 > error2)
                    return -1;
                else
                    return 0;
            } else {
                return -1;
            }}
        }
        if(type1 == 4) {
            if(type2 == 3) {
                return -1;
            } else {
            if(type2 == 5) {
                return 1;
            } else {
            if(type2 == 4) {
                boolean logical1 = cell1.biq();
                boolean logical2 = cell2.biq();
                if(!logical1 && logical2)
                    return 1;
                if(logical1 && !logical2)
                    return -1;
                else
                    return 0;
            } else {
                return -1;
            }}}
        }
        if(type1 == 1) {
            if(type2 == 3) {
                return -1;
            } else {
            if(type2 == 5) {
                return 1;
            } else {
            if(type2 == 4) {
                return 1;
            } else {
            if(type2 == 1) {
                String text1 = cell1.bio().getString();
                String text2 = cell2.bio().getString();
                return text2.compareToIgnoreCase(text1);
            } else {
                return -1;
            }}}}
        }
        if(type2 == 3) {
            return -1;
        } else {
        if(type2 == 5) {
            return 1;
        } else {
        if(type2 == 4) {
            return 1;
        } else {
        if(type2 == 1) {
            return 1;
        } else {
            double num1 = 0.0D;
            double num2 = 0.0D;
            if(type1 == 0)
                num1 = cell1.bil();
            if(type2 == 0)
                num2 = cell2.bil();
            if(num1 < num2)
                return 1;
            if(num1 > num2)
                return -1;
            else
                return 0;
        }}}}}
    }

    /**
     * The last row is clamped to getLastRowNum() and the last column to blX(). An empty or inverted span
     * gives false. Stops at the first cell whose bic() is not null.
     */
    public static boolean hasNonEmptyCell(aj sheet, org.apache.poi.hssf.b.b cellRange) {
        if(sheet == null)
            return false;
        if(cellRange == null)
            return false;
        int firstRow = cellRange.aXz();
        int lastRow = cellRange.aXA();
        int maxRow = sheet.getLastRowNum();
        if(lastRow > maxRow)
            lastRow = maxRow;
        int firstColumn = cellRange.aWD();
        int lastColumn = cellRange.aWE();
        int maxColumn = sheet.blX();
        if(lastColumn > maxColumn)
            lastColumn = maxColumn;
        int rowCount = lastRow - firstRow + 1;
        if(rowCount <= 0)
            return false;
        int columnCount = lastColumn - firstColumn + 1;
        if(columnCount <= 0)
            return false;
        for(int rowOffset = 0; rowOffset < rowCount; rowOffset++) {
            // Rows that FJ does not return are skipped, so gaps in the sheet never count as
            // filled.
            af row = sheet.FJ(firstRow + rowOffset);
            if(row == null)
                continue;
            for(int columnOffset = 0; columnOffset < columnCount; columnOffset++) {
                f cell = row.FF(firstColumn + columnOffset);
                if(cell == null || cell.bic() == null)
                    continue;
                return true;
            }

        }

        return false;
    }

    /**
     * Both lists are reset before any check, so after an early return they are empty rather than
     * null. Only rows up to getLastRowNum() are ranked. A missing row keeps a null key cell, so it
     * sorts last in either direction. Arrays.sort on objects is stable, so rows with equal keys
     * keep their original order.
     */
    public void sortRows() {
        sortedRows = new ArrayList<Integer>();
        rowMapping = new ArrayList<Integer>();
        if(_sheet == null || range == null)
            return;
        int firstRow = range.aXz();
        int lastRow = range.aXA();
        int maxRow = _sheet.getLastRowNum();
        if(lastRow > maxRow)
            lastRow = maxRow;
        int rowCount = lastRow - firstRow + 1;
        if(rowCount <= 0)
            return;
        RowKey keys[] = new RowKey[rowCount];
        for(int offset = 0; offset < rowCount; offset++) {
            af row = _sheet.FJ(firstRow + offset);
            RowKey key = new RowKey();
            key.row = firstRow + offset;
            if(row == null) {
                key.cell = null;
            } else {
                key.cell = row.FF(columnIndex);
            }
            keys[offset] = key;
        }

        if(ascending) {
            Arrays.sort(keys, new AscendingRowComparator());
        } else {
            Arrays.sort(keys, new DescendingRowComparator());
        }
        // rowMapping is filled with placeholders first because ArrayList.set needs each index to
        // exist. The next loop overwrites every slot once, since each original row appears once in
        // keys.
        for(int n = 0; n < rowCount; n++)
            rowMapping.add(new Integer(0));

        // Example: rows 10 to 12 with keys 3, 1, 2 sorted ascending give sortedRows [11, 12, 10].
        // Row 11 (offset 1) moves to 10, row 12 to 11 and row 10 to 12, so rowMapping is [12, 10,
        // 11].
        for(int position = 0; position < rowCount; position++) {
            sortedRows.add(new Integer(keys[position].row));
            rowMapping.set(keys[position].row - firstRow, position + firstRow);
        }

    }

    public ArrayList<Integer> getSortedRows() {
        return sortedRows;
    }

    public ArrayList<Integer> getRowMapping() {
        return rowMapping;
    }

    /**
     * Rewrites every column of the range in row from the grid entry for sourceRow. sourceRow is
     * absolute and becomes a grid offset by subtracting aXz(). Each existing cell is removed
     * first, so a column whose grid slot holds no value ends up with no cell. A stored value gets
     * hR(rowNum), is added with f and is registered through blU().a. A stored p object is passed
     * to _sheet.a for the same row and column.
     */
    protected void pasteCells(af row, int rowNum, CellGrid grid, int sourceRow) {
        if(row == null || grid == null) {
            return;
        } else {
        int firstRow = range.aXz();
        int firstColumn = range.aWD();
        int lastColumn = range.aWE();
        for(int column = firstColumn; column <= lastColumn; column++) {
            f cell = row.FF(column);
            if(cell != null)
                row.removeCell(cell);
            CellValueRecordInterface value = grid.getCellValue(sourceRow - firstRow, column - firstColumn);
            if(value != null) {
                value.hR(rowNum);
                row.f(value);
                _sheet.blU().a(rowNum, value);
            }
            p style = grid.getCellStyle(sourceRow - firstRow, column - firstColumn);
            if(style != null)
                _sheet.a(rowNum, column, style);
        }

        }
    }

    /**
     * order holds absolute source rows, as from getSortedRows. rowCount works out to order.size().
     */
    public void applyRowOrder(ArrayList<Integer> order) {
        if(order == null || _sheet == null || range == null)
            return;
        int firstRow = range.aXz();
        int rowCount = (firstRow + order.size() - 1) - firstRow + 1;
        // The whole range is read into the grid before any row is pasted, because pasting row
        // firstRow + l overwrites cells that a later position may still need as its source.
        CellGrid grid = new CellGrid();
        grid.initGrid(rowCount, range.aWE() - range.aWD() + 1);
        for(int k = 0; k < rowCount; k++) {
            af row = _sheet.FJ(firstRow + k);
            collectCells(row, k, grid);
        }

        // Position l receives source row order.get(l). A source row outside firstRow to firstRow +
        // rowCount - 1 has no grid row, so every target column in the range is cleared.
        for(int l = 0; l < rowCount; l++) {
            int sourceRow = order.get(l).intValue();
            af targetRow = _sheet.FJ(firstRow + l);
            // Target rows that FJ does not return are created with FG, so the pasted cells have a
            // row to go into.
            if(targetRow == null)
                targetRow = _sheet.FG(firstRow + l);
            pasteCells(targetRow, firstRow + l, grid, sourceRow);
        }

    }

    /**
     * A raw Comparator, so every sorted element must be a RowKey; compare casts both and compares
     * their cells with compareValuesDescending.
     */
    static class DescendingRowComparator implements Comparator {

        public DescendingRowComparator() {
        }

        public int compareCells(RowKey key1, RowKey key2) {
            return compareValuesDescending(key1.cell, key2.cell);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareCells((RowKey) object1, (RowKey) object2);
        }
    }

    /**
     * Same as the descending comparator, but delegates to compareValues.
     */
    static class AscendingRowComparator implements Comparator {

        public AscendingRowComparator() {
        }

        public int compareCells(RowKey key1, RowKey key2) {
            return compareValues(key1.cell, key2.cell);
        }

        @Override
        public int compare(Object object1, Object object2) {
            return compareCells((RowKey) object1, (RowKey) object2);
        }
    }

    /**
     * Stores cell values and p objects by offsets from the range's first row and column. Rows
     * exist only after initGrid. Until then rowCount is 0, setCell ignores every call and both
     * getters return null.
     */
    static class CellGrid {

        protected ArrayList<CellRow> rows = new ArrayList<CellRow>();
        protected int rowCount = 0;

        /**
         * Row indices outside 0 to rowCount - 1 are dropped without error.
         */
        protected void setCell(int rowIndex, int column, CellValueRecordInterface value, p style) {
            if(rowIndex >= 0 && rowIndex < rowCount) {
                CellRow cellRow = rows.get(rowIndex);
                if(cellRow != null) {
                    cellRow.setCell(value, column, style);
                }
            }
        }

        protected CellValueRecordInterface getCellValue(int rowIndex, int column) {
            if(rowIndex < 0)
                return null;
            if(rowIndex >= rowCount)
                return null;
            CellRow row = rows.get(rowIndex);
            if (row == null) {
                return null;
            }
            return row.getValue(column);
        }

        protected p getCellStyle(int rowIndex, int column) {
            if(rowIndex < 0)
                return null;
            if(rowIndex >= rowCount)
                return null;
            CellRow row = rows.get(rowIndex);
            if(row == null) {
                return null;
            } else {
                return row.getStyle(column);
            }
        }

        protected void initGrid(int rowTotal, int columnTotal) {
            for(int i = 0; i < rowTotal; i++) {
                CellRow row = new CellRow();
                row.init(columnTotal);
                rows.add(row);
            }

            rowCount = rowTotal;
        }

    }

    /**
     * One grid row of fixed width. init pre-fills both lists with nulls, so setCell can use
     * ArrayList.set at any column below width. The getters return null for columns outside 0 to
     * width - 1.
     */
    static class CellRow {

        protected ArrayList<CellValueRecordInterface> values = new ArrayList<CellValueRecordInterface>();
        protected ArrayList<p> styles = new ArrayList<p>();
        protected int width = 0;

        protected void setCell(CellValueRecordInterface value, int column, p style) {
            if(column >= width)
                return;
            values.set(column, value);
            styles.set(column, style);
        }

        protected CellValueRecordInterface getValue(int column) {
            if(column < 0 || column >= width)
                return null;
            else
                return values.get(column);
        }

        protected p getStyle(int column) {
            if(column < 0 || column >= width)
                return null;
            else
                return styles.get(column);
        }

        protected void init(int columnTotal) {
            for(int i = 0; i < columnTotal; i++) {
                values.add(null);
                styles.add(null);
            }

            width = columnTotal;
        }

    }

    /**
     * Pairs an absolute row number with the cell used as its sort key; cell stays null when FJ
     * returned no row.
     */
    static class RowKey {

        protected f cell = null;
        protected int row = -1;

        public RowKey() {
        }
    }

}
