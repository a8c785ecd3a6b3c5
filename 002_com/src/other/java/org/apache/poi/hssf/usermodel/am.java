/*
 * Wraps one low-level BIFF sheet (fBu) as a row-and-cell model. It keeps live rows in a HashMap
 * keyed by row index and tracks the first and last row indices. When built from an existing sheet,
 * the constructor first makes rows and cells from the sheet's records, then attaches cell notes,
 * then marks merged-region cells, and each later step needs the cells the earlier one made. Row
 * and column shifts move cell records between rows, rebuild the affected merged regions, and then
 * rewrite formulas on every sheet of the workbook plus this sheet's conditional formatting. Most
 * other methods pass straight through to fBu, many doing nothing or returning a default when it is
 * null.
 */
package org.apache.poi.hssf.usermodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.CommonObjectDataSubRecord;
import org.apache.poi.hssf.record.NoteRecord;
import org.apache.poi.hssf.record.ObjRecord;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.SelectionRecord;
import org.apache.poi.hssf.record.SubRecord;
import org.apache.poi.hssf.record.TextObjectRecord;

import com.fenlerel.office.excel.shapes.ChartDrawable;
import com.fenlerel.office.excel.shapes.DrawingShape;
import com.fenlerel.office.excel.shapes.ImageShape;
import com.fenlerel.office.excel.shapes.ShapeController;

public final class am
{
    /**
     * Class-wide logger; e() writes timing and record-id messages to it only when level 1 is
     * enabled.
     */
    private static org.apache.poi.util.m dwm;
    /**
     * Notes collection for this sheet; the note methods add, look up, remove and shift notes
     * through it alongside the notes attached to cells.
     */
    private u fBs;
    /**
     * Reusable lookup key: Lr and b() overwrite its _value before each map access. It is never
     * stored in fBv, which is what makes mutating it harmless.
     */
    private a fBt;
    protected ArrayList<HSSFImage> fBz;
    /**
     * Lowest row index seen (returned by bSb). It starts at 0 and is only lowered by a() when a
     * row below it is added, or reset by b() and row shifts.
     */
    private int fBx;
    /**
     * Highest row index seen (returned by bSc). Both bounds start at 0, so on an empty sheet they
     * report row 0.
     */
    private int fBy;
    /**
     * Row index key to row object; its size is the row count, and iteration over it follows
     * HashMap order, not row order.
     */
    private HashMap<a, ai> fBv;
    /**
     * Low-level sheet record model that almost every method delegates to; the second constructor
     * creates it, the first receives it.
     */
    public org.apache.poi.hssf.a.n fBu;
    protected at fBw;
    /**
     * Workbook-level object taken from the workbook; its Ho maps a sheet's position to the extern
     * sheet index used when shifting formulas.
     */
    protected org.apache.poi.hssf.a.q fBc;
    /**
     * Optional string id, null until setID is called.
     */
    protected String fBr;
    
    /**
     * Loads an existing sheet. The order of the three setup calls matters: e() creates rows and
     * cells, bSj() then hangs notes on those cells (creating any missing), and bRX() last links
     * every merged region to its cells, creating rows and cells inside the region where none
     * exist.
     */
    protected am(final at biffWorkbook, final org.apache.poi.hssf.a.n sheet) {
        this.fBs = new u();
        this.fBt = new a();
        this.fBz = null;
        this.fBu = sheet;
        this.fBv = new HashMap<a, ai>();
        this.fBw = biffWorkbook;
        this.fBc = biffWorkbook.bSH();
        this.e(sheet);
        this.bSj();
        this.fBr = null;
        this.bRX();
    }
    
    /**
     * Creates an empty sheet through n.gE(flag); unlike the other constructor it builds no rows,
     * notes or merged-region links.
     */
    protected am(final at biffWorkbook, final boolean flag) {
        this.fBs = new u();
        this.fBt = new a();
        this.fBz = null;
        this.fBu = org.apache.poi.hssf.a.n.gE(flag);
        this.fBv = new HashMap<a, ai>();
        this.fBw = biffWorkbook;
        this.fBc = biffWorkbook.bSH();
        this.fBr = null;
    }
    
    /**
     * Applies each merged region already stored in the sheet to its cells via n(), skipping null
     * entries; does nothing when there is no sheet or no region.
     */
    public void bRX() {
        if (this.fBu == null) {
            return;
        }
        final int numMergedRegions = this.fBu.bxn();
        if (numMergedRegions <= 0) {
            return;
        }
        for (int i = 0; i < numMergedRegions; ++i) {
            final org.apache.poi.hssf.b.b mergedRegionAt = this.fBu.GM(i);
            if (mergedRegionAt != null) {
                this.n(mergedRegionAt);
            }
        }
    }
    
    /**
     * Makes sure every cell inside the range exists and records the range on each one. Missing
     * rows are created through Lo (so they get the default height) and missing cells through Lk. A
     * range covering rows 2-3 and columns 1-2 touches four cells.
     */
    private void n(final org.apache.poi.hssf.b.b cellRange) {
        // The last row is capped at 65535 (the same limit bRY reports), so a range reaching past
        // it stops at that row.
        int maxRow = 65535;
        final int lastRow = cellRange.bDb();
        if (lastRow <= 65535) {
            maxRow = lastRow;
        }
        for (int rowIndex = cellRange.bDa(); rowIndex <= maxRow; ++rowIndex) {
            ai row;
            if ((row = this.Lr(rowIndex)) == null) {
                row = this.Lo(rowIndex);
            }
            if (row != null) {
                for (int lastCol = cellRange.bCe(), col = cellRange.bCd(); col <= lastCol; ++col) {
                    j sheetCell;
                    if ((sheetCell = row.Ln(col)) == null) {
                        sheetCell = row.Lk(col);
                    }
                    if (sheetCell != null) {
                        sheetCell.f(cellRange);
                    }
                }
            }
        }
    }
    
