/*
 * Wraps another StateCommand and applies it through _workbook.ai in one direction only: on undo
 * when _restoreOnUndo is set, otherwise on redo. The saved form is the flag, then the wrapped
 * command's type id, then that command's own state. This lets readState recreate the wrapped
 * command with CommandFactory.create and then hand it the rest of the read.
 */
package com.fenlerel.office.excel.commands;

import com.fenlerel.office.excel.ExcelViewer;

import java.io.RandomAccessFile;

import org.apache.poi.hssf.usermodel.at;

public class SaveViewStateCommand extends ExcelUndoCommand {
	/**
	 * Transient; readState sets it again from its argument.
	 */
	transient at _workbook;
	StateCommand _viewState;
	boolean _restoreOnUndo;

	public SaveViewStateCommand () {
		super();
	};

	public void setViewState (at workbook, StateCommand viewState,
			boolean restoreOnUndo) {
		_workbook = workbook;
		_viewState = viewState;
		_restoreOnUndo = restoreOnUndo;
	}

	@Override
	public int getTypeId () {
		return 8;
	}

	@Override
	public void readState (ExcelViewer excelViewer, at workbook,
			RandomAccessFile inputStream) {
		try {
			_workbook = workbook;
			_restoreOnUndo = inputStream.readBoolean();
			_viewState = CommandFactory.create (inputStream.readInt());
			_viewState.readState (excelViewer, workbook, inputStream);
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void writeState (RandomAccessFile outputStream) {
		try {
			outputStream.writeBoolean (_restoreOnUndo);
			outputStream.writeInt (_viewState.getTypeId());
			_viewState.writeState (outputStream);
		} catch (Throwable throwable) {
			throw sneakyThrow (throwable);
		}
	}

	@Override
	public void clear () {
		_workbook = null;
		_viewState = null;
	}

	@Override
	public void redo () {
		if (!_restoreOnUndo) {
			_workbook.ai (_viewState);
		}
	}

	@Override
	public void undo () {
		if (_restoreOnUndo) {
			_workbook.ai (_viewState);
		}
	}

	// Rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow (Throwable thrown) throws T {
		throw (T) thrown;
	}
}
