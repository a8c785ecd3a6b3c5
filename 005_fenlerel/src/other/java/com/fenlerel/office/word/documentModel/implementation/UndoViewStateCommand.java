/*
 * Undo entry that restores a saved view state: undo hands _viewState to the document's listener,
 * or does nothing when there is none, and redo changes nothing.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.ViewStateHolder;

import java.io.Serializable;

public class UndoViewStateCommand extends UndoCommand
{
	@Override
	public void clear()
	{
		_textDocument = null;
		_viewState = null;
	}
	@Override
	public void redo()
	{
		// Do Nothing
	}
	@Override
	public void undo()
	{
		ViewStateHolder listener = _textDocument.getListener();
		if(listener != null)
			listener.restoreViewState(_viewState);
	}
	private static final long serialVersionUID = 7196804472362405458L;
	DocumentModelCore _textDocument;
	Serializable _viewState;
}
