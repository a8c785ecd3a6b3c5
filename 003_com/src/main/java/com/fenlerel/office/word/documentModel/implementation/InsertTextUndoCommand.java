/*
 * Inserts text into a TextDocument as an undoable command and keeps the document's property trees
 * and range lists in step. insertText runs the insertion through the text tree's own undoable
 * call, keeps the returned command, records position, length and the span flag, and shifts every
 * tree and list by the length. undo() and redo() call that stored command first and then delete or
 * shift the same ranges, so insertText must run before either.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

public class InsertTextUndoCommand extends UndoCommand
{

	private static final long serialVersionUID = -2682947544218273528L;

	int _position;

	int _length;

	boolean _expandLeftSpan;

	TextDocument _textDocument;

	UndoCommand _textTreeUndoCommand;

	/**
	 * With the span flag set and position above zero, the span tree shifts from position - 1 so
	 * the span before the insertion grows over the new text; the tables tree always shifts from
	 * position + 1. For position 5, length 3 and the flag: spans from 4, tables from 6, the rest
	 * from 5.
	 */
	private void shiftTreesAfterInsert()
	{
		int position = _position;
		int length = _length;
		TextDocument impl = _textDocument;

		impl._paragraphsTree.shiftFrom(position, length);
		impl._sectionsTree.shiftFrom(position, length);

		if (_expandLeftSpan && position > 0)
		{
			impl._spansTree.shiftFrom(position - 1, length);
		}
		else
		{
			impl._spansTree.shiftFrom(position, length);
		}

		impl._tablesTree.shiftFrom(position + 1, length);

		impl._comments.insertSpace(position, length);
		impl._bookmarks.insertSpace(position, length);
		impl._fields.insertSpace(position, length);

		impl.notifyInsertRange(position, length);
	}

	public void insertText(int position, CharSequence text,
			boolean expandLeftSpan, TextDocument textDocument)
	{

		_textDocument = textDocument;
		_textTreeUndoCommand = textDocument._text.insertTextUndoable(position,
				text, null);

		int size = text.length();

		_position = position;
		_length = size;
		_expandLeftSpan = expandLeftSpan;

		shiftTreesAfterInsert();
	}

	@Override
	public void clear()
	{
		_textDocument = null;
		_textTreeUndoCommand = null;
	}

	@Override
	public void undo()
	{
		_textTreeUndoCommand.undo();

		int position = _position;
		int length = _length;
		TextDocument impl = _textDocument;
		int end = position + length;

		// Mirrors shiftTreesAfterInsert: for position 5, length 3 and the span flag, paragraphs
		// and sections lose 5 to 8, spans 4 to 7 and tables 6 to 9.
		impl._paragraphsTree.deleteRange(position, end);
		impl._sectionsTree.deleteRange(position, end);

		// For SpanList the first character is combined with
		// symbol before the start position to keep one span.
		if (_expandLeftSpan && position > 0)
		{
			impl._spansTree.deleteRange(position - 1, end - 1);
		}
		else
		{
			impl._spansTree.deleteRange(position, end);
		}

		IElementsTree<TablePropertiesHolder> ttTree = impl._tablesTree;
		ttTree.deleteRange(position + 1, end + 1);

		impl._comments.deleteSpace(position, length);
		impl._bookmarks.deleteSpace(position, length);
		impl._fields.deleteSpace(position, length);

		_textDocument.notifyDeleteParagraphs(_position, _length);
	}

	@Override
	public void redo()
	{
		_textTreeUndoCommand.redo();
		shiftTreesAfterInsert();
	}
}
