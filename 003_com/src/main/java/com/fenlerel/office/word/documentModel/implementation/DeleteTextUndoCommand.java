/*
 * Undoable deletion of _length characters at _start across the document's span, paragraph, section
 * and table trees. The delete record fields come from the superclass. Each tree whose record is
 * null is shifted open or range-deleted directly here, and trees with a record are not touched by
 * these lines. The table tree works one position higher, so its range is _start+1 to end+1.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;

public class DeleteTextUndoCommand extends TextDocumentUndoCommand
{

    private static final long serialVersionUID = -3257431045769695219L;

    int _start;

    int _length;

    DeleteTextUndoCommand(TextDocument doc, int start, int length)
    {
        super(doc);
        _start = start;
        _length = length;
    }

    @Override
    public void undo()
    {
        super.undo();
        TextDocument doc = _textDocument;

        // Undo reopens a gap of _length at _start in each tree that has no record.
        if (_spanTreeUndoCommand == null)
            doc._spansTree.shiftFrom(_start, _length);

        if (_paragraphsTreeUndoCommand == null)
            doc._paragraphsTree.shiftFrom(_start, _length);

        if (_sectionTreeUndoCommand == null)
            doc._sectionsTree.shiftFrom(_start, _length);

        if (_tableTreeUndoCommand == null)
            doc._tablesTree.shiftFrom(_start + 1, _length);

        // The insert is reported only after every tree has its range back.
        doc.notifyInsertRange(_start, _length);

        // When paragraphs were restored, the paragraph at end is notified up to its boundary. For
        // example, end 20 with startOf 27 gives length 8.
        if (_paragraphsTreeUndoCommand != null)
        {
            int end = _start + _length;
            doc.notifyParagraphsChanged(end, doc._paragraphsTree.startOf(end) - end + 1);
        }
    }

    @Override
    public void redo()
    {
        int end = _start + _length;

        TextDocument doc = _textDocument;

        // Section paragraphs are notified before super.redo, while the section boundaries are
        // still in the tree.
        if (_sectionTreeUndoCommand != null && doc._sectionsTree.countRange(_start, end) > 0)
        {
            int paragrapthStart = doc.getParagraphStart(_start, ElementPropertiesType.sectionProperties);
            doc.notifyParagraphsChanged(paragrapthStart, end - paragrapthStart);
        }

        super.redo();

        if (_spanTreeUndoCommand == null)
            doc._spansTree.deleteRange(_start, end);

        if (_paragraphsTreeUndoCommand == null)
        {
            doc._paragraphsTree.deleteRange(_start, end);
        }
        if (_sectionTreeUndoCommand == null)
        {
            // This runs before deleteRange for the same reason: once deleted, the section range
            // can no longer be found.
            if (doc._sectionsTree.countRange(_start, end) > 0)
            {
                int paragrapthStart = doc.getParagraphStart(_start, ElementPropertiesType.sectionProperties);
                doc.notifyParagraphsChanged(paragrapthStart, end - paragrapthStart);
            }
            doc._sectionsTree.deleteRange(_start, end);
        }

        if (_tableTreeUndoCommand == null)
            doc._tablesTree.deleteRange(_start + 1, end + 1);

        // Runs after every tree has dropped the range.
        doc.notifyDeleteParagraphs(_start, _length);

        if (_paragraphsTreeUndoCommand != null)
        {
            // Notifies the paragraph that now runs from _start, where the text on both sides of
            // the deleted range has joined.
            doc.notifyParagraphsChanged(_start, doc._paragraphsTree.startOf(_start) - _start + 1);
        }
    }
}
