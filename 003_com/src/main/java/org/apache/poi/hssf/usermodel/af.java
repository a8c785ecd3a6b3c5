package org.apache.poi.hssf.usermodel;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.RowRecord;

/**
 * A row of a sheet: its ROW record and its cells by column.
 */
public final class af implements Comparable<af>, Iterable<f> {

    /** getCell policy: a missing cell gives null. */
    public static final int RETURN_NULL_AND_BLANK = 0;
    /** getCell policy: a missing or blank cell gives null. */
    public static final int RETURN_BLANK_AS_NULL = 1;
    /** getCell policy: a missing cell is created blank. */
    public static final int CREATE_NULL_AS_BLANK = 2;

    private int rowNum;
    private f[] cells = new f[5];
    private final RowRecord row;
    private final an book;
    private final aj sheet;

    af(an book, aj sheet, int rowNum) {
        this.rowNum = rowNum;
        this.book = book;
        this.sheet = sheet;
        row = new RowRecord(rowNum);
        setRowNum(rowNum);
    }

    af(an book, aj sheet, RowRecord record) {
        this.book = book;
        this.sheet = sheet;
        row = record;
        setRowNum(record.bcu());
    }

    /** A new blank cell at the column. */
    public f FC(int column) {
        return fH(column, f.CELL_TYPE_BLANK);
    }

    /** A new cell of the given type at the column; a cell there is replaced. */
    public f fH(int columnIndex, int type) {
        short shortCellNum = (short) columnIndex;
        if (columnIndex > 0x7FFF)
            shortCellNum = (short) (0xFFFF - columnIndex);
        f cell = new f(book, sheet, rowNum, shortCellNum, type);
        addCell(cell);
        sheet.blU().a(rowNum, cell.biu());
        return cell;
    }

    /** A cell for a value record read from a file, or put back by undo. */
    public f f(CellValueRecordInterface value) {
        f cell = new f(book, sheet, value);
        addCell(cell);
        return cell;
    }

    public void removeCell(f cell) {
        int column = cell.bif();
        if (column < cells.length && cells[column] == cell) {
            cells[column] = null;
            sheet.blU().b(rowNum, cell.biu());
        }
    }

    private void addCell(f cell) {
        int column = cell.bif();
        if (column >= cells.length) {
            f[] oldCells = cells;
            int newSize = oldCells.length * 2;
            if (newSize < column + 1)
                newSize = column + 1;
            cells = new f[newSize];
            System.arraycopy(oldCells, 0, cells, 0, oldCells.length);
        }
        cells[column] = cell;
    }

    /** The cell at the column, or null. */
    public f FF(int cellnum) {
        if (cellnum < 0 || cellnum >= cells.length)
            return null;
        return cells[cellnum];
    }

    /** The cell at the column, with the given policy for missing and blank cells. */
    public f fI(int cellnum, int policy) {
        f cell = FF(cellnum);
        if (policy == RETURN_BLANK_AS_NULL) {
            if (cell == null || cell.big() == f.CELL_TYPE_BLANK)
                return null;
            return cell;
        }
        if (policy == CREATE_NULL_AS_BLANK && cell == null)
            return FC(cellnum);
        return cell;
    }

    /** The row index. */
    public int blw() {
        return rowNum;
    }

    public void setRowNum(int rowIndex) {
        if (rowIndex < 0 || rowIndex > 65535)
            throw new IllegalArgumentException("Invalid row number (" + rowIndex + ") outside allowable range (0..65535)");
        rowNum = rowIndex;
        row.setRowNumber(rowIndex);
        for (f c : cells) {
            if (c != null)
                c.biu().hR(rowIndex);
        }
    }

    /** The first column with a cell, or -1. */
    public int blx() {
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] != null)
                return i;
        }
        return -1;
    }

    /** One past the last column with a cell, or -1 when the row has none. */
    public short bly() {
        for (int i = cells.length - 1; i >= 0; i--) {
            if (cells[i] != null)
                return (short) (i + 1);
        }
        return -1;
    }

    public int getPhysicalNumberOfCells() {
        int count = 0;
        for (f c : cells) {
            if (c != null)
                count++;
        }
        return count;
    }

    /** The height in twips. */
    public short bcv() {
        short height = row.bcv();
        if ((height & 0x8000) != 0)
            height = sheet.aSw();
        return height;
    }

    /** Sets the height in twips; -1 goes back to the default height. */
    public void cA(short height) {
        if (height == -1) {
            row.setHeight((short) (0xFF | 0x8000));
            row.setBadFontHeight(false);
        } else {
            row.setBadFontHeight(true);
            row.setHeight(height);
        }
        book.eJu = true;
    }

    /** Sets the height in points. */
    public void bk(float height) {
        cA(height == -1 ? (short) -1 : (short) (height * 20));
    }

    /** Whether the row is hidden. */
    public boolean bcz() {
        return row.bcz();
    }

    public void gx(boolean zHeight) {
        row.setZeroHeight(zHeight);
    }

    /** Whether the row has a style of its own. */
    public boolean blB() {
        return row.getFormatted();
    }

    public void gz(boolean formatted) {
        row.setFormatted(formatted);
    }

    /** The row style, or null when the row has none. */
    public g blC() {
        if (!blB())
            return null;
        return book.dM(row.getXFIndex());
    }

    /** The index of the row style: the default style's when the row has none. */
    public short blD() {
        if (!blB())
            return org.apache.poi.hssf.a.p.getDefaultXfIndex();
        return row.getXFIndex();
    }

    /** Sets the index of the row style. */
    public void dJ(short styleIndex) {
        row.setFormatted(true);
        row.setXFIndex(styleIndex);
    }

    /** Sets the row style; a style not yet in the workbook is added to it. */
    public void g(g style) {
        if (style.bcU() < 0)
            style = book.G(style);
        dJ(style.bcU());
    }

    /**
     * Applies the attribute groups that style sets, and the font changes fontChanges collected, to
     * the row style.
     */
    public void d(g style, c fontChanges) {
        g base = blC();
        if (base == null)
            base = book.dM(org.apache.poi.hssf.a.p.getDefaultXfIndex());
        dJ(book.a(base, style, fontChanges).bcU());
    }

    /** The ROW record. */
    public RowRecord getRowRecord() {
        return row;
    }

    /** The cells in column order. */
    public Iterator<f> blE() {
        return new CellIterator();
    }

    public Iterator<f> iterator() {
        return blE();
    }

    private class CellIterator implements Iterator<f> {
        int thisId = -1;
        int nextId = -1;

        CellIterator() {
            findNext();
        }

        public boolean hasNext() {
            return nextId < cells.length;
        }

        public f next() {
            if (!hasNext())
                throw new NoSuchElementException("At last element");
            f cell = cells[nextId];
            thisId = nextId;
            findNext();
            return cell;
        }

        public void remove() {
            if (thisId == -1)
                throw new IllegalStateException("remove() called before next()");
            removeCell(cells[thisId]);
        }

        private void findNext() {
            int i = nextId + 1;
            for (; i < cells.length; i++) {
                if (cells[i] != null)
                    break;
            }
            nextId = i;
        }
    }

    public int compareTo(af other) {
        return rowNum - other.rowNum;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof af && ((af) obj).rowNum == rowNum && ((af) obj).sheet == sheet;
    }

    @Override
    public int hashCode() {
        return rowNum;
    }
}
