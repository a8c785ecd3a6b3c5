/*
 * Records a sheet and a row, calls a() on that sheet, and keeps enough state to redo, undo or save
 * that call. redo repeats the call with a delta argument of 1 from _row to bSc(). undo passes -1
 * starting from _row + 1. The stream holds the sheet index, then the row, and readState replays
 * through insertRows.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionHandler;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class InsertRowCommand extends ExcelUndoCommand {
    at _workbook;
    private int _row;
    private int _sheetId;

    public void insertRows(ExcelViewer excelViewer, am sheetData, int row)
    {
        _workbook = sheetData.Qb();
        _sheetId = _workbook.r(sheetData);
        _row = row;
        // The range end comes straight from bSc(), with no max against row as the column command
        // uses.
        int lastColumnIdx = sheetData.bSc();

        sheetData.a(row, lastColumnIdx, 1, true, false, true, row, lastColumnIdx, false);

        try {
            // A nonzero bSM() result only shows formula_rec; a throwable here is handled when a
            // viewer exists, and the a() call stays applied.
            if (sheetData.Qb().bSM() != 0 && excelViewer != null) {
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
        return 1;
    }


    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile sbs) {
        try {
            // Reads in the order writeState writes: sheet index, then row.
            int sheetIdx = sbs.readInt();
            int row = sbs.readInt();

            insertRows(excelViewer, workbook.LB(sheetIdx), row);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void writeState(RandomAccessFile sbs) {
        try {
            sbs.writeInt(_sheetId);
            sbs.writeInt(_row);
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
        int lastRow = sheet.bSc();

        sheet.a(_row, lastRow, 1, true, false, true, _row, lastRow, false);
    }

    @Override
    public void undo() {
        am sheet = _workbook.LB(_sheetId);
        // Starts one past _row, while redo's range starts at _row itself.
        int rowFrom = _row + 1;
        int rowTo = sheet.bSc();
        sheet.a(rowFrom, rowTo, -1, true, false, true, rowFrom, rowTo, false);
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check runs, and the return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }
}
