/*
 * Freezes or unfreezes panes on one sheet and keeps enough to reverse it. freezePanes stores the
 * workbook, the int that r gives for the sheet, the freeze flag and the row and column, and
 * derives clamped splits. It then runs one of two branches on the sheet and reports to the
 * workbook through b. redo replays the same branch from those fields, and undo runs the opposite
 * branch and passes the negated flag to b. Only the flag, sheet number, row and column are
 * persisted; the splits are recomputed when readState replays freezePanes.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;
import com.fenlerel.office.exceptions.ExceptionReporter;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

/**
 * The following class implements the Undo/Redo mechanism
 * for freezing and unfreezing panes
 */
public class FreezeCommand extends ExcelUndoCommand
{
    at _workbook;
    int _sheetId;
    boolean _bIsFreezeCmd;
    int _row;
    int _col;
    int _horizontalSplit;
    int _verticalSplit;

    /**
     * Clears the inner class members
     */
    @Override
    public void clear()
    {
        _workbook=null;
    }

    public void freezePanes(ExceptionHandledActivity eh, at workbook,am sheet,boolean isFreeze,int row, int col)
    {
        _workbook=workbook;
        _sheetId = _workbook.r(sheet);
        _bIsFreezeCmd=isFreeze;
        _row=row;
        _col=col;
        // The row split is capped at 15 and the column split at 6, and c receives the row and
        // column minus their splits. With row 20 and col 3 the splits are 15 and 3, so c gets (5,
        // 0); any row of 15 or less gives a row offset of 0.
        _horizontalSplit = _row<15 ? _row : 15;
        _verticalSplit = _col<6 ? _col : 6;
        try
        {
            if (_bIsFreezeCmd)
            {
                sheet.H(_verticalSplit, _horizontalSplit, _col, _row);
                sheet.c((short)(_row-_horizontalSplit), (short)(_col-_verticalSplit));
            }
            else
            {
                sheet.bxT();
                sheet.c((short)0,(short)0);
            }
            workbook.b(isFreeze, row != 0, col != 0);
        }
        catch (Throwable e)
        {
            if (eh != null)
            {
                ExceptionReporter.handleException(eh, e);
            }
        }
    }

    /**
     * Performs the redo for this command.
     */
    @Override
    public void redo()
    {
        // Unlike freezePanes, redo and undo catch nothing, so failures from LB, the sheet calls or
        // b reach the caller. Both need _workbook to have been set by freezePanes and not cleared
        // since.
        am sheet=_workbook.LB(_sheetId);
        if (_bIsFreezeCmd)
        {
            sheet.H(_verticalSplit, _horizontalSplit, _col, _row);
            sheet.c((short)(_row-_horizontalSplit),(short)(_col-_verticalSplit));
        }
        else
        {
            sheet.bxT();
            sheet.c((short)0,(short)0);
        }
        _workbook.b(_bIsFreezeCmd, _row != 0, _col != 0);
    }

    /**
     * Performs the undo for this command.
     */
    @Override
    public void undo()
    {
        am sheet = _workbook.LB(_sheetId);
        // An unfreeze command is undone by the freeze branch built from the row and column given
        // to freezePanes, so those values, not any earlier pane state, decide the restored panes.
        if (_bIsFreezeCmd)
        {
            sheet.bxT();
            sheet.c((short)0,(short)0);
        }
        else
        {
            sheet.H(_verticalSplit, _horizontalSplit, _col, _row);
            sheet.c((short)(_row-_horizontalSplit), (short)(_col-_verticalSplit));
        }
        _workbook.b(!_bIsFreezeCmd, _row != 0, _col != 0);
    }
	
	@Override
	public int getTypeId() {
		
		return 19;
	}
	
	@Override
	public void readState(ExcelViewer excelViewer, at book, RandomAccessFile raf)
	{
		try
		{
            boolean isFreeze = raf.readBoolean();
            am sheet = book.LB(raf.readInt());
            int row = raf.readInt();
            int col = raf.readInt();
            freezePanes(excelViewer.activity, book, sheet, isFreeze, row, col);
		}
		catch (Throwable thr)
		{
			throw rethrow(thr);
		}
	}  
	
	@Override
	public void writeState(RandomAccessFile raf)
	{
		try
		{
            raf.writeBoolean(_bIsFreezeCmd);
            raf.writeInt(_sheetId);
            raf.writeInt(_row);
            raf.writeInt(_col);
		}
		catch (Throwable thr)
		{
			throw rethrow(thr);
		} 
	}

    /**
     * Rethrows any throwable without having to declare it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
