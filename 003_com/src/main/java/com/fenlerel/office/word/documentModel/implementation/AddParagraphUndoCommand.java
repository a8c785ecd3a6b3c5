/*
 * Undoable insertion of one entry into the document's paragraph tree. Undo clears the holder at
 * _position and redo inserts _properties there; each then notifies the document of the paragraph
 * range that changed. No constructor is shown and the fields are package-private, so they must be
 * set before undo or redo runs; clear drops the references.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class AddParagraphUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = -7110967096917100725L;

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
        _textDocument._paragraphsTree.clearRange(_position, _position + 1);

        // The notified range starts at prevOf(_position)+1 and ends at startOf(_position)+1. For
        // example, prevOf 10 and startOf 24 give start 11 and length 14.
        int startFrom = _textDocument._paragraphsTree.prevOf(_position) + 1;
        int startTo = _textDocument._paragraphsTree.startOf(_position) + 1;

        _textDocument.notifyParagraphsChanged(startFrom, startTo - startFrom);
    }

    @Override
    public void redo()
    {
        // The range is computed before the insert, from the tree as it stands without the restored
        // entry.
        int startFrom = _textDocument._paragraphsTree.prevOf(_position) + 1;
        int startTo = _textDocument._paragraphsTree.startOf(_position) + 1;
        _textDocument._paragraphsTree.insert(_properties, _position);

        _textDocument.notifyParagraphsChanged(startFrom, startTo - startFrom);
    }

}
