/*
 * Applies a set of span properties to a character range by recording them as a new document
 * version on each span holder in the range. apply must be called once after construction: it
 * splits the span runs at both ends of the range with copied holders, then tags every holder
 * between them. redo and undo only insert or remove those split holders; the version tags stay on
 * the holders until clear passes the version to each of them.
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
	private TextDocument _textDocument;
	private int _startPos;
    int _endPos;
    private int _documentVersion;
    private ElementProperties _spanProps;
    private PropertiesHolder _startAdded;
    private PropertiesHolder _endAdded;

    private ArrayList<PropertiesHolder> _clearHolders;

    public AddSpanPropertiesUndoCommand(TextDocument textDocument, int startPos, int endPos, ElementProperties spanProperties)
    {
        _clearHolders = new ArrayList<PropertiesHolder>();
        _textDocument = textDocument;
        // Positions are stored one lower than given: 10 and 20 become 9 and 19, and notifications
        // add 1 back, giving notifyParagraphsChanged(10, 10).
        _startPos = startPos - 1;
        _endPos = endPos - 1;
        _spanProps = spanProperties;
        _documentVersion = _textDocument.getDocumentVersion();
    }
    
    public void apply()
    {
    	IElementsTree<PropertiesHolder> tree = _textDocument.getSpansTree();
    	// A start of 0 is stored as -1, so no split is made before the range.
    	if(_startPos >= 0)
    	{
    		int prevRunStart = tree.getRunStart(_startPos);
    		if(_startPos != prevRunStart)
    		{
    			// Only when the position falls inside a run: after redo inserts this copy of the
    			// containing run's holder, a run begins exactly at _startPos, as undo asserts.
    			_startAdded = new PropertiesHolder(tree.get(prevRunStart).copy(), _documentVersion);
    		}
    	}
    	
    	int prevRunStart = tree.getRunStart(_endPos);
		if(_endPos != prevRunStart)
		{
			// The end copy keeps the old properties at the previous version and gets the new span
			// properties at the current one; the loop below skips it so it is not tagged twice.
			_endAdded = new PropertiesHolder(tree.get(prevRunStart).copy(), _documentVersion - 1);
			_endAdded.addVersion(_spanProps, _documentVersion);
		}

    	// The split holders must be inserted before iterating, so the loop sees them as run
    	// boundaries.
    	redo();
    	ElementsTreeIterator<PropertiesHolder> iterator = tree.iteratorAt(_startPos + 1);
       
    	// Tags each holder from _startPos + 1 through _endPos and remembers it for clear.
    	while ( iterator.hasNext() && iterator.currentPosition() <= _endPos && (_endAdded == null || iterator.currentPosition() != _endPos) )
    	{
    	    PropertiesHolder next = iterator.next();
    	    next.addVersion(_spanProps, _documentVersion);
    		_clearHolders.add(next);
    	}
    }

    @Override
    public void clear()
    {
        for (PropertiesHolder holder : _clearHolders)
            holder.clear(_documentVersion);
        _clearHolders.clear();

        _textDocument = null;
        _spanProps = null;
        _startAdded = null;
        _endAdded = null;
    }

    @Override
    public void redo()
    {
        IElementsTree<PropertiesHolder> spansTree = _textDocument.getSpansTree();

        if( _startAdded != null)
        {
        	assert spansTree.getRunStart(_startPos) != _startPos;
        	spansTree.insertAt(_startAdded, _startPos);
        }
        if( _endAdded != null)
        {
        	assert spansTree.getRunStart(_endPos) != _endPos;
        	spansTree.insertAt(_endAdded, _endPos);
        }
        _textDocument.notifyParagraphsChanged(_startPos + 1, _endPos - _startPos);
    }

    @Override
    public void undo()
    {
    	IElementsTree<PropertiesHolder> spansTree = _textDocument.getSpansTree();

    	if (_startAdded != null)
    	{
    		int currentRunStart = spansTree.getRunStart(_startPos);
        	assert currentRunStart == _startPos;

        	// The split is removed only if a run still starts there; when assertions are off, a
        	// mismatch leaves the tree unchanged.
        	if (currentRunStart == _startPos)
        		spansTree.removeSpan(currentRunStart, currentRunStart + 1);
        }
    	
        if (_endAdded != null)
        {
        	int currentRunStart = spansTree.getRunStart(_endPos);
        	assert currentRunStart == _endPos;
        	if (currentRunStart == _endPos)
        		spansTree.removeSpan(currentRunStart, currentRunStart + 1);
        }

        _textDocument.notifyParagraphsChanged(_startPos + 1, _endPos - _startPos);
    }
}
