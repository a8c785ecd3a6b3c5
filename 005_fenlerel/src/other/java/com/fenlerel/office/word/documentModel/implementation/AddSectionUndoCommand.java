/*
 * Same insert-and-remove scheme as the paragraph command but on the sections tree; the change is
 * still reported through notifyParagraphsChanged using the section run bounds around the position.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class AddSectionUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = 1803267873565952904L;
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
		int length = _textDocument._sectionsTree.getPreviousRunStart(_position) + 1;
		int nextPos = _textDocument._sectionsTree.getRunStart(_position) + 1;
		_textDocument._sectionsTree.insertAt(_properties, _position);
		
		_textDocument.notifyParagraphsChanged(length, nextPos - length);
	}

	@Override
	public void undo() {
		// The bounds are taken after removal, so they describe the tree without the removed
		// holder.
		_textDocument._sectionsTree.removeSpan(_position, _position + 1);
		
		int length = _textDocument._sectionsTree.getPreviousRunStart(_position) + 1;
		int nextPos = _textDocument._sectionsTree.getRunStart(_position) + 1;
		_textDocument.notifyParagraphsChanged(length, nextPos - length);
	}
}
