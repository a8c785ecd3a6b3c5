/*
 * Repeats and reverses a text deletion over the document's span, paragraph, section and table
 * trees. The base redo and undo handle each tree that has its own subcommand. The other trees are
 * changed here directly, and listeners are told which spans and paragraphs changed.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

/**
 *  Delete information metadata
 *
 */
public class DeleteTextUndoCommand extends TextDocumentUndoCommand
{
	private static final long serialVersionUID = -3257431045769695219L;
	int _start, _length;
	
	DeleteTextUndoCommand(TextDocument textDocument, int start, int length)
	{
		super(textDocument);
		_start = start;
		_length = length;
	}

    @Override
    public void redo()
    {
    	int end = _start+_length;
    	TextDocument text = _textDocument;
    	// The section count is read before super.redo runs the subcommands, so it sees the
    	// sections tree before they change it. For sections found in 10..20, with the section span
    	// at 4, paragraphs from 4 with length 16 are notified.
    	if (_sectionTreeUndoCommand != null)
    	{//notify paragraphs affected by a section break in the deleted range
    		if (text._sectionsTree.countRange(_start, end) > 0)
    		{
    			int paragraphStart = text.getSpanPosition(_start, ElementPropertiesType.sectionProperties);
    			text.notifyParagraphsChanged(paragraphStart, end - paragraphStart);
    		}
    	}
    	
    	super.redo();
    	
    	//if not done by subcommands
    	if(_spanTreeUndoCommand == null)
    		text._spansTree.insertSpan(_start, end);
    	if(_paragraphsTreeUndoCommand == null)
    		text._paragraphsTree.insertSpan(_start, end);
    	if(_sectionTreeUndoCommand == null)
    	{
    		if (text._sectionsTree.countRange(_start, end) > 0)
    		{
    			int paragraphStart = text.getSpanPosition(_start, ElementPropertiesType.sectionProperties);
    			text.notifyParagraphsChanged(paragraphStart, end - paragraphStart);
    		}
    		text._sectionsTree.insertSpan(_start, end);
    	}
    	if(_tableTreeUndoCommand == null)
    	{
    		IElementsTree<TablePropertiesHolder> tablesTree = text._tablesTree;
    		// The tables tree is handled one position later than the other trees, at start + 1,
    		// and undo shifts it at the same offset.
    		tablesTree.insertSpan(_start + 1, end + 1);
    	}
    	
    	text.notifySpansChanged(_start, _length);
    	
    	if (_paragraphsTreeUndoCommand != null)
    	{
    		// Notifies from start up to and including the run start that the paragraphs tree
    		// reports for start.
    		text.notifyParagraphsChanged(_start, text._paragraphsTree.getRunStart(_start) - _start + 1);
    	}
    }
    
    @Override
    public void undo()
    {
    	super.undo();
    	TextDocument text = _textDocument;
    	//if not done by subcommands
    	if(_spanTreeUndoCommand == null)
    		text._spansTree.shiftAt(_start, _length);
    	if(_paragraphsTreeUndoCommand == null)
    		text._paragraphsTree.shiftAt(_start, _length);
    	if(_sectionTreeUndoCommand == null)
    		text._sectionsTree.shiftAt(_start, _length);
    	if(_tableTreeUndoCommand == null)
    		text._tablesTree.shiftAt(_start + 1, _length);

    	text.notifySpansInserted(_start, _length);
    	
        if (_paragraphsTreeUndoCommand != null)
        {
        	int end = _start + _length;
        	text.notifyParagraphsChanged(end, text._paragraphsTree.getRunStart(end) - end + 1);
        }
    }

}
