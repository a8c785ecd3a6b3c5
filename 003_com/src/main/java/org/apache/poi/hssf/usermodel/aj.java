package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

/**
 * A sheet of a workbook: its rows and cells over the sheet's records, its merged ranges, column
 * settings, comments, charts and drawings.
 */
public class aj {

    /** The last row a sheet can have. */
    private static final int LAST_ROW = 65535;
    /** The last column a sheet can have. */
    private static final int LAST_COLUMN = 255;

    private final org.apache.poi.hssf.a.m sheet;
    private final TreeMap<Integer, af> rows = new TreeMap<Integer, af>();
    private final an book;
    private final q comments = new q();
    private int firstrow = -1;
    private int lastrow = -1;

    /** A new empty sheet, or a new chart sheet. */
    protected aj(an workbook, boolean chartSheet) {
        sheet = org.apache.poi.hssf.a.m.fB(chartSheet);
        book = workbook;
    }

    /** A sheet read from a file. */
    protected aj(an workbook, org.apache.poi.hssf.a.m sheet) {
        this.sheet = sheet;
        book = workbook;
        setPropertiesFromSheet();
    }

    private void setPropertiesFromSheet() {
        RowRecord row = sheet.aSg();
        while (row != null) {
            createRowFromRecord(row);
            row = sheet.aSg();
        }
        for (CellValueRecordInterface cval : sheet.getValueRecords()) {
            af hrow = FJ(cval.getRow());
            if (hrow == null) {
                RowRecord rowRec = new RowRecord(cval.getRow());
                sheet.a(rowRec);
                hrow = createRowFromRecord(rowRec);
            }
            hrow.f(cval);
        }
        readComments();
    }

    /** Builds the comments from the NOTE records and the TXO records of their shapes. */
    private void readComments() {
        Map<Integer, TextObjectRecord> texts = new HashMap<Integer, TextObjectRecord>();
        List<NoteRecord> notes = new ArrayList<NoteRecord>();
        int lastObjId = -1;
        for (RecordBase rb : sheet.aSF()) {
            if (rb instanceof ObjRecord)
                lastObjId = ((ObjRecord) rb).aMt();
            else if (rb instanceof TextObjectRecord && lastObjId >= 0)
                texts.put(Integer.valueOf(lastObjId), (TextObjectRecord) rb);
            else if (rb instanceof NoteRecord)
                notes.add((NoteRecord) rb);
        }
        for (NoteRecord note : notes) {
            TextObjectRecord txo = texts.get(Integer.valueOf(note.getShapeId()));
            p comment = new p(note, txo);
            comment.hR(note.getRow());
            comment.aA((short) note.getColumn());
            comment.mo(note.getAuthor());
            comment.setVisible(note.getFlags() == 2);
            if (txo != null)
                comment.e(new ae(txo.getStr().copy()));
            comments.g(comment);
        }
    }

    private af createRowFromRecord(RowRecord row) {
        af hrow = new af(book, this, row);
        addRow(hrow, false);
        return hrow;
    }

    private void addRow(af row, boolean addLow) {
        rows.put(Integer.valueOf(row.blw()), row);
        if (addLow)
            sheet.a(row.getRowRecord());
        boolean firstRow = rows.size() == 1;
        if (row.blw() > lastrow || firstRow)
            lastrow = row.blw();
        if (row.blw() < firstrow || firstRow)
            firstrow = row.blw();
    }

    /** Creates a row; a row there is replaced. */
    public af FG(int rownum) {
        af row = new af(book, this, rownum);
        addRow(row, true);
        return row;
    }

    /** The row, or null. */
    public af FJ(int rowIndex) {
        return rows.get(Integer.valueOf(rowIndex));
    }

    /** Removes a row and its cells. */
    public void b(af row) {
        if (rows.size() > 0) {
            af removedRow = rows.remove(Integer.valueOf(row.blw()));
            if (removedRow != row && removedRow != null)
                rows.put(Integer.valueOf(removedRow.blw()), removedRow);
            if (row.blw() == lastrow)
                lastrow = findLastRow(lastrow);
            if (row.blw() == firstrow)
                firstrow = findFirstRow(firstrow);
            sheet.b(row.getRowRecord());
        }
    }

    private int findLastRow(int lastrow) {
        if (lastrow < 1)
            return 0;
        Integer k = rows.lowerKey(Integer.valueOf(lastrow));
        return k == null ? 0 : k.intValue();
    }

    private int findFirstRow(int firstrow) {
        Integer k = rows.higherKey(Integer.valueOf(firstrow));
        return k == null ? 0 : k.intValue();
    }

