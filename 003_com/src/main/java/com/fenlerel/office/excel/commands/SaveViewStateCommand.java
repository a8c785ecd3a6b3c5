/*
 * Wraps another command that holds a view state and passes it to _workbook.D in only one
 * direction: on undo when _restoreOnUndo is true, and on redo otherwise. save writes the flag, the
 * wrapped command's id and then that command's own data.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.IOException;
import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.an;

public class SaveViewStateCommand extends ExcelUndoCommand 
{
	transient an _workbook;
	
	Command _viewState;
	boolean _restoreOnUndo;
	
	@Override
	public void load(ExcelViewer xlsView, an workbook, RandomAccessFile raf) throws IOException 
	{
		_workbook = workbook;
		_restoreOnUndo = raf.readBoolean();
		int commandId = raf.readInt();
		// The id comes before the wrapped data, so CommandFactory can pick the class before that
		// class reads its own fields from the same stream.
		_viewState = CommandFactory.create(commandId);
		_viewState.load(xlsView, _workbook, raf);
	}
	
	public void initialize(an workbook, Command viewState, boolean restoreOnUndo)
	{
		_workbook = workbook;
		_viewState = viewState;
		_restoreOnUndo = restoreOnUndo;
	}

	@Override
	public void save(RandomAccessFile raf) throws IOException 
	{
		raf.writeBoolean(_restoreOnUndo);
		raf.writeInt(_viewState.getCommandId());
		_viewState.save(raf);
	}

	@Override
	public void clear() 
	{
		_workbook = null;
		_viewState = null;
	}
	
	@Override
	public void undo() 
	{
		if (_restoreOnUndo)
			_workbook.D(_viewState);
	}

	@Override
	public void redo() 
	{
		if (!_restoreOnUndo)
			_workbook.D(_viewState);
	}

	@Override
	public int getCommandId() 
	{
		return 8;
	}

}