    /**
     * Highest row index this sheet model allows.
     */
    public static int bRY() {
        return 65535;
    }
    
    /**
     * Highest column index used as the bound when shifting columns.
     */
    public static int bRZ() {
        return 4095;
    }
    
    /**
     * Opposite of n(): clears the merged-range link on cells inside the range, but only on rows
     * and cells that already exist; it creates nothing. A null range is ignored.
     */
    private void o(final org.apache.poi.hssf.b.b cellRange) {
        if (cellRange == null) {
            return;
        }
        for (int lastRow = cellRange.bDb(), rowIndex = cellRange.bDa(); rowIndex <= lastRow; ++rowIndex) {
            final ai row = this.Lr(rowIndex);
            if (row != null) {
                for (int lastCol = cellRange.bCe(), col = cellRange.bCd(); col <= lastCol; ++col) {
                    final j cellByIndex = row.Ln(col);
                    if (cellByIndex != null) {
                        cellByIndex.f((org.apache.poi.hssf.b.b)null);
                    }
                }
            }
        }
    }
    
    /**
     * Removes every merged region the sheet's search reports for this range, then stores the range
     * itself as a new merged region and links its cells through r().
     */
    public void p(final org.apache.poi.hssf.b.b cellRange) {
        // The sheet's search is given the previous hit (starting at -1) and returns the next hit
        // or -1. After GL removes a region, the following search starts from that same index
        // value.
        for (int index = this.fBu.a(cellRange, -1); index != -1; index = this.fBu.a(cellRange, index)) {
            if (index != -1) {
                this.GL(index);
            }
        }
        this.r(cellRange);
    }
    
    /**
     * Same search as p(), but it only collects the reported region indices and changes nothing.
     */
    public ArrayList<Integer> q(final org.apache.poi.hssf.b.b cellRange) {
        final ArrayList<Integer> list = new ArrayList<Integer>();
        for (int index = this.fBu.a(cellRange, -1); index != -1; index = this.fBu.a(cellRange, index)) {
            if (index != -1) {
                list.add(index);
            }
        }
        return list;
    }
    
    /**
     * The chart-model methods below forward to the sheet and silently do nothing, or return false
     * or -1, when no sheet is attached.
     */
    public void v(final l chartModel) {
        if (this.fBu != null) {
            this.fBu.v(chartModel);
        }
    }
    
    public void b(final l chartModel, final int index) {
        if (this.fBu != null) {
            this.fBu.b(chartModel, index);
        }
    }
    
    public void GJ(final int index) {
        if (this.fBu != null) {
            this.fBu.GJ(index);
        }
    }
    
    public boolean y(final l chartModel) {
        return this.fBu != null && this.fBu.w(chartModel);
    }
    
    void b(final l model, final l model2) {
        if (this.fBu != null) {
            this.fBu.a(model, model2);
        }
    }
    
    public int u(final l chartModel) {
        if (this.fBu != null) {
            return this.fBu.u(chartModel);
        }
        return -1;
    }
    
    public void gC(final boolean value) {
        if (this.fBu != null) {
            this.fBu.gC(value);
        }
    }
    
    /**
     * Reports true when no sheet is attached, otherwise the sheet's own flag.
     */
    public boolean bxi() {
        if (this.fBu == null) {
            return true;
        }
        return this.fBu.bxi();
    }
    
    public int bSa() {
        return this.fBu.bxj();
    }
    
    public boolean UH() {
        return this.fBu.UH();
    }
    
    /**
     * Sets the flag on the sheet; only when it is set to true is the workbook also told about this
     * sheet through s().
     */
    public void gD(final boolean value) {
        this.fBu.gD(value);
        if (value) {
            this.fBw.s(this);
        }
    }
    
    public String ji(final int index) {
        return this.fBu.ji(index);
    }
    
    public l GK(final int index) {
        return this.fBu.GK(index);
    }
    
    /**
     * The id must not be null; the assert checks this only when assertions are enabled, and
     * otherwise a null is stored.
     */
    public void setID(final String sheetId) {
        assert sheetId != null;
        this.fBr = sheetId;
    }
    
    public String getId() {
        return this.fBr;
    }
    
    /**
     * Builds the row map from the sheet: first every row record the sheet hands out through bxp()
     * until it returns null, then every cell value record, each placed in its row.
     */
    private void e(final org.apache.poi.hssf.a.n sheet) {
        for (RowRecord rowRecord = sheet.bxp(); rowRecord != null; rowRecord = sheet.bxp()) {
            this.d(rowRecord);
        }
        final CellValueRecordInterface[] valueRecords = sheet.bxo();
        final long currentTimeMillis = System.currentTimeMillis();
        if (am.dwm.Mf(1)) {
            am.dwm.c(1, "Time at start of cell creating in HSSF sheet = ", currentTimeMillis);
        }
        // cells arrive grouped by row, so the last looked-up row is cached
        ai lastUsedRow = null;
        for (int i = 0; i < valueRecords.length; ++i) {
            final CellValueRecordInterface cellValueRecordInterface = valueRecords[i];
            final long cellStartMillis = System.currentTimeMillis();
            ai row;
            // Fast path when this cell belongs to the row used for the previous cell, which saves
            // a map lookup for each following cell of that row.
            if (lastUsedRow != null && lastUsedRow.bRH() == cellValueRecordInterface.getRow()) {
                row = lastUsedRow;
            }
            else if ((row = this.Lr(cellValueRecordInterface.getRow())) == null) {
                // A cell whose row has no row record gets a new RowRecord, added to the sheet
                // before it is wrapped by d(), which does not add the record itself.
                final RowRecord newRowRecord = new RowRecord(cellValueRecordInterface.getRow());
                sheet.a(newRowRecord);
                // The cache is cleared rather than set to the new row, so the next cell of that
                // row goes through the map lookup once and is cached from then on.
                lastUsedRow = null;
                row = this.d(newRowRecord);
            }
            else {
                lastUsedRow = row;
            }
            if (am.dwm.Mf(1)) {
                am.dwm.f(1, "record id = " + Integer.toHexString(((Record)cellValueRecordInterface).bzs()));
            }
            row.f(cellValueRecordInterface);
            if (am.dwm.Mf(1)) {
                am.dwm.c(1, "record took ", System.currentTimeMillis() - cellStartMillis);
            }
        }
        if (am.dwm.Mf(1)) {
            am.dwm.c(1, "total sheet cell creation took ", System.currentTimeMillis() - currentTimeMillis);
        }
    }
    
