/*
 * Adapts one HSSFSheet to the TableViewHost interface. Read calls build a CellContent view for
 * each cell from its cell, row and column styles, and write calls wrap each edit in an undo
 * command. Views come from createCellView for present cells or createEmptyCellView otherwise. They
 * pass through applyConditionalFormat when the sheet's bSl object reports gg for the cell, and
 * stay in cellViewCache until refreshView clears it. Edits go through pushUndoCommand or
 * executeCommands, which add to the composite opened by scrollToBottom until scrollToLeft or
 * scrollToRight pushes it to the workbook; when no composite is open they push straight to the
 * workbook.
 */
package com.fenlerel.office.excel.border;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.clipboard.CellCopier;
import com.fenlerel.office.excel.commands.CompositeCommand;
import com.fenlerel.office.excel.commands.DeleteColumnsCommand;
import com.fenlerel.office.excel.commands.DeleteComment;
import com.fenlerel.office.excel.commands.DeleteRangeCommand;
import com.fenlerel.office.excel.commands.DeleteRowsCommand;
import com.fenlerel.office.excel.commands.EditComment;
import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.commands.FormatCellsCommand;
import com.fenlerel.office.excel.commands.FreezeCommand;
import com.fenlerel.office.excel.commands.HideRowColumnCommand;
import com.fenlerel.office.excel.commands.InsertColumnCommand;
import com.fenlerel.office.excel.commands.InsertRowCommand;
import com.fenlerel.office.excel.commands.MergeSplitCellsCommand;
import com.fenlerel.office.excel.commands.PasteCommand;
import com.fenlerel.office.excel.commands.ResizeRowColCommand;
import com.fenlerel.office.excel.commands.SetTextInCellCommand;
import com.fenlerel.office.excel.commands.ShowHideBaseCommand;
import com.fenlerel.office.excel.commands.UnhideRowColumnCommand;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.excel.tableView.CellContent;
import com.fenlerel.office.excel.tableView.CellPainter;
import com.fenlerel.office.excel.tableView.ScreenMetrics;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.TableViewHost;
import com.fenlerel.office.excel.ui.InsertFunctionDialog;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.j;
import org.apache.poi.hssf.record.formula.eval.ErrorEval;
import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.d;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;

public class SheetDataAdapter implements TableViewHost {
    /**
     * Shared empty-cell views for columns 0 to 255, built by fillColumnCache and returned for
     * cells whose row has no style; an entry is null when its column has no style.
     */
    protected CellContent[] columnCellViews = new CellContent[256];
    /**
     * Set by fillColumnCache and cleared by refreshView; while false, createEmptyCellView fills
     * the column cache before using it.
     */
    protected boolean columnsCached = false;
    /**
     * One past the largest bRJ value over all rows, computed by getFirstVisibleRow; -1 means
     * recompute on the next call, and edits only widen it once it is computed.
     */
    protected int cachedColumnLimit = -1;
    /**
     * Column styles memoised by column index; columns at or past the array length are looked up on
     * every call.
     */
    protected ColumnStyleHolder[] columnFormats = new ColumnStyleHolder[300];
    protected HSSFSheet _sheet;
    protected ExcelViewer _excelViewer;
    protected HSSFDataFormatter dataFormatter;
    /**
     * Views keyed by row and column; only non-null views are put, as Hashtable rejects null
     * values.
     */
    protected Map<CellKey, CellContent> cellViewCache;
    /**
     * Reused for every lookup to avoid allocating a key per call; it is never stored in the map,
     * because the next lookup mutates it.
     */
    protected CellKey lookupKey = new CellKey(0, 0);
    /**
     * Undo group open between scrollToBottom and scrollToLeft, scrollToRight or
     * invalidateSelection; null when no group is open.
     */
    protected CompositeCommand compositeCommand = null;

    public SheetDataAdapter(ExcelViewer excelViewer, HSSFSheet sh) {
        this._sheet = sh;
        this._excelViewer = excelViewer;
        this.dataFormatter = new HSSFDataFormatter();
        this.cellViewCache = new Hashtable<>();
        // Any Throwable from bSd is swallowed, so construction always completes.
        try {
            this._sheet.bSd();
        } catch (Throwable e) {
        }
    }

    public void clearColumnFormats() {
        Arrays.fill(this.columnFormats, null);
    }

    @Override
    public boolean isEditing() {
        // With no sheet this reports true.
        if (this._sheet == null) {
            return true;
        }
        return this._sheet.bxi();
    }

    @Override
    public int getFirstVisibleRow() {
        // Scans every row from bSb to bSc once and keeps the largest bRJ value; for rows with bRJ
        // 3 and 7 the cached result is 8, and a sheet with no rows gives 1.
        if (this.cachedColumnLimit < 0) {
            int columnLimit = 0;
            HSSFSheet sh = this._sheet;
            for (int row = sh.bSb(); row <= sh.bSc(); row++) {
                HSSFRow r = sh.Lr(row);
                if (r != null) {
                    int lastCellNum = r.bRJ();
                    if (columnLimit < lastCellNum) {
                        columnLimit = lastCellNum;
                    }
                }
            }
            this.cachedColumnLimit = columnLimit + 1;
        }
        return this.cachedColumnLimit;
    }

