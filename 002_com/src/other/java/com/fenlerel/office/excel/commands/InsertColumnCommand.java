/*
 * Records a sheet and a column, calls a() on that sheet, and keeps enough state to redo, undo or
 * save that call. insertColumns is the entry point. redo repeats its a() call with a delta
 * argument of 1 over the same range. undo passes -1 and starts one column further right. The
 * stream holds the sheet index, then the column, and readState replays the call through
 * insertColumns.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionHandler;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class InsertColumnCommand extends ExcelUndoCommand {
    private int _column;
    at _workbook;
    private int _sheetId;

    public void insertColumns(ExcelViewer excelViewer, am activeSheet, int column)
    {
        // The workbook and the sheet index are kept so redo and undo can look the sheet up again;
        // clear() sets the workbook to null.
        _workbook = activeSheet.Qb();
        _sheetId = _workbook.r(activeSheet);
        _column = column;
        // The range never ends before the column itself: column 4 with bSi() returning 9 gives
        // 4..9, and with bSi() returning 2 gives 4..4.
        int lastOutlineColumn = Math.max(column, activeSheet.bSi());
        activeSheet.a(column, lastOutlineColumn, 1, true, false, true, column, lastOutlineColumn);

        try {
            // A nonzero bSM() result only adds the formula_rec message; a throwable here goes to
            // ExceptionHandler when a viewer exists, and the a() call above stays applied either
            // way.
            if (activeSheet.Qb().bSM() != 0 && excelViewer != null) {
                excelViewer.showMessage(AppResources.StringIds.formula_rec);
            }
        } catch (Throwable err) {
            if (excelViewer != null) {
                ExceptionHandler.handle(excelViewer, err);
            }
        }
    }

    @Override
    public int getTypeId() {
        return 5;
    }

    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile sbs) {

        try {
            // Reads in the order writeState writes: sheet index, then column.
            int sheetIdx = sbs.readInt();
            int column = sbs.readInt();

            insertColumns(excelViewer, workbook.LB(sheetIdx), column);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void writeState(RandomAccessFile sbs) {
        try {
            sbs.writeInt(_sheetId);
            sbs.writeInt(_column);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void clear() {
        _workbook = null;

    }

    @Override
    public void redo() {
        am sheet = _workbook.LB(_sheetId);
        int lastColumn = Math.max(_column, sheet.bSi());

        sheet.a(_column, lastColumn, 1, true, false, true, _column, lastColumn);
    }

    @Override
    public void undo() {
        am sheet = _workbook.LB(_sheetId);
        // Using _column + 1 in the max keeps the end at or past the start: _column 4 with bSi()
        // returning 3 gives 5..5.
        int lastColumn = Math.max(_column + 1, sheet.bSi());

        sheet.a(_column + 1, lastColumn, -1, true, false, true, _column + 1, lastColumn);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check runs, and the RuntimeException return type
        // lets callers write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
