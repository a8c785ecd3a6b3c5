/*
 * Shows hidden rows or columns in an inclusive range and remembers only the indices that were
 * hidden beforehand, so undo hides exactly those again. apply widens a one-index range to take in
 * its neighbours, collects the hidden indices, then unhides the whole range. save stores the sheet
 * index, the row-or-column flag and that index list; load reads them back and unhides the listed
 * indices. undo and redo print errors instead of passing them to a viewer.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class UnhideRowColumnCommand extends ShowHideBaseCommand {
    /**
     * Visible indices are left out, so undo never hides something that was showing before apply.
     */
    private ArrayList<Integer> _hiddenIndices = new ArrayList<Integer>();

    private void collectHidden(aj sheet, int startIndex, int endIndex) {
        if (_bIsRow) {
            for (int i = startIndex; i <= endIndex; ++i) {
                af r = sheet.FJ(i);
                // A row for which FJ gives null is never recorded.
                if (r != null && r.bcz())
                    _hiddenIndices.add(i);
            }
        } else {
            for (int i = startIndex; i <= endIndex; ++i)
                if (sheet.gg(i))
                    _hiddenIndices.add(i);
        }
    }

    private void restoreHidden(aj sheet) {
        if (_bIsRow) {
            for (Integer index : _hiddenIndices)
                setRowColHidden(sheet, index, false);
        } else {
            for (Integer index : _hiddenIndices)
                sheet.T(index, false);
        }
    }

    @Override
    public void apply(ExcelViewer act, aj sheet, int p, int e, boolean isRow) {
        try {
            _workbook = sheet.getWorkbook();
            _sheetId = _workbook.f(sheet);
            _bIsRow = isRow;

            // a single index unhides its neighbours on both sides
            if (p == e) {
                // p = e = 5 becomes 4..6; p = e = 0 becomes 0..1 since -1 is refused; at the top,
                // e grows only while e + 1 stays below 65535 for rows or 255 for columns.
                if (p - 1 >= 0)
                    --p;
                if (e + 1 < (isRow ? 65535 : 255))
                    ++e;
            }

            // A reversed range, where p is above e, changes nothing.
            if (p <= e) {
                // Must run before applyHiddenRange, since afterwards nothing in the range is
                // hidden.
                collectHidden(sheet, p, e);
                applyHiddenRange(sheet, false, p, e);
            }
        } catch (Throwable ex) {
            if (act != null) {
                act.showError(ex);
            }
        }
    }

    @Override
    public void load(ExcelViewer p_act, an p_wrkBook,
            RandomAccessFile raf) throws IOException {
        _sheetId = raf.readInt();
        aj sheet = p_wrkBook.FP(_sheetId);
        _bIsRow = raf.readBoolean();
        // The list is read back in the order save wrote it, one int per index after the count.
        int hiddenCount = raf.readInt();
        for (int i = 0; i < hiddenCount; ++i)
            _hiddenIndices.add(raf.readInt());
        // Replaying unhides only the saved indices, not the whole range apply was given, and does
        // not call EF.
        restoreHidden(sheet);
    }

    @Override
    public void save(RandomAccessFile raf) throws IOException {
        raf.writeInt(_sheetId);
        raf.writeBoolean(_bIsRow);
        raf.writeInt(_hiddenIndices.size());
        for (Integer index : _hiddenIndices)
            raf.writeInt(index);
    }

    @Override
    public void undo() {
        try {
            aj sheet = _workbook.FP(_sheetId);
            if (_bIsRow) {
                // Hides each recorded index again, then calls EF once at the end, as
                // applyHiddenRange does.
                for (Integer index : _hiddenIndices)
                    setRowColHidden(sheet, index, true);
            } else {
                for (Integer index : _hiddenIndices)
                    sheet.T(index, true);
            }
            an workBook = sheet.getWorkbook();
            workBook.EF();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void redo() {
        try {
            aj sheet = _workbook.FP(_sheetId);
            // Unhides only the recorded indices; the rest of the original range was already
            // visible.
            restoreHidden(sheet);
            an workBook = sheet.getWorkbook();
            workBook.EF();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int getCommandId() {
        return 22;
    }

}
