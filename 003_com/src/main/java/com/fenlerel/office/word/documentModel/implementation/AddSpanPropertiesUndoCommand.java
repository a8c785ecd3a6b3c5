/*
 * Applies a set of span properties to a character range as a new version on the span tree's
 * holders. The constructor lowers from and to by one to get boundary positions and records the
 * document version. apply must be called once: it builds split holders where the range's edges
 * fall inside spans, calls redo to insert them, then adds the version to each holder in the range.
 * undo and redo only remove or reinsert the split holders; the added versions stay until clear
 * removes them.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

import java.util.ArrayList;

public class AddSpanPropertiesUndoCommand extends UndoCommand
{
    private static final long serialVersionUID = -1791784700080742715L;

    private int _startPos;

    int _endPos;

    private TextDocument _textDocument;

    private ElementProperties _spanProps;
    
    private int _documentVersion;
    
    private ArrayList<PropertiesHolder> _clearHolders = new ArrayList<PropertiesHolder>();
    
    private PropertiesHolder _startAdded;
    
    private PropertiesHolder _endAdded;

    public AddSpanPropertiesUndoCommand(TextDocument doc, int from, int to, ElementProperties spanProps)
    {
        _textDocument = doc;
        // Because of the shift, from 0 gives -1, and apply then skips the start split.
        _startPos = from - 1;
        _endPos = to - 1;
        _spanProps = spanProps;
        _documentVersion = _textDocument.getDocumentVersion();
    }

    public void apply()
    {
        IElementsTree<PropertiesHolder> goTree = _textDocument.getSpansTree();
        
        if (_startPos >= 0)
        {
            int startOf = goTree.startOf(_startPos);
            // _startPos is inside a span, so that span is split there. The new holder carries a
            // copy of its current properties at the current version.
            if (_startPos != startOf)
            {
                PropertiesHolder startAdded = new PropertiesHolder(goTree.get(startOf).copy(), _documentVersion);
                _startAdded = startAdded;
            }
        }

        int endOf = goTree.startOf(_endPos);
        if (_endPos != endOf)
        {
            // The end split keeps the old properties one version lower and gets spanProps at
            // _documentVersion. For example, at version 7 it holds the copy as 6 and spanProps as
            // 7.
            PropertiesHolder endAdded = new PropertiesHolder(goTree.get(endOf).copy(), _documentVersion - 1);
            endAdded.addVersion(_spanProps, _documentVersion);
            _endAdded = endAdded;
        }
        
        redo();
        
        // Holders from _startPos+1 through _endPos get the new version. The loop stops at _endPos
        // when an end split already carries it. Each holder touched is kept so clear can remove
        // the version.
        ElementsTreeIterator<PropertiesHolder> iter = goTree.listIterator(_startPos + 1); 
            
        while (iter.hasNext())
        {
            if (iter.nextPosition() > _endPos)
                break;
            
            if (_endAdded != null && iter.nextPosition() == _endPos)
                break;
            
            PropertiesHolder holder = iter.next();
            holder.addVersion(_spanProps, _documentVersion);
            
            _clearHolders.add(holder);
        }
    }

    @Override
    public void clear()
    {
        for (PropertiesHolder holder : _clearHolders)
        {
            // Drops the version this command added from each holder apply touched.
            holder.clear(_documentVersion);
        }
        _clearHolders.clear();
        
        _textDocument = null;
        _spanProps = null;
        
        _startAdded = null;
        _endAdded = null;
    }

    @Override
    public void undo()
    {
        IElementsTree<PropertiesHolder> goTree = _textDocument.getSpansTree();

        if (_startAdded != null)
        {
            int startOf = goTree.startOf(_startPos);
            // With assertions off, the if still keeps undo from clearing a boundary that is not
            // the split holder.
            assert startOf == _startPos;
            if (startOf == _startPos)
            {
                goTree.clearRange(startOf, startOf + 1);
            }
        }
        if (_endAdded != null)
        {
            int startOf = goTree.startOf(_endPos);
            assert startOf == _endPos;
            if (startOf == _endPos)
            {
                goTree.clearRange(startOf, startOf + 1);
            }
        }

        // The range covers from through to-1. For example, from 5 and to 9 give _startPos 4 and
        // _endPos 8, so start 5 and length 4.
        _textDocument.notifyParagraphsChanged(_startPos + 1, _endPos - _startPos);
    }

    @Override
    public void redo()
    {
        IElementsTree<PropertiesHolder> goTree = _textDocument.getSpansTree();

        if (_startAdded != null)
        {
            assert goTree.startOf(_startPos) != _startPos;
            goTree.insert(_startAdded, _startPos);
        }
        if (_endAdded != null)
        {
            assert goTree.startOf(_endPos) != _endPos;
            goTree.insert(_endAdded, _endPos);
        }

        _textDocument.notifyParagraphsChanged(_startPos + 1, _endPos - _startPos);
    }
}
