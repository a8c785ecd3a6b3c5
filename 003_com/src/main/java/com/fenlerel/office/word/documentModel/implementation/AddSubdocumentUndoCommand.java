/*
 * Undoable append to the indexed document's text info list. Redo appends _textInfo and undo
 * removes the last entry. Undo assumes nothing was appended after this entry.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;

public class AddSubdocumentUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = 1L;

    IndexedTextDocument _document;

    IndexedTextDocument.TextInfo _textInfo;

    @Override
    public void clear()
    {
        _document = null;
        _textInfo = null;
    }

    @Override
    public void undo()
    {
        assert (_textInfo == _document._textInfos.get(_document._textInfos.size() - 1));

        _document._textInfos.remove(_document._textInfos.size() - 1);
    }

    @Override
    public void redo()
    {
        _document._textInfos.add(_textInfo);
    }
}
