/*
 * Bundles the undo records captured for one document edit: one for the text tree, four for the
 * span, paragraph, section and table trees, and three range-tree records for comments, bookmarks
 * and fields. Any record may be null and is then skipped. undo and redo apply the records in the
 * same fixed order (spans, paragraphs, sections, tables, text, then comments, bookmarks, fields),
 * passing each one its matching structure from the document. clear releases and nulls every
 * record.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;

public class TextDocumentUndoCommand extends UndoCommand
{

  private static final long serialVersionUID = 2307880521353723730L;
  TextDocument                                                     _textDocument;
  UndoCommand                                                      _textTreeUndoCommand;
  RangesTree.RangeDeleteUndoCommand<ElementProperties>             _bookmarksTreeUndoCommand;
  RangesTree.RangeDeleteUndoCommand<ElementProperties>             _commentsTreeUndoCommand;
  RangesTree.RangeDeleteUndoCommand<ElementProperties>             _fieldsTreeUndoCommand;

  DeleteSpansCommand                                               _spanTreeUndoCommand;
  DeleteParagraphsCommand                                          _paragraphsTreeUndoCommand;
  DeleteTablesUndoCommand                                          _tableTreeUndoCommand;
  DeleteSectionsUndoCommand                                        _sectionTreeUndoCommand;

  /**
   * All records start null, so undo and redo do nothing until the records are assigned.
   */
  TextDocumentUndoCommand(TextDocument textDocument)
  {
    this._textDocument = textDocument;
  }

  @Override
  public void clear()
  {
    if (this._spanTreeUndoCommand != null)
    {
      this._spanTreeUndoCommand.clear();
      this._spanTreeUndoCommand = null;
    }

    if (this._paragraphsTreeUndoCommand != null)
    {
      this._paragraphsTreeUndoCommand.clear();
      this._paragraphsTreeUndoCommand = null;
    }

    if (this._sectionTreeUndoCommand != null)
    {
      this._sectionTreeUndoCommand.clear();
      this._sectionTreeUndoCommand = null;
    }

    if (this._textTreeUndoCommand != null)
    {
      this._textTreeUndoCommand.clear();
      this._textTreeUndoCommand = null;
    }

    if (this._tableTreeUndoCommand != null)
    {
      this._tableTreeUndoCommand.clear();
      this._tableTreeUndoCommand = null;
    }

    if (this._commentsTreeUndoCommand != null)
    {
      this._commentsTreeUndoCommand.clear();
      this._commentsTreeUndoCommand = null;
    }

    if (this._bookmarksTreeUndoCommand != null)
    {
      this._bookmarksTreeUndoCommand.clear();
      this._bookmarksTreeUndoCommand = null;
    }

    if (this._fieldsTreeUndoCommand != null)
    {
      this._fieldsTreeUndoCommand.clear();
      this._fieldsTreeUndoCommand = null;
    }
  }

  @Override
  public void undo()
  {
    TextDocument textDocument = this._textDocument;
    // The tree records restore deleted items into the document's trees, which are passed in on
    // each call.
    if (this._spanTreeUndoCommand != null)
    {
      this._spanTreeUndoCommand.undoDelete(textDocument._spansTree);
    }
    if (this._paragraphsTreeUndoCommand != null)
    {
      this._paragraphsTreeUndoCommand.undoDelete(textDocument._paragraphsTree);
    }
    if (this._sectionTreeUndoCommand != null)
    {
      this._sectionTreeUndoCommand.undoDelete(textDocument._sectionsTree);
    }
    if (this._tableTreeUndoCommand != null)
    {
      this._tableTreeUndoCommand.undoDelete(textDocument._tablesTree);
    }
    if (this._textTreeUndoCommand != null)
    {
      // The text record is a plain UndoCommand and undoes itself without being given a target
      // tree.
      this._textTreeUndoCommand.undo();
    }
    if (this._commentsTreeUndoCommand != null)
    {
      // Range records restore their deleted ranges into the matching document range tree through
      // restoreDeleted.
      this._commentsTreeUndoCommand.restoreDeleted(textDocument._comments);
    }
    if (this._bookmarksTreeUndoCommand != null)
    {
      this._bookmarksTreeUndoCommand.restoreDeleted(textDocument._bookmarks);
    }
    if (this._fieldsTreeUndoCommand != null)
    {
      this._fieldsTreeUndoCommand.restoreDeleted(textDocument._fields);
    }
  }

  @Override
  public void redo()
  {
    // Uses the same order as undo, calling the redo variant of each record.
    TextDocument textDocument = this._textDocument;
    if (this._spanTreeUndoCommand != null)
    {
      this._spanTreeUndoCommand.redoDelete(textDocument._spansTree);
    }
    if (this._paragraphsTreeUndoCommand != null)
    {
      this._paragraphsTreeUndoCommand.redoDelete(textDocument._paragraphsTree);
    }
    if (this._sectionTreeUndoCommand != null)
    {
      this._sectionTreeUndoCommand.redoDelete(textDocument._sectionsTree);
    }
    if (this._tableTreeUndoCommand != null)
    {
      this._tableTreeUndoCommand.redoDelete(textDocument._tablesTree);
    }
    if (this._textTreeUndoCommand != null)
    {
      this._textTreeUndoCommand.redo();
    }
    if (this._commentsTreeUndoCommand != null)
    {
      this._commentsTreeUndoCommand.reapplyDeletion(textDocument._comments);
    }
    if (this._bookmarksTreeUndoCommand != null)
    {
      this._bookmarksTreeUndoCommand.reapplyDeletion(textDocument._bookmarks);
    }
    if (this._fieldsTreeUndoCommand != null)
    {
      this._fieldsTreeUndoCommand.reapplyDeletion(textDocument._fields);
    }
  }
}