    /**
     * Creates and registers a new row at the given index with the sheet's default height, and adds
     * its row record to the sheet. An existing row at that index is replaced in the map, not
     * merged.
     */
    public ai Lo(final int rowIndex) {
        final ai row = new ai(this.fBw, this, rowIndex);
        row.cD(this.bxF());
        this.a(row, true);
        return row;
    }
    
    /**
     * Wraps a row record that is already in the sheet, so the row is registered without adding the
     * record again.
     */
    private ai d(final RowRecord rowRecord) {
        final ai row = new ai(this.fBw, this, rowRecord);
        this.a(row, false);
        return row;
    }
    
    /**
     * Removes a row from the map and its record from the sheet, then moves the first and last row
     * bounds if the row was at either end. Nothing happens when the map is empty.
     */
    public void b(final ai row) {
        if (this.fBv.size() > 0) {
            this.fBt._value = row.bRH();
            // The shared key is set to the row's index and the map entry for that index is
            // removed.
            final ai removedRow = this.fBv.remove(this.fBt);
            // If a different row object sits at that index, it is put back under a fresh key,
            // because the shared key must never become a stored key, and the call fails without
            // touching the sheet.
            if (removedRow != row) {
                if (removedRow != null) {
                    this.fBv.put(new a(this.fBt._value), removedRow);
                }
                throw new RuntimeException("Specified row does not belong to this sheet");
            }
            // The last-row bound is updated before the first-row bound because Lq stops its upward
            // search at bSc(); with the old last row it could return the removed row.
            if (row.bRH() == this.bSc()) {
                this.fBy = this.Lp(this.fBy);
            }
            if (row.bRH() == this.bSb()) {
                this.fBx = this.Lq(this.fBx);
            }
            this.fBu.b(row.bRL());
        }
    }
    
    // nearest existing row below the given index, or -1
    private int Lp(final int rowIndex) {
        int result = -1;
        if (rowIndex >= 1) {
            int candidate = rowIndex - 1;
            ai row;
            // Steps down until a row exists or index 0 is checked. With rows at 0, 3 and 7, Lp(7)
            // checks 6, 5, 4 and stops at 3; Lp(0) returns -1 without searching.
            for (row = this.Lr(candidate); row == null && candidate > 0; row = this.Lr(candidate)) {
                --candidate;
            }
            if (row != null) {
                result = candidate;
            }
        }
        return result;
    }
    
    // nearest existing row above the given index, or -1
    private int Lq(final int rowIndex) {
        int candidate = rowIndex + 1;
        // Steps up until a row exists or the last-row bound is passed. With rows at 3 and 9 and
        // last row 9, Lq(3) checks 4 to 8 and returns 9; if nothing exists up to the bound it
        // returns -1.
        for (ai row = this.Lr(candidate); row == null && candidate <= this.bSc(); row = this.Lr(candidate)) {
            ++candidate;
        }
        if (candidate > this.bSc()) {
            return -1;
        }
        return candidate;
    }
    
    /**
     * Stores the row under a newly allocated key, never the shared lookup key, then widens the
     * first and last row bounds if the new index lies outside them.
     */
    private void a(final ai row, final boolean addRecord) {
        this.fBv.put(new a(row.bRH()), row);
        if (addRecord) {
            this.fBu.a(row.bRL());
        }
        if (row.bRH() > this.bSc()) {
            this.fBy = row.bRH();
        }
        if (row.bRH() < this.bSb()) {
            this.fBx = row.bRH();
        }
    }
    
    /**
     * Looks a row up by index by reusing the shared key object, so each lookup allocates nothing;
     * returns null for rows never created or already removed.
     */
    public ai Lr(final int rowIndex) {
        this.fBt._value = rowIndex;
        return this.fBv.get(this.fBt);
    }
    
    public int getRowsCount() {
        return this.fBv.size();
    }
    
    public int bSb() {
        return this.fBx;
    }
    
    public int bSc() {
        return this.fBy;
    }
    
    public void Z(final int column, final boolean hidden) {
        this.fBu.Z(column, hidden);
    }
    
    public boolean jQ(final int column) {
        return this.fBu.jQ(column);
    }
    
    public void u(final int column, final int value, final boolean flag) {
        this.fBu.u(column, value, flag);
    }
    
    /**
     * Applies the style's index (from bIA()) and the width to one column; the other arguments to
     * the sheet call are passed as null.
     */
    public void a(final int column, final k cellStyle, final Integer width, final boolean flag) {
        if (this.fBu != null) {
            this.fBu.a(column, cellStyle.bIA(), width, null, null, null);
        }
    }
    
    /**
     * False for rows that do not exist; otherwise the row's bIf() flag.
     */
    public boolean jP(final int rowIndex) {
        final ai row = this.Lr(rowIndex);
        return row != null && row.bIf();
    }
    
