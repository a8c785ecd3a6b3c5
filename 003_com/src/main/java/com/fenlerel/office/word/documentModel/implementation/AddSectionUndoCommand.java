/*
 * Undoable insertion of one entry into the document's section tree. Undo clears the holder at
 * _position and redo inserts _properties there. Both then report the change through
 * notifyParagraphsChanged, the same call the paragraph command uses. The package-private fields
 * must be set before undo or redo runs.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class AddSectionUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = 1803267873565952904L;

    TextDocument _textDocument;

    int _position;

    PropertiesHolder _properties;

    @Override
    public void clear()
    {
        this._textDocument = null;
        this._properties = null;
    }

    @Override
    public void undo()
    {
        _textDocument._sectionsTree.clearRange(_position, _position + 1);

        // Start and length come from prevOf(_position)+1 and startOf(_position)+1 in the section
        // tree. For example, 4 and 15 give start 5 and length 11.
        int startFrom = _textDocument._sectionsTree.prevOf(_position) + 1;
        int startTo = _textDocument._sectionsTree.startOf(_position) + 1;

        _textDocument.notifyParagraphsChanged(startFrom, startTo - startFrom);
    }

    @Override
    public void redo()
    {
        // Measured before the insert, the same as the range undo measures after clearing.
        int startFrom = _textDocument._sectionsTree.prevOf(_position) + 1;
        int startTo = _textDocument._sectionsTree.startOf(_position) + 1;
        _textDocument._sectionsTree.insert(_properties, _position);

        _textDocument.notifyParagraphsChanged(startFrom, startTo - startFrom);
    }

}
