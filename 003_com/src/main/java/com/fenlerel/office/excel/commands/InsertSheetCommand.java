/*
 * Records the insertion of a named sheet so it can be undone, redone and saved. insertSheet and
 * redo both pass the stored name to nd and its result to f, then ask the viewer to select the
 * returned index and refresh its tabs. undo first returns the viewer to the sheet that was active
 * before, then looks the index up by name with mc and passes it to ad. Only the name is written by
 * save, so load replays the whole insertion through insertSheet.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;

public class InsertSheetCommand extends ExcelUndoCommand
{
	String _name;
	an _workBook;

	int _prevSheetIndex = 0;
	ExcelViewer _activity = null;


	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in) throws IOException
	{
		String name = in.readUTF();
		insertSheet(activity, wb, name);
	}

	public void insertSheet(ExcelViewer activity, an wb, String sheetName)
	{
		try
		{
			_workBook = wb;
			_name = sheetName;
			_activity = activity;
			// Taken before nd runs, so undo can send the viewer back to the sheet the user was on.
			_prevSheetIndex = activity.getActiveSheetIndex();
			aj newSheet = wb.nd(sheetName);
			int index = wb.f(newSheet);
			activity.selectSheetLater(index);
			if (_activity != null)
				_activity.refreshSheetTabs2();
			
			// A nonzero bmv result here raises the recalc toast; undo and redo also call bmv but
			// ignore what it returns.
			if (_workBook.bmv() != 0)
			{
				if (activity != null)
					activity.showToastLater(AppResources.AppStrings.recalcMessage);
			}
		}
		catch (Throwable e)
		{
			if (activity != null)
				activity.showError(e);
		}
	}

	@Override
	public void save(RandomAccessFile fs) throws IOException
	{
		fs.writeUTF(_name);
	}

	@Override
	public void clear()
	{
		_workBook = null;
	}

	@Override
	public void undo()
	{
		try
		{
			if (_activity != null)
				_activity.selectSheet(_prevSheetIndex);
			int sheetIdx =   _workBook.mc(_name);
			_workBook.ad(sheetIdx, false);
			if (_activity != null)
				_activity.refreshSheetTabs2();
			_workBook.bmv();
		}
		catch(Throwable e)
		{
			if (_activity != null)
				_activity.showError(e);
		}
	}
	@Override
	public void redo()
	{
		try
		{
			if (_activity != null)
				_prevSheetIndex = _activity.getActiveSheetIndex();
			aj newSheet = _workBook.nd(_name);
			int index = _workBook.f(newSheet);
			if (_activity != null)
				_activity.selectSheetLater(index);
			if (_activity != null)
				_activity.refreshSheetTabs2();
			_workBook.bmv();
		}
		catch(Throwable e)
		{
			if (_activity != null)
				_activity.showError(e);
		}
	}
    @Override
    public int getCommandId()
    {
    	return 11;
    }

}