    /**
     * Makes sure a cell exists at the position of every note record in the sheet, creating the row
     * (with its record) and the cell where needed. Notes with a negative row or column, and notes
     * whose cell already exists, are skipped.
     */
    public void bSd() {
        final Iterator<RecordBase> iterator = this.fBu.bxO().iterator();
        while (iterator.hasNext()) {
            final RecordBase next = iterator.next();
            if (next instanceof NoteRecord) {
                final NoteRecord noteRecord = (NoteRecord)next;
                final short rowIndex = noteRecord.bGC();
                final short colIndex = noteRecord.bBd();
                // a placeholder cell is only needed where the note's cell does not exist yet
                if (rowIndex < 0 || colIndex < 0 || (this.Lr(rowIndex) != null && this.Lr(rowIndex).Ln(noteRecord.bBd()) != null)) {
                    continue;
                }
                ai row = this.Lr(rowIndex);
                if (row == null) {
                    // The row is built directly here rather than through Lo, so its height is not
                    // set to the sheet default.
                    row = new ai(this.fBw, this, noteRecord.bGC());
                    this.a(row, true);
                }
                row.Lk(colIndex);
            }
        }
    }
    
    public int k(final int column, final boolean flag) {
        return this.fBu.k(column, flag);
    }
    
    public int bxD() {
        return this.fBu.bxD();
    }
    
    public int bxE() {
        return this.fBu.bxE();
    }
    
    public short bxF() {
        return this.fBu.bxF();
    }
    
    /**
     * Default row height divided by 20; a stored value of 300 gives 15.0.
     */
    public float bSe() {
        return this.fBu.bxF() / 20.0f;
    }
    
    public void aq(final short defaultRowHeight) {
        this.fBu.aq(defaultRowHeight);
    }
    
    public void gF(final boolean value) {
        this.fBu.gF(value);
    }
    
    /**
     * Stores a new merged region from the range's first row, first column, last row and last
     * column, then links the cells of the stored region; returns the new region's index.
     */
    public int r(final org.apache.poi.hssf.b.b cellRange) {
        final int mergedRegion = this.fBu.F(cellRange.bDa(), cellRange.bCd(), cellRange.bDb(), cellRange.bCe());
        this.n(this.fBu.GM(mergedRegion));
        return mergedRegion;
    }
    
    /**
     * Like r() but only stores the region; cells are not linked to it.
     */
    public int s(final org.apache.poi.hssf.b.b cellRange) {
        return this.fBu.F(cellRange.bDa(), cellRange.bCd(), cellRange.bDb(), cellRange.bCe());
    }
    
    /**
     * The region is read and its cells unlinked before it is removed, because after removal its
     * index may refer to another region.
     */
    public void GL(final int index) {
        this.o(this.fBu.GM(index));
        this.fBu.GL(index);
    }
    
    /**
     * Removes every merged region for which its a(cellRange, false) test is true, unlinking the
     * cells of the given range each time.
     */
    public void t(final org.apache.poi.hssf.b.b cellRange) {
        for (int i = 0; i < this.bxn(); ++i) {
            if (this.fBu.GM(i).a(cellRange, false)) {
                this.o(cellRange);
                this.fBu.GL(i);
                // Removing region i moves the later regions down by one, so the same index is
                // checked again.
                --i;
            }
        }
    }
    
    public int bxn() {
        return this.fBu.bxn();
    }
    
    public org.apache.poi.hssf.b.b Ls(final int index) {
        return this.fBu.GM(index);
    }
    
    /**
     * Iterates over the map's values, so rows come in HashMap order, not sorted by index.
     */
    public Iterator<ai> bSf() {
        return this.fBv.values().iterator();
    }
    
    public Iterator<ai> iterator() {
        return this.bSf();
    }
    
    public org.apache.poi.hssf.a.n bSg() {
        return this.fBu;
    }
    
    /**
     * Selection and active state live in the record returned by the sheet's bxS().
     */
    public boolean isSelected() {
        return this.bSg().bxS().bKX();
    }
    
    public void setSelected(final boolean selected) {
        this.bSg().bxS().setSelected(selected);
    }
    
    public boolean isActive() {
        return this.bSg().bxS().isActive();
    }
    
    public void id(final boolean active) {
        this.bSg().bxS().id(active);
    }
    
    public short bxM() {
        return this.fBu.bxM();
    }
    
    public short bxN() {
        return this.fBu.bxN();
    }
    
    /**
     * Replaces the sheet's selection with a record built from the range's first column, first row,
     * last column and last row, in that order.
     */
    public void d(final org.apache.poi.hssf.b.d rangeSelection) {
        this.fBu.a(new SelectionRecord(rangeSelection.bCd(), rangeSelection.bDa(), rangeSelection.bCe(), rangeSelection.bDb()));
    }
    
    /**
     * Returns the first selected range, or, when the selection record holds none, a one-cell range
     * at its active cell.
     */
    public org.apache.poi.hssf.b.d bSh() {
        final SelectionRecord selection = this.fBu.bxV();
        final org.apache.poi.hssf.b.c[] ranges = selection.bIv();
        return (ranges != null && ranges.length > 0) ? ranges[0] : new org.apache.poi.hssf.b.b(selection.getActiveCellRow(), selection.getActiveCellRow(), selection.getActiveCellCol(), selection.getActiveCellCol());
    }
    
    /**
     * Sets the sheet's first visible column and top row together.
     */
    public void c(final short leftCol, final short topRow) {
        this.fBu.as(leftCol);
        this.fBu.at(topRow);
    }
    
