/*
 * Undo record for text inserted into TextTree. Undo deletes the inserted range and keeps the
 * delete command it gets back; redo undoes that delete, which puts the saved pieces back.
 * Continued typing extends the range through continuesAt and extendLength.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class TextTreeInsertTextUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = -6268324483646209656L;

    int _startPos, _length;

    TextTreeDeleteTextUndoCommand _redoCommand;

    TextTree _tree;

    public TextTreeInsertTextUndoCommand(TextTree tree, int startPos, int length)
    {
        super();

        _startPos = startPos;
        _length = length;

        _tree = tree;
    }

    @Override
    public void clear()
    {
        // The delete command from the last undo is cleared too, since it belongs to this command.
        if (_redoCommand != null)
        {
            _redoCommand.clear();
        }
        _redoCommand = null;

        _tree = null;
    }

    public void extendLength(int length)
    {
        _length += length;
    }

    public boolean continuesAt(int startPos)
    {
        // True when startPos is just past the inserted range, where typing continues.
        return _startPos + _length == startPos;
    }

    @Override
    public void undo()
    {
        assert (_tree != null);

        _redoCommand = _tree.createDeleteCommand(_startPos, _length);
    }

    @Override
    public void redo()
    {
        assert (_redoCommand != null);

        _redoCommand.undo();
    }

}
