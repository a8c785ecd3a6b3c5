/*
 * Keeps a set of possibly overlapping ranges, each identified by its properties object, over the
 * integer positions of a text, and keeps them aligned as text is inserted and deleted. _ranges
 * stores runs: each entry is keyed by the last position of a run and holds the ranges covering
 * every position of that run, so findRange and getRanges compute a run's end as key + 1.
 * Zero-length ranges live in the optional _emptyRanges, keyed by their position. Editing methods
 * first split runs at the edges they touch, then merge neighbouring runs whose holders compare
 * equal, and the iterators and cursors read _changeCount through CheckedIterator. The undo
 * commands wrap insertRange and removeRange, and RangeDeleteUndoCommand records the entries a
 * deleteSpace call drops so restoreTo can shift the text back and reinsert them.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.util.CheckedIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.view.Base.LayoutResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class RangesTree<T extends Serializable> implements Serializable
{
    private static final long serialVersionUID = 616337074825428505L;
	/**
	 * Predicate used by findRange, which returns the first match in scan order: runs from left to
	 * right, each holder in its own order, and then the zero-length ranges.
	 */
	public interface RangeMatcher<T>
    {
        boolean matches(T range);
    }
    /**
     * Snapshot of one range: findRange and getRanges set the end one past the last covered
     * position, and a zero-length range has start equal to end. The fields are copied out of the
     * tree and are not updated by later edits.
     */
    public static class Range<T> implements Serializable
    {
        private static final long serialVersionUID = 3070219821302809956L;
		public int getStartPosition()
        {
            return _startPosition;
        }

        public T getProperties()
        {
            return _properties;
        }

        public int getEndPosition()
        {
            return _endPosition;
        }

        int _startPosition;
        int _endPosition;
        T _properties;
        
        /**
         * Two Range objects are equal when they hold the same properties instance, compared by
         * reference; the positions are not compared.
         */
        public boolean equals(Object obj) {
        	return ((Range<T>)obj)._properties == _properties;
        }
    }
    
    /**
     * Undoable insertion of one range over [_startPos, _endPos); the factory methods fill the
     * fields and then call redo once, so the edit is already applied when the command is returned.
     */
    public class RangeAddUndoCommand extends UndoCommand
    {
		private static final long serialVersionUID = 932813837749344123L;
		protected int _startPos;
        protected int _endPos;
        protected T _range;
        protected TextDocument _doc;

        protected RangeAddUndoCommand()
        {
        }

        @Override
        public void clear()
        {
        	// Drops only the reference to the range; the positions and document stay set.
        	_range = null;
        }
        
        /**
         * A zero-length range still gets a length of 1, so the paragraph at its position is
         * notified; with no document, nothing is notified.
         */
        protected void invalidateText()
        {
            if (_doc == null)
                return;

            if (_startPos == _endPos)
                _doc.notifyParagraphsChanged(_startPos, 1);
            else
                _doc.notifyParagraphsChanged(_startPos, _endPos - _startPos);
        }

        @Override
        public void undo()
        {
            // The range is taken out of the tree before the document is told, so listeners see the
            // new state.
            removeRange(_startPos, _endPos, _range);
            invalidateText();
        }

        @Override
        public void redo()
        {
            insertRange(_startPos, _endPos, _range);
            invalidateText();
        }
    }
    
    /**
     * Same fields as the add command with undo and redo swapped, so redo removes the range and
     * undo puts it back.
     */
    public class RangeRemoveUndoCommand extends RangeAddUndoCommand
    {
		private static final long serialVersionUID = -4218077754651141067L;

		protected RangeRemoveUndoCommand()
        {
        }

        @Override
        public void undo()
        {
            super.redo();
        }

        @Override
        public void redo()
        {
            super.undo();
        }
    }

    /**
     * Captures what deleteSpace removes. _deletedHolders and _deletedPositions are parallel lists:
     * the first _emptyCount pairs come from _emptyRanges and the rest from _ranges, each group in
     * key order. createDeleteCommand can fold a deletion that ends where this one starts into the
     * same command.
     */
    public static class RangeDeleteUndoCommand<T extends Serializable> implements Serializable
    {
	   private static final long serialVersionUID = 3201168036614433341L;
	   private int _startPos;
       private int _length;
       private int _emptyCount;
       private ArrayList<RangeElementHolder<T>> _deletedHolders;
       private IntArrayList _deletedPositions;

       private RangeDeleteUndoCommand()
       {
           _deletedPositions = new IntArrayList();
           _deletedHolders = new ArrayList<RangeElementHolder<T>>();
       }

       /**
        * Appends every entry keyed in [startPosition, endPosition) together with its key, storing
        * the holder objects themselves; nothing is removed from the tree here.
        */
       private void collectDeleted(IElementsTree<RangeElementHolder<T>> entries, int startPosition, int endPosition)
       {
           ElementsTreeIterator<RangeElementHolder<T>> iterator = entries.listIterator(startPosition);

           while (iterator.hasNext())
           {
               int position = iterator.nextPosition();
               if (position >= endPosition)
                   break;

               _deletedHolders.add(iterator.next());
               _deletedPositions.add(position);
           }
       }

       public void clear()
       {
           _deletedPositions.clear();
           _deletedHolders.clear();
       }

       /**
        * Undoes the recorded deletion: the text is shifted back open by _length, then the recorded
        * entries are reinserted at their old keys, and finally the run boundary before _startPos
        * is repaired.
        */
       public void restoreTo(RangesTree<T> tree)
       {
           if (tree._emptyRanges != null)
           {
               // deleteSpace merged the zero-length ranges from both ends of the span into one
               // entry at _startPos; that merged entry is dropped because the recorded originals
               // are reinserted below.
               tree._emptyRanges.clearRange(_startPos, _startPos + 1);
               tree._emptyRanges.shiftFrom(_startPos, _length);

               for (int step = 0; step < _emptyCount; ++step)
                   tree._emptyRanges.insert(_deletedHolders.get(step), _deletedPositions.get(step));
           }
           else
               assert _emptyCount == 0;

           // The shift has to come before the reinsertion, because the recorded keys are the
           // positions as they were before the deletion.
           tree._ranges.shiftFrom(_startPos, _length);

           for (int step = _emptyCount, count = _deletedHolders.size(); step < count; ++step)
               tree._ranges.insert(_deletedHolders.get(step), _deletedPositions.get(step));

           // The boundary repair only applies when some run entries were restored and there is
           // text before _startPos.
           if (_startPos > 0 && _emptyCount < _deletedHolders.size())
           {
               // With no boundary at _startPos - 1, the text before the span has joined the first
               // restored run. A boundary is split back in using a copy of the holder at _startPos
               // + _length, the first position after the restored span, which holds the set the
               // joined run carried after the deletion.
               if (tree._ranges.startOf(_startPos - 1) >= _startPos)
               {
                   RangeElementHolder<T> holder = tree.getHolder(_startPos + _length);
                   tree._ranges.insert(holder.copyHolder(), _startPos - 1);
               }

               // If the holder before _startPos equals the first restored run entry, the boundary
               // at _startPos - 1 only splits equal holders, so it is cleared.
               if (tree._ranges.get(_startPos - 1).equals(_deletedHolders.get(_emptyCount)))
                   tree._ranges.clearRange(_startPos - 1, _startPos);
           }
       }

       /**
        * Redo runs deleteSpace again over the whole span this command covers, including any
        * folded-in deletions.
        */
       public void reapplyDelete(RangesTree<T> tree)
       {
           tree.deleteSpace(_startPos, _length);         
       }
    }
    
    /**
     * Copies the entries keyed in [startPosition, endPosition) to destination, moving every key by
     * duplicatePosition - startPosition. For example, with startPosition 10 and duplicatePosition
     * 50, an entry keyed 12 is inserted at 52. When backupHolders is given, every inserted holder
     * and its new key is recorded so the caller can restore them later.
     */
    private void copyEntries(IElementsTree<RangeElementHolder<T>> source, IElementsTree<RangeElementHolder<T>> destination,
            int startPosition, int endPosition, int duplicatePosition, ArrayList<RangeElementHolder<T>> backupHolders, IntArrayList backupPositions)
    {
        ElementsTreeIterator<RangeElementHolder<T>> iterator = source.listIterator(startPosition);
        while (iterator.hasNext())
        {
            int position = iterator.nextPosition();
            if (position >= endPosition)        
                break;

            // A copy is inserted so source and destination never share a holder that later edits
            // would mutate through both trees.
            RangeElementHolder<T> holder = iterator.next().copyHolder();
            int newPosition = position + duplicatePosition - startPosition;
            destination.insert(holder, newPosition);

            if (backupHolders != null)
            {
                backupHolders.add(holder);
                backupPositions.add(newPosition);
            }
        }
    }
    
    /**
     * Cursor over three holders. It first yields the elements of the skip holder that are absent
     * from the first holder, then the first holder, then the second. Callers pass the run before a
     * position as the skip holder, so it first yields the ranges that stop just before that
     * position.
     */
    class RangeFilterCursor extends RangeHolderCursor implements MarkedIterator<T>
    {
        /**
         * Returns the first index at or after index whose element is absent from firstHolder, or
         * filterHolder.size() if there is none.
         */
        private int skipContained(int index)
        {
            assert filterHolder != null;
            int size = filterHolder.size();

            while (index < size)
            {
                T element = filterHolder.get(index);
                
                if (!firstHolder.contains(element))
                    return index;

                ++index;
            }

            return index;
        }

        public T nextElement()
        {
            T result = super.nextElement();

            // After reading from the skip holder, skip ahead past the elements the first holder
            // also contains, so only ranges that stop before the position are yielded.
            if (currentHolder == filterHolder)
            {
                index = skipContained(index);

                // filter holder is exhausted, continue with the first or second holder
                if (index == filterHolder.size())
                {
                    currentHolder = firstHolder.isEmpty() ? secondHolder : firstHolder;
                    index = 0;
                }
            }

            return result;
        }

        /**
         * True for elements taken from the skip holder or the second holder, and false for
         * elements of the first holder.
         */
        public boolean isFirst()
        {
            checkValidity();

            if (index >= currentHolder.size())
                throw new NoSuchElementException();

            return (currentHolder != firstHolder);
        }

        /**
         * For an element of the first holder, this is true only when the skip holder exists and
         * lacks that element, meaning the range did not cover the position before. It is always
         * true in the second holder and false in the skip holder.
         */
        public boolean isLast()
        {
            checkValidity();

            if (index >= currentHolder.size())
                throw new NoSuchElementException();

            if (currentHolder == firstHolder)
            {
                T element = firstHolder.get(index);
                return (filterHolder != null) && (filterHolder.contains(element) == false);
            }

            return (currentHolder == secondHolder);
        }

        /**
         * The base constructor places the cursor on the first or second holder; it is moved onto
         * the skip holder only if the skip holder has at least one element the first lacks.
         */
        public RangeFilterCursor(RangeElementHolder<T> skipHandler, RangeElementHolder<T> firstHolder, RangeElementHolder<T> secondHolder)
        {
            super(firstHolder, secondHolder);

            // When the skip holder is the very same object as the first holder, for example both
            // the shared empty holder, nothing can differ and filterHolder stays null.
            if (skipHandler == firstHolder)
                filterHolder = null;
            else
            {
                filterHolder = skipHandler;

                int start = skipContained(0);
                int size = filterHolder.size();

                if (start < size)
                {
                    currentHolder = filterHolder;
                    index = start;
                }
            }
        }

        private RangeElementHolder<T> filterHolder;
    }

    /**
     * Walks the positions in [position, _endPos) from one change point to the next. Each call
     * builds a cursor over the ranges that stop, cover, or sit empty at the current position, then
     * jumps to the next run end or zero-length entry.
     */
    class RangePositionIterator extends CheckedIterator implements NestedIterator<T>
    {
        public MarkedIterator<T> nextCursor()
        {
            checkValidity();
            if (!hasNext())
                throw new NoSuchElementException();

            // Gathers the holder at the position, the zero-length ranges sitting exactly at it (or
            // the shared empty holder), and the holder of the position before it (the shared empty
            // start holder at 0).
            RangeElementHolder<T> secondHolder = getHolder(position);
            RangeElementHolder<T> filterHolder = (_emptyRanges != null && _emptyRanges.startOf(position) == position) ? _emptyRanges.get(position) : RangesTree.<T>getEmptyEndHolder();
            RangeElementHolder<T> firstHolder = (position > 0) ? getHolder(position - 1) : RangesTree.<T>getEmptyStartHolder();

            // countRangesAt returns -1 when nothing lies at or beyond the position, and the
            // iteration then ends by moving straight to _endPos.
            int length = countRangesAt(position);
            if (length >= 0)
                position += length;
            else
                position = _endPos;

            // The arguments map onto the constructor as skip holder = run before the position,
            // first = run at the position, second = zero-length ranges at the position.
            return new RangeFilterCursor(firstHolder, secondHolder, filterHolder);
        }

        public MarkedIterator<T> next()
        {
            return nextCursor();
        }

        public boolean hasNext()
        {
            checkValidity();
            return position < _endPos;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected int getChangeCount()
        {
            return RangesTree.this._changeCount;
        }

        /**
         * Returns the current position, not a count, and throws when the iteration is finished.
         */
        public int remaining()
        {
            checkValidity();

            if (!hasNext())
                throw new NoSuchElementException();

            return position;
        }

        public RangePositionIterator(int position, int endPosition)
        {
            assert position >= 0;
            assert endPosition >= position;

            this.position = position;
            this._endPos = endPosition;
        }

        private int position;
        private final int _endPos;
    }

    /**
     * Read-only cursor that runs through firstHolder and then secondHolder as one sequence;
     * isMarked reports whether the current element comes from the second holder. Editing calls
     * route to insertElement and setElement, which throw in this class.
     */
    class RangeHolderCursor extends CheckedIterator implements FlaggedListIterator<T>
    {
        public void add(T o)
        {
            insertElement(o);
        }

        public boolean isMarked()
        {
            if (!hasNext())
                throw new NoSuchElementException();

            return (currentHolder == secondHolder);
        }

        public T nextElement()
        {
            checkValidity();

            if (index >= currentHolder.size())
                throw new NoSuchElementException();

            T element = currentHolder.get(index);
            ++index;

            // On leaving the last element of the first holder, the cursor moves straight to the
            // start of the second holder, so it never rests at the end of a non-empty first
            // holder.
            if ((currentHolder == firstHolder) && (index == firstHolder.size()))
            {
                currentHolder = secondHolder;
                index = 0;
            }

            return element;
        }

        public T previousElement()
        {
            checkValidity();
            T element;

            // Inside a holder it steps back. At index 0 it can only cross from the second holder
            // back to the last element of a non-empty first holder; every other case throws,
            // including the start of a skip holder in RangeFilterCursor.
            if (index > 0)
            {
                --index;
                element = currentHolder.get(index);
            }
            else if ((currentHolder != secondHolder) || firstHolder.isEmpty())
                throw new NoSuchElementException();
            else
            {
                currentHolder = firstHolder;
                index = firstHolder.size() - 1;
                element = currentHolder.get(index);
            }

            return element;
        }

        public boolean hasNext()
        {
            checkValidity();

            return ((currentHolder != null) && (index < currentHolder.size()));
        }

        public boolean hasPrevious()
        {
            checkValidity();

            // Mirrors previousElement: there is a previous element if the index is past 0, or if
            // the cursor is at the start of the second holder and the first holder has elements.
            return ((index > 0) || ((currentHolder == secondHolder) && (firstHolder.isEmpty() == false)));
        }

        public void insertElement(T element)
        {
            throw new UnsupportedOperationException();
        }

        public void setElement(T element)
        {
            throw new UnsupportedOperationException();
        }

        public T next()
        {
            return nextElement();
        }

        public int nextIndex()
        {
            throw new UnsupportedOperationException();
        }

        public T previous()
        {
            return previousElement();
        }

        public int previousIndex()
        {
            throw new UnsupportedOperationException();
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public void set(T o)
        {
            setElement(o);
        }

        @Override
        protected int getChangeCount()
        {
            return RangesTree.this._changeCount;
        }

        public RangeHolderCursor(RangeElementHolder<T> firstHolder, RangeElementHolder<T> secondHolder)
        {
            RangesTree.this._changeCount = RangesTree.this._changeCount;

            this.firstHolder = firstHolder;
            this.secondHolder = secondHolder;
            // Starting on the second holder when the first is empty makes hasNext false right away
            // if both are empty.
            this.currentHolder = (this.firstHolder.isEmpty()) ? this.secondHolder : this.firstHolder;
        }

        protected int index;
        protected RangeElementHolder<T> firstHolder;
        protected RangeElementHolder<T> secondHolder;
        protected RangeElementHolder<T> currentHolder;
    }

    /**
     * The start and end holders are single static instances shared by every tree and every T, so
     * they must never be mutated. The asserts check they are still empty, and callers copy them
     * before inserting.
     */
    private static <T extends Serializable> RangeElementHolder<T> getEmptyStartHolder()
    {
        assert(emptyStartHolder.isEmpty());
        return emptyStartHolder;
    }

    private static <T extends Serializable> RangeElementHolder<T> getEmptyEndHolder()
    {
        assert(emptyEndHolder.isEmpty());
        return emptyEndHolder;
    }
    
    /**
     * Raw, shared placeholders returned through the generic getters above; getHolder uses the
     * start holder for uncovered positions.
     */
    private static final RangeElementHolder emptyStartHolder = new RangeElementHolder();
    private static final RangeElementHolder emptyEndHolder = new RangeElementHolder();

    /**
     * Asserts in removeRange use this to confirm that the runs holding range cover exactly
     * [startPos, endPos).
     */
    private boolean matchesRange(int startPos, int endPos, T range)
    {
        LayoutResult bounds = new LayoutResult();
        fillBounds(range, startPos, bounds);

        return (bounds.getStartPosition() == startPos) && (bounds.getEndPosition() == endPos);
    }

    /**
     * Adds the range to the zero-length entry at exactly startPos, or creates a new single-element
     * entry there; callers must have enabled _emptyRanges.
     */
    private void addToEmptyRange(int startPos, T range)
    {
        assert _emptyRanges != null;

        if (_emptyRanges.startOf(startPos) == startPos)
            _emptyRanges.get(startPos).add(range);
        else
        {
            RangeElementHolder<T> holder = new RangeElementHolder<T>();
            holder.add(range);
            _emptyRanges.insert(holder, startPos);
        }
    }

    /**
     * Reinserts each saved holder at its saved key, in list order; the holders are the same
     * objects that were recorded, not copies.
     */
    private void restoreEntries(IElementsTree<RangeElementHolder<T>> entries, ArrayList<RangeElementHolder<T>> backupHolders, IntArrayList backupPositions)
    {
        for (int step = 0, count = backupHolders.size(); step < count; ++step)
            entries.insert(backupHolders.get(step), backupPositions.get(step));        
    }

    /**
     * Returns the key, which is the last position, of the run covering position, or
     * Integer.MAX_VALUE when no run does. Callers can then treat the uncovered tail as one run
     * that has no boundary.
     */
    private int findRangeEnd(int position)
    {
        int result = _ranges.startOf(position);
        return (result < 0) ? Integer.MAX_VALUE : result;
    }

    /**
     * Returns the holder stored in the tree (the caller may mutate it), or the shared empty start
     * holder where no run covers the position, which callers copy before inserting.
     */
    private RangeElementHolder<T> getHolder(int position)
    {
        RangeElementHolder<T> holder = _ranges.get(position);

        if (holder == null)
            return getEmptyStartHolder();

        return holder;
    }

    public RangesTree(boolean useEmptyRanges)
    {
        this(useEmptyRanges, true);
    }

    /**
     * Without useEmptyRanges, _emptyRanges stays null and zero-length ranges cannot be stored;
     * insertRange asserts this. allowsTextOnAtBegining is stored as _canInsertTextAtRangeStart,
     * which only insertSpace reads.
     */
    public RangesTree(boolean useEmptyRanges, boolean allowsTextOnAtBegining)
    {
        if (useEmptyRanges)
            _emptyRanges = new ElementsTree<RangeElementHolder<T>>();

        _ranges = new ElementsTree<RangeElementHolder<T>>();
        _canInsertTextAtRangeStart = allowsTextOnAtBegining;
    }

    /**
     * Scans runs from the left; start carries the previous run's end, so a found range begins at
     * the first run that holds it. For example, with runs keyed 4 and 9 both holding A, A is found
     * in the first run with start 0 and end 5, then extended to end 10. The result is null when
     * nothing matches.
     */
    public Range<T> findRange(RangeMatcher<T> matcher)
    {
        ElementsTreeIterator<RangeElementHolder<T>> iterator = _ranges.listIterator(0);
        int start = 0;

        while (iterator.hasNext())
        {

            int end = iterator.nextPosition() + 1;
            RangeElementHolder<T> holder = iterator.next();

            for (int step = 0, count = holder.size(); step < count; ++step)
            {
                T range = holder.get(step);
                
                if (matcher.matches(range))
                {
                    // Extends the end across the following runs for as long as they still hold the
                    // range; the first run without it stops the scan.
                    while (iterator.hasNext())
                    {
                        int position = iterator.nextPosition();
                        holder = iterator.next();

                        if (holder.contains(range) == false)
                            break;

                        end = position + 1;
                    }

                    Range<T> result = new Range<T>();
                    result._properties = range;
                    result._startPosition = start;
                    result._endPosition = end;

                    return result;
                }
            }

            start = end;
        }
        
        // Zero-length ranges are searched only after every covering range, so a covering match
        // always wins.
        if ( _emptyRanges != null )
        {
	        iterator = _emptyRanges.listIterator(0);
	        while (iterator.hasNext())
	        {
	            int end = iterator.nextPosition();
	            RangeElementHolder<T> holder = iterator.next();
	
	            for (int step = 0, count = holder.size(); step < count; ++step)
	            {
	                T range = holder.get(step);
	                
	                if (matcher.matches(range))
	                {
	                    Range<T> result = new Range<T>();
	                    result._properties = range;
	                    result._startPosition = end;
	                    result._endPosition = end;
	
	                    return result;
	                }
	            }
	        }
        }

        return null;
    }

    /**
     * Builds the add command and applies it immediately through redo, which inserts the range and
     * notifies the document.
     */
    public RangeAddUndoCommand createAddCommand(int startPos, int endPos, T range, TextDocument document)
    {
        RangeAddUndoCommand result = new RangeAddUndoCommand();
        result._startPos = startPos;
        result._endPos = endPos;
        result._range = range;
        result._doc = document;
        result.redo();

        return result;
    }

    /**
     * Deletes [position, position + length) and records what is lost. If lastCommand is given,
     * this deletion must end exactly where lastCommand starts, and it is folded in by widening the
     * span. The new entries are listed before the old ones, so each group stays in key order.
     */
    public RangeDeleteUndoCommand<T> createDeleteCommand(int position, int length, RangeDeleteUndoCommand<T> lastCommand)
    {
        IntArrayList backupPositions;
        ArrayList<RangeElementHolder<T>> backupHolders;
        int backupEmptyCount;

        if (lastCommand == null)
        {
            lastCommand = new RangeDeleteUndoCommand<T>();
            lastCommand._startPos = position;
            lastCommand._length = length;

            backupPositions = null;
            backupHolders = null;
            backupEmptyCount = 0;
        }
        else
        {
            assert ((position + length) == lastCommand._startPos);

            lastCommand._startPos = position;
            lastCommand._length += length;

            backupPositions = lastCommand._deletedPositions;
            backupHolders = lastCommand._deletedHolders;
            backupEmptyCount = lastCommand._emptyCount;

            // Fresh lists are started so the entries collected now, which lie at lower positions,
            // come before the old ones when the old ones are appended.
            lastCommand._deletedPositions = new IntArrayList();
            lastCommand._deletedHolders = new ArrayList<RangeElementHolder<T>>();
        }

        int endPosition = position + length;

        if (_emptyRanges != null)
        {
            // Zero-length entries inside the span are collected first, so they form the leading
            // _emptyCount part of the lists.
            lastCommand.collectDeleted(_emptyRanges, position, endPosition);

            if (backupHolders != null)
            {
                // A folded command appends its own saved zero-length entries, the first
                // backupEmptyCount items of the old lists.
                for (int step = 0; step < backupEmptyCount; ++step)
                {
                    lastCommand._deletedHolders.add(backupHolders.get(step));
                    lastCommand._deletedPositions.add(backupPositions.get(step));
                }
            }
            else if (_emptyRanges.startOf(endPosition) == endPosition)
            {
                // For a fresh command, the zero-length entry at the span's end is saved as a copy.
                // deleteSpace appends the elements from position into this holder once it shifts
                // down to position, and restoreTo reinserts the copy after clearing that merged
                // entry.
                RangeElementHolder<T> holder = _emptyRanges.get(endPosition);
                lastCommand._deletedHolders.add(holder.copyHolder());
                lastCommand._deletedPositions.add(endPosition);
            }

            // Everything collected so far is a zero-length entry; the run entries appended next
            // form the tail of the lists.
            lastCommand._emptyCount = lastCommand._deletedHolders.size();
        }

        lastCommand.collectDeleted(_ranges, position, endPosition);

        // The old command's run entries, which follow its zero-length ones, are appended after the
        // new run entries.
        if (backupHolders != null)
        {
            for (int step = backupEmptyCount, count = backupHolders.size(); step < count; ++step)
            {
                lastCommand._deletedHolders.add(backupHolders.get(step));
                lastCommand._deletedPositions.add(backupPositions.get(step));
            }
        }

        // The tree is changed only after every entry to be removed has been recorded.
        deleteSpace(position, length);

        return lastCommand;
    }

    /**
     * Builds the remove command from a Range snapshot and applies it immediately; the snapshot
     * must match the range's current bounds, which removeRange asserts.
     */
    public RangeRemoveUndoCommand createRemoveCommand(Range<T> range, TextDocument document)
    {
        RangeRemoveUndoCommand result = new RangeRemoveUndoCommand();
        result._startPos = range._startPosition;
        result._endPos = range._endPosition;
        result._range = range._properties;
        result._doc = document;
        result.redo();

        return result;
    }

    /**
     * Adds range to every position in [startPos, endPos). It first makes sure runs end at startPos
     * - 1 and at endPos - 1, so it only adds to runs that lie wholly inside the span. For example,
     * inserting over [3, 7) splits at keys 2 and 6, then adds to each run keyed from 3 to 6.
     */
    void insertRange(int startPos, int endPos, T range)
    {
        assert ((startPos != endPos) || (_emptyRanges != null));
        assert (startPos <= endPos);
        assert (startPos >= 0);

        ++_changeCount;

        if (startPos == endPos)
        {
            addToEmptyRange(startPos, range);
            return;
        }

        // If position startPos - 1 shares a run with startPos, or nothing covers it, a copy of the
        // holder at startPos is inserted keyed startPos - 1. This splits the run without changing
        // the set on either side.
        if ((startPos > 0) && (findRangeEnd(startPos - 1) >= startPos))
        {
            RangeElementHolder<T> holder = getHolder(startPos);
            _ranges.insert(holder.copyHolder(), startPos - 1);
        }

        assert(endPos > 0);

        // The same split at the end ensures the run holding endPos - 1 stops there, so positions
        // from endPos on do not get the range.
        if (findRangeEnd(endPos - 1) >= endPos)
        {
            RangeElementHolder<T> holder = getHolder(endPos);
            _ranges.insert(holder.copyHolder(), endPos - 1);
        }

        // The do-while visits at least one run, the one covering startPos, and stops after the run
        // keyed endPos - 1.
        ElementsTreeIterator<RangeElementHolder<T>> iterator = _ranges.listIterator(startPos);

        int position;
        do
        {
            assert(iterator.hasNext());
            position = iterator.nextPosition();
            iterator.next().add(range);
        }
        while (position < (endPos - 1));
    }

    /**
     * Adds range from position to the open end of the text, whose last run is kept keyed at
     * Integer.MAX_VALUE - 1. position must lie in that last run or in the uncovered tail, as the
     * assert checks. removeFromRange later closes the range at a given position.
     */
    public synchronized void setRangeAt(int position, T range)
    {
        ++_changeCount;

        assert (position >= 0);
        assert (position < Integer.MAX_VALUE);
        // findRangeEnd gives Integer.MAX_VALUE - 1 when position is in the final run, and
        // Integer.MAX_VALUE when nothing covers it.
        assert (findRangeEnd(position) >= (Integer.MAX_VALUE - 1));

        if (position > 0)
        {            
            if (findRangeEnd(position - 1) >= position)
            {
                RangeElementHolder<T> holder = getHolder(position);
                _ranges.insert(holder.copyHolder(), position - 1);
            }
        }

        // If nothing covers Integer.MAX_VALUE - 1, a run is created there from a copy of the
        // holder at Integer.MAX_VALUE; getHolder falls back to the shared empty holder if nothing
        // covers that key.
        if (findRangeEnd(Integer.MAX_VALUE - 1) == Integer.MAX_VALUE)
        {
            RangeElementHolder<T> holder = getHolder(Integer.MAX_VALUE);
            _ranges.insert(holder.copyHolder(), Integer.MAX_VALUE - 1);
        }

        // After the splits, position and Integer.MAX_VALUE - 1 must fall in the same run, so one
        // add covers the whole open-ended tail.
        RangeElementHolder<T> lastHolder = _ranges.get(position);
        assert(lastHolder == _ranges.get(Integer.MAX_VALUE - 1));

        lastHolder.add(range);
    }

    /**
     * Copies with no undo record.
     */
    public void copyFrom(RangesTree<T> source, int startPosition, int endPosition, int duplicatePosition)
    {
        copyRangesFrom(source, startPosition, endPosition, duplicatePosition, null, null, null, null);
    }

    /**
     * Copies the entries of source from [startPosition, endPosition) to positions starting at
     * currentInsertPosition, and records each inserted holder and key in the backup lists when
     * they are given. The destination is not shifted here.
     */
    public void copyRangesFrom(RangesTree<T> source, int startPosition, int endPosition, int currentInsertPosition,
            ArrayList<RangeElementHolder<T>> backupEmptyHolders, IntArrayList backupEmptyPositions, ArrayList<RangeElementHolder<T>> backupEntryHolders, IntArrayList backupEntryPositions)
    {
        if ((currentInsertPosition > 0) && source.getHolder(startPosition).isEmpty() == false)
        {
            // add an empty divider entry when the source starts inside ranges
            RangeElementHolder<T> section = new RangeElementHolder<T>();
            // The divider is keyed just before the insertion point and recorded in the same backup
            // lists as the copied entries.
            _ranges.insert(section, currentInsertPosition - 1);

            if (backupEntryHolders != null)
            {
                backupEntryHolders.add(section);
                backupEntryPositions.add(currentInsertPosition - 1);
            }
        }
        
        if (_emptyRanges != null)
            copyEntries(source._emptyRanges, _emptyRanges, startPosition, endPosition, currentInsertPosition, backupEmptyHolders, backupEmptyPositions);

        copyEntries(source._ranges, _ranges, startPosition, endPosition, currentInsertPosition, backupEntryHolders, backupEntryPositions);
    }

    /**
     * Finds the run bounds of range around position, which must be covered by it. It walks forward
     * to the last run holding range and back to the first one, then writes the start and a length
     * into result. For example, with runs keyed 2, 6 and 9 holding A and key 12 not, position 4
     * gives start 3 and length 7.
     */
    public void fillBounds(T range, int position, LayoutResult result)
    {
        ElementsTreeIterator<RangeElementHolder<T>> iterator = _ranges.listIterator(position);
        assert (iterator.hasNext());
        boolean contains = iterator.next().contains(range);
        assert(contains);

        while (iterator.hasNext())
        {
            if (iterator.next().contains(range) == false)
            {
                iterator.previous();
                break;
            }
        }

        // Steps back onto the last run that holds range, whether the loop stopped at a run without
        // it or ran out of runs; its key is the last covered position.
        iterator.previous();
        int endPosition = iterator.nextPosition();

        // The iterator is restarted at position, so previous() first yields the run before the one
        // covering position.
        iterator = _ranges.listIterator(position);
        while (iterator.hasPrevious())
        {
            if (iterator.previous().contains(range) == false)
            {
                iterator.next();
                break;
            }
        }

        int prevEndPosition = iterator.nextPosition();
        // prevOf gives the key of the run before the first covering run, so that key + 1 is the
        // first covered position.
        int startPosition = _ranges.prevOf(prevEndPosition) + 1;

        // The second argument is a length, so one is added to the inclusive span from
        // startPosition to endPosition.
        result.set(startPosition, endPosition - startPosition + 1);
    }

    /**
     * Reinserts the entries saved by copyRangesFrom or similar backups; the zero-length lists are
     * skipped when the tree does not use them.
     */
    public void restoreDeleted(ArrayList<RangeElementHolder<T>> backupEmptyHolders, IntArrayList backupEmptyPositions, ArrayList<RangeElementHolder<T>> backupHolders, IntArrayList backupPositions)
    {
        if (_emptyRanges != null)
            restoreEntries(_emptyRanges, backupEmptyHolders, backupEmptyPositions);

        restoreEntries(_ranges, backupHolders, backupPositions);
    }

    /**
     * Collects one Range per distinct properties value, using HashMap with the equals and hashCode
     * of T. The start comes from the first run where the value is seen and the end from the last
     * run, so any gaps between runs are not visible in the result.
     */
    public Collection<Range<T>> getRanges()
    {
        HashMap<T, Range<T>> ranges = new HashMap<T, Range<T>>();

        ElementsTreeIterator<RangeElementHolder<T>> iterator = _ranges.listIterator(0);
        int start = 0;

        while (iterator.hasNext())
        {
            int end = iterator.nextPosition() + 1;
            RangeElementHolder<T> holder = iterator.next();

            for (int step = 0, count = holder.size(); step < count; ++step)
            {
                T entry = holder.get(step);
                Range<T> range = ranges.get(entry);	                

                if (range == null)
                {
                    range = new Range<T>();
                    ranges.put(entry, range);
                    range._properties = entry;
                    range._startPosition = start;
                }

                // Each later run holding the entry moves its end forward; runs are visited in key
                // order, so the last write is the furthest end.
                range._endPosition = end;
            }

            start = end;
        }

        if ( _emptyRanges != null )
        {
	        iterator = _emptyRanges.listIterator(0);
	        while (iterator.hasNext())
	        {
	            int end = iterator.nextPosition();
	            RangeElementHolder<T> holder = iterator.next();
	
	            for (int step = 0, count = holder.size(); step < count; ++step)
	            {
	                T entry = holder.get(step);
	                // A properties value is expected to be either a covering range or a
	                // zero-length one, never both.
	                assert(ranges.get(entry) == null);
	                Range<T> range = new Range<T>();
	                ranges.put(entry, range);
	                range._properties = entry;
	                range._startPosition = end;
	                range._endPosition = end;
	            }
	        }
        }

        return ranges.values();
    }

    /**
     * Iterates from position 0 to the open end of the text.
     */
    public NestedIterator<T> iterator()
    {
        return new RangePositionIterator(0, Integer.MAX_VALUE);
    }

    /**
     * Builds a Range from fillBounds; position must lie inside a run holding range.
     */
    public Range<T> getRange(T range, int position)
    {
        LayoutResult bounds = new LayoutResult();
        fillBounds(range, position, bounds);

        Range<T> result = new Range<T>();
        result._startPosition = bounds.getStartPosition();
        result._endPosition = bounds.getEndPosition();
        result._properties = range;

        return result;
    }

    /**
     * Closes an open-ended range that setRangeAt created, so that it ends just before position.
     * position must be in the final run keyed Integer.MAX_VALUE - 1. If the range then covers
     * nothing, it becomes a zero-length range at position.
     */
    public synchronized void removeFromRange(int position, T range)
    {
        ++_changeCount;

        assert (position >= 0);
        assert (findRangeEnd(position) == (Integer.MAX_VALUE - 1));

        RangeElementHolder<T> holder = _ranges.get(position);

        if (holder != null)
        {
            assert(holder.contains(range));

            // At position 0, the whole range would be empty, so it is moved to _emptyRanges at 0.
            if (position == 0)
            {
                addToEmptyRange(0, range);
                holder.remove(range);
            }
            else
            {
                // If position - 1 is still in the same final run, a copy of that run is split off
                // keyed position - 1, keeping the range on the earlier positions, and the range is
                // removed from the tail.
                int prevPosition = _ranges.startOf(position - 1);
                if (prevPosition >= position)
                {
                    _ranges.insert(holder.copyHolder(), position - 1);
                    holder.remove(range);
                }
                else
                {
                    holder.remove(range);

                    // If a boundary already exists at position - 1, the range only spans positions
                    // from here on. When the run before lacks it, the range is turned into a
                    // zero-length range at position, and the runs on both sides are merged if
                    // their holders now compare equal.
                    RangeElementHolder<T> prevHolder = _ranges.get(position - 1);
                    if (prevHolder.contains(range) == false)
                    {
                        addToEmptyRange(position, range);

                        if (prevHolder.equals(holder))
                            _ranges.clearRange(position - 1, position);
                    }
                }
            }

            // A final run left with no ranges is dropped, so nothing is stored after the last real
            // boundary.
            if (holder.isEmpty())
                _ranges.clearRange(Integer.MAX_VALUE - 1, Integer.MAX_VALUE);
        }
    }

    /**
     * Reverses insertRange. A zero-length range is removed from its entry, or the entry is cleared
     * if the range was its only element. Otherwise range is removed from each run in [startPos,
     * endPos), and the boundaries at both edges are cleared where neighbouring holders now compare
     * equal.
     */
    void removeRange(int startPos, int endPos, T range)
    {
        if (startPos == endPos)
        {
            assert(_emptyRanges != null);
            assert(_emptyRanges.startOf(startPos) == startPos);

            RangeElementHolder<T> holder = _emptyRanges.get(startPos);
            if (holder.size() > 1)
                holder.remove(range);
            else
            {
                assert(holder.size() == 1);
                assert(holder.get(0) == range);
                _emptyRanges.clearRange(startPos, startPos + 1);
            }

            return;
        }

        assert(matchesRange(startPos, endPos, range));

        // Walks the same runs insertRange filled: from the run covering startPos up to the one
        // keyed endPos - 1.
        ElementsTreeIterator<RangeElementHolder<T>> iterator = _ranges.listIterator(startPos);

        int position;
        do
        {
            assert(iterator.hasNext());
            position = iterator.nextPosition();
            iterator.next().remove(range);
        }
        while (position < (endPos - 1));

        assert(endPos > 0);
        assert(findRangeEnd(endPos - 1) == (endPos - 1));

        // The end boundary is checked first, then the start boundary; each check only merges the
        // two runs it touches.
        if (getHolder(endPos - 1).equals(getHolder(endPos)))
            _ranges.clearRange(endPos - 1, endPos);

        assert((startPos == 0) || (findRangeEnd(startPos - 1) == (startPos - 1)));
        if ((startPos > 0) && getHolder(startPos - 1).equals(getHolder(startPos)))
            _ranges.clearRange(startPos - 1, startPos);
    }

    /**
     * Opens length positions at position by shifting run keys. By default the new text joins the
     * run that covered position. When _canInsertTextAtRangeStart is false, ranges that start
     * exactly at position do not take in the new text.
     */
    public void insertSpace(int position, int length)
    {
        ++_changeCount;
        _ranges.shiftFrom(position, length);

        if (_canInsertTextAtRangeStart == false)
        {
            // At the start of the text, a non-empty first run would take in the new text, so an
            // empty run keyed length - 1 is inserted over the new positions.
            if (position == 0)
            {
                RangeElementHolder<T> holder = getHolder(0);
                if (holder.isEmpty() == false)
                    _ranges.insert(new RangeElementHolder<T>(), length - 1);
            }
            else if (findRangeEnd(position - 1) < position)
            {
                // The branch runs only where a run ends at position - 1. prevHolder is the run
                // before the insertion, and nextHolder is the shifted run that now spans the new
                // text.
                RangeElementHolder<T> prevHolder = getHolder(position - 1);
                RangeElementHolder<T> nextHolder = getHolder(position);

                // Only when some range starts at position, meaning nextHolder holds something
                // prevHolder lacks, does the new text need a holder of its own.
                if (prevHolder.containsAll(nextHolder) == false)
                {
                    RangeElementHolder<T> resultHolder = prevHolder;

                    // If next is a superset of prev, the boundary at position - 1 is cleared and
                    // prev is re-inserted at the end of the new text. For example, with prev {A}
                    // and next {A, B}, inserting 2 at 5 gives A over 0 to 6 and moves the start of
                    // B to 7. Otherwise the new text gets only the ranges both sides share.
                    if (nextHolder.containsAll(prevHolder))
                        _ranges.clearRange(position - 1, position);
                    else
                        resultHolder = prevHolder.intersection(nextHolder);

                    _ranges.insert(resultHolder, position - 1 + length);
                }
            }
        }

        // The start is position + 1, unlike _ranges, so a zero-length range at exactly position
        // keeps its place and the new text comes after it.
        if (_emptyRanges != null)
            _emptyRanges.shiftFrom(position + 1, length);
    }

    /**
     * Removes the positions [startPosition, startPosition + length). First it makes sure a run
     * ends at startPosition - 1, so the text before the span keeps its set. Then it merges that
     * run with whatever follows the span when their holders compare equal. Zero-length ranges at
     * startPosition are kept and merged with those that shift down from the span's end.
     */
    void deleteSpace(int startPosition, int length)
    {
        ++_changeCount;

        int endPosition = startPosition + length;
        if (startPosition > 0)
        {
            // Boundary work is needed only when the run covering startPosition ends inside the
            // deleted span; a deletion inside one run needs no boundary change.
            int lastStart = findRangeEnd(startPosition);
            if (lastStart < endPosition)
            {
                boolean clearNeeded = true;

                // When startPosition - 1 shares that run, its holder object itself is inserted
                // keyed startPosition - 1. The original entry at lastStart is inside the span and
                // goes away with deleteRange. For example, with runs keyed 4 and 9, deleting [3,
                // 7) keys the first run's holder at 2, and the run keyed 9 becomes keyed 5.
                if (findRangeEnd(startPosition - 1) == lastStart)
                {
                    RangeElementHolder<T> holder = getHolder(lastStart);
                    _ranges.insert(holder, startPosition - 1);
                    // If the run after lastStart reaches endPosition, it is the run that will
                    // follow startPosition - 1 after the deletion, so no merge check is done.
                    if (findRangeEnd(lastStart + 1) >= endPosition)
                        clearNeeded = false;
                }

                if (clearNeeded)
                {
                    assert(findRangeEnd(startPosition - 1) == (startPosition - 1));
                    // When the holder before the span equals the one after it, the boundary at
                    // startPosition - 1 is removed so the two sides become one run.
                    if (getHolder(startPosition - 1).equals(getHolder(endPosition)))
                        _ranges.clearRange(startPosition - 1, startPosition);
                }
            }
        }

        _ranges.deleteRange(startPosition, endPosition);

        if (_emptyRanges != null)
        {
            // The entry at startPosition must be read before deleteRange, because that call
            // removes it along with the rest of the span.
            RangeElementHolder<T> collectHolder = null;
            if (_emptyRanges.startOf(startPosition) == startPosition)
                collectHolder = _emptyRanges.get(startPosition);

            _emptyRanges.deleteRange(startPosition, endPosition);            

            if (collectHolder != null)
            {
                // After the deletion, a zero-length entry from the span's end may land on
                // startPosition; the saved elements are appended to it, or else a copy of the
                // saved holder is put back.
                if (_emptyRanges.startOf(startPosition) == startPosition)
                {
                    RangeElementHolder<T> holder = _emptyRanges.get(startPosition);                                        
                    for (int step = 0, count = collectHolder.size(); step < count; ++step)
                        holder.add(collectHolder.get(step));
                }
                else
                    _emptyRanges.insert(collectHolder.copyHolder(), startPosition);
            }
        }
    }

    /**
     * Iterates over [firstPosition, lastPosition), which must be non-negative and ordered, as the
     * constructor asserts.
     */
    public NestedIterator<T> iteratorRange(int firstPosition, int lastPosition)
    {
        return new RangePositionIterator(firstPosition, lastPosition);
    }

    public boolean isEmpty()
    {
        return _ranges.isEmpty() && (_emptyRanges == null || _emptyRanges.isEmpty());
    }

    /**
     * The cursor yields the ranges of the run at position and then the zero-length ranges at
     * position; isMarked is true for the latter.
     */
    public FlaggedListIterator<T> cursorAt(int position)
    {
        RangeElementHolder<T> firstHolder = getHolder(position);
        RangeElementHolder<T> secondHolder = (_emptyRanges != null && _emptyRanges.startOf(position) == position)
                ? _emptyRanges.get(position) : getEmptyEndHolder();

        return new RangeHolderCursor(firstHolder, secondHolder);
    }

    /**
     * Returns the distance from position to the next change point: the end of the covering run or
     * the next zero-length entry, whichever comes first. It returns 1 when a zero-length entry is
     * at position and -1 when nothing lies ahead. For example, with runs keyed 4 and 9 and an
     * empty entry at 7, position 5 gives min(7, 10) - 5 = 2.
     */
    public int countRangesAt(int position)
    {
        if (_emptyRanges != null)
        {
            int emptyEndsPos = _emptyRanges.startOf(position);
            if (emptyEndsPos == position)
                return 1;

            int rangeEndPos = _ranges.startOf(position);
            if (rangeEndPos < 0)
                return (emptyEndsPos < 0) ? -1 : emptyEndsPos - position;

            ++rangeEndPos;
            return (emptyEndsPos < 0) ? rangeEndPos - position : Math.min(emptyEndsPos, rangeEndPos) - position;
        }

        int endPosition = _ranges.startOf(position);
        return (endPosition < 0) ? -1 : endPosition - position + 1;
    }

    /**
     * True when a zero-length range sits at position, or when some range in the run before
     * position is absent at position, meaning a range stops exactly there.
     */
    public boolean isCoveredAt(int position)
    {
        if (_emptyRanges != null && _emptyRanges.startOf(position) == position)
            return true;

        // At 0, or where position - 1 and position share a run, no range can stop at position.
        if (position == 0 || _ranges.startOf(position - 1) >= position)
            return false;

        RangeElementHolder<T> holder = getHolder(position);
        RangeElementHolder<T> prevHolder = getHolder(position - 1);
        RangeElementHolder<T> emptyEnderHolder = RangesTree.<T>getEmptyEndHolder();

        // The cursor starts on the previous run's leftovers only if there are any, and isFirst is
        // true exactly for those. With an empty second holder, the loop otherwise runs through the
        // current run and returns false.
        for (RangeFilterCursor iterator = new RangeFilterCursor(prevHolder, holder, emptyEnderHolder); iterator.hasNext(); )
        {
            if (iterator.isFirst())
                return true;

            iterator.nextElement();
        }

        return false;
    }

    /**
     * Zero-length ranges keyed by their position; null when the tree was built without them.
     */
    private IElementsTree<RangeElementHolder<T>> _emptyRanges;
    /**
     * Runs keyed by their last position, each holding the set of ranges covering it; where nothing
     * covers a position, getHolder reports the shared empty start holder.
     */
    private IElementsTree<RangeElementHolder<T>> _ranges;
    /**
     * When false, insertSpace keeps text inserted at a range's start out of that range.
     */
    private boolean _canInsertTextAtRangeStart;

    /**
     * Incremented by insertRange, setRangeAt, removeFromRange, insertSpace and deleteSpace, and
     * read by the iterators and cursors through getChangeCount.
     */
    private int _changeCount;
}
