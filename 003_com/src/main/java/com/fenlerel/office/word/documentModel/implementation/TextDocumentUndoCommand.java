/*
 * Bundles the undo state of one edit across a TextDocument's spans, paragraphs, sections, tables,
 * text, comments, bookmarks and fields, with one sub-command per structure. undo puts each
 * recorded part back into the matching structure of the shared document, redo removes or deletes
 * it again, and clear releases them all. Any part left null is skipped by all three methods, so
 * only the structures that were recorded take part.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class TextDocumentUndoCommand extends UndoCommand
{
	private static final long serialVersionUID = 2307880521353723730L;
	
	/**
	 * The document whose trees undo and redo act on; it is set once in the constructor and never
	 * changed here.
	 */
	TextDocument _textDocument;
	
	//spans tree
	DeleteSpansCommand _spanTreeUndoCommand;
	
	//paragraphs tree
	DeleteParagraphsCommand _paragraphsTreeUndoCommand;
	
	//sections tree
	DeleteSectionsUndoCommand _sectionTreeUndoCommand;
	
	//text tree
	UndoCommand _textTreeUndoCommand;	
	
	//table tree
	DeleteTablesUndoCommand _tableTreeUndoCommand;
	
	//commentsTree
	RangesTree.RangeDeleteUndoCommand<ElementProperties> _commentsTreeUndoCommand;
	
	//bookmarksTree
	RangesTree.RangeDeleteUndoCommand<ElementProperties> _bookmarksTreeUndoCommand;
	
	//fieldsTree
	RangesTree.RangeDeleteUndoCommand<ElementProperties> _fieldsTreeUndoCommand;
	
	TextDocumentUndoCommand(TextDocument textDocument)
	{
		_textDocument = textDocument;
	}
	
	@Override
	public void clear()
	{
		// Each part is cleared and then dropped, so a later undo or redo does nothing for it and a
		// second clear finds nothing to do.
		if(_spanTreeUndoCommand != null)
		{
			_spanTreeUndoCommand.clear();
			_spanTreeUndoCommand = null;
		}
		if(_paragraphsTreeUndoCommand != null)
		{
			_paragraphsTreeUndoCommand.clear();
			_paragraphsTreeUndoCommand = null;
		}
		if(_sectionTreeUndoCommand != null)
		{
			_sectionTreeUndoCommand.clear();
			_sectionTreeUndoCommand = null;
		}
		if(_textTreeUndoCommand != null)
		{
			_textTreeUndoCommand.clear();
			_textTreeUndoCommand = null;
		}
		if(_tableTreeUndoCommand != null)
		{
			_tableTreeUndoCommand.clear();
			_tableTreeUndoCommand = null;
		}
		if(_commentsTreeUndoCommand != null)
		{
			_commentsTreeUndoCommand.clear();
			_commentsTreeUndoCommand = null;
		}
		if(_bookmarksTreeUndoCommand != null)
		{
			_bookmarksTreeUndoCommand.clear();
			_bookmarksTreeUndoCommand = null;
		}
		if(_fieldsTreeUndoCommand != null)
		{
			_fieldsTreeUndoCommand.clear();
			_fieldsTreeUndoCommand = null;
		}
	}
	
	@Override
	public void undo()
	{
		TextDocument textDocument = _textDocument;
		
		// Parts are replayed in a fixed order: spans, paragraphs, sections and tables are restored
		// first, then the text tree's own undo runs, and only then are the comment, bookmark and
		// field ranges restored.
		if(_spanTreeUndoCommand != null)
			_spanTreeUndoCommand.restoreToTree(textDocument._spansTree);

		if(_paragraphsTreeUndoCommand != null)
			_paragraphsTreeUndoCommand.restoreToTree(textDocument._paragraphsTree);

		if(_sectionTreeUndoCommand != null)
			_sectionTreeUndoCommand.restoreToTree(textDocument._sectionsTree);

		if(_tableTreeUndoCommand != null)
			_tableTreeUndoCommand.restoreToTree(textDocument._tablesTree);
		
		if(_textTreeUndoCommand != null)
			_textTreeUndoCommand.undo();
		
		if(_commentsTreeUndoCommand != null)
			_commentsTreeUndoCommand.restoreTo(textDocument._comments);
		
		if(_bookmarksTreeUndoCommand != null)
			_bookmarksTreeUndoCommand.restoreTo(textDocument._bookmarks);
		
		if(_fieldsTreeUndoCommand != null)
			_fieldsTreeUndoCommand.restoreTo(textDocument._fields);
	}
	
	@Override
	public void redo()
	{
		TextDocument textDocument = _textDocument;
		
		// Redo follows the same order as undo, not its reverse: the four structural trees lose
		// their entries first, then the text tree redoes, then the comment, bookmark and field
		// deletes are reapplied.
		if(_spanTreeUndoCommand != null)
			_spanTreeUndoCommand.removeFromTree(textDocument._spansTree);

		if(_paragraphsTreeUndoCommand != null)
			_paragraphsTreeUndoCommand.removeFromTree(textDocument._paragraphsTree);

		if(_sectionTreeUndoCommand != null)
			_sectionTreeUndoCommand.removeFromTree(textDocument._sectionsTree);

		if(_tableTreeUndoCommand != null)
			_tableTreeUndoCommand.removeFromTree(textDocument._tablesTree);
		
		if(_textTreeUndoCommand != null)
			_textTreeUndoCommand.redo();
		
		if(_commentsTreeUndoCommand != null)
			_commentsTreeUndoCommand.reapplyDelete(textDocument._comments);
		
		if(_bookmarksTreeUndoCommand != null)
			_bookmarksTreeUndoCommand.reapplyDelete(textDocument._bookmarks);
		
		if(_fieldsTreeUndoCommand != null)
			_fieldsTreeUndoCommand.reapplyDelete(textDocument._fields);
	}	
}
