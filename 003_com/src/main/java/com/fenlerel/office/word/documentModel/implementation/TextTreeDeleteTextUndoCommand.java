/*
 * Undo record for a deletion from TextTree. It keeps the deleted range and the pieces that
 * overlapped it, starting at _replaceStartPos. Undo puts those pieces back through replacePieces,
 * and redo deletes the range again.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

import java.util.Vector;

public class TextTreeDeleteTextUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = 3578266044571309743L;

    int _startPos, _length;
    int _replaceStartPos = -1, _replaceEndPos;

    Vector<TextPiece> _pieces;

    TextTree _tree;

    public TextTreeDeleteTextUndoCommand(TextTree tree, int startPos, int length)
    {
        super();

        _startPos = startPos;
        _length = length;

        _tree = tree;
        _pieces = new Vector<TextPiece> ();
    }

    /**
     * Prepends an earlier deletion that ended where this one began. Its pieces lying before this
     * command's first piece are added at the front, and the start moves back.
     */
    public void mergeCommand(TextTreeDeleteTextUndoCommand command)
    {
        _startPos   = command._startPos;
        _length += command._length;

        int off = 0, pos = command._replaceStartPos;

        while (pos < _replaceStartPos) {
            TextPiece piece = command._pieces.elementAt(off);
            _pieces.add(off, piece);

            pos += piece.getLength();
            off++;
        }
        assert (pos == _replaceStartPos);

        if (command._replaceStartPos < _replaceStartPos)
            _replaceStartPos    = command._replaceStartPos;
    }

    public void addPiece(TextPiece piece)
    {
        assert (_replaceStartPos != -1);

        _pieces.add(piece);
        _replaceEndPos += piece.getLength();
    }

    /*
     *  Check if the given range ends where this command's range starts,
     *  so the commands can be merged
     */
    public boolean precedesStart(int startPos, int length)
    {
        return startPos + length == _startPos;
    }

    @Override
    public void clear()
    {
        _tree = null;
    }

    public void initReplaceRange(int startPos)
    {
        _replaceStartPos = startPos;
        _replaceEndPos = startPos;
    }

    @Override
    public void undo()
    {
        // The saved pieces now span (end - start) - _length characters in the tree. For example,
        // pieces covering 60 characters with 25 deleted leave 35, which are replaced by the 60
        // saved characters.
        _tree.replacePieces(_replaceStartPos,
            _replaceEndPos - _replaceStartPos - _length,
            _length, _pieces);
    }

    @Override
    public void redo()
    {
        _tree.removeText(_startPos, _length);
    }

}
