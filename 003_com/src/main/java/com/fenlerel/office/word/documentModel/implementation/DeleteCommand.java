/*
 * Base for records of deleting a range from an element tree. removeFromTree deletes positions
 * _start up to _start+_length. restoreToTree reopens that gap and reinserts each saved object at
 * its saved position. addRestoreEntry fills two parallel lists that stay aligned by index.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class DeleteCommand<T extends Serializable> implements Serializable
{

    private static final long serialVersionUID = 7277699318258500448L;

    protected ArrayList<T> _restoreObjects;

    protected IntArrayList _restorePositions;

    protected int _start;

    protected int _length;

    public DeleteCommand(int start, int length)
    {

        _restoreObjects = new ArrayList<T>();
        _restorePositions = new IntArrayList();

        _start = start;
        _length = length;
    }

    public void removeFromTree(IElementsTree<T> tree)
    {
        tree.deleteRange(_start, _start + _length);
    }

    public void addRestoreEntry(T propertiesHolder, int restorePosition)
    {
        _restoreObjects.add(propertiesHolder);
        _restorePositions.add(restorePosition);
    }

    public void restoreToTree(IElementsTree<T> tree)
    {
        // The gap is reopened before the inserts, so the saved positions land in a tree whose
        // layout matches the one before removeFromTree.
        tree.shiftFrom(_start, _length);

        int restoreEntriesCount = _restoreObjects.size();
        for (int i = 0; i < restoreEntriesCount; i++)
        {
            tree.insert(_restoreObjects.get(i), _restorePositions.get(i));
        }
    }

    /**
     * Empties the saved entries but keeps _start and _length.
     */
    public void clear()
    {
        _restoreObjects.clear();
        _restorePositions.clear();
    }
}
