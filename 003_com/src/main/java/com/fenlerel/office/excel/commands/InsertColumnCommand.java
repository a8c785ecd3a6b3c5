/*
 * Records inserting a column into an aj sheet, and replays or reverses it using only the sheet
 * index and column number, which are all that save writes and load reads back. insertColumn
 * applies the edit, stores its parameters and shows a recalculation notice when bmv returns
 * nonzero. undo and redo look the sheet up by index each time rather than holding it.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class InsertColumnCommand extends ExcelUndoCommand
{
	an				_workbook;
	private int		_sheetId;
	private int		_column;

	public void insertColumn(ExcelViewer activity, aj sheet, int column)
	{
		_workbook = sheet.getWorkbook();
		// The sheet is kept as the index from f, which FP turns back into a sheet in load, undo
		// and redo.
		_sheetId = _workbook.f(sheet);
		_column = column;
		int maxCol;

		// max keeps the range end from falling below its start when column exceeds blX.
		maxCol = Math.max(column, sheet.blX());
		sheet.a(column, maxCol, 1, true, false, true, column, maxCol);

		try
		{
			int viewsAffected = sheet.getWorkbook().bmv();

			if (viewsAffected != 0)
			{
				if (activity != null)
					activity.showToastLater(AppResources.string.recalculation_notice);
			}

		}
		catch (Throwable t)
		{
			// A failure in the recalculation check is reported only when a viewer is present.
			if (activity != null)
				ErrorDialogs.showError(activity, t);
		}

	}

	@Override
	public void load(ExcelViewer activity, an fs, RandomAccessFile raf) throws IOException
	{
		int sheetId = raf.readInt();
		int column = raf.readInt();
		insertColumn(activity, fs.FP(sheetId), column);
	}

	@Override
	public void save(RandomAccessFile ras) throws IOException
	{
		ras.writeInt(_sheetId);
		ras.writeInt(_column);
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
		// Mirrors redo but starts at _column + 1 and passes -1 where insertion passes 1; e.g.
		// after inserting at column 2 this acts on columns from 3 onward.
		int maxCol = Math.max(_column + 1, sheet.blX());
		sheet.a(_column + 1, maxCol, -1, true, false, true, _column + 1, maxCol);
	}

	@Override
	public void redo()
	{
		aj sheet = _workbook.FP(_sheetId);
		int maxCol = Math.max(_column, sheet.blX());
		sheet.a(_column, maxCol, 1, true, false, true, _column, maxCol);
	}

	@Override
	public int getCommandId()
	{
		return 5;
	}
}
