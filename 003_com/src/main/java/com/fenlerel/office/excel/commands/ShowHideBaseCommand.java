/*
 * Shared base for commands that hide or show whole rows or columns on one sheet. Subclasses
 * implement apply and keep the workbook, sheet index and row-or-column flag here, then use the two
 * helpers to change hidden state: rows go through setRowColHidden, columns through the sheet's T.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public abstract class ShowHideBaseCommand extends ExcelUndoCommand {

    /**
     * Not written by subclasses' save; clear drops it.
     */
    protected transient an _workbook;

    int _sheetId;

    boolean _bIsRow;

    abstract public void apply(ExcelViewer act, aj sheet, int p, int e,
            boolean isRow);

    /**
     * When FJ gives null, FG is called only when hiding; when showing, a null row is skipped, so
     * showing never adds empty rows.
     */
    protected void setRowColHidden(aj sheet, int rowIndex, boolean hidden) {
        af r = sheet.FJ(rowIndex);
        if (r == null && hidden) {
            r = sheet.FG(rowIndex);
        }
        if (r != null)
            r.gx(hidden);
    }

    /**
     * The range first..last is inclusive. _bIsRow must be set first because it picks rows or columns. EF
     * runs once, after the whole range.
     */
    protected void applyHiddenRange(aj sheet, boolean hidden, int first, int last) {
        int index = first;
        if (_bIsRow) {
            while (index <= last) {
                setRowColHidden(sheet, index, hidden);
                index++;
            }
        } else {
            while (index <= last) {
                sheet.T(index, hidden);
                index++;
            }
        }
        an workBook = sheet.getWorkbook();
        workBook.EF();
    }

    @Override
    public void clear() {
        _workbook = null;
    }
}
