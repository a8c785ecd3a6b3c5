/*
 * Takes a sheet's conditional formatting away as an undoable command. redo saves what bSl returns
 * in _conditionalFormatting and passes null to the sheet's b, and undo passes the saved object
 * back to b and calls o with the sheet. Only the sheet's index is persisted, so readState looks
 * the sheet up and performs the removal again, capturing whatever formatting the sheet has at that
 * point. The viewer is held weakly and, once a change is made, its table view is refreshed when it
 * is still reachable.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.d;

public class ClearConditionalFormattingCommand extends ExcelUndoCommand
{
    private WeakReference        _excelViewerRef        = null;
    private am                   _sheet                 = null;
    /**
     * Set by the last redo or readState; while null, undo does nothing.
     */
    private d                    _conditionalFormatting = null;

    private ExcelViewer getViewer()
    {
        return _excelViewerRef == null ? null
                : (ExcelViewer) _excelViewerRef.get();
    }

    private void refreshTableView()
    {
        ExcelViewer viewer = getViewer();
        if (viewer == null)
            return;

        TableView tableView = viewer.getTableView();
        if (tableView == null)
            return;

        tableView.refresh(false);
    }

    @Override
    public void writeState(RandomAccessFile output)
    {
        try
        {
            // Saves the sheet's index in its workbook, which readState turns back into a sheet
            // with LB.
            output.writeInt(_sheet.Qb().r(_sheet));
        }
        catch (Throwable exception)
        {
            throw rethrow(exception);
        }
    }

    @Override
    public void readState(ExcelViewer viewer, at workbook,
            RandomAccessFile input)
    {
        try
        {
            _excelViewerRef = new WeakReference(viewer);
            // Repeats redo's steps inline, so no table view refresh happens while reading.
            _sheet = workbook.LB(input.readInt());
            _conditionalFormatting = _sheet.bSl();
            _sheet.b((d) null);
        }
        catch (Throwable exception)
        {
            throw rethrow(exception);
        }
    }

    @Override
    public int getTypeId()
    {
        // Id paired with this class when commands are written and rebuilt.
        return 37;
    }

    public void initialize(ExcelViewer viewer, am sheet)
    {
        _excelViewerRef = new WeakReference(viewer);
        _sheet = sheet;
        redo();
    }

    @Override
    public void undo()
    {
        if (_sheet == null)
            return;
        if (_conditionalFormatting == null)
            return;

        try
        {
            // The saved object is handed back to the sheet before o is called on it with that
            // sheet.
            _sheet.b(_conditionalFormatting);
            _conditionalFormatting.o(_sheet);
            refreshTableView();
        }
        catch (Throwable exception)
        {
            ExcelViewer viewer = getViewer();
            if (viewer == null)
                return;
            ExceptionReporter.report(viewer, exception);
        }
    }

    @Override
    public void redo()
    {
        if (_sheet == null)
            return;

        try
        {
            // Captured before null is passed, so undo has the old formatting to put back.
            _conditionalFormatting = _sheet.bSl();
            _sheet.b((d) null);
            refreshTableView();
        }
        catch (Throwable exception)
        {
            ExcelViewer viewer = getViewer();
            if (viewer == null)
                return;
            ExceptionReporter.report(viewer, exception);
        }
    }

    @Override
    public void clear()
    {
        // Releases the viewer, sheet and saved formatting; undo and redo then return early.
        _excelViewerRef.clear();
        _excelViewerRef = null;
        _sheet = null;
        _conditionalFormatting = null;
    }

    // rethrows any throwable unchanged, checked or not
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
