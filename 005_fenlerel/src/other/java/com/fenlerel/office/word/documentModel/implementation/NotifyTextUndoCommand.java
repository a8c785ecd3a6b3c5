/*
 * Undo step that only reports the paragraph range given by start and length as changed, through
 * notifyParagraphsChanged, and does the same on redo and on undo.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class NotifyTextUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = -7234945945641795850L;
	protected TextDocument _mainTextDocument;
	protected int _lenght;
	protected int _start;

	public NotifyTextUndoCommand(TextDocument tdoc, int start, int length)
	{
		_mainTextDocument = tdoc;
		_start = start;
		_lenght = length;
	}

	@Override
	public void redo()
	{
		// clear() sets the document to null, which makes later redo and undo calls do nothing.
		if (_mainTextDocument != null)
		{
			_mainTextDocument.notifyParagraphsChanged(_start, _lenght);
		}
	}

	@Override
	public void undo()
	{
		if (_mainTextDocument != null)
		{
			_mainTextDocument.notifyParagraphsChanged(_start, _lenght);
		}
	}

	@Override
	public void clear()
	{
		_mainTextDocument = null;
	}
}
