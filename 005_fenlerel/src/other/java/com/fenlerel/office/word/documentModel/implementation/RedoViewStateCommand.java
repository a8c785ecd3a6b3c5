/*
 * Undo entry that restores a saved view state through the document's listener on redo. Undo does
 * nothing. The fields are package-visible and filled in directly, and clear drops both references.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.ViewStateHolder;

import java.io.Serializable;

public class RedoViewStateCommand extends UndoCommand
{
    private static final long serialVersionUID = -876429593392101107L;

    DocumentModelCore _textDocument;
    Serializable _viewState;

    @Override
    public void clear()
    {
        _textDocument = null;
        _viewState = null;
    }

    @Override
    public void redo()
    {
        // When no listener is attached, the saved state is simply not applied.
        ViewStateHolder viewStateHolder = _textDocument.getListener();
        if (viewStateHolder != null) {
            viewStateHolder.restoreViewState(_viewState);
        }
    }

    @Override
    public void undo()
    {
    }
}