    /** The first row with a ROW record, 0 for an empty sheet. */
    public int getFirstRowNum() {
        return firstrow < 0 ? 0 : firstrow;
    }

    /** The last row with a ROW record, 0 for an empty sheet. */
    public int getLastRowNum() {
        return lastrow < 0 ? 0 : lastrow;
    }

    public int getPhysicalNumberOfRows() {
        return rows.size();
    }

    /** The last column that holds a cell, 0 for an empty sheet. */
    public int blX() {
        int last = 0;
        for (af row : rows.values())
            last = Math.max(last, row.bly() - 1);
        return last;
    }

    /** The number of columns up to the last one that holds a cell. */
    public int Dq() {
        return blX() + 1;
    }

    /** Gives every comment a cell: a blank one where the cell of a comment does not exist yet. */
    public void blR() {
        for (RecordBase rb : sheet.aSF()) {
            if (!(rb instanceof NoteRecord))
                continue;
            NoteRecord note = (NoteRecord) rb;
            int rowIndex = note.getRow();
            int colIndex = note.getColumn();
            if (rowIndex < 0 || colIndex < 0)
                continue;
            af row = FJ(rowIndex);
            if (row != null && row.FF(colIndex) != null)
                continue;
            if (row == null)
                row = FG(rowIndex);
            row.FC(colIndex);
        }
    }

    /** The range the cells of the sheet span. */
    public org.apache.poi.hssf.b.b blV() {
        int first = Integer.MAX_VALUE;
        int last = 0;
        for (af row : rows.values()) {
            if (row.blx() >= 0) {
                first = Math.min(first, row.blx());
                last = Math.max(last, row.bly() - 1);
            }
        }
        if (first == Integer.MAX_VALUE)
            first = 0;
        return new org.apache.poi.hssf.b.b(getFirstRowNum(), getLastRowNum(), first, last);
    }

    /** The rows in ascending order. */
    public Iterator<af> blT() {
        return rows.values().iterator();
    }

    public Iterator<af> iterator() {
        return blT();
    }

    /** The last row index a sheet can have. */
    public static int blM() {
        return LAST_ROW;
    }

    /** The last column index a sheet can have. */
    public static int blN() {
        return LAST_COLUMN;
    }

    /** The workbook. */
    public an getWorkbook() {
        return book;
    }

    /** The records of the sheet. */
    public org.apache.poi.hssf.a.m blU() {
        return sheet;
    }

    // columns and rows

    public void T(int column, boolean hidden) {
        sheet.T(column, hidden);
    }

    /** Whether the column is hidden. */
    public boolean gg(int column) {
        return sheet.gg(column);
    }

    /** Whether the row is hidden. */
    public boolean gf(int row) {
        af r = FJ(row);
        return r != null && r.bcz();
    }

    /** Sets a column width in 1/256 of a character; hidden keeps the column hidden. */
    public void t(int column, int width, boolean hidden) {
        sheet.t(column, width, hidden);
        book.EF();
    }

    /** The height of a row in twips, 0 for a hidden one when useHidden is set. */
    public int f(int row, boolean useHidden) {
        af r = FJ(row);
        if (r == null)
            return aSw();
        return useHidden && r.bcz() ? 0 : r.bcv();
    }

    /** The width of a column (1/256 of a character), 0 for a hidden one when useHidden is set. */
    public short h(int column, boolean useHidden) {
        return sheet.h(column, useHidden);
    }

    /** Adds a column info record for the columns, with a style index and width. */
    public void A(int firstCol, int lastCol, int xfIndex, int width) {
        sheet.A(firstCol, lastCol, xfIndex, width);
    }

    public void a(int firstCol, int lastCol, g style, int width, boolean collapsed) {
        sheet.a(firstCol, lastCol, style, width, collapsed);
    }

    /** The style of a column, or null when it has none of its own. */
    public g FL(int column) {
        int styleIndex = sheet.Bz(column);
        if (styleIndex < 0)
            return null;
        return book.dM((short) styleIndex);
    }

    /** The default column width in characters. */
    public int aSu() {
        return sheet.aSu();
    }

    /** Sets the default column width in characters. */
    public void setDefaultColumnWidth(int width) {
        sheet.setDefaultColumnWidth(width);
    }

    /** The default column width in 1/256 of a character. */
    public int aSv() {
        return sheet.aSv();
    }

    /** The default row height in twips. */
    public short aSw() {
        return sheet.aSw();
    }

    /** The default row height in twips. */
    public int Ft() {
        return sheet.aSw();
    }

