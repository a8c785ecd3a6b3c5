package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.office.word.documentModel.ITextElement;
import com.fenlerel.util.ArrayUtils;

/**
 * Base of a node whose children are stored with cumulative end offsets. Slot 0 is a sentinel with
 * end 0 and no object, so child i covers [_ends[i - 1], _ends[i]) and the real children are at 1
 * .. _length - 1.
 */
public abstract class TextNodeBase<T extends ITextElement>
    implements ITextElement, java.io.Serializable
{
    ///////////////////////////////////////////////////////////////////////
    //  Members
    ///////////////////////////////////////////////////////////////////////

    private static final long serialVersionUID = 2514352320551658240L;

    // offsets of items inside the node
    int[]  _ends;

    // pointers to contained objects 
    T[]  _objects;

    // number of currently contained items
    int  _length;


    ///////////////////////////////////////////////////////////////////////
    //  Ctor
    ///////////////////////////////////////////////////////////////////////

    public TextNodeBase()
    {
        _ends = new int[getNodeCapacity()];

        _objects = createArray (getNodeCapacity());

        // The sentinel lets every child read _ends[i - 1] as its start without a bounds check.
        // _length counts it, so an empty node has _length 1.
        _ends[0] = 0;
        _objects[0] = null;
 
        _length = 1; 
    }

    
    ///////////////////////////////////////////////////////////////////////
    //  Internal
    ///////////////////////////////////////////////////////////////////////

    // makes it possible for the array classes to inflate

    protected abstract T[]  createArray(int  capacity);

    // capacity for children

    protected abstract int  getNodeCapacity();

    // limit on maximum number of children

    protected abstract int  getMaxSize();

    // number of free spare slots
 
    protected int  getSpareCapacity()
    {
        return _ends.length - _length;
    }

    // check if full

    public boolean  isFull()
    {
        return _length == getMaxSize();
    }

    // returns the number of free slots (too fill up to maximum)

    public int  getRemainingSize()
    {
        return getMaxSize() - _length;
    }

    // reallocates the arrays with the given size, keeping the contained items

    private void  resize(final int  allocSize)
    {
        int[]  newEnds = new int [allocSize];

        T[]  newObjects = createArray (allocSize);

        // Only the _length used slots are copied; the slots after them stay 0 or null.
        System.arraycopy (_ends, 0, newEnds, 0, _length);
        System.arraycopy (_objects, 0, newObjects, 0, _length);
            
        _ends = newEnds;
        _objects = newObjects;
    }

    protected void  grow()
    {
        resize (_ends.length + getNodeCapacity());
    }

    protected void  ensureCapacity(final int  atleast_n)
    {
        assert atleast_n <= getMaxSize();

        if (_length < atleast_n)
        {
            int  capacity = getNodeCapacity();
            // Rounds up to a whole number of capacity blocks: with capacity 64 and atleast_n 100
            // this allocates 64 * 2 = 128 slots.
            resize (capacity * ((atleast_n + capacity - 1) / capacity));
        }
    }

    // grows only if full

    protected void  growIfFull()
    {
        if (_length == _ends.length)
        {
            grow();
        }
    }

    // find child by position (offset in contained text)

    protected int  findChildIndex(int  pos)
    {
        assert 0 <= pos && pos <= _ends[_length - 1];

        int  i = ArrayUtils.binarySearch (_ends, pos, 0, _length);

        // A position equal to a child's end belongs to the next child, so the result is the child
        // that starts at pos.
        return _ends[i] == pos? i + 1 : i;
    }

    // get child by position

    protected T  getChildAt(int  index)
    {
        return _objects[findChildIndex (index)];
    }

    // move child items at right to make free space for insertion

    protected void  shiftRight(
        int  firstIndex, int  itemsToMove, int  extend)
    {
        assert getSpareCapacity() >= itemsToMove;

        // Copies from the right end downwards so no slot is overwritten before it has been moved.
        // Moved ends get extend added, and _length is left for the caller to raise.
        for (int  i = _length - 1, j = i + itemsToMove; i >= firstIndex; --i, --j)
        {
            _ends[j] = _ends[i] + extend;
            _objects[j] = _objects[i];
        }
    }

    // move child items from the right over deleted block

    protected void  shiftLeft(int i, int itemsToMove, int shrink)
    {
        assert 0 <= i && 0 <= i - itemsToMove;

        // i is the first item to keep. Items move itemsToMove slots to the left and lose shrink
        // from their ends, then the vacated tail is cleared; the caller must lower _length.
        for (int j = i - itemsToMove; i < _length; ++i, ++j)
        {
            _objects[j] = _objects[i];

            assert _ends[i] - shrink >= 0;
            _ends[j] = _ends[i] - shrink;
        }

        for (int j = _length - itemsToMove; j < _length; ++j)
        {
            _objects[j] = null;
            _ends[j] = 0;
        }
    }

    // unconditionally adds extend to the ends of subsequent children

    protected void  addToEndsFrom(int i, int extend)
    {
        for (; i < _length; ++i)
        {
            _ends[i] += extend;
        }
    }


    ///////////////////////////////////////////////////////////////////////
    //
    ///////////////////////////////////////////////////////////////////////

    // inherited from ITextElement

    public int  getTextLength()
    {
        return _ends[_length - 1];
    }

    protected void  append(T  object)
    {
        growIfFull();
        appendUnchecked (object);
    }

    protected void  appendUnchecked(T  object)
    {
        // Needs a free slot at _length; append makes sure of it through growIfFull.
        _ends[_length] = _ends[_length - 1] + object.getTextLength();
        _objects[_length] = object;
        ++_length;
    }

    // returns number of successfully appended objects (less than n if full)

    protected int  appendAll(T[]  objects, int  i, int n)
    {
        // Takes no more than getMaxSize allows and grows in capacity steps until the accepted
        // count fits. Returns how many of objects[i..] were appended, which is less than n when
        // the limit is hit.
        int  successfullyAppended = Math.min (getRemainingSize(), n); 

        while (successfullyAppended > getSpareCapacity())
        {
            grow();
        }
        
        for (int  end = i + successfullyAppended; i < end; ++i)
        {
            T  object = objects[i];

            _ends[_length] = _ends[_length - 1] + object.getTextLength();
            _objects[_length] = object;
            ++_length;
        }

        return successfullyAppended;
    }
}