    /**
     * Prepares merged regions for a row shift of rows start..end by offset. Each region whose
     * first or last row lies inside the block is moved by offset; the regions that change are
     * removed from the sheet (unlinking their cells) and returned, unless they became empty, so
     * the caller can add them back after the cells move.
     */
    protected List<org.apache.poi.hssf.b.b> at(final int start, final int end, final int offset) {
        final List<org.apache.poi.hssf.b.b> list = new ArrayList<org.apache.poi.hssf.b.b>();
        for (int i = 0; i < this.bxn(); ++i) {
            final org.apache.poi.hssf.b.b mergedRegion = this.Ls(i);
            int firstRow = mergedRegion.bDa();
            int lastRow = mergedRegion.bDb();
            int changed = 0;
            if (start <= firstRow && firstRow <= end) {
                firstRow += offset;
                changed = 1;
            }
            if (start <= lastRow && lastRow <= end) {
                lastRow += offset;
                changed = 1;
            }
            else if (offset < 0 && start + offset <= lastRow && lastRow < start) {
                lastRow = start + offset - 1;
                changed = 1;
            }
            if (changed != 0) {
                // Removing region i moves the later regions down, so i is decremented to check the
                // new occupant of the same index.
                this.GL(i--);
                if (firstRow <= lastRow) {
                    mergedRegion.Ie(firstRow);
                    mergedRegion.If(lastRow);
                    list.add(mergedRegion);
                }
            }
        }
        return list;
    }
    
    /**
     * Column counterpart of at(): the same move, trim and remove rules applied to first and last
     * columns for columns start..end shifted by offset.
     */
    protected List<org.apache.poi.hssf.b.b> au(final int start, final int end, final int offset) {
        final List<org.apache.poi.hssf.b.b> list = new ArrayList<org.apache.poi.hssf.b.b>();
        for (int i = 0; i < this.bxn(); ++i) {
            final org.apache.poi.hssf.b.b mergedRegion = this.Ls(i);
            int firstCol = mergedRegion.bCd();
            int lastCol = mergedRegion.bCe();
            int changed = 0;
            if (start <= firstCol && firstCol <= end) {
                changed = 1;
                firstCol += offset;
            }
            if (start <= lastCol && lastCol <= end) {
                changed = 1;
                lastCol += offset;
            }
            else if (offset < 0 && start + offset <= lastCol && lastCol < start) {
                changed = 1;
                lastCol = start + offset - 1;
            }
            if (changed != 0) {
                this.GL(i--);
                if (firstCol <= lastCol) {
                    mergedRegion.HR(firstCol);
                    mergedRegion.HS(lastCol);
                    list.add(mergedRegion);
                }
            }
        }
        return list;
    }
    
    /**
     * Moves rows startRow..endRow by offset (negative moves up), updating range tables, merged
     * regions, notes, row bounds, and then formulas on every sheet plus conditional formatting.
     * formulaFirstRow and formulaLastRow bound the formula adjustment separately from the rows
     * moved.
     */
    public void a(final int startRow, final int endRow, final int offset, final boolean copyRowHeight, final boolean resetOriginalRowHeight, final boolean moveComments, final int formulaFirstRow, final int formulaLastRow, final boolean shiftFlag) {
        int step = -1;
        int rowIndex;
        // walk away from the destination so no row is overwritten before it is moved
        if (offset < 0) {
            step = 1;
            rowIndex = startRow;
        }
        else {
            rowIndex = endRow;
        }
        // Range tables and merged regions are adjusted before any cell moves; the changed regions
        // are kept in shiftedRegions and added back at the end.
        final org.apache.poi.hssf.a.e rangeTable = this.bSm();
        if (rangeTable != null) {
            rangeTable.aj(startRow, endRow, offset);
        }
        final List<org.apache.poi.hssf.b.b> shiftedRegions = this.at(startRow, endRow, offset);
        this.fBu.bxX().ap(startRow, endRow, offset);
        // Stops at the end of the block or at the sheet limits, so source rows outside 0..65535
        // are never touched.
        while (rowIndex >= startRow && rowIndex <= endRow && rowIndex >= 0 && rowIndex < 65536) {
            final ai row = this.Lr(rowIndex);
            ai targetRow = this.Lr(rowIndex + offset);
            // A destination row is found or created even when the source row does not exist.
            if (targetRow == null) {
                targetRow = this.Lo(rowIndex + offset);
            }
            else {
                // An existing destination row has bRG() called on it before the moved cells
                // arrive; the source row gets the same call after its cells leave.
                targetRow.bRG();
            }
            if (row != null) {
                if (copyRowHeight) {
                    targetRow.cD(row.bIb());
                }
                // The source row's height is set to 255 after the copy step, so copying and
                // resetting together still give the target the original height.
                if (resetOriginalRowHeight) {
                    row.cD((short)255);
                }
                // For each cell: its note is saved, the cell is removed from the source row, its
                // value record is moved to the new row index and re-added to the target row, the
                // note is reattached if requested, and the sheet is told about the record at its
                // new row.
                final Iterator<j> cellIterator = row.bRP();
                while (cellIterator.hasNext()) {
                    final j sheetCell = cellIterator.next();
                    final t comment = sheetCell.bOU();
                    row.z(sheetCell);
                    final CellValueRecordInterface valueRecord = sheetCell.bOT();
                    valueRecord.lO(rowIndex + offset);
                    final j cellFromRecord = targetRow.f(valueRecord);
                    if (moveComments && cellFromRecord != null && comment != null) {
                        cellFromRecord.d(comment);
                    }
                    this.fBu.a(rowIndex + offset, valueRecord);
                }
                row.bRG();
            }
            rowIndex += step;
        }
        // Notes kept in the notes collection are shifted by one call covering everything from
        // startRow.
        if (moveComments) {
            this.fBs.gt(startRow, offset);
        }
        // Regions collected by at() are added again and their cells, now in the moved positions,
        // are linked.
        for (final org.apache.poi.hssf.b.b region : shiftedRegions) {
            this.r(region);
        }
        // The last row becomes the moved block's end when that end was the last row or the block
        // moved past it, capped at 65535. Rows 2-5 with last row 5 and offset 3 give last row 8.
        if (endRow == this.fBy || endRow + offset > this.fBy) {
            this.fBy = Math.min(endRow + offset, 65535);
        }
        // The first row is set the same way and floored at 0; rows 0-3 moved by 2 with first row 0
        // give first row 2.
        if (startRow == this.fBx || startRow + offset < this.fBx) {
            this.fBx = Math.max(startRow + offset, 0);
        }
        final int indexOfSheet = this.fBw.r(this);
        final short externSheetIndex = this.fBc.Ho(indexOfSheet);
        // Any failure while adjusting formulas or conditional formatting is passed to the caller
        // as a RuntimeException. The cell moves made above stay in place.
        try {
            // One row shifter is built for this sheet's extern index and applied to this sheet and
            // then to every other sheet, each with its own extern index, so references into the
            // moved rows are rewritten everywhere.
            final org.apache.poi.hssf.record.formula.w rowShift = org.apache.poi.hssf.record.formula.w.J(externSheetIndex, formulaFirstRow, formulaLastRow, offset);
            rowShift.iu(shiftFlag);
            this.fBu.a(rowShift, externSheetIndex);
            for (int sheetCount = this.fBw.bSy(), index = 0; index < sheetCount; ++index) {
                final org.apache.poi.hssf.a.n sheetRecord = this.fBw.LB(index).bSg();
                if (sheetRecord != this.fBu) {
                    sheetRecord.a(rowShift, this.fBc.Ho(index));
                }
            }
            final d conditionalFormatting = this.bSl();
            if (conditionalFormatting != null) {
                conditionalFormatting.b(this, startRow, endRow, offset, rowShift, externSheetIndex);
            }
        }
        catch (Throwable e) {
            throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException(e);
        }
    }
    
