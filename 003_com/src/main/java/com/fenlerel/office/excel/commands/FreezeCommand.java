/*
 * Freezes or unfreezes the panes of one sheet and keeps what undo, redo and save need. applyFreeze
 * stores the command kind, the sheet index and the row and column. It works out split sizes capped
 * at 15 rows and 6 columns, then calls B and c on the sheet, or aSK and c(0,0) to unfreeze. undo
 * runs the opposite branch with the flag reversed, and redo runs the same branch again.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;
import com.fenlerel.office.exceptions.ExceptionHandledActivity;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class FreezeCommand extends ExcelUndoCommand
{
	boolean _bIsFreezeCmd;
	an _workbook;
    int _sheetId;
	int _col;	//The column at which the panes are frozen
	int _row;    //The row at which the panes are frozen
	int _horizontalSplit;           //Top pane is visible above this line
    int _verticalSplit;           //Left pane is visible to the left of this line

	@Override
	public void load(ExcelViewer actionbar, an book, RandomAccessFile file) throws IOException
	{
		boolean bIsFreezeCmd = file.readBoolean();
		aj sheet = book.FP(file.readInt());
		
		// Java evaluates arguments left to right, so the ints arrive as row then column, the order
		// save writes them.
		applyFreeze(actionbar, book, sheet, bIsFreezeCmd, file.readInt(), file.readInt());
	}

	public void applyFreeze(ExceptionHandledActivity actionbar, an book, aj sheet, boolean freezeCmd, int row, int column)
	{
		_workbook = book;
		_sheetId = _workbook.f(sheet);
		_bIsFreezeCmd = freezeCmd;
		_row = row;
		_col = column;

		// Example: row 20 and column 3 give splits of 15 and 3, so c receives (5, 0), the position
		// minus the split.
		_horizontalSplit = row < 15 ? row : 15;
		_verticalSplit = column < 6 ? column : 6;
		try
		{
			if (_bIsFreezeCmd)
			{
				sheet.B(_verticalSplit, _horizontalSplit, _col, _row);
				sheet.c((short)(_row - _horizontalSplit), (short)(_col - _verticalSplit));
			}
			else
			{
				sheet.aSK();
				sheet.c((short)0, (short)0);
			} 
			 
			// Gets the command flag and whether the row and column are non-zero. undo passes the
			// flag reversed.
			book.a(freezeCmd, row != 0, column != 0);
		}
		catch(Throwable e)
		{
			if(actionbar != null)
				ErrorDialogs.showError(actionbar, e);
		}
	}
	
	@Override
	public void save(RandomAccessFile file) throws IOException
	{
		file.writeBoolean(_bIsFreezeCmd);
		file.writeInt(_sheetId);
		file.writeInt(_row);
		file.writeInt(_col);
	}

	@Override
	public void clear()
	{
        _workbook = null;
	} 

	@Override
	public void undo()
	{
		aj sheet = _workbook.FP(_sheetId);
		if (_bIsFreezeCmd) {
			sheet.aSK();
			sheet.c((short)0, (short)0);
		}
		else {
            sheet.B(_verticalSplit, _horizontalSplit, _col, _row);
			sheet.c((short)(_row - _horizontalSplit), (short)(_col - _verticalSplit));
		} 
		_workbook.a(!_bIsFreezeCmd, _row != 0, _col != 0);
	}
	
	@Override
	public void redo()
	{
		aj sheet = _workbook.FP(_sheetId);
		if (_bIsFreezeCmd)
		{
			sheet.B(_verticalSplit, _horizontalSplit, _col, _row);
			sheet.c((short)(_row - _horizontalSplit), (short)(_col - _verticalSplit));
		}
		else
		{
			sheet.aSK();
			sheet.c((short)0, (short)0);
		}
		_workbook.a(_bIsFreezeCmd, _row != 0, _col != 0);
	}
	
	@Override
	public int getCommandId()
	{
		return 19;
	}
}
