/*
 * Undo step that changes no data: undo() and redo() both repeat the same range-changed
 * notification for _start and _lenght so views refresh, and once clear() drops the document both
 * do nothing.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class NotifyTableResizeUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = 1L;

	protected TextDocument _mainTextDocument;

	protected int _start;

	protected int _lenght;

	public NotifyTableResizeUndoCommand(TextDocument mainTextDocument,
			int start, int lenght)
	{
		this._mainTextDocument = mainTextDocument;
		this._start = start;
		this._lenght = lenght;
	}

	@Override
	public void clear()
	{
		_mainTextDocument = null;
	}

	@Override
	public void undo()
	{
		if (_mainTextDocument != null)
		{
			_mainTextDocument.notifyRangeChanged(_start, _lenght);
		}
	}

	@Override
	public void redo()
	{
		if (_mainTextDocument != null)
		{
			_mainTextDocument.notifyRangeChanged(_start, _lenght);
		}
	}

}