    /**
     * Column counterpart of the row shift: moves columns startCol..endCol by offset in every row,
     * with range tables, merged regions, column widths, notes, formulas on every sheet and
     * conditional formatting adjusted. Unlike the row shift it keeps no first or last bound, and
     * it always calls iu(true) on the shifter.
     */
    public void a(final int startCol, final int endCol, final int offset, final boolean copyColumnWidth, final boolean resetOriginalColumnWidth, final boolean moveComments, final int formulaFirstCol, final int formulaLastCol) {
        int step = -1;
        int colIndex;
        // walk away from the destination so no column is overwritten before it is moved
        if (offset < 0) {
            step = 1;
            colIndex = startCol;
        }
        else {
            colIndex = endCol;
        }
        final org.apache.poi.hssf.a.e rangeTable = this.bSm();
        if (rangeTable != null) {
            rangeTable.ak(startCol, endCol, offset);
        }
        this.fBu.bxH();
        final List<org.apache.poi.hssf.b.b> shiftedRegions = this.au(startCol, endCol, offset);
        this.fBu.bxX().e((short)startCol, (short)endCol, (short)offset);
        // Columns are only moved while the index lies in 0..4094.
        while (colIndex >= startCol && colIndex <= endCol && colIndex >= 0 && colIndex < 4095) {
            final int targetCol = colIndex + offset;
            // The width copy happens before the reset, so when both are requested the target ends
            // with width 255.
            if (copyColumnWidth) {
                this.u(targetCol, this.fBu.k(colIndex, false), false);
            }
            if (resetOriginalColumnWidth) {
                this.u(targetCol, 255, false);
            }
            final Iterator<ai> rowIterator = this.iterator();
            while (rowIterator.hasNext()) {
                final ai row = rowIterator.next();
                final j cellByIndex = row.Ln(colIndex);
                final j targetCell = row.Ln(targetCol);
                // Any cell already in the target column is removed first, even when the source
                // cell is absent, so the target column ends empty in that row.
                if (targetCell != null) {
                    row.z(targetCell);
                }
                if (cellByIndex == null) {
                    continue;
                }
                final t comment = cellByIndex.bOU();
                row.z(cellByIndex);
                final CellValueRecordInterface valueRecord = cellByIndex.bOT();
                // The cell's value record is given the new column and re-added to the same row,
                // which registers it at the new column.
                valueRecord.aA((short)targetCol);
                final j cellFromRecord = row.f(valueRecord);
                if (moveComments && cellFromRecord != null && comment != null) {
                    cellFromRecord.d(comment);
                }
                this.fBu.a(row.bRH(), valueRecord);
            }
            colIndex += step;
        }
        if (moveComments) {
            this.fBs.gu(startCol, offset);
        }
        // Regions collected by au() are added back after all cells have moved, linking the moved
        // cells.
        for (final org.apache.poi.hssf.b.b region : shiftedRegions) {
            this.r(region);
        }
        final int indexOfSheet = this.fBw.r(this);
        final short externSheetIndex = this.fBc.Ho(indexOfSheet);
        try {
            final org.apache.poi.hssf.record.formula.w columnShift = org.apache.poi.hssf.record.formula.w.K(externSheetIndex, formulaFirstCol, formulaLastCol, offset);
            columnShift.iu(true);
            this.fBu.a(columnShift, externSheetIndex);
            for (int sheetCount = this.fBw.bSy(), index = 0; index < sheetCount; ++index) {
                final org.apache.poi.hssf.a.n sheetRecord = this.fBw.LB(index).bSg();
                if (sheetRecord != this.fBu) {
                    sheetRecord.a(columnShift, this.fBc.Ho(index));
                }
            }
            final d conditionalFormatting = this.bSl();
            if (conditionalFormatting != null) {
                conditionalFormatting.a(this, startCol, endCol, offset, columnShift, externSheetIndex);
            }
        }
        catch (Throwable e) {
            throw (e instanceof RuntimeException) ? (RuntimeException)e : new RuntimeException(e);
        }
    }
    
    /**
     * Sets a range on the sheet only when the first column is 0..255, the first row 0..65535, and
     * the last column and row are not before the first ones; otherwise the call is ignored.
     */
    public void H(final int firstCol, final int firstRow, final int lastCol, final int lastRow) {
        if (firstCol >= 0 && firstCol <= 255 && firstRow >= 0 && firstRow <= 65535 && lastCol >= firstCol && lastRow >= firstRow) {
            // The sheet's method takes the first column, first row, last row and last column, so
            // the last two arguments are swapped here.
            this.bSg().H(firstCol, firstRow, lastRow, lastCol);
        }
    }
    
