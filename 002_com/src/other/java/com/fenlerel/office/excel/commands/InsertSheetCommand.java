/*
 * Adds a named sheet to the workbook, makes it active in the viewer, and can remove it again by
 * name. insertSheet and redo both save the viewer's active sheet index before calling rZ(name),
 * then switch the viewer to the new sheet's index. undo switches back to the saved index first,
 * then looks the sheet up by name with qW and passes that index to al. The name is the only saved
 * state, so readState replays through insertSheet.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class InsertSheetCommand extends ExcelUndoCommand {
    at _workBook;
    String _name;
    /**
     * Stays 0 without a viewer, but undo only uses it when a viewer exists.
     */
    int _prevSheetIndex = 0;

    ExcelViewer _excelViewer = null;

    @Override
    public void clear() {
        _workBook = null;
    }

    public void insertSheet(ExcelViewer excelViewer, at workbook, String name)
    {
        try {
            _workBook = workbook;
            _name = name;
            _excelViewer = excelViewer;
            // Read before rZ, so it still holds the sheet that was active before the insert.
            if (excelViewer != null)
                _prevSheetIndex = excelViewer.getActiveSheetIdx();
            am sheet = workbook.rZ(name);
            int sheetIdx = workbook.r(sheet);
            if (_excelViewer != null) {
                _excelViewer.setActiveSheet(sheetIdx);
                _excelViewer.onSheetsChanged();
            }

            if (_workBook.bSM() != 0 && excelViewer != null) {
                excelViewer.showMessage(AppResources.StringIds.formula_rec);
            }

        } catch (Throwable err) {
            // Errors, including those from rZ, go to showError only when a viewer exists;
            // otherwise they are dropped.
            if (excelViewer != null)
                excelViewer.showError(err);
        }
    }

    @Override
    public void redo() {
        try {
            if (_excelViewer != null)
                _prevSheetIndex = _excelViewer.getActiveSheetIdx();

            am sheet = _workBook.rZ(_name);
            final int sheetIdx = _workBook.r(sheet);

            if (_excelViewer != null) {
                _excelViewer.setActiveSheet(sheetIdx);
            }
            if (_excelViewer != null)
                _excelViewer.onSheetsChanged();
            _workBook.bSM();
        } catch (Throwable err) {
            if (_excelViewer != null)
                _excelViewer.showError(err);
        }
    }

    @Override
    public void undo() {
        try {
            if (_excelViewer != null) {
                // The active sheet is restored before al runs on the new sheet's index.
                _excelViewer.setActiveSheet(_prevSheetIndex);
            }

            // The index is looked up by name on each undo rather than stored, so it matches the
            // workbook as it is at that moment.
            final int sheetIdx = _workBook.qW(_name);
            _workBook.al(sheetIdx, false);

            if (_excelViewer != null) {
                _excelViewer.onSheetsChanged();
            }
            _workBook.bSM();
        } catch (Throwable err) {
            if (_excelViewer != null)
                _excelViewer.showError(err);
        }
    }
    @Override
    public int getTypeId() {
        return 11;
    }

    @Override
    public void readState(ExcelViewer excelViewer, at workbook, RandomAccessFile sbs) {
        try {
            // A single UTF string, as written by writeState.
            String name = sbs.readUTF();
            insertSheet(excelViewer, workbook, name);

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public void writeState(RandomAccessFile sbs) {
        try {
            sbs.writeUTF(_name);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable, checked or not, without wrapping it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no cast check runs, and the return type lets callers write
        // throw sneakyThrow(e).
        throw (T) thrown;
    }
}