    /** The default row height in points. */
    public float blS() {
        return sheet.aSw() / 20f;
    }

    // merged ranges

    /** Adds a merged range; returns its index. */
    public int b(org.apache.poi.hssf.b.b region) {
        return sheet.z(region.aXz(), region.aWD(), region.aXA(), region.aWE());
    }

    /** Removes the merged range at index. */
    public void Bv(Integer index) {
        sheet.Bv(index.intValue());
    }

    /** The merged range at index. */
    public org.apache.poi.hssf.b.b FK(int index) {
        return sheet.Bw(index);
    }

    /** The number of merged ranges. */
    public int aSd() {
        return sheet.aSd();
    }

    /** The merged range that holds the cell, or null. */
    public org.apache.poi.hssf.b.b getMergedRegionAt(int row, int col) {
        int n = sheet.aSd();
        for (int i = 0; i < n; i++) {
            org.apache.poi.hssf.b.b r = sheet.Bw(i);
            if (r != null && r.aXz() <= row && row <= r.aXA() && r.aWD() <= col && col <= r.aWE())
                return r;
        }
        return null;
    }

    /** The indexes of the merged ranges that overlap range. */
    public ArrayList<Integer> n(org.apache.poi.hssf.b.b range) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        int n = sheet.aSd();
        for (int i = 0; i < n; i++) {
            org.apache.poi.hssf.b.b r = sheet.Bw(i);
            if (r != null && r.aXz() <= range.aXA() && range.aXz() <= r.aXA() && r.aWD() <= range.aWE()
                    && range.aWD() <= r.aWE())
                result.add(Integer.valueOf(i));
        }
        return result;
    }

    /** Adds a merged range. */
    public void o(org.apache.poi.hssf.b.b range) {
        b(range);
    }

    /** Removes the merged range equal to range. */
    public void q(org.apache.poi.hssf.b.b range) {
        int n = sheet.aSd();
        for (int i = 0; i < n; i++) {
            org.apache.poi.hssf.b.b r = sheet.Bw(i);
            if (r != null && r.aXz() == range.aXz() && r.aXA() == range.aXA() && r.aWD() == range.aWD()
                    && r.aWE() == range.aWE()) {
                sheet.Bv(i);
                return;
            }
        }
    }

    /** Adds a merged range read from a file. */
    public void p(org.apache.poi.hssf.b.b range) {
        b(range);
    }

    /** Adds a merged range unless the sheet has it already. */
    public void m(org.apache.poi.hssf.b.b range) {
        int n = sheet.aSd();
        for (int i = 0; i < n; i++) {
            org.apache.poi.hssf.b.b r = sheet.Bw(i);
            if (r != null && r.aXz() == range.aXz() && r.aXA() == range.aXA() && r.aWD() == range.aWD()
                    && r.aWE() == range.aWE())
                return;
        }
        b(range);
    }

    // panes and window

    /** Freezes the rows above and the columns left of a position, with the top-left visible cell. */
    public void B(int colSplit, int rowSplit, int leftmostColumn, int topRow) {
        sheet.B(colSplit, rowSplit, topRow, leftmostColumn);
    }

    /** Removes frozen panes. */
    public void aSK() {
        sheet.aSK();
    }

    /** The pane settings, or null. */
    public org.apache.poi.hssf.b.j aSL() {
        return sheet.aSL();
    }

    /** The top visible row. */
    public short aSD() {
        return sheet.aSD();
    }

    /** The left visible column. */
    public short aSE() {
        return sheet.aSE();
    }

    /** Sets the active cell of the sheet window. */
    public void c(short row, short col) {
        sheet.a(new org.apache.poi.hssf.record.SelectionRecord(row, col));
    }

    public void fz(boolean showGridlines) {
        sheet.aSJ().gL(showGridlines);
    }

    public void fC(boolean printGridlines) {
        sheet.fC(printGridlines);
    }

    /** Whether the sheet was changed since it was read. */
    public boolean aRY() {
        return sheet.aRY();
    }

    public void fA(boolean chartSheet) {
        sheet.fA(chartSheet);
    }

    public boolean Bq() {
        return sheet.Bq();
    }

    /**
     * Ends the reading of a worksheet part. The merged ranges are looked up per cell (f.bic), so no
     * cell is left to mark; the grid line flag stays as the part's sheet view set it.
     */
    public void blL() {
    }

    // shifting rows and columns

    /**
     * Moves rows startRow..endRow by n rows, with their cells, heights, comments and merged
     * ranges, and moves the references of all formulas into rows formulaFirst..formulaLast.
     */
    public void a(int startRow, int endRow, int n, boolean copyRowHeight, boolean resetOriginalRowHeight,
            boolean moveComments, int formulaFirst, int formulaLast, boolean moveCharts) {
        if (n == 0 || startRow > endRow)
            return;
        int s, inc;
        if (n < 0) {
            s = startRow;
            inc = 1;
        } else {
            s = endRow;
            inc = -1;
        }
        shiftMerged(startRow, endRow, n, true);
        for (int rowNum = s; rowNum >= startRow && rowNum <= endRow && rowNum >= 0 && rowNum < 65536; rowNum += inc) {
            af row = FJ(rowNum);
            int target = rowNum + n;
            af row2Replace = FJ(target);
            if (row2Replace == null && target >= 0 && target <= LAST_ROW)
                row2Replace = FG(target);
            if (row2Replace == null)
                continue;
            // cells of the target row go away, the moved row's cells take their place
            for (Iterator<f> it = row2Replace.blE(); it.hasNext();) {
                f cell = it.next();
                it.remove();
            }
            if (row == null)
                continue;
            if (copyRowHeight)
                row2Replace.cA(row.bcv());
            if (resetOriginalRowHeight)
                row.cA((short) 0xFF);
            for (Iterator<f> cells = row.blE(); cells.hasNext();) {
                f cell = cells.next();
                row.removeCell(cell);
                CellValueRecordInterface cellRecord = cell.biu();
                cellRecord.hR(target);
                row2Replace.f(cellRecord);
                sheet.a(target, cellRecord);
            }
            row.getRowRecord();
        }
        if (moveComments)
            comments.fE(startRow, n);
        if (endRow == lastrow || endRow + n > lastrow)
            lastrow = Math.min(endRow + n, LAST_ROW);
        if (startRow == firstrow || startRow + n < firstrow)
            firstrow = Math.max(startRow + n, 0);
        // drop the rows that are left empty
        for (Iterator<Map.Entry<Integer, af>> it = rows.entrySet().iterator(); it.hasNext();) {
            af r = it.next().getValue();
            if (r.bly() < 0 && !r.blB() && r.bcv() == aSw()) {
                sheet.b(r.getRowRecord());
                it.remove();
            }
        }
        firstrow = rows.isEmpty() ? -1 : rows.firstKey().intValue();
        lastrow = rows.isEmpty() ? -1 : rows.lastKey().intValue();
        int externSheetIndex = book.bmp().BT(book.f(this));
        book.shiftFormulas(new org.apache.poi.hssf.record.formula.v(externSheetIndex, formulaFirst, formulaLast, n, true),
                externSheetIndex);
        if (moveCharts)
            sheet.aSQ();
        book.EF();
    }

    /**
     * Moves columns startCol..endCol by n columns with their cells, comments and merged ranges, and
     * moves the references of all formulas into columns formulaFirst..formulaLast.
     */
    public void a(int startCol, int endCol, int n, boolean copyWidth, boolean resetOriginalWidth,
            boolean moveComments, int formulaFirst, int formulaLast) {
        if (n == 0 || startCol > endCol)
            return;
        shiftMerged(startCol, endCol, n, false);
        for (af row : rows.values()) {
            List<f> moved = new ArrayList<f>();
            for (int c = startCol; c <= endCol; c++) {
                f cell = row.FF(c);
                if (cell != null) {
                    row.removeCell(cell);
                    moved.add(cell);
                }
            }
            // the cells the block lands on go away
            int destFirst = startCol + n;
            int destLast = endCol + n;
            for (int c = destFirst; c <= destLast; c++) {
                if (c < startCol || c > endCol) {
                    f cell = row.FF(c);
                    if (cell != null)
                        row.removeCell(cell);
                }
            }
            for (f cell : moved) {
                int target = cell.bif() + n;
                if (target < 0 || target > LAST_COLUMN)
                    continue;
                CellValueRecordInterface rec = cell.biu();
                rec.aA((short) target);
                row.f(rec);
                sheet.a(row.blw(), rec);
            }
        }
        if (copyWidth) {
            int[] widths = new int[endCol - startCol + 1];
            for (int c = startCol; c <= endCol; c++)
                widths[c - startCol] = sheet.h(c, false);
            for (int c = startCol; c <= endCol; c++) {
                int target = c + n;
                if (target >= 0 && target <= LAST_COLUMN)
                    sheet.t(target, widths[c - startCol], false);
            }
        }
        if (resetOriginalWidth) {
            for (int c = startCol; c <= endCol; c++) {
                if (c < startCol + n || c > endCol + n)
                    sheet.t(c, sheet.aSv(), false);
            }
        }
        if (moveComments)
            comments.fF(startCol, n);
        int externSheetIndex = book.bmp().BT(book.f(this));
        book.shiftFormulas(new org.apache.poi.hssf.record.formula.v(externSheetIndex, formulaFirst, formulaLast, n, false),
                externSheetIndex);
        book.EF();
    }

    private void shiftMerged(int first, int last, int n, boolean isRow) {
        List<org.apache.poi.hssf.b.b> shifted = new ArrayList<org.apache.poi.hssf.b.b>();
        for (int i = sheet.aSd() - 1; i >= 0; i--) {
            org.apache.poi.hssf.b.b r = sheet.Bw(i);
            int lo = isRow ? r.aXz() : r.aWD();
            int hi = isRow ? r.aXA() : r.aWE();
            if (lo >= first && hi <= last) {
                if (isRow)
                    shifted.add(new org.apache.poi.hssf.b.b(lo + n, hi + n, r.aWD(), r.aWE()));
                else
                    shifted.add(new org.apache.poi.hssf.b.b(r.aXz(), r.aXA(), lo + n, hi + n));
                sheet.Bv(i);
            }
        }
        for (org.apache.poi.hssf.b.b r : shifted)
            b(r);
    }

    // comments

    /** The comment of a cell, or null. */
    public p an(int row, int col) {
        return comments.fD(row, col);
    }

    /** Gives a cell a comment. */
    public void a(f cell, int row, int col, p comment) {
        comment.hR(row);
        comment.aA((short) col);
        comments.cM(row, col);
        comments.g(comment);
        if (cell != null)
            cell.setComment(comment);
    }

    /** Gives the cell at row and col a comment; a cell there is told about it. */
    public void a(int row, int col, p comment) {
        af r = FJ(row);
        a(r == null ? null : r.FF(col), row, col, comment);
    }

    /** Removes the comment of a cell together with its records. */
    public void fJ(int row, int col) {
        p comment = comments.fD(row, col);
        if (comment == null)
            return;
        ArrayList<Record> recs = sheet.b(comment);
        if (recs != null)
            sheet.C(recs);
        fK(row, col);
    }

    /** Takes the comment of a cell out of the comment list. */
    public void fK(int row, int col) {
        comments.cM(row, col);
        af r = FJ(row);
        if (r != null && r.FF(col) != null)
            r.FF(col).setComment(null);
    }

    /** The number of comments. */
    public int blZ() {
        return comments.getCount();
    }

    /** The comment at index. */
    public p gc(int index) {
        return comments.Ff(index);
    }

    /** Whether the sheet has comments. */
    public boolean Bn() {
        return comments.getCount() > 0;
    }

    // charts, drawings and filters

    public ShapeSelector AN() {
        return sheet.AN();
    }

    public void c(ShapeSelector drawingGroup) {
        sheet.c(drawingGroup);
    }

    /** The number of charts. */
    public int getChartCount() {
        return sheet.aRZ();
    }

    public h Bu(int index) {
        return sheet.Bu(index);
    }

    public void Bt(int index) {
        sheet.Bt(index);
    }

    /** The name of chart index. */
    public String fy(int index) {
        return sheet.fy(index);
    }

    public int r(h chart) {
        return sheet.r(chart);
    }

    /** Adds a chart. */
    public void s(h chart) {
        sheet.s(chart);
    }

    /** Removes a chart. */
    public void v(h chart) {
        sheet.t(chart);
    }

    /** Puts a chart back at index. */
    public void b(h chart, int index) {
        sheet.b(chart, index);
    }

    /** Moves the charts of a chart sheet into place after the sheet changed. */
    public void aSQ() {
        sheet.aSQ();
    }

    public int aSH() {
        return sheet.aSH();
    }

    public org.apache.poi.hssf.record.aggregates.a getSharedFormulaManager() {
        return sheet.getSharedFormulaManager();
    }

    public boolean b(ArrayList<Record> records, int index) {
        return sheet.b(records, index);
    }

    public ArrayList<Record> b(ImageCell imageCell) {
        return sheet.b(imageCell);
    }

    public ArrayList<Record> q(DrawingObject drawing) {
        return sheet.q(drawing);
    }

    /** The auto-filter of the sheet, or null. */
    public w Dv() {
        return sheet.Dv();
    }

    public void c(w filter) {
        sheet.c(filter);
    }

    /** Sets the sheet's id in an XLSX package. */
    public void setID(String id) {
        sheetId = id;
    }

    private String sheetId;

    public String getID() {
        return sheetId;
    }
}
