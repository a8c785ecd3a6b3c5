/*
 * Records a range whose style changed. Undo and redo both only notify the document that paragraphs
 * from _position over _length changed, so the range is laid out again.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class ChangeStyleCommand extends UndoCommand
{
    private static final long serialVersionUID = 2516032940722442788L;

    private TextDocument _doc;

    private int _position;

    private int _length;

    protected ChangeStyleCommand(TextDocument doc, int position, int length)
    {
        _doc = doc;
        _position = position;
        _length = length;
    }

    @Override
    public void clear()
    {
        _doc = null;
    }

    @Override
    public void undo()
    {
        redo();
    }

    @Override
    public void redo()
    {
        _doc.notifyParagraphsChanged(_position, _length);
    }
}
