/*
 * Paragraph-tree variant of the delete record; removeFromTree needs at least one saved entry.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

/**
 * Before removing the range, re-inserts the first saved holder at the last
 * saved restore position.
 */
public class DeleteParagraphsCommand extends DeleteCommand<PropertiesHolder>
{

    private static final long serialVersionUID = 1L;

    public DeleteParagraphsCommand(int start, int length)
    {
        super(start, length);
    }

    @Override
    public void removeFromTree(IElementsTree<PropertiesHolder> tree)
    {
        int restoreEntriesCount = _restoreObjects.size();
        // If no entry was added, get(0) below throws.
        assert (restoreEntriesCount > 0);

        PropertiesHolder holder = _restoreObjects.get(0);
        tree.insert(holder, _restorePositions.get(restoreEntriesCount - 1));

        super.removeFromTree(tree);
    }

}
