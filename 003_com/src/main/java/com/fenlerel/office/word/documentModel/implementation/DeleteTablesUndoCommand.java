package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

public class DeleteTablesUndoCommand extends DeleteCommand<TablePropertiesHolder>
{

    /**
     * Zero means no holder level is adjusted.
     */
    private int _beginsAtStart = 0;

    private static final long serialVersionUID = 3125600487614995019L;

    public DeleteTablesUndoCommand(int start, int length)
    {
        super(start, length);
    }

    @Override
    public void removeFromTree(IElementsTree<TablePropertiesHolder> tree)
    {
        super.removeFromTree(tree);

        if (_beginsAtStart > 0)
        {
            ElementsTreeIterator<TablePropertiesHolder> iter = tree.listIterator(_start - 1);
            assert (iter.nextPosition() == _start - 1);

            TablePropertiesHolder holder = iter.next();
            assert (holder.isApplicable(ElementPropertiesType.tableProperties));

            // For example, level 3 with _beginsAtStart 2 becomes 1; the assert requires the result
            // to stay above zero.
            int level = holder.getLevel() - _beginsAtStart;
            assert (level > 0);
            holder.setBeginElementLevel(level);
        }
    }

    @Override
    public void restoreToTree(IElementsTree<TablePropertiesHolder> tree)
    {
        // The level is raised before super reinserts the deleted holders, which is the reverse
        // order of removeFromTree.
        if (_beginsAtStart > 0)
        {
            ElementsTreeIterator<TablePropertiesHolder> iter = tree.listIterator(_start - 1);
            assert (iter.nextPosition() == _start - 1);

            TablePropertiesHolder holder = iter.next();
            assert (holder.isApplicable(ElementPropertiesType.tableProperties));

            holder.setBeginElementLevel(holder.getLevel() + _beginsAtStart);

        }

        super.restoreToTree(tree);
    }

    void setBeginsAtStart(int beginsAtStart)
    {
        // The holder being adjusted sits at _start - 1, which requires _start to be at least 1.
        assert (beginsAtStart > 0 && _start >= 1);
        _beginsAtStart = beginsAtStart;
    }
}
