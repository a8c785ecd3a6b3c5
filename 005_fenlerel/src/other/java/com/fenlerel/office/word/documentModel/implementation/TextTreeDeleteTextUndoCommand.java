/*
 * Undo record for a text deletion in a TextTree: redo deletes _length characters at _startPos
 * again, and undo hands the deleted pieces back to restoreText. Pieces are collected only after
 * beginReplace, and mergeFrom joins a deletion that ends where this one starts.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

import java.util.Vector;

public class TextTreeDeleteTextUndoCommand extends UndoCommand
{
	public TextTreeDeleteTextUndoCommand(TextTree tree,int startPos, int length)
	{
		_startPos = startPos;
		_length = length;
		_tree = tree;
		_pieces = new Vector<TextPiece>();
	}
	/**
	 * True when a deletion of length at startPos ends exactly at this one's start, for example 5 +
	 * 3 == 8.
	 */
	public boolean isAdjacentBefore(int startPos, int length)
	{
		return  (int)(startPos + length) == _startPos;
	}
	public void beginReplace(int startPos)
	{
		_replaceStartPos = startPos;
		_replaceEndPos = startPos;
	}
	public void addPiece(TextPiece textPiece)
	{
		assert(_replaceStartPos != -1);		
		_pieces.add(textPiece);
		_replaceEndPos += textPiece.getTextLength();
	}
	/**
	 * Takes over t's earlier start and adds its length, then puts t's pieces that lie before this
	 * replace start in front of this command's pieces.
	 */
	public void mergeFrom(TextTreeDeleteTextUndoCommand t)
	{
		_startPos = t._startPos;
		_length += t._length;
		int i = 0;
		int pos = t._replaceStartPos;
		TextPiece piece;
		
		for(; pos < _replaceStartPos;pos += piece.getTextLength())
		{
			piece = t._pieces.elementAt(i);
			_pieces.add(i,piece);
			i++;
		}
		assert(pos == _replaceStartPos);
		if(t._replaceStartPos < _replaceStartPos)
			_replaceStartPos = t._replaceStartPos;
	}
	@Override
	public void clear()
	{
		_tree = null;
	}
	@Override
	public void redo()
	{
		_tree.deleteText(_startPos, (int)_length);
	}
	@Override
	public void undo()
	{
		_tree.restoreText(_replaceStartPos,_replaceEndPos - _replaceStartPos - _length, 
			(int)_length, _pieces);
	}
	private static final long serialVersionUID = 3578266044571309743L;

	int _length;
	Vector<TextPiece> _pieces;
	TextTree _tree;
	int _replaceStartPos = -1;
	int _replaceEndPos; 
	int _startPos;
	
}
