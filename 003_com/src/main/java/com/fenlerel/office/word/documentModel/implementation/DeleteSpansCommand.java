package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

public class DeleteSpansCommand extends DeleteCommand<PropertiesHolder>
{

    private static final long serialVersionUID = -8936039508759907875L;

    boolean _firstSpanSet = false;

    public DeleteSpansCommand(int start, int length)
    {
        super(start, length);
    }

    /**
     * The holder of the span that runs from before the range into it: entry 0 holds the latest one
     * passed, and the holder it displaces is appended unless it is the same object. The holders of
     * spans inside the range are appended by addRestoreEntry.
     */
    public void addFirstRestoreEntry(PropertiesHolder propertiesHolder, int restorePosition)
    {
        if (_restoreObjects.isEmpty())
        {
            super.addRestoreEntry(propertiesHolder, restorePosition);
        }
        else
        {
            if (_restoreObjects.get(0) != propertiesHolder)
            {
                super.addRestoreEntry(_restoreObjects.get(0), _restorePositions.get(0));
                _restoreObjects.set(0, propertiesHolder);
                _restorePositions.set(0, restorePosition);
            }
        }

        _firstSpanSet = true;
    }

    @Override
    public void removeFromTree(IElementsTree<PropertiesHolder> tree)
    {
        if (_firstSpanSet)
        {
            // Entry 0 is placed just before the range, so _start must be at least 1. restoreToTree
            // clears that position before shifting.
            tree.insert(_restoreObjects.get(0), _start - 1);
        }

        super.removeFromTree(tree);
    }

    @Override
    public void restoreToTree(IElementsTree<PropertiesHolder> tree)
    {
        if (_firstSpanSet)
            tree.clearRange(_start - 1, _start);

        super.restoreToTree(tree);
    }

    @Override
    public void clear()
    {
        super.clear();
        _firstSpanSet = false;
    }
}
