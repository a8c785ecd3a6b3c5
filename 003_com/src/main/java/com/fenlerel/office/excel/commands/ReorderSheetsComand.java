/*
 * Moves a sheet from one index to another with eN and reverses the move for undo by swapping the
 * two indices. reorderSheets, undo and redo each set eJu, call bmJ and bmu, show the recalc toast
 * when bmu returns nonzero, then ask the viewer to select the sheet at its destination index and
 * refresh the tabs. save writes the old index then the new one, and load replays them through
 * reorderSheets. Any other failure is shown through the viewer when one is set.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;

public class ReorderSheetsComand extends ExcelUndoCommand
{

	private an _workBook;
	private int _sheetIndexOld = 0;
	private int _sheetIndexNew = 0;

	private ExcelViewer _activity = null;

	public void reorderSheets(ExcelViewer activity, an wb, int sheetIndexOld, int sheetIndexNew)
	{
		try
		{
			_workBook = wb;
			_sheetIndexOld = sheetIndexOld;
			_sheetIndexNew = sheetIndexNew;
			_activity = activity;
			wb.eN(_sheetIndexOld, _sheetIndexNew);
			wb.eJu = true;
			_workBook.bmJ();
			// A failure in bmu is dropped here so the viewer still selects the moved sheet and
			// refreshes its tabs.
			try
			{
				int index = wb.bmu();
				if (index != 0)
				{
					if (activity != null)
						activity.showToastLater(AppResources.AppStrings.recalcMessage);
				}
			}
			catch (Throwable e1)
			{
			}
			if (_activity != null)
			{
				_activity.selectSheetLater(_sheetIndexNew);
				_activity.refreshSheetTabs2();
			}
		}
		catch (Throwable e)
		{
			if (_activity != null)
				_activity.showError(e);
		}
	}

	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in) throws IOException
	{
		int sheetIndexOld = in.readInt();
		int sheetIndexNew = in.readInt();
		reorderSheets(activity, wb, sheetIndexOld, sheetIndexNew);
	}

	@Override
	public void save(RandomAccessFile fs) throws IOException
	{
		fs.writeInt(_sheetIndexOld);
		fs.writeInt(_sheetIndexNew);
	}

	@Override
	public void clear()
	{
		_workBook = null;
		_activity = null;
	}
	
	@Override
	public void undo()
	{
		try
		{
			// Example: a move from 0 to 2 is undone with eN(2, 0), after which index 0 is
			// selected.
			_workBook.eN(_sheetIndexNew, _sheetIndexOld);
			_workBook.eJu = true;
			_workBook.bmJ();
			try
			{
				int index = _workBook.bmu();
				if (index != 0)
				{
					if (_activity != null)
						_activity.showToastLater(AppResources.AppStrings.recalcMessage);
				}
			}
			catch (Throwable e1)
			{
			}
			if (_activity != null)
			{
				_activity.selectSheetLater(_sheetIndexOld);
				_activity.refreshSheetTabs2();
			}
		}
		catch (Throwable e)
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
			// Redo repeats the original eN(old, new) call and then selects the new index, as
			// reorderSheets does.
			_workBook.eN(_sheetIndexOld, _sheetIndexNew);
			_workBook.eJu = true;
			_workBook.bmJ();
			try
			{
				int index = _workBook.bmu();
				if (index != 0)
				{
					if (_activity != null)
						_activity.showToastLater(AppResources.AppStrings.recalcMessage);
				}
			}
			catch (Throwable e1)
			{
			}
			if (_activity != null)
			{
				_activity.selectSheetLater(_sheetIndexNew);
				_activity.refreshSheetTabs2();
			}
		}
		catch (Throwable e)
		{
			if (_activity != null)
				_activity.showError(e);
		}		
	}
	
    @Override
    public int getCommandId()
    {
    	return 36;
    }

}
