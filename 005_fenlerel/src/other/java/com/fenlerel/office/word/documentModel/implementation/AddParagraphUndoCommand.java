/*
 * Undo command that inserts a paragraph properties holder at one position of the paragraph tree
 * and removes it again, notifying the document of the surrounding range each time. Its
 * package-private fields have no constructor, so the creating code must set them before redo.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class AddParagraphUndoCommand extends UndoCommand
{
    /**
	 * Uniquely identifies a particular version of a Serializable class.
	 */
	private static final long serialVersionUID = -7110967096917100725L;
	PropertiesHolder _properties;
	int _position;
	TextDocument _textDocument;
	
	@Override
	public void clear() {
		_textDocument = null;
		_properties = null;
	}

	@Override
	public void redo() {
		// The range is measured before the insert: with a previous run start of 9 and a run start
		// of 19 it gives notifyParagraphsChanged(10, 10).
		int length = _textDocument._paragraphsTree.getPreviousRunStart(_position) + 1;
		int nextPos = _textDocument._paragraphsTree.getRunStart(_position) + 1;
		_textDocument._paragraphsTree.insertAt(_properties, _position);
		
		_textDocument.notifyParagraphsChanged(length, nextPos - length);
	}

	@Override
	public void undo() {
		_textDocument._paragraphsTree.removeSpan(_position, _position + 1);
		
		int length = _textDocument._paragraphsTree.getPreviousRunStart(_position) + 1;
		int nextPos = _textDocument._paragraphsTree.getRunStart(_position) + 1;
		_textDocument.notifyParagraphsChanged(length, nextPos - length);
	}
}
