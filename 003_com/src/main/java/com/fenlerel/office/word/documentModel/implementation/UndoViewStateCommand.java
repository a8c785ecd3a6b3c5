package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.TextLayout;

import java.io.Serializable;

/**
 * Undo restores a saved view state through the document's text layout when there is one; redo does
 * nothing.
 */
public class UndoViewStateCommand extends UndoCommand
{
    private static final long serialVersionUID = 7196804472362405458L;

    ElementRangeSink _textDocument;
    Serializable _viewState;

    @Override
    public void clear()
    {
        // Both references are dropped.
        _textDocument = null;
        _viewState = null;
    }

    @Override
    public void undo()
    {
        TextLayout layout = _textDocument.getTextListener();

        // Without a layout there is no view state to restore.
        if (layout != null)
            layout.restoreViewState(_viewState);
    }

    @Override
    public void redo()
    {
    }

}
