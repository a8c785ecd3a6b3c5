/*
 * Renames a sheet by index and keeps both the old and new names to switch between them.
 * renameSheet reads the current name with fz, sets the new one with x and calls bmJ; undo and redo
 * call x with the stored old or new name, call bmJ and refresh the viewer's tabs. Only the index
 * and new name are saved, so load recovers the old name by rerunning renameSheet.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;

public class RenameSheetCommand extends ExcelUndoCommand
{
	an _workBook;
	int _sheetIdx;
	String _oldName;
	String _newName;

	ExcelViewer _activity = null;

	public void renameSheet(ExcelViewer activity, an wb, int sheetIdx, String newName)
	{
		_workBook = wb;
		_sheetIdx = sheetIdx;
		_oldName = wb.fz(sheetIdx);
		_newName = newName;
		wb.x(sheetIdx, newName);
		_workBook.bmJ();
		_activity = activity;
		if (_activity != null)
		{
			_activity.refreshSheetTabs2();
		}
	}

	@Override
	public void load(ExcelViewer activity, an wb, RandomAccessFile in) throws IOException
	{
		int sheetIdx = in.readInt();
		String name = in.readUTF();
		renameSheet(activity, wb, sheetIdx, name);
	}

	@Override
	public void save(RandomAccessFile fs) throws IOException
	{
		fs.writeInt(_sheetIdx);
		fs.writeUTF(_newName);
	}

	@Override
	public void clear()
	{
		_workBook = null;
	}

	@Override
	public void undo()
	{
		_workBook.x(_sheetIdx, _oldName);
		_workBook.bmJ();
		if (_activity != null)
		{
			_activity.refreshSheetTabs2();
		}
	}

	@Override
	public void redo()
	{
		_workBook.x(_sheetIdx, _newName);
		_workBook.bmJ();
		if (_activity != null)
		{
			_activity.refreshSheetTabs2();
		}
	}

	@Override
	public int getCommandId()
	{
		return 13;
	}
}
