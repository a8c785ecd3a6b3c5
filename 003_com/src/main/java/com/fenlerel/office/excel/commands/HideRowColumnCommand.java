/*
 * Hides a range of rows or columns on one sheet through applyHiddenRange with true, and shows it
 * again on undo with false. For rows, apply, undo and redo each call the workbook's bmv()
 * afterwards and ignore anything it throws. save writes the sheet id, first, last and the row
 * flag, which load reads back in that order before replaying apply.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.exceptions.ErrorDialogs;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class HideRowColumnCommand extends ShowHideBaseCommand {

	int _first;
	int _last;

	@Override
	public void apply(ExcelViewer actionbar, aj sheet, int first, int last,
	                boolean isRow) {
		_workbook = sheet.getWorkbook();
		_sheetId = _workbook.f(sheet);
		_first = first;
		_last = last;
		_bIsRow = isRow;
		// The fields are set before this step. Only a failure of the hide itself reaches
		// ErrorDialogs, and only when an activity was given.
		try
		{
			applyHiddenRange(sheet, true, _first, _last);
		}
		catch(Throwable e)
		{
			 if(actionbar != null)
				 ErrorDialogs.showError(actionbar, e);
		}

		try
		{
			if(_bIsRow)
				sheet.getWorkbook().bmv();
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public void load(ExcelViewer actionbar, an book, RandomAccessFile file) throws IOException
	{
		// The stored id is read first to find the sheet; apply then sets _sheetId again from that
		// sheet.
		_sheetId = file.readInt();
		aj sheet = book.FP(_sheetId);

		int nFirst = file.readInt();
		int nLast = file.readInt();
		boolean bIsRow = file.readBoolean();

		apply(actionbar, sheet, nFirst, nLast, bIsRow);

	}

	@Override
	public void save(RandomAccessFile file) throws IOException
	{
		file.writeInt(_sheetId);
		file.writeInt(_first);
		file.writeInt(_last);
		file.writeBoolean(_bIsRow);
	}
    
	@Override
	public void undo() {
		aj sheet = _workbook.FP(_sheetId);

		applyHiddenRange(sheet, false, _first, _last);

		try
		{
			if (_bIsRow)
				sheet.getWorkbook().bmv();
		}
		catch(Throwable e)
		{
		}

	}

	@Override
	public void redo() {
		aj sheet = _workbook.FP(_sheetId);

		applyHiddenRange(sheet, true, _first, _last);
		try
		{
			if (_bIsRow)
				sheet.getWorkbook().bmv();
		}
		catch (Throwable e)
		{
		}
	}

	@Override
	public int getCommandId()
	{
		return 21;
	}
}