    public void gz(final int col, final int row) {
        this.H(col, row, col, row);
    }
    
    public void bxT() {
        this.bSg().bxT();
    }
    
    public org.apache.poi.hssf.b.j bxU() {
        return this.bSg().bxU();
    }
    
    /**
     * Returns the note for a cell: the cell's own note when the cell exists, the notes
     * collection's entry when the row exists but the cell does not, and null when the row does not
     * exist.
     */
    public t az(final int rowIndex, final int colIndex) {
        t note;
        final ai row = this.Lr(rowIndex);
        if (row != null) {
            final j cellByIndex = row.Ln(colIndex);
            if (cellByIndex != null) {
                note = cellByIndex.bOU();
            }
            else {
                note = this.fBs.gs(rowIndex, colIndex);
            }
        }
        else {
            note = null;
        }
        return note;
    }
    
    public at Qb() {
        return this.fBw;
    }
    
    /**
     * Largest bRJ() value over all rows, or 0 when there are no rows or all values are below 1.
     */
    public int bSi() {
        int max = 0;
        final Iterator<ai> iterator = this.iterator();
        while (iterator.hasNext()) {
            final short value = iterator.next().bRJ();
            if (value > max) {
                max = value;
            }
        }
        return max;
    }
    
    /**
     * Moves the note to the given position, adds it to the notes collection, then creates the row
     * and cell there if missing and attaches the note to the cell. A null note is ignored.
     */
    public void a(final int rowIndex, final int colIndex, final t cellNote) {
        if (cellNote != null) {
            cellNote.lO(rowIndex);
            cellNote.aA((short)colIndex);
            this.fBs.g(cellNote);
            ai row;
            if ((row = this.Lr(rowIndex)) == null) {
                row = this.Lo(rowIndex);
            }
            if (row != null) {
                j sheetCell;
                if ((sheetCell = row.Ln(colIndex)) == null) {
                    sheetCell = row.Lk(colIndex);
                }
                if (sheetCell != null) {
                    sheetCell.c(cellNote);
                }
            }
        }
    }
    
    /**
     * Same as the method above, but the note is attached to the cell passed in; that cell is not
     * checked against the given position.
     */
    public void a(final j sheetCell, final int rowIndex, final int colIndex, final t cellNote) {
        if (cellNote != null) {
            cellNote.lO(rowIndex);
            cellNote.aA((short)colIndex);
            this.fBs.g(cellNote);
            sheetCell.c(cellNote);
        }
    }
    
