/*
 * Records one text insertion and keeps the document's paragraph, section, span and table trees and
 * its comments, bookmarks and fields in step with it. insertText() inserts the characters into the
 * underlying text, keeps that text's own undo command, and shifts every tree by the inserted
 * length. redo() replays the text command and the shifts. undo() reverts the text, calls
 * insertSpan over the same ranges, and reports the removal to comments, bookmarks and fields.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class InsertTextUndoCommand extends UndoCommand {

	TextDocument _textDocument;
	int _position;
	int _length;
	boolean _expandLeftSpan;
	UndoCommand _textTreeUndoCommand;
	
	private static final long serialVersionUID = -2682947544218273528L;
	
	/**
	 * Must be called before redo() or undo(), because it sets the document and the text undo
	 * command.
	 */
	public void insertText(int position, CharSequence characters, boolean expandLeftSpan, TextDocument text) {
		_textDocument = text;
		_textTreeUndoCommand = text._text.insertText(position, characters, null);
		this._position = position;
		this._length = characters.length();
		this._expandLeftSpan = expandLeftSpan;
		
		updateTreesForInsert ();
	}

	@Override
	public void clear() {
		_textDocument = null;
		_textTreeUndoCommand = null;
	}

	@Override
	public void redo() {
		_textTreeUndoCommand.redo();
		updateTreesForInsert ();
	}

	@Override
	public void undo() {
		_textTreeUndoCommand.undo();
		int i = _position;
		int l = _length;
		TextDocument t = _textDocument;
		
		t._paragraphsTree.insertSpan(i, i + l);
		t._sectionsTree.insertSpan(i, i + l);
		// The same choice of span index as in updateTreesForInsert, so undo reverses the same
		// range that was shifted.
		if (this._expandLeftSpan && i > 0)
		{
			t._spansTree.insertSpan(i - 1, i + l - 1);
		}
		else
		{
			t._spansTree.insertSpan(i, i + l);
		}
		t._tablesTree.insertSpan(i + 1, i + l + 1);
		
		t._comments.onTextRemoved(i, l);
		t._bookmarks.onTextRemoved(i, l);
		t._fields.onTextRemoved(i, l);
		
		_textDocument.notifySpansChanged(_position, _length);
	}
	
	private void updateTreesForInsert()
	{
		int i = _position;
		int l = _length;
		TextDocument t = _textDocument;
		
		t._paragraphsTree.shiftAt(i, l);
		t._sectionsTree.shiftAt(i, l);
		// With _expandLeftSpan set and a position above 0, the spans tree is shifted from one
		// index earlier. At position 0 there is no earlier index, so the plain shift is used.
		if (this._expandLeftSpan && i > 0)
		{
			t._spansTree.shiftAt(i - 1, l);
		}
		else
		{
			t._spansTree.shiftAt(i, l);
		}
		// The tables tree is shifted from position + 1, one index later than the paragraphs and
		// sections trees, which matches how its entries are placed.
		t._tablesTree.shiftAt(i + 1, l);
		
		t._comments.onTextInserted(i, l);
		t._bookmarks.onTextInserted(i, l);
		t._fields.onTextInserted(i, l);
		t.notifySpansInserted(_position, _length);
	}

}
