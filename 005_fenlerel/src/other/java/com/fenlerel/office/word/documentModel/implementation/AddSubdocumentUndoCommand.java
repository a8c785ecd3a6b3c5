/*
 * Redo appends a text info entry to the indexed document's list; undo drops the last entry, so
 * undos must run in reverse order of the redos.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class AddSubdocumentUndoCommand extends UndoCommand {

	private static final long serialVersionUID = 1L;
	
	IndexedTextDocument _document;
	IndexedTextDocument.TextInfo _textInfo;
	
	@Override
	public void clear() {
		_document = null;
		_textInfo = null;
	}

	@Override
	public void redo() {
		_document._textInfos.add(_textInfo);
	}

	@Override
	public void undo() {
		assert _textInfo == _document._textInfos.get( _document._textInfos.size() - 1 );
		_document._textInfos.remove( _document._textInfos.size() - 1 );
	}

}