    // pairs each note with the text object that follows its comment-type ObjRecord
    private void bSj() {
        // Rebuilds notes from the sheet's records: note records are collected, each comment-type
        // object's id is paired with the next text object record, then each note gets a note
        // object carrying its position, the visible state and the text from the paired record,
        // attached through a().
        final HashMap<Integer, TextObjectRecord> hashMap = new HashMap<Integer, TextObjectRecord>();
        final ArrayList<NoteRecord> list = new ArrayList<NoteRecord>();
        final Iterator<RecordBase> iterator = this.fBu.bxO().iterator();
        while (iterator.hasNext()) {
            final RecordBase next = iterator.next();
            if (next instanceof NoteRecord) {
                list.add((NoteRecord)next);
            }
            if (next instanceof ObjRecord) {
                final ObjRecord objRecord = (ObjRecord)next;
                if (objRecord.bGK()) {
                    // Only the first sub-record of the object is examined, for its type and object
                    // id.
                    final SubRecord subRecord = (SubRecord)objRecord.bGJ().get(0);
                    if (subRecord instanceof CommonObjectDataSubRecord) {
                        final CommonObjectDataSubRecord commonObjectDataSubRecord = (CommonObjectDataSubRecord)subRecord;
                        if (commonObjectDataSubRecord.bCl() == 25) {
                            final short objectId = commonObjectDataSubRecord.bCm();
                            // The same iterator is advanced to find the text record, so records
                            // passed over while searching are not visited by the outer loop.
                            while (iterator.hasNext()) {
                                final Record record = (Record)iterator.next();
                                if (record instanceof TextObjectRecord) {
                                    hashMap.put(new Integer(objectId), (TextObjectRecord)record);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int size = list.size(), i = 0; i < size; ++i) {
            final NoteRecord noteRecord = list.get(i);
            // A note whose object id has no paired text record gets a null text record, and its
            // text is then left unset.
            final TextObjectRecord textObjectRecord = hashMap.get(new Integer(noteRecord.bGE()));
            final t cellNote = new t(noteRecord, textObjectRecord);
            cellNote.lO(noteRecord.bGC());
            cellNote.aA(noteRecord.bBd());
            cellNote.ju(noteRecord.ajQ());
            // The note counts as visible only when bGD() returns 2.
            cellNote.setVisible(noteRecord.bGD() == 2);
            if (textObjectRecord != null) {
                cellNote.e(textObjectRecord.bJd());
            }
            this.a(cellNote.getRow(), cellNote.bBd(), cellNote);
        }
    }
    
    /**
     * Removes the note from the notes collection and, if the cell exists, detaches the note from
     * it.
     */
    public void gA(final int rowIndex, final int colIndex) {
        this.fBs.df(rowIndex, colIndex);
        final ai row = this.Lr(rowIndex);
        if (row != null) {
            final j cellByIndex = row.Ln(colIndex);
            if (cellByIndex != null) {
                cellByIndex.c((t)null);
            }
        }
    }
    
    /**
     * Removes the note from the notes collection only; any cell keeps its reference.
     */
    public void gB(final int rowIndex, final int colIndex) {
        this.fBs.df(rowIndex, colIndex);
    }
    
    public boolean UE() {
        return this.fBs != null && this.fBs.getCount() > 0;
    }
    
    public int bSk() {
        return (this.fBs == null) ? 0 : this.fBs.getCount();
    }
    
    public t jM(final int index) {
        return (this.fBs == null) ? null : this.fBs.KN(index);
    }
    
    /**
     * Returns the style for the column's style index, or null when there is no sheet, the index is
     * negative, or the workbook lookup throws, since any Throwable there is swallowed.
     */
    public k Lt(final int column) {
        k cellStyle = null;
        if (this.fBu != null) {
            final int styleIndex = this.fBu.GP(column);
            if (styleIndex >= 0) {
                try {
                    cellStyle = this.fBw.dQ((short)styleIndex);
                }
                catch (Throwable ignored) {}
            }
        }
        return cellStyle;
    }
    
    public int WG() {
        return (this.fBu == null) ? 0 : this.fBu.bxG();
    }
    
    public void a(final int firstColumn, final int lastColumn, final k cellStyle, final int width, final boolean flag) {
        if (this.fBu != null) {
            this.fBu.a(firstColumn, lastColumn, cellStyle, width, flag);
        }
    }
    
    public void G(final int first, final int second, final int third, final int fourth) {
        if (this.fBu != null) {
            this.fBu.G(first, second, third, fourth);
        }
    }
    
    public aa getFilterManager() {
        return (this.fBu == null) ? null : this.fBu.getFilterManager();
    }
    
    public void c(final aa filterManager) {
        if (this.fBu != null) {
            this.fBu.c(filterManager);
        }
    }
    
    public ShapeController Ub() {
        return (this.fBu == null) ? null : this.fBu.Ub();
    }
    
    public void c(final ShapeController shapeController) {
        if (this.fBu != null) {
            this.fBu.c(shapeController);
        }
    }
    
    public int bxQ() {
        return (this.fBu == null) ? -1 : this.fBu.bxQ();
    }
    
    public ArrayList<Record> q(final DrawingShape drawingShape) {
        return (this.fBu == null) ? null : this.fBu.q(drawingShape);
    }
    
    public ArrayList<Record> b(final ImageShape imageShape) {
        return (this.fBu == null) ? null : this.fBu.b(imageShape);
    }
    
    public boolean b(final ArrayList<Record> list, final int index) {
        return this.fBu != null && this.fBu.b(list, index);
    }
    
    public void a(final l chartModel, final ChartDrawable chartDrawable) {
        if (this.fBu != null) {
            this.fBu.a(chartModel, chartDrawable);
        }
    }
    
    /**
     * Row height for drawing: the sheet's default height for rows that do not exist, 0 for
     * existing rows whose bIf() is set when skipHidden is true, and otherwise the row's own
     * height.
     */
    public int i(final int rowIndex, final boolean skipHidden) {
        final ai row = this.Lr(rowIndex);
        return (row != null) ? ((skipHidden && row.bIf()) ? 0 : ((int)row.bIb())) : ((int)this.bxF());
    }
    
    public void bxZ() {
        if (this.fBu != null) {
            this.fBu.bxZ();
        }
    }
    
    /**
     * Falls back to the shared constant fqq when no sheet is attached, so callers never receive
     * null.
     */
    public org.apache.poi.hssf.record.aggregates.a bya() {
        return (this.fBu == null) ? org.apache.poi.hssf.record.aggregates.a.fqq : this.fBu.bya();
    }
    
    public d bSl() {
        return (this.fBu == null) ? null : this.fBu._conditionalFormatting;
    }
    
    public void b(final d conditionalFormatting) {
        if (this.fBu != null) {
            this.fBu.b(conditionalFormatting);
        }
    }
    
    public int agu() {
        return (this.fBu == null) ? 0 : this.fBu.agu();
    }
    
    public void GW(final int index) {
        if (this.fBu != null) {
            this.fBu.GW(index);
        }
    }
    
    public int GX(final int index) {
        return (this.fBu == null) ? -1 : this.fBu.GX(index);
    }
    
    public void b(final org.apache.poi.hssf.a.e rangeTable) {
        if (this.fBu != null) {
            this.fBu.b(rangeTable);
        }
    }
    
    /**
     * Range table held by the sheet, or null; the row and column shifts adjust it first when
     * present.
     */
    public org.apache.poi.hssf.a.e bSm() {
        return (this.fBu == null) ? null : this.fBu.fjs;
    }
    
    static {
        // The logger is created once for the class, before any instance exists.
        am.dwm = org.apache.poi.util.l.n(am.class);
    }
    
    /**
     * Int wrapper used as the row map's key. Equality, hashing and ordering all use _value, so a
     * key must not be changed while it is stored in a map; only the unstored lookup key is
     * changed.
     */
    public static class a implements Comparable
    {
        /**
         * Public and mutable so one lookup key can be reused for every map access.
         */
        public int _value;
        
        @Override
        public int compareTo(final Object o) {
            return this.a((a)o);
        }
        
        public a(final int value) {
            this._value = value;
        }
        
        public a() {
        }
        
        @Override
        public boolean equals(final Object o) {
            return o instanceof a && this._value == ((a)o)._value;
        }
        
        @Override
        public int hashCode() {
            // The row index itself serves as the hash, so index 12 hashes to 12.
            return this._value;
        }
        
        @Override
        public String toString() {
            return Integer.toString(this._value);
        }
        
        /**
         * Compares by value without subtraction, so extreme values cannot overflow: 3 against 7
         * gives -1, 7 against 7 gives 0.
         */
        public int a(final a other) {
            final int value = this._value;
            final int otherValue = other._value;
            return (value < otherValue) ? -1 : ((value == otherValue) ? 0 : 1);
        }
    }
}