    @Override
    public int getFirstVisibleColumn() {
        return this._sheet.WG();
    }

    @Override
    public int getLastVisibleRow() {
        // One past the index returned by bSc.
        return this._sheet.bSc() + 1;
    }

    @Override
    public int getColumnSize(int columnIndex, boolean hideExceptions) {
        return this._sheet.fBu.k(columnIndex, hideExceptions);
    }

    @Override
    public int getRowSize(int rowIndex, boolean hideExceptions) {
        HSSFRow r = this._sheet.Lr(rowIndex);
        if (r != null) {
            // A row with bIf true counts as zero size only when hideExceptions is set; a missing
            // row falls back to bxF.
            if (hideExceptions && r.bIf()) {
                return 0;
            }
            return (int) r.bIb();
        }
        return (int) this._sheet.bxF();
    }

    @Override
    public int getLastVisibleColumn() {
        // Same value getRowSize returns for a row with no HSSFRow.
        return this._sheet.bxF();
    }

    public CellContent getCellView(int row, int column, CellPainter cellPainter, ScreenMetrics metrics, float indentDistance) {
        // Fills the shared key in place so a cache hit needs no allocation.
        this.lookupKey.column = column;
        this.lookupKey.row = row;
        CellContent cEnt = this.cellViewCache.get(this.lookupKey);
        if (cEnt != null) {
            return cEnt;
        }
        // With no HSSFRow no base view is built, though the registry step below may still create
        // one.
        HSSFRow r = this._sheet.Lr(row);
        HSSFCell c = null;
        if (r != null) {
            c = r.Ln(column);
            if (c != null) {
                // Any failure is printed and leaves the view null, so this cell is rebuilt on the
                // next call.
                try {
                    cEnt = createCellView(c, cellPainter, metrics, this._sheet.Qb().bSH().byd(), indentDistance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    cEnt = createEmptyCellView(column, r, cellPainter, metrics);
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
        // The registry only changes the view when gg reports the cell; a null result here is not
        // cached and is recomputed every time.
        d registry = this._sheet.bSl();
        if (registry != null && registry.gg(row, column)) {
            cEnt = applyConditionalFormat(row, column, c, cEnt, registry, metrics);
        }
        if (cEnt != null) {
            // A new key is stored because lookupKey is overwritten by later lookups.
            this.cellViewCache.put(new CellKey(row, column), cEnt);
        }
        return cEnt;
    }

    /**
     * Painter with no cell, row or column style, only the workbook's bSK value and the sheet;
     * serves as the base when the registry applies to a cell that has no view.
     */
    protected CellContent createDefaultCellView() {
        CellBorderPainter result = new CellBorderPainter();
        result.update(null, null, null, null, this._sheet.Qb().bSK(), this._sheet);
        return result;
    }

    protected CellContent applyConditionalFormat(int row, int column, HSSFCell c, CellContent cEnt, d registry, ScreenMetrics metrics) {
        CellContent cEnt2;
        HSSFWorkbook book = this._sheet.Qb();
        // A null result from the registry leaves the view as passed in.
        f.a res = registry.a(row, column, book, c);
        if (res != null) {
            if (cEnt == null) {
                cEnt2 = createDefaultCellView();
            } else if (cEnt instanceof CellBorderPainter) {
                cEnt2 = cEnt;
            } else {
                return cEnt;
            }
            CellBorderPainter bp = (CellBorderPainter) cEnt2;
            // A shared per-column view must not be modified, so the registry supplies a copy
            if (!(this.columnCellViews == null || bp != this.columnCellViews[column])) {
                bp = registry.a(row, column, bp);
            }
            HSSFCellStyle origStyle = bp.cellStyle;
            // The painter's own style is wrapped, so the original style stays available inside the
            // a_2 object.
            bp.cellStyle = new a_2(origStyle, res, book);
            // onSheetChanged is called only when the result carries bYE.
            if (res.bYE != null) {
                bp.onSheetChanged(book, metrics);
            }
            return bp;
        }
        cEnt2 = cEnt;
        return cEnt2;
    }

    /**
     * Same caching and registry steps as getCellView, but takes the row from the caller. A present
     * row with bIf true, or a column for which jQ is true, gets no base view. A missing row or
     * cell gets the empty-cell view.
     */
    @Override
    public CellContent createCellDrawable(HSSFRow r, int row, int column, CellPainter cellPainter, ScreenMetrics metrics, float indentDistance) {
        this.lookupKey.column = column;
        this.lookupKey.row = row;
        CellContent cEnt = this.cellViewCache.get(this.lookupKey);
        if (cEnt != null) {
            return cEnt;
        }
        HSSFCell c = null;
        if (r == null || r.bIf()) {
            if (r == null) {
                try {
                    cEnt = createEmptyCellView(column, r, cellPainter, metrics);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            c = r.Ln(column);
            if (c == null || this._sheet.jQ(column)) {
                if (c == null) {
                    try {
                        cEnt = createEmptyCellView(column, r, cellPainter, metrics);
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            } else {
                try {
                    cEnt = createCellView(c, cellPainter, metrics, this._sheet.Qb().bSH().byd(), indentDistance);
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
        }
        d registry = this._sheet.bSl();
        if (registry != null && registry.gg(row, column)) {
            cEnt = applyConditionalFormat(row, column, c, cEnt, registry, metrics);
        }
        if (cEnt != null) {
            this.cellViewCache.put(new CellKey(row, column), cEnt);
        }
        return cEnt;
    }

    public static class CellKey {
        public int column;
        public int row;

        /**
         * Mutable key, so a key must not be changed after it is put in the map.
         */
        public CellKey(int row, int column) {
            this.row = row;
            this.column = column;
        }

        @Override
        public int hashCode() {
            // Java takes an int shift distance mod 32, so row 3 column 0 gives 3 << 8 = 768 and
            // row 3 column 24 gives 3 << 0 = 3; every row 0 key hashes to 0, and equals still
            // decides matches.
            return this.row << (this.column + 8);
        }

        @Override
        public boolean equals(Object obj) {
            return obj != null && (obj instanceof CellKey) && ((CellKey) obj).row == this.row && ((CellKey) obj).column == this.column;
        }
    }

    /**
     * Style for a whole column, read through the columnFormats memo for indices below 300.
     */
    @Override
    public HSSFCellStyle getCellStyleAt(int column) {
        if (column >= this.columnFormats.length) {
            return this._sheet.Lt(column);
        }
        ColumnStyleHolder styleHolder = this.columnFormats[column];
        HSSFCellStyle style = null;
        if (styleHolder == null) {
            style = this._sheet.Lt(column);
            // Wrapping the result in a holder caches a null style too, so a column without a style
            // is looked up only once.
            this.columnFormats[column] = new ColumnStyleHolder(style);
        } else {
            style = styleHolder.columnStyle;
        }
        return style;
    }

    /**
     * Builds the view for a present cell from its style, its row's bRN style and, for type 3 only,
     * the column style.
     */
    protected CellContent createCellView(HSSFCell c, CellPainter cellPainter, ScreenMetrics metrics, HSSFDataFormat format, float indentDistance) {
        HSSFRow r = this._sheet.Lr(c.getRowIndex());
        HSSFCellStyle cellStyle = c.bOR();
        HSSFCellStyle rowStyle = null;
        if (r != null) {
            rowStyle = r.bRN();
        }
        int cellType = c.bOE();
        // Formula cells are shown by the type of their cached result
        if (cellType == 2) {
            cellType = c.bOW();
        }
        // Types handled are 0 (number), 1 (rich text), 3 (style only), 4 (TRUE/FALSE) and 5 (error
        // text); any other type gets no view.
        switch (cellType) {
            case 0:
                String s = null;
                // When HSSFDataFormatter.a accepts the cell with the workbook format table, the
                // text comes from l; otherwise it comes from the value.
                if (HSSFDataFormatter.a(c, format)) {
                    s = this.dataFormatter.l(c);
                } else {
                    double val = c.bOK();
                    // Values below 1.0E11 in size, or cells with bOY false, use m; a value of
                    // 2.5E11 with bOY true is written with fzR instead.
                    if (Math.abs(val) < 1.0E11d || !c.bOY()) {
                        s = this.dataFormatter.m(c);
                    } else {
                        s = HSSFDataFormatter.fzR.format(val);
                    }
                }
                CellTextRenderer ctr = new CellTextRenderer();
                ctr.setIndentUnit(indentDistance);
                // The column-style slot is passed as null, since text cells draw from cell and row
                // styles only.
                ctr.update(c, cellStyle, rowStyle, null, this._sheet.Qb().bSK(), this._sheet);
                ctr.setText(s, this._sheet.Qb(), metrics);
                return ctr;
            case 1:
                CellTextRenderer ctr2 = new CellTextRenderer();
                ctr2.setIndentUnit(indentDistance);
                ctr2.update(c, cellStyle, rowStyle, null, this._sheet.Qb().bSK(), this._sheet);
                ctr2.setRichText(c.bON(), this._sheet.Qb(), metrics);
                return ctr2;
            case 3:
                // A type 3 cell with its own or a row style is drawn with those, without
                // consulting the column style.
                if (cellStyle != null || rowStyle != null) {
                    CellBorderPainter cbp = new CellBorderPainter();
                    cbp.update(c, cellStyle, rowStyle, null, this._sheet.Qb().bSK(), this._sheet);
                    return cbp;
                }
                // With neither style the column style decides; no column style means no view at
                // all.
                HSSFCellStyle colStyle = getCellStyleAt(c.getColumnIndex());
                if (colStyle == null) {
                    return null;
                }
                CellBorderPainter cbp2 = new CellBorderPainter();
                cbp2.update(c, cellStyle, rowStyle, colStyle, this._sheet.Qb().bSK(), this._sheet);
                return cbp2;
            case 4:
                CellTextRenderer ctr3 = new CellTextRenderer();
                ctr3.setIndentUnit(indentDistance);
                ctr3.update(c, cellStyle, rowStyle, null, this._sheet.Qb().bSK(), this._sheet);
                ctr3.setText(c.bOP() ? "TRUE" : "FALSE", this._sheet.Qb(), metrics);
                return ctr3;
            case 5:
                CellTextRenderer ctr4 = new CellTextRenderer();
                ctr4.setIndentUnit(indentDistance);
                ctr4.update(c, cellStyle, rowStyle, null, this._sheet.Qb().bSK(), this._sheet);
                ctr4.setText(ErrorEval.getText(c.bOQ()), this._sheet.Qb(), metrics);
                return ctr4;
            // Unlisted types give null, which callers neither draw nor cache.
            default:
                return null;
        }
    }

    /**
     * A row style takes precedence; only rows without one fall back to the per-column views.
     */
    protected CellContent createEmptyCellView(int columnIndex, HSSFRow r, CellPainter cellPainter, ScreenMetrics metrics) {
        HSSFCellStyle rowStyle = null;
        if (r != null) {
            rowStyle = r.bRN();
        }
        if (rowStyle == null) {
            // Builds the per-column views lazily on the first empty cell after construction or
            // refreshView.
            if (!this.columnsCached) {
                fillColumnCache();
            }
            // Columns past the cache get a fresh painter on each call instead of a shared one.
            if (columnIndex >= 256) {
                HSSFCellStyle colStyle = getCellStyleAt(columnIndex);
                if (colStyle == null) {
                    return null;
                }
                CellBorderPainter cbp2 = new CellBorderPainter();
                cbp2.update(null, null, null, colStyle, this._sheet.Qb().bSK(), this._sheet);
                return cbp2;
            }
            // Shared instance, possibly null; applyConditionalFormat asks the registry for a copy
            // before altering it.
            return this.columnCellViews[columnIndex];
        }
        CellBorderPainter cbp = new CellBorderPainter();
        cbp.update(null, null, rowStyle, null, this._sheet.Qb().bSK(), this._sheet);
        return cbp;
    }

    /**
     * True when the row or cell is missing or the cell has type 3, that is, when nothing but style
     * is there.
     */
    @Override
    public boolean isCellInView(int row, int column) {
        boolean isEmpty = true;
        HSSFRow r = this._sheet.Lr(row);
        if (r != null) {
            HSSFCell sc = r.Ln(column);
            if (sc != null && sc.bOE() != 3) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    @Override
    public void resetZoom() {
        clearColumnFormats();
    }

    /**
     * Returns the row at the given index, or whatever Lr gives for a missing one.
     */
    @Override
    public HSSFRow getMergedRegion(int index) {
        return this._sheet.Lr(index);
    }

    /**
     * Same test as isCellInView, but on a row the caller already holds.
     */
    @Override
    public boolean isMergedAt(HSSFRow r, int column) {
        boolean isEmpty = true;
        if (r != null) {
            HSSFCell sc = r.Ln(column);
            if (sc != null && sc.bOE() != 3) {
                isEmpty = false;
            }
        }
        return isEmpty;
    }

    @Override
    public HSSFCell getCellAt(int row, int column) {
        HSSFRow r = this._sheet.Lr(row);
        if (r != null) {
            return r.Ln(column);
        }
        return null;
    }

    /**
     * Drops every cached view and the per-column views and calls bOj on the registry, so the next
     * paint rebuilds everything from the sheet.
     */
    @Override
    public void refreshView() {
        this.cellViewCache.clear();
        Arrays.fill(this.columnCellViews, null);
        this.columnsCached = false;
        d registry = this._sheet.bSl();
        if (registry != null) {
            registry.bOj();
        }
    }

    /**
     * Zero unless the sheet has a pane object with bTK true; otherwise the sum of bxN and the
     * pane's bTF.
     */
    @Override
    public int getScrollX() {
        j pane = this._sheet.bxU();
        if (pane == null || !pane.bTK()) {
            return 0;
        }
        return this._sheet.bxN() + pane.bTF();
    }

    /**
     * Same rule as getScrollX, using bxM and the pane's bTG.
     */
    @Override
    public int getScrollY() {
        j pane = this._sheet.bxU();
        if (pane == null || !pane.bTK()) {
            return 0;
        }
        return this._sheet.bxM() + pane.bTG();
    }

    /**
     * True exactly when a pane object exists and its bTK is true, the same test the scroll getters
     * use.
     */
    @Override
    public boolean isSheetProtected() {
        j pane = this._sheet.bxU();
        if (pane == null || !pane.bTK()) {
            return false;
        }
        return true;
    }

    @Override
    public boolean isRowHidden(int row) {
        return this._sheet.jP(row);
    }

    @Override
    public boolean isColumnHidden(int column) {
        return this._sheet.jQ(column);
    }

    /**
     * Builds a hide or unhide command for rows or columns startIndex to endIndex and records it
     * for undo.
     */
    @Override
    public void selectRange(int startIndex, int endIndex, boolean hide, boolean isRowAction) {
        ShowHideBaseCommand command;
        if (hide) {
            command = new HideRowColumnCommand();
        } else {
            command = new UnhideRowColumnCommand();
        }
        command.showOrHide(this._excelViewer, this._sheet, startIndex, endIndex, isRowAction);
        pushUndoCommand(command);
    }

    /**
     * Records a FreezeCommand with flag true, 0 and rowIndex as its last arguments.
     */
    @Override
    public void hideRow(int rowIndex) {
        FreezeCommand c = new FreezeCommand();
        c.freezePanes(this._excelViewer.tableView, this._sheet.Qb(), this._sheet, true, 0, rowIndex);
        pushUndoCommand(c);
    }

    /**
     * Same as hideRow with the last two arguments swapped: rowIndex, then 0.
     */
    @Override
    public void showRow(int rowIndex) {
        FreezeCommand c = new FreezeCommand();
        c.freezePanes(this._excelViewer.tableView, this._sheet.Qb(), this._sheet, true, rowIndex, 0);
        pushUndoCommand(c);
    }

    /**
     * Records a FreezeCommand with flag true and both given indices.
     */
    @Override
    public void scrollBy(int firstRowVisible, int firstColumnVisible) {
        FreezeCommand c = new FreezeCommand();
        c.freezePanes(this._excelViewer.tableView, this._sheet.Qb(), this._sheet, true, firstRowVisible, firstColumnVisible);
        pushUndoCommand(c);
    }

    /**
     * Records a FreezeCommand with flag false and the current getScrollY and getScrollX values.
     */
    @Override
    public void scrollToTop() {
        FreezeCommand c = new FreezeCommand();
        c.freezePanes(this._excelViewer.tableView, this._sheet.Qb(), this._sheet, false, getScrollY(), getScrollX());
        pushUndoCommand(c);
    }

    /**
     * Passes the offsets to the sheet's u method with true; no undo command is made.
     */
    @Override
    public void moveSelectionBy(int selX, int selY) {
        this._sheet.u(selX, selY, true);
    }

    /**
     * The first argument picks a row, created through Lo when missing; number is narrowed to
     * short, so only values from -32768 to 32767 pass unchanged.
     */
    @Override
    public void extendSelectionTo(int column, int number) {
        HSSFRow row = this._sheet.Lr(column);
        if (row == null) {
            this._sheet.Lo(column);
            row = this._sheet.Lr(column);
        }
        row.cD((short) number);
    }

    /**
     * Records a ResizeRowColCommand for one row or column with the given pixel size.
     */
    @Override
    public void setGridVisible(boolean isRow, int index, int pixelSize) {
        ResizeRowColCommand c = new ResizeRowColCommand();
        c.initialize(this._sheet.Qb(), this._sheet, isRow, index, pixelSize);
        pushUndoCommand(c);
    }

    /**
     * Widens the column limit only when it is already computed and column reaches it; limit 5 with
     * column 7 becomes 8.
     */
    @Override
    public void showDateCell(int rowIndex, int column, String text, DateFormat cellFormat) {
        if (this.cachedColumnLimit > 0 && this.cachedColumnLimit <= column) {
            this.cachedColumnLimit = column + 1;
        }
        SetTextInCellCommand c = new SetTextInCellCommand();
        c.setText(this._excelViewer, this._sheet, rowIndex, column, text, cellFormat);
        // Reads back the cell the text command wrote to decide whether a number format has to go
        // with it.
        HSSFCell sc = this._sheet.Lr(rowIndex).Ln(column);
        if (sc == null || !sc.bOR().bNG() || sc.bOY()) {
            // Pick a number format matching the entered date or formula and apply it along with the text
            HSSFCell.a dfd = new HSSFCell.a(cellFormat, text);
            String formatPattern = "";
            // A date matched by HSSFCell.a gives the pattern; otherwise a formula cell (type 2)
            // gets one from getFormulaFormat.
            if (dfd.isValid()) {
                formatPattern = dfd.b(cellFormat);
            } else if (sc != null && sc.bOE() == 2) {
                formatPattern = InsertFunctionDialog.getFormulaFormat(sc.bOI());
            }
            if (formatPattern.length() > 0) {
                // rL maps the pattern to a format index, which goes on a new workbook style from
                // bSE together with iy(true).
                int format = this._sheet.Qb().bSH().byd().rL(formatPattern);
                HSSFCellStyle style = this._sheet.Qb().bSE();
                style.dr((short) format);
                style.iy(true);
                FormatCellsCommand formatCells = new FormatCellsCommand();
                // The range covers just the one edited cell.
                formatCells.applyStyle(style, this._sheet, new b(rowIndex, rowIndex, column, column), null);
                ArrayList<ExcelUndoCommand> commandsList = new ArrayList<>(2);
                commandsList.add(c);
                commandsList.add(formatCells);
                // Text and format go in one composite, so one undo reverts both.
                executeCommands(commandsList);
                return;
            }
            pushUndoCommand(c);
            return;
        }
        pushUndoCommand(c);
    }

    /**
     * Records an InsertRowCommand at index.
     */
    @Override
    public void hideColumn(int index) {
        InsertRowCommand insertRow = new InsertRowCommand();
        insertRow.insertRows(this._excelViewer, this._sheet, index);
        pushUndoCommand(insertRow);
    }

    /**
     * Records an InsertColumnCommand at index.
     */
    @Override
    public void showColumn(int index) {
        InsertColumnCommand insertColumn = new InsertColumnCommand();
        insertColumn.insertColumns(this._excelViewer, this._sheet, index);
        pushUndoCommand(insertColumn);
    }

    /**
     * Unless whole columns are selected, deletes rows top to bottom across columns 0 to 4095.
     */
    @Override
    public void setSelection(Selection selection) {
        if (!selection.isEntireColumnSelection()) {
            DeleteRowsCommand c = new DeleteRowsCommand();
            c.deleteRows(this._excelViewer, this._sheet, new b(selection.top, selection.bottom, 0, 4095));
            pushUndoCommand(c);
        }
    }

    /**
     * Unless whole rows are selected, deletes columns left to right across rows 0 to 65535.
     */
    @Override
    public void setActiveSelection(Selection selection) {
        if (!selection.isEntireRowSelection()) {
            DeleteColumnsCommand c = new DeleteColumnsCommand();
            c.deleteColumns(this._excelViewer, this._sheet, new b(0, 65535, selection.left, selection.right));
            pushUndoCommand(c);
        }
    }

    /**
     * Deletes the exact selected rectangle as one undoable command.
     */
    @Override
    public void clearSelectionArea(Selection selection) {
        DeleteRangeCommand c = new DeleteRangeCommand();
        c.deleteRange(this._excelViewer, this._sheet, new b(selection.top, selection.bottom, selection.left, selection.right));
        pushUndoCommand(c);
    }

    /**
     * Applies cellStyle to the range through the filter and records it for undo.
     */
    @Override
    public void applyCellValue(HSSFCellStyle cellStyle, b cellRange, g filter) {
        FormatCellsCommand f = new FormatCellsCommand();
        f.applyStyle(cellStyle, this._sheet, cellRange, filter);
        pushUndoCommand(f);
    }

    /**
     * Applies the border properties to the range and records it for undo.
     */
    @Override
    public void applyCellStyle(org.apache.poi.hssf.usermodel.b cellProps, b cellRange) {
        FormatCellsCommand f = new FormatCellsCommand();
        f.applyBorderStyle(cellProps, this._sheet, cellRange);
        pushUndoCommand(f);
    }

    /**
     * The style is applied before cells are merged or split; both commands go into one composite,
     * in that order.
     */
    @Override
    public void applyCellFlag(HSSFCellStyle cellStyle, boolean flag, b cellRange) {
        FormatCellsCommand formatCells = new FormatCellsCommand();
        formatCells.applyStyle(cellStyle, this._sheet, cellRange, null);
        MergeSplitCellsCommand mergeSplitCells = new MergeSplitCellsCommand();
        mergeSplitCells.mergeOrSplitCells(this._excelViewer, this._sheet.Qb(), this._sheet, flag, cellRange);
        ArrayList<ExcelUndoCommand> commandsList = new ArrayList<>(2);
        commandsList.add(formatCells);
        commandsList.add(mergeSplitCells);
        executeCommands(commandsList);
    }

    /**
     * Opens a new undo group; any group still open is replaced without being pushed.
     */
    @Override
    public void scrollToBottom() {
        this.compositeCommand = new CompositeCommand();
    }

    /**
     * Pushes the open group to the workbook, closes it, then calls onSheetModified on the calling
     * thread.
     */
    @Override
    public void scrollToLeft() {
        this._sheet.Qb().c(this.compositeCommand);
        this.compositeCommand = null;
        if (this._excelViewer != null) {
            this._excelViewer.onSheetModified();
        }
    }

    /**
     * Same as scrollToLeft, but onSheetModified runs through runOnUiThread, and any Throwable it
     * raises is swallowed.
     */
    @Override
    public void scrollToRight() {
        this._sheet.Qb().c(this.compositeCommand);
        this.compositeCommand = null;
        if (this._excelViewer != null) {
            this._excelViewer.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    try {
                        SheetDataAdapter.this._excelViewer.onSheetModified();
                    } catch (Throwable th) {
                    }
                }
            });
        }
    }

    /**
     * Adds the command to the open group when there is one; otherwise it becomes its own undo step
     * on the workbook.
     */
    @Override
    public void pushUndoCommand(ExcelUndoCommand command) {
        if (this.compositeCommand != null) {
            this.compositeCommand.addCommand(command);
        } else {
            this._sheet.Qb().c(command);
        }
    }

    // Adds the commands to the open composite command, or pushes them as a new composite one
    protected void executeCommands(ArrayList<ExcelUndoCommand> commands) {
        CompositeCommand currentCommand;
        boolean pushUndo = false;
        // Only a group created here is pushed; an open group is pushed later when it is closed, so
        // pushing it here would record it twice.
        if (this.compositeCommand == null) {
            pushUndo = true;
            currentCommand = new CompositeCommand();
        } else {
            currentCommand = this.compositeCommand;
        }
        Iterator<ExcelUndoCommand> iter = commands.iterator();
        while (iter.hasNext()) {
            currentCommand.addCommand(iter.next());
        }
        if (pushUndo) {
            this._sheet.Qb().c(currentCommand);
        }
    }

    /**
     * Discards the open group and everything in it; those commands are never pushed.
     */
    @Override
    public void invalidateSelection() {
        if (this.compositeCommand != null) {
            this.compositeCommand.clear();
            this.compositeCommand = null;
        }
    }

    /**
     * Copies the selected range from sourceBook into this sheet with CellCopier; no undo command
     * is recorded.
     */
    @Override
    public void applyStyleToSelection(HSSFWorkbook sourceBook, Selection sel) {
        CellCopier cc = new CellCopier();
        cc.copyRangeToSheet(this._sheet, sourceBook, new b(sel.top, sel.bottom, sel.left, sel.right));
    }

    /**
     * Builds tab- and newline-separated text of the selection from the displayed cell views. With
     * top 2 and left 1, cells (2,1) "a", (2,3) "b" and (4,1) "c" give "a\t\tb\n\nc\n".
     */
    @Override
    public CharSequence describeSelection(Selection selection, CellPainter cellPainter, ScreenMetrics metrics, float indentDistance) {
        StringBuilder sbdr = new StringBuilder();
        int selectionTop = selection.top;
        int selectionBottom = selection.bottom;
        int selectionLeft = selection.left;
        int selectionRight = selection.right;
        int oldRow = selectionTop;
        Iterator<HSSFRow> iter = this._sheet.iterator();
        while (iter.hasNext()) {
            HSSFRow r = iter.next();
            int row = r.bRH();
            // Only rows that exist are visited; skipped row numbers still add newlines through the
            // row difference.
            if (row <= selectionBottom && row >= selectionTop) {
                appendNewlines(sbdr, row - oldRow);
                // Tab counting restarts at the left edge for each row.
                int oldCol = selectionLeft;
                Iterator<HSSFCell> cellIter = r.bRP();
                while (cellIter.hasNext()) {
                    HSSFCell sc = cellIter.next();
                    int col = sc.getColumnIndex();
                    if (col <= selectionRight && col >= selectionLeft) {
                        appendTabs(sbdr, col - oldCol);
                        appendCellText(sbdr, sc, row, col, cellPainter, metrics, indentDistance);
                        oldCol = col;
                    }
                }
                oldRow = row;
            }
        }
        // The text always ends with one newline, so an empty selection gives "\n".
        appendNewlines(sbdr, 1);
        return sbdr;
    }

    /**
     * Uses getCellView, so the text is the formatted display text and the view is cached as a side
     * effect.
     */
    private void appendCellText(StringBuilder sbdr, HSSFCell sc, int row, int col, CellPainter cellPainter, ScreenMetrics metrics, float indentDistance) {
        CharSequence txt;
        CellContent cellView = getCellView(row, col, cellPainter, metrics, indentDistance);
        if (cellView != null && (txt = cellView.getText()) != null) {
            sbdr.append(txt);
        }
    }

    private void appendTabs(StringBuilder sbdr, int tabCount) {
        for (int i = 0; i < tabCount; i++) {
            sbdr.append('\t');
        }
    }

    private void appendNewlines(StringBuilder sbdr, int nrCount) {
        for (int i = 0; i < nrCount; i++) {
            sbdr.append('\n');
        }
    }

    /**
     * Pastes the selection's size from sourceBook into sheet at dstRow and dstCol; a null
     * selection does nothing.
     */
    @Override
    public void applyRangeFormat(Selection sel, HSSFWorkbook sourceBook, int dstRow, int dstCol, HSSFSheet sheet) {
        if (sel != null) {
            PasteCommand c = new PasteCommand();
            // A whole-row paste can change any column, so the limit is reset for full
            // recomputation.
            if (sel.isEntireRowSelection()) {
                this.cachedColumnLimit = -1;
            } else if (this.cachedColumnLimit >= 0 && this.cachedColumnLimit < sel.right) {
                this.cachedColumnLimit = sel.right + 1;
            }
            // Selection left 2 to right 4 gives 3 columns.
            int numberOfCols = (sel.right - sel.left) + 1;
            int numberOfRows = (sel.bottom - sel.top) + 1;
            c.pasteAt(this._excelViewer, sourceBook, sheet, dstRow, dstCol, numberOfRows, numberOfCols);
            pushUndoCommand(c);
        }
    }

    // Tab and newline separated text is spread over neighbouring cells
    @Override
    public void showFormattedText(CharSequence text, int row, int column, DateFormat dateFormatter) {
        // Moves the cached limit past column when it is computed and smaller.
        if (this.cachedColumnLimit >= 0 && this.cachedColumnLimit < column) {
            this.cachedColumnLimit = column + 1;
        }
        if (text != null) {
            int length;
            int tabCount;
            int nrCount;
            int lastPos;
            try {
                length = text.length();
                // Empty text writes nothing.
                if (length <= 0) {
                    return;
                }
                tabCount = 0;
                nrCount = 0;
                lastPos = 0;
                int i = 0;
                while (i < length) {
                    char ch = text.charAt(i);
                    // A tab ends the current piece, which goes into the current cell; empty pieces
                    // write nothing but still advance the column.
                    if (ch == '\t') {
                        if (lastPos < i) {
                            try {
                                CharSequence cs = text.subSequence(lastPos, i);
                                SetTextInCellCommand c = new SetTextInCellCommand();
                                c.setText(this._excelViewer, this._sheet, row + nrCount, column + tabCount, cs.toString(), dateFormatter);
                                pushUndoCommand(c);
                            } catch (Throwable th) {
                            }
                        }
                        tabCount++;
                        lastPos = i + 1;
                    } else if (ch == '\n') {
                        if (lastPos < i) {
                            try {
                                CharSequence cs = text.subSequence(lastPos, i);
                                SetTextInCellCommand c = new SetTextInCellCommand();
                                c.setText(this._excelViewer, this._sheet, row + nrCount, column + tabCount, cs.toString(), dateFormatter);
                                pushUndoCommand(c);
                            } catch (Throwable th2) {
                            }
                        }
                        nrCount++;
                        lastPos = i + 1;
                        tabCount = 0;
                    }
                    i++;
                }
                // Text without tabs or newlines goes whole into the target cell.
                if (nrCount == 0 && tabCount == 0) {
                    SetTextInCellCommand c = new SetTextInCellCommand();
                    c.setText(this._excelViewer, this._sheet, row, column, text.toString(), dateFormatter);
                    pushUndoCommand(c);
                    return;
                }
                // Text ending in a separator has no trailing piece to write.
                if (lastPos >= length) {
                    return;
                }
            } catch (Throwable thr) {
                if (this._excelViewer != null) {
                    this._excelViewer.showError(thr);
                }
                return;
            }
            try {
                // Writes the last piece; "a\tb\nc" at row 5 column 2 puts a at (5,2), b at (5,3)
                // and c at (6,2).
                CharSequence cs = text.subSequence(lastPos, length);
                SetTextInCellCommand c = new SetTextInCellCommand();
                c.setText(this._excelViewer, this._sheet, row + nrCount, column + tabCount, cs.toString(), dateFormatter);
                pushUndoCommand(c);
            } catch (Throwable th3) {
            }
        }
    }

    /**
     * Sets the comment text of one cell as an undoable EditComment.
     */
    @Override
    public void showCellText(String text, int rowIndex, int column) {
        EditComment c = new EditComment();
        c.setComment(this._excelViewer.tableView, this._sheet.Qb(), this._sheet, rowIndex, column, text);
        pushUndoCommand(c);
    }

    @Override
    public HSSFSheet getSheet() {
        return this._sheet;
    }

    /**
     * Removes the comment of one cell as an undoable DeleteComment.
     */
    @Override
    public void shrinkSelectionTo(int rowIndex, int column) {
        DeleteComment c = new DeleteComment();
        c.deleteComment(this._excelViewer, this._sheet.Qb(), this._sheet, rowIndex, column);
        pushUndoCommand(c);
    }

    @Override
    public int getZoomLevel() {
        return this._sheet.bxE();
    }

    @Override
    public aa getFilterManager() {
        return this._sheet.getFilterManager();
    }

    /**
     * Builds one shared painter per styled column from 0 to 255 and leaves null for the others,
     * then marks the cache as filled.
     */
    protected void fillColumnCache() {
        for (int col = 0; col < 256; col++) {
            HSSFCellStyle colStyle = getCellStyleAt(col);
            if (colStyle == null) {
                this.columnCellViews[col] = null;
            } else {
                CellBorderPainter cbp = new CellBorderPainter();
                cbp.update(null, null, null, colStyle, this._sheet.Qb().bSK(), this._sheet);
                this.columnCellViews[col] = cbp;
            }
        }
        this.columnsCached = true;
    }

    @Override
    public ShapeController getDialogHost() {
        return this._sheet.Ub();
    }

    /**
     * Holds one looked-up column style, which may be null, so that a null entry in columnFormats
     * means the column has not been looked up yet.
     */
    protected static class ColumnStyleHolder {
        protected HSSFCellStyle columnStyle = null;

        protected ColumnStyleHolder(HSSFCellStyle style) {
            this.columnStyle = style;
        }

        protected ColumnStyleHolder() {
        }
    }
}
