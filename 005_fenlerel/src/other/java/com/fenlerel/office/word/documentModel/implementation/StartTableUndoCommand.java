/*
 * Undo entry that marks the start of a table at a text position in the tables tree. Redo either
 * increments the begin level of an element that already starts exactly there or inserts a new
 * element one level deeper than the enclosing tables. Undo decrements that level and removes the
 * element's one-character span once it has no begin level left and no cell, row or table holder.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

public class StartTableUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = -5778202295360352858L;

    TextDocument _textDoc;
    int _position;
    
    public StartTableUndoCommand(TextDocument document, int position)
    {
        _textDoc = document;
        _position = position;
    }

    @Override
    public void clear()
    {
        _textDoc = null;
    }

    @Override
    public void redo()
    {
        IElementsTree<TablePropertiesHolder> tree = _textDoc.getTablesTree();
        // An element whose run starts at _position already exists, so one more table simply begins
        // on it.
        if (_position == tree.getRunStart(_position)) {
            TablePropertiesHolder el = tree.get(_position);
            el._beginElementLevel++;
        } else {
            TablePropertiesHolder el = new TablePropertiesHolder();
            // One deeper than the tables open before the position. A depth of 2 there gives a
            // begin level of 3.
            el._beginElementLevel = _textDoc.getTableStartBefore(_position) + 1;
            
            tree.insertAt(el, _position);
        }
    }

    @Override
    public void undo()
    {
        IElementsTree<TablePropertiesHolder> tree = _textDoc.getTablesTree();
        // Undo expects redo to have left an element starting exactly at _position.
        if (_position != tree.getRunStart(_position)) {
            assert false;
        } else {
            TablePropertiesHolder el = tree.get(_position);
            el._beginElementLevel--;
            
            // The element is removed only when nothing else is stored on it, so a position that
            // still carries row, cell or table properties keeps its element.
            if (el._beginElementLevel <= 0 
                    && el._cellPropertiesHolder == null
                    && el._rowPropertiesHolder == null
                    && el._tablePropertiesHolder == null)
            {
                tree.removeSpan(_position, _position + 1);
            }
        }
    }
}
