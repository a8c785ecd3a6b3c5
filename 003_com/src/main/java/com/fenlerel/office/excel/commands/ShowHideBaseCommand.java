package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public abstract class ShowHideBaseCommand extends ExcelUndoCommand {

    protected transient an _workbook;

    int _sheetId;

    boolean _bIsRow;

    abstract public void apply(ExcelViewer act, aj sheet, int p, int e,
            boolean isRow);

    /**
     * A missing row is created only when hiding. Unhiding a row that has no record does nothing.
     */
    protected void setRowColHidden(aj sheet, int i, boolean flag) {
        af r = sheet.FJ(i);
        if (r == null && flag) {
            r = sheet.FG(i);
        }
        if (r != null)
            r.gx(flag);
    }

    /**
     * The range p..e is inclusive. _bIsRow must be set first because it picks rows or columns. EF
     * runs once, after the whole range.
     */
    protected void applyHiddenRange(aj sheet, boolean b, int p, int e) {
        int i = p;
        if (_bIsRow) {
            while (i <= e) {
                setRowColHidden(sheet, i, b);
                i++;
            }
        } else {
            while (i <= e) {
                sheet.T(i, b);
                i++;
            }
        }
        an workBook = sheet.blW();
        workBook.EF();
    }

    @Override
    public void clear() {
        _workbook = null;
    }
}
