/*
 * Undoable append of a new list definition to the document's element properties list. Redo appends
 * _listProps. Undo removes the list's last entry without looking for _listProps, so it expects
 * this entry to still be last.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class CreateListUndoCommand extends UndoCommand
{

    private static final long serialVersionUID = 6839803791282668557L;

    private TextDocument _txtDoc = null;

    private ElementProperties _listProps = null;

    public CreateListUndoCommand(TextDocument txtDoc, ElementProperties listProps)
    {
        // Both arguments must be non-null; the checks run only with assertions enabled.
        assert (txtDoc != null);
        assert (listProps != null);
        _txtDoc = txtDoc;
        _listProps = listProps;
    }

    @Override
    public void clear()
    {
        _txtDoc = null;
        _listProps = null;
    }

    @Override
    public void undo()
    {
        DocumentModelImpl manager = _txtDoc.getDocument();
        int size = manager.elementPropertiesList.size();
        manager.elementPropertiesList.remove(size - 1);
    }

    @Override
    public void redo()
    {
        DocumentModelImpl manager = _txtDoc.getDocument();
        manager.elementPropertiesList.add(_listProps);
    }
}
