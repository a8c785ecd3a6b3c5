/*
 * Records inserting a row into an aj sheet, and replays or reverses it from the saved sheet index
 * and row. insertRow applies the edit with getLastRowNum as the range end, stores its parameters
 * and shows a recalculation notice when bmv returns nonzero. undo and redo look the sheet up again
 * by index and recompute the last row each time.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class InsertRowCommand extends ExcelUndoCommand
{
	an				_workbook;
	private int		_sheetId;
	private int		_row;

	public void insertRow(ExcelViewer activity, aj sheet, int row)
	{
		_workbook = sheet.getWorkbook();
		_sheetId = _workbook.f(sheet);
		_row = row;
		int maxRow;

		// Unlike the column command, no max is applied here, so the range end comes straight from
		// getLastRowNum.
		maxRow = sheet.getLastRowNum();
		sheet.a(row, maxRow, 1, true, false, true, row, maxRow, false);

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
		int row = raf.readInt();
		insertRow(activity, fs.FP(sheetId), row);
	}

	@Override
	public void save(RandomAccessFile ras) throws IOException
	{
		ras.writeInt(_sheetId);
		ras.writeInt(_row);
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
		int maxRow = sheet.getLastRowNum();
		// Starts one row below the inserted row and passes -1 where insertion passes 1; e.g. after
		// inserting at row 4 this acts on rows 5 through the current last row.
		sheet.a(_row + 1, maxRow, -1, true, false, true, _row + 1, maxRow, false);
	}

	@Override
	public void redo()
	{
		aj sheet = _workbook.FP(_sheetId);
		int maxRow = sheet.getLastRowNum();
		sheet.a(_row, maxRow, 1, true, false, true, _row, maxRow, false);
	}

	@Override
	public int getCommandId()
	{
		return 1;
	}
}
