/*
 * An undo-stack entry that, on redo only, hands a saved view state to the document's text layout
 * if one is attached. Undo does nothing.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.TextLayout;

import java.io.Serializable;

public class RedoViewStateCommand extends UndoCommand{

	private static final long serialVersionUID = -876429593392101107L;
	
	ElementRangeSink _textDocument;
	Serializable _viewState;

	public void clear() 
	{
		_textDocument=null;
		_viewState=null;
	}

	public void undo()
	{
		//do nothing.....
	}
	
	public void redo()
	{
		// With no layout attached there is nothing to restore.
		TextLayout textListener=_textDocument.getTextListener();
		if(textListener!=null)
			textListener.setViewState(_viewState);
	}

}
