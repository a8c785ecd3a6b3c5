/*
 * Keeps track of which values of type T cover which spans of text, and keeps those spans correct
 * as text is inserted and deleted. Non-empty spans are stored in _ranges as runs: each
 * RangeElementHolder is keyed at the last position of its run and holds every value active over
 * that run. Zero-length spans are stored separately in _emptyRanges at their single position.
 * Mutations split runs with copied holders, change holder contents, merge equal neighbours, and
 * bump a change counter that the iterators read for their validity checks. Undo commands replay
 * addToRange and removeFromRange, or save and reinsert the holders that a deletion removed.
 */
package com.fenlerel.office.word.documentModel.implementation;

import com.fenlerel.list.IntArrayList;
import com.fenlerel.office.undoredo.UndoCommand;
import com.fenlerel.office.util.ValidatedIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTree;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.view.Base.BlockLayout;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class RangesTree<T extends Serializable> implements Serializable
{
	private static final long serialVersionUID = 616337074825428505L;

	/**
	 * Shared empty holders, returned where no run exists (getHolderAt) or used as the absent
	 * secondary holder. They are static and shared by every tree, so they must never gain
	 * elements, which the asserts in the getters check.
	 */
	private static final RangeElementHolder sentinelStart = new RangeElementHolder();
	private static final RangeElementHolder sentinelEnd = new RangeElementHolder();
	
	/**
	 * Runs of non-empty text. Each holder is keyed by the last position of its run, so a run spans
	 * from one past the previous key up to its own key, as collectRanges and findBounds read it.
	 */
	private IElementsTree<RangeElementHolder<T>> _ranges;
	/**
	 * Holders for zero-length ranges, keyed by their position. This is null when the tree was
	 * built without support for empty ranges, and every use checks for that.
	 */
	private IElementsTree<RangeElementHolder<T>> _emptyRanges;
	/**
	 * When false, text inserted at a run boundary does not pick up ranges that start right after
	 * the insertion point; see onTextInserted.
	 */
	private boolean _canInsertTextAtRangeStart;
	/**
	 * Incremented by every mutating method; the iterators read it through getChangeCount.
	 */
	private int _changeCount;
	
	private static <T extends Serializable> RangeElementHolder<T> getSentinelStart()
	{		
		assert sentinelStart.isEmpty();
		return sentinelStart;
	}

	private static <T extends Serializable> RangeElementHolder<T> getSentinelEnd()
	{
		assert sentinelEnd.isEmpty();
		return sentinelEnd;
	}

	public RangesTree(boolean supportEmptyRanges, boolean canInsertTextAtRangeStart)
	{
		if (supportEmptyRanges)
			_emptyRanges = new ElementsTree<RangeElementHolder<T>>();
		_ranges = new ElementsTree<RangeElementHolder<T>>();
		_canInsertTextAtRangeStart = canInsertTextAtRangeStart;
	}
	
	public RangesTree(boolean supportEmptyRanges)
	{
		this(supportEmptyRanges, true);
	}

	/**
	 * Returns an iterator over the values active at pos, followed by the empty ranges sitting
	 * exactly at pos. When there are none, the empty sentinel end holder is used, so the secondary
	 * holder is never null.
	 */
	public ExtendedListIterator<T> elementsAt(int pos)
	{
		RangeElementHolder<T> holder = getHolderAt(pos);
		RangeElementHolder<T> emptyHolder =
			((_emptyRanges != null) &&
				(_emptyRanges.getRunStart(pos) == pos)) ?
					_emptyRanges.get(pos) :
					getSentinelEnd();
		return new HolderIterator(holder, emptyHolder);
	}
	
	/**
	 * Walks the elements of the primary holder and then those of the secondary one as a single
	 * list; currentHolder and currentIndex mark the next element to return.
	 */
	class HolderIterator extends ValidatedIterator implements ExtendedListIterator<T>
	{
		protected RangeElementHolder<T> primaryHolder;
		protected RangeElementHolder<T> secondaryHolder;
		protected RangeElementHolder<T> currentHolder;
		protected int currentIndex;

		public void add(Object obj)
		{
			insertElement((T)obj);
		}

		public Object next()
		{
			return nextElement();
		}

		public Object previous()
		{
			return previousElement();
		}

		public void set(Object obj)
		{
			setElement((T)obj);
		}

		public HolderIterator(RangeElementHolder<T> primaryHolder, RangeElementHolder<T> secondaryHolder)
		{
			RangesTree.this._changeCount = RangesTree.this._changeCount;
			this.primaryHolder = primaryHolder;
			this.secondaryHolder = secondaryHolder;
			// An empty primary holder is skipped at the outset, so hasNext reflects the secondary
			// holder directly.
			currentHolder = this.primaryHolder.isEmpty() ? this.secondaryHolder : this.primaryHolder;
		}

		public void insertElement(T obj)
		{
			throw new UnsupportedOperationException();
		}

		public boolean hasNext()
		{
			checkValidity();
			return ((currentHolder != null) && (currentIndex < currentHolder.size()));
		}

		public boolean hasPrevious()
		{
			checkValidity();
			
			// Moving back is possible within the current holder, or from the start of the
			// secondary holder into a non-empty primary one.
			return (currentIndex > 0) || (currentHolder == secondaryHolder) && !primaryHolder.isEmpty();
		}

		public T nextElement()
		{
			checkValidity();
			if (currentIndex >= currentHolder.size())
				throw new NoSuchElementException();
			
			T result = currentHolder.getElement(currentIndex);
			currentIndex++;

			// Once the primary holder is exhausted the cursor jumps to the start of the secondary
			// holder, so later hasNext and previous calls see the secondary list.
			if ( (currentHolder == primaryHolder) &&
				 (currentIndex == primaryHolder.size()) )
			{
				currentHolder = secondaryHolder;
				currentIndex = 0;
			}

			return result;
		}

		public int nextIndex()
		{
			throw new UnsupportedOperationException();
		}

		public T previousElement()
		{
			checkValidity();
			T result;
			
			if (currentIndex > 0)
			{
				currentIndex--;
				result = currentHolder.getElement(currentIndex);
			}
			else
			{
				// At index 0 the only way back is from the secondary holder into a non-empty
				// primary one; at the start of the primary nothing precedes.
				if ((currentHolder != secondaryHolder) || primaryHolder.isEmpty())
					throw new NoSuchElementException();
				currentHolder = primaryHolder;
				currentIndex = primaryHolder.size() - 1;
				result = currentHolder.getElement(currentIndex);
			}
			return result;
		}

		public int previousIndex()
		{
			throw new UnsupportedOperationException();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}	

		public void setElement(T obj)
		{
			throw new UnsupportedOperationException();
		}

		/**
		 * True when the next element comes from the secondary holder, that is, from an empty range
		 * at this position; calling it with no next element throws.
		 */
		public boolean isEndOfList()
		{
			if (!hasNext())
				throw new NoSuchElementException();		
			return (currentHolder == secondaryHolder);
		}

		protected int getChangeCount()
		{
			return RangesTree.this._changeCount;
		}
	}

	/**
	 * Adds a third, excluded holder that is visited first: its elements that the primary holder
	 * lacks are returned, then the primary's, then the secondary's. PositionScanner passes the
	 * holder of the preceding position as excluded, so the first group is the ranges that end at
	 * this position.
	 */
	class SkippingHolderIterator extends HolderIterator implements ExtendedIterator<T>
	{
		private RangeElementHolder<T> excludedHolder;

		public Object next()
		{
			return nextElement();
		}

		/**
		 * excludedHolder:
		 * 	This should be the one occuring physically first in 
		 * 	the document (so that it can be navigated using next),
		 * primaryHolder:
		 * 	Should be returned first
		 * secondaryHolder
		 * 	Should be returned second
		 * 
		 * @param excludedHolder
		 * @param primaryHolder
		 * @param secondaryHolder
		 */
		public SkippingHolderIterator(RangeElementHolder<T> excludedHolder, RangeElementHolder<T> primaryHolder,
				RangeElementHolder<T> secondaryHolder)
		{
			super(primaryHolder, secondaryHolder);
			// The same holder object on both sides means no range ends here, so there is nothing
			// to skip.
			if (excludedHolder == primaryHolder)
				this.excludedHolder = null;
			else
			{
				this.excludedHolder = excludedHolder;
				// Starts in the excluded holder only if some element of it is missing from the
				// primary; otherwise the cursor set by the superclass constructor stays.
				int skippedIndex = skipExcluded(0);
				if (skippedIndex < this.excludedHolder.size())
				{
					currentHolder = this.excludedHolder;
					currentIndex = skippedIndex;
				}
			}			
		}

		/**
		 * Returns the first index at or after startIndex whose element the primary holder does not
		 * contain, or the excluded holder's size if there is none. Example: excluded {A, B, C} and
		 * primary {B} give 0 for skipExcluded(0) and 2 for skipExcluded(1).
		 */
		private int skipExcluded(int startIndex)
		{
			assert excludedHolder != null;
			int runningIndex = startIndex;
			while (	(runningIndex < excludedHolder.size()) && 
				primaryHolder.containsElement(excludedHolder.getElement(runningIndex)))
				runningIndex++;
			return runningIndex;
		}
		
		/**
		 * True for elements from the excluded holder (ranges ending here) and from the secondary
		 * holder (empty ranges); false for primary elements.
		 */
		public boolean isEndOfRun()
		{
			checkValidity();
			if (currentIndex >= currentHolder.size())
				throw new NoSuchElementException();
			return (currentHolder != primaryHolder);
		}

		/**
		 * True for a primary element that the excluded holder lacks, meaning a range starting
		 * here, and for every secondary element. Excluded elements give false, as do primary
		 * elements when there is no excluded holder.
		 */
		public boolean isEndOfSection()
		{
			checkValidity();
			if (currentIndex >= currentHolder.size())
				throw new NoSuchElementException();
			
			boolean result = false;
			
			if (currentHolder == primaryHolder)
			{
				T element = primaryHolder.getElement(currentIndex);
				result = (excludedHolder != null) && 
					!excludedHolder.containsElement(element);
			}
			else if (currentHolder == secondaryHolder)				
				result = true;

			return result;
		}

		/**
		 * The superclass never leaves the excluded holder on its own. After each step inside it,
		 * the cursor therefore skips elements shared with the primary, and at the end moves to the
		 * primary or, if that is empty, to the secondary holder.
		 */
		public T nextElement()
		{
			T result = super.nextElement();
			if (currentHolder == excludedHolder)
			{
				currentIndex = skipExcluded(currentIndex);
				if (currentIndex == excludedHolder.size())
				{
					currentHolder = primaryHolder.isEmpty() ? 
						secondaryHolder : 
						primaryHolder;
					currentIndex = 0;
				}
			}

			return result;
		}
	}

	/**
	 * Steps through positions from a start to an end. At each change point it produces a
	 * SkippingHolderIterator for the values there, then jumps ahead by distanceToNextChange.
	 */
	class PositionScanner extends ValidatedIterator implements IndexedIterator
	{
		private int position;
		private final int _endPos;

		public Object next()
		{
			return createNextRange();
		}

		public PositionScanner(int position, int endPos)
		{
			assert (position >= 0);
			assert (endPos >= position);
			this.position = position;
			this._endPos = endPos;
		}

		public int getRelativePosition()
		{
			checkValidity();
			if (!hasNext())
				throw new NoSuchElementException();
			
			return position;
		}

		public boolean hasNext()
		{
			checkValidity();
			return (position < _endPos);
		}

		/**
		 * Builds the iterator for the current position, then advances position to the next point
		 * where the runs or the empty ranges change, or to the end if nothing changes ahead.
		 */
		public ExtendedIterator<T> createNextRange()
		{
			checkValidity();
			if (!hasNext())
				throw new NoSuchElementException();

			RangeElementHolder<T> primaryHolder = getHolderAt(position);
			RangeElementHolder<T> secondaryHolder =
				((_emptyRanges != null) &&
					(_emptyRanges.getRunStart(position) == position)) ?
						_emptyRanges.get(position) :
						getSentinelEnd();
			// At position 0 there is no preceding run, so the empty start sentinel serves as the
			// excluded holder and no range is reported as ending.
			RangeElementHolder<T> prevHolder =
				(position > 0) ?
					getHolderAt(position - 1) :
					getSentinelStart();

			SkippingHolderIterator result = new SkippingHolderIterator(
				prevHolder, primaryHolder, secondaryHolder);
			// Example: position 3, a run keyed at 7 and no empty ranges give a distance of 5, so
			// the next call starts at 8.
			int runEnd = distanceToNextChange(position);
			if (runEnd >= 0)
				position = runEnd + position;
			else
				position = _endPos; 
			return result;
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		protected int getChangeCount()
		{
			return RangesTree.this._changeCount;
		}
	}

	public interface RangePredicate<T>
	{
		boolean matches(T p);
	}
	
	/**
	 * A flat description of one value's span: start inclusive, end exclusive, with start equal to
	 * end for an empty range.
	 */
	public static class Range<T> implements Serializable
	{
		private static final long serialVersionUID = 3070219821302809956L;
		int _startPosition, _endPosition;
		T _properties;

		/**
		 * Two ranges are equal when they hold the very same properties object; positions are not
		 * compared.
		 */
		public boolean equals(Object o)
		{
			return ((Range)o)._properties == _properties;
		}

		public T getProperties()
		{
			return _properties;
		}
		
		public int getStart()
		{
			return _startPosition;
		}
		
		public int getEnd()
		{
			return _endPosition;
		}
	}
	
	/**
	 * Adds the value over _startPos to _endPos on redo and removes it on undo; each time, the
	 * document is told which paragraphs changed.
	 */
	public class RangeAddUndoCommand extends UndoCommand
	{
		private static final long serialVersionUID = 932813837749344123L;
		protected int _startPos, _endPos;
		protected T _range;
		protected TextDocument _doc;
		
		protected RangeAddUndoCommand()
		{
		}

		@Override
		public void clear()
		{
			_range = null;
		}

		@Override
		public void redo()
		{
			addToRange(_startPos, _endPos, _range);
			invalidateDocument();
		}

		@Override
		public void undo()
		{
			removeFromRange(_startPos, _endPos, _range);
			invalidateDocument();
		}

		/**
		 * An empty range still gets one position's worth of paragraphs notified, hence the length
		 * of 1 when start equals end.
		 */
		protected void invalidateDocument()
		{
			if (_doc != null)
			{
				// Notify the document that its would-be layout has changed
				if (_startPos == _endPos)
					_doc.notifyParagraphsChanged(_startPos, 1);
				else 
					_doc.notifyParagraphsChanged(_startPos, _endPos - _startPos);
			}
		}
	}

	/**
	 * Swaps the two directions of the add command, so redo removes the value and undo adds it
	 * back.
	 */
	public class RangeRemoveUndoCommand extends RangeAddUndoCommand
	{
		private static final long serialVersionUID = -4218077754651141067L;
		
		protected RangeRemoveUndoCommand() 
		{
			super();
		}
		
		@Override
		public void redo()
		{
			super.undo();
		}
		
		@Override
		public void undo()
		{
			super.redo();
		}		
	}
	
	/**
	 * Saves what a text deletion removed from both trees so that undo can put it back.
	 * _deletedHolders and _deletedPositions are parallel lists; the first _emptyCount entries
	 * belong to the empty-range tree, the rest to the run tree.
	 */
	public static class RangeDeleteUndoCommand<T extends Serializable> implements Serializable
	{
		private static final long serialVersionUID = 3201168036614433341L;
		private int _startPos, _length;
		private int _emptyCount;
		private IntArrayList _deletedPositions = new IntArrayList();
		private ArrayList<RangeElementHolder<T>> _deletedHolders = new ArrayList<RangeElementHolder<T>>();
		
		private RangeDeleteUndoCommand()
		{
		}

		/**
		 * Appends every holder keyed from startPos up to endPos (exclusive) to the parallel lists,
		 * in position order.
		 */
		private void collectDeleted(IElementsTree<RangeElementHolder<T>> ranges, int startPos, int endPos)
		{
			ElementsTreeIterator<RangeElementHolder<T>> iter = ranges.iteratorAt(startPos);
			while (iter.hasNext())
			{
				int thisPos = iter.currentPosition();
				if (thisPos >= endPos)
					break;
				_deletedHolders.add(iter.next());
				_deletedPositions.add(thisPos);
			}
		}

		/**
		 * Undoes onTextDeleted: it drops the empty holder that deletion merged at _startPos,
		 * reopens the gap in both trees, reinserts the saved holders at their old keys, and then
		 * repairs the run boundary before the gap.
		 */
		public void restoreDeleted(RangesTree<T> owner)
		{
			if (owner._emptyRanges != null)
			{
				// The saved list already holds a copy of the empty holder that stood at the end of
				// the deleted span, so the merged one has to go before the gap reopens.
				owner._emptyRanges.removeSpan(_startPos, _startPos + 1);
				owner._emptyRanges.shiftAt(_startPos, _length);
				for (int i = 0; i < _emptyCount; i++)
					owner._emptyRanges.insertAt(_deletedHolders.get(i), _deletedPositions.get(i));				
			}
			else
				assert(_emptyCount == 0);
			owner._ranges.shiftAt(_startPos, _length);
			for (int i = _emptyCount, size = _deletedHolders.size(); i < size; i++)
				owner._ranges.insertAt(_deletedHolders.get(i), _deletedPositions.get(i));			
			// If no run ends at _startPos-1, one is created from a copy of the holder after the
			// gap. Then, if the holder ending at _startPos-1 equals the first saved run holder,
			// that boundary is removed so the reinserted holder covers those positions again.
			if ( (_startPos > 0) && (_emptyCount < _deletedHolders.size()) )
			{
				if (owner._ranges.getRunStart(_startPos - 1) >= _startPos)
				{
					RangeElementHolder<T> rightHolder = owner.getHolderAt(_startPos + _length);
					owner._ranges.insertAt(rightHolder.copyHolder(), _startPos - 1);
				}
				RangeElementHolder<T> leftHolder = owner._ranges.get(_startPos - 1);
				RangeElementHolder<T> deletedHolder = _deletedHolders.get(_emptyCount);				
				if (leftHolder.equals(deletedHolder))
					owner._ranges.removeSpan(_startPos - 1, _startPos);
			}
		}

		/**
		 * Redo simply repeats the deletion against the tree's current state.
		 */
		public void reapplyDeletion(RangesTree<T> owner)
		{
			owner.onTextDeleted(_startPos, _length);
		}
		
		public void clear()
		{
			_deletedPositions.clear();
			_deletedHolders.clear();
		}
	}

	/**
	 * Builds the command and applies it at once through redo, so the caller receives a command
	 * that has already been executed.
	 */
	public RangeAddUndoCommand createAddCommand(int startPos, int endPos, T range, TextDocument doc)
	{
		RangeAddUndoCommand cmd = new RangeAddUndoCommand();
		cmd._startPos = startPos;
		cmd._endPos = endPos;
		cmd._range = range;
		cmd._doc = doc;
		cmd.redo();
		return cmd;		
	}

	public RangeRemoveUndoCommand createRemoveCommand(Range<T> range, TextDocument doc)
	{
		RangeRemoveUndoCommand cmd = new RangeRemoveUndoCommand();
		cmd._startPos = range._startPosition;
		cmd._endPos = range._endPosition;
		cmd._range = range._properties;
		cmd._doc = doc;

		cmd.redo();
		return cmd;		
	}

	/**
	 * Adds range to every run from startPos to endPos (exclusive), or to the empty ranges at
	 * startPos when the two are equal. Example: with one holder H keyed at 9, addToRange(3, 6, R)
	 * first inserts a copy of H at 2, then a copy at 5. The keys are then 2, 5 and 9, and only the
	 * holder at 5, covering 3 to 5, gains R.
	 */
	void addToRange(int startPos, int endPos, T range)
	{
		assert ((startPos != endPos) || (_emptyRanges != null));
		assert (startPos <= endPos);
		assert (startPos >= 0);
		_changeCount++;

		if (startPos == endPos)
		{
			addToEmptyRange(startPos, range);
		}
		else
		{
			if (startPos > 0)
			{
				int startIndex = getRangeIndex(startPos - 1);
				if (startIndex >= startPos)
				{					
					// Split off new range
					RangeElementHolder<T> rightHolder = getHolderAt(startPos);
					// A copy rather than the same holder, since the two sides of the split must
					// change independently.
					_ranges.insertAt(rightHolder.copyHolder(), startPos - 1);
				}
			}
			
			assert (endPos > 0);
			if (getRangeIndex(endPos - 1) >= endPos)
			{
				// Split off new range
				RangeElementHolder<T> rightHolder = getHolderAt(endPos);
				_ranges.insertAt(rightHolder.copyHolder(), endPos - 1);
			}
			
			// Visits runs in order and stops after the run keyed at endPos-1, which the split
			// above makes sure exists.
			ElementsTreeIterator<RangeElementHolder<T>> iter = _ranges.iteratorAt(startPos);
			int prevRunStart;
			do
			{
				assert (iter.hasNext());
				prevRunStart = iter.currentPosition();
				iter.next().addElement(range);
			} while (prevRunStart < endPos - 1);
		}
	}

	/**
	 * Builds one Range per value: its start is the first run where it appears, and its end follows
	 * the last run where it appears. Empty ranges are then added with start equal to end. Values
	 * are matched through T's equals and hashCode in the HashMap.
	 */
	public Collection<Range<T>> collectRanges()
	{
		HashMap<T, Range<T>> ranges = new HashMap<T, Range<T>>();
		int startPos = 0;
		ElementsTreeIterator<RangeElementHolder<T>> emptHolders = null;
		ElementsTreeIterator<RangeElementHolder<T>> it = _ranges.iteratorAt(startPos);
		while (it.hasNext())
		{
			// The key is the run's last position, so one past it is both the exclusive end and the
			// next run's start.
			int endPos = it.currentPosition() + 1; 
			RangeElementHolder<T> holder = it.next();
			int holderSize = holder.size();
			for (int i = 0; i < holderSize; ++i) 
			{
				T element = holder.getElement(i);
				Range<T> range = ranges.get(element);
				if (range == null)
				{
					range = new Range<T>();
					ranges.put(element, range);
					range._properties = element;
					range._startPosition = startPos;
				}
				range._endPosition = endPos;
			}
			startPos = endPos;
		}
		
		if (_emptyRanges != null)
		{
			emptHolders = _emptyRanges.iteratorAt(0);				
			while (emptHolders.hasNext())
			{
				int position = emptHolders.currentPosition();
				RangeElementHolder<T> holder = emptHolders.next();
				int size = holder.size();
				for (int i = 0; i < size; ++i)
				{
					T element = holder.getElement(i);
					assert(ranges.get(element) == null);
					Range<T> range = new Range<T>();
					ranges.put(element, range);
					range._properties = element;
					range._startPosition = position;
					range._endPosition = position;
				}
			}
		}
		return ranges.values();
	}
	
	public boolean isEmpty()
	{
		return (_ranges.isEmpty() && ((_emptyRanges == null) || _emptyRanges.isEmpty()));
	}

	/**
	 * Returns the first matching value in position order over the runs, with its span extended
	 * over the directly following runs that still hold it. Empty ranges are searched only when no
	 * run matches, and null is returned if nothing matches.
	 */
	public Range<T> findRange(RangePredicate<T> predicate)
	{
		int startPos = 0;
		ElementsTreeIterator<RangeElementHolder<T>> emptHolders = null;
		ElementsTreeIterator<RangeElementHolder<T>> it = _ranges.iteratorAt(startPos);
		while (it.hasNext())
		{
			int endPos = it.currentPosition() + 1; 
			RangeElementHolder<T> holder = it.next();
			int holderSize = holder.size();
			for (int i = 0; i < holderSize; ++i) 
			{
				T element = holder.getElement(i);
				if (predicate.matches(element))
				{
					while (it.hasNext())
					{
						int prevPos = it.currentPosition();
						holder = it.next();
						if (holder.containsElement(element))
							endPos = prevPos + 1;
						else
							break;
					}
					Range<T> range = new Range<T>();
					range._properties = element;
					range._startPosition = startPos;
					range._endPosition = endPos;
					return range;
				}
			}
			startPos = endPos;
		}
		
		if (_emptyRanges != null)
		{
			emptHolders = _emptyRanges.iteratorAt(0);				
			while (emptHolders.hasNext())
			{
				int position = emptHolders.currentPosition();
				RangeElementHolder<T> holder = emptHolders.next();
				int size = holder.size();
				for (int i = 0; i < size; ++i)
				{
					T element = holder.getElement(i);
					if (predicate.matches(element))
					{
						Range<T> range = new Range<T>();
						range._properties = element;
						range._startPosition = position;
						range._endPosition = position;
						return range;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Maps the negative no-run result of getRunStart to Integer.MAX_VALUE. A test such as
	 * getRangeIndex(p - 1) >= p then reads as "no run ends at p-1", both when a later run covers
	 * it and when no run exists.
	 */
	private int getRangeIndex(int pos)
	{
		int startIndex = _ranges.getRunStart(pos);
		if (startIndex < 0)
			startIndex = Integer.MAX_VALUE;
		return startIndex;
	}

	/**
	 * Positions past the last run yield the empty start sentinel instead of null.
	 */
	private RangeElementHolder<T> getHolderAt(int pos)
	{
		RangeElementHolder<T> holder = _ranges.get(pos);
		if (holder == null)
			holder = getSentinelStart();
		return holder;
	}

	/**
	 * Used only by an assert in removeFromRange: true when the bounds found for range around
	 * startPos are exactly startPos and endPos.
	 */
	private boolean containsRange(int startPos, int endPos, T range)
	{
		BlockLayout bounds = new BlockLayout();
		findBounds(range, startPos, bounds);
		return ( (bounds.getStart() == startPos) &&
				 (bounds.getEnd() == endPos) );
	}
	
	/**
	 * Reverses addToRange. For an empty range it removes range from the holder at startPos,
	 * dropping the holder if range was its only element. Otherwise it removes range from every run
	 * in the span, then removes the boundaries at endPos-1 and startPos-1 wherever the holders on
	 * both sides have become equal.
	 */
	void removeFromRange(int startPos, int endPos, T range)
	{
		if (startPos == endPos)
		{
			assert (_emptyRanges != null);
			assert (_emptyRanges.getRunStart(startPos) == startPos);
			RangeElementHolder<T> holder = _emptyRanges.get(startPos);
			if (holder.size() > 1)
				holder.removeElement(range);
			else
			{
				assert (holder.size() == 1);
				assert (holder.getElement(0) == range);
				_emptyRanges.removeSpan(startPos, startPos + 1);
			}
		}
		else
		{
			assert (containsRange(startPos, endPos, range));

			ElementsTreeIterator<RangeElementHolder<T>> iter = _ranges.iteratorAt(startPos);
			int prevRunStart;
			do
			{
				assert (iter.hasNext());
				prevRunStart = iter.currentPosition();
				iter.next().removeElement(range);
			} while (prevRunStart < endPos - 1);

			assert (endPos > 0);
			assert (getRangeIndex(endPos - 1) == endPos - 1);
			if (getHolderAt(endPos - 1).equals(getHolderAt(endPos)))
				_ranges.removeSpan(endPos - 1, endPos);
			
			assert (startPos == 0 || getRangeIndex(startPos - 1) == startPos - 1);
			if ( (startPos > 0) && 
					 getHolderAt(startPos - 1).equals(getHolderAt(startPos)) )
				_ranges.removeSpan(startPos - 1, startPos);
		}
	}

	/**
	 * Scans from position 0 with no upper bound; the scanner stops earlier once
	 * distanceToNextChange reports nothing ahead.
	 */
	public IndexedIterator<T> scanAll()
	{
		return new PositionScanner(0, Integer.MAX_VALUE);
	}

	public IndexedIterator<T> scanRange(int startPos, int endPos)
	{
		return new PositionScanner(startPos, endPos);
	}
	
	/**
	 * Requires range to be in the run at pos (asserted). Walks forward while runs contain range to
	 * find the last covered position, then backward to the first run holding it, whose start is
	 * one past the previous run's key; bounds receives that start and a length of end - start + 1.
	 */
	public void findBounds(T range, int pos, BlockLayout bounds)
	{
		// @formatter:off
		ElementsTreeIterator<RangeElementHolder<T>> iter;
		iter = _ranges.iteratorAt(pos);
		assert (iter.hasNext());
		boolean found = iter.next().containsElement(range);
		assert found;
		while (iter.hasNext())
			if (!iter.next().containsElement(range) )
			{
				iter.previous();
				break;
			}
		iter.previous();
		int end = iter.currentPosition();
		
		iter = _ranges.iteratorAt(pos);
		while (iter.hasPrevious())
			if (!iter.previous().containsElement(range))
			{
				iter.next();
				break;
			}
		int start = _ranges.getPreviousRunStart(iter.currentPosition()) + 1;		
		bounds.set(start, end - start + 1);
	}

	/**
	 * Shifts the runs by length at pos, so by default the inserted text joins the run it lands in.
	 */
	public void onTextInserted(int pos, int length)
	{
		_changeCount++;
		_ranges.shiftAt(pos, length);
		if (!_canInsertTextAtRangeStart)
		{
			// When text is inserted at position 0 it takes the first run, so an empty holder keyed
			// at length-1 gives that text no ranges. Example: inserting 4 characters before a run
			// holding A puts an empty holder at 3, so A now starts at 4.
			if (pos == 0)
			{
				// Keep the inserted text outside of the ranges starting at 0
				if (!getHolderAt(0).isEmpty())
					_ranges.insertAt(new RangeElementHolder<T>(), length - 1);
			}
			else if (getRangeIndex(pos - 1) < pos)
			{
				// A run ends directly before the insertion point
				RangeElementHolder<T> leftHolder = getHolderAt(pos - 1);
				RangeElementHolder<T> rightHolder = getHolderAt(pos);
				// At this point the inserted text holds right's values, and nothing changes when
				// left already holds them all. If right holds all of left, the inserted text is
				// given left's holder and the boundary at pos-1 goes, leaving one run of left's
				// values. Otherwise the inserted text gets the values both sides share, so ranges
				// starting at pos begin after it.
				if (!leftHolder.containsAllOf(rightHolder))
				{
					if (rightHolder.containsAllOf(leftHolder))
					{
						_ranges.removeSpan(pos - 1, pos);
					}
					else
					{
						// Use the intersection of left and right for the inserted text
						leftHolder = leftHolder.intersectWith(rightHolder);
					}
					_ranges.insertAt(leftHolder, pos + length - 1);
				}
			}
		}

		// Shifting from pos+1 leaves an empty range sitting exactly at pos before the inserted
		// text.
		if (_emptyRanges != null)
			_emptyRanges.shiftAt(pos + 1, length);
	}
	

	/**
	 * Records what deleting length characters at startPos removes, then deletes them. A non-null
	 * command must come from a deletion that started right where this one ends; the two are merged
	 * into one command covering both spans. The earlier holders keep valid positions because, once
	 * both spans are restored, the earlier deletion's text lies after this one's.
	 */
	public RangeDeleteUndoCommand<T> recordDeletion(int startPos, int length, RangeDeleteUndoCommand<T> command)
	{
		int oldHolderCount = 0;
		ArrayList<RangeElementHolder<T>> oldHolders = null;
		IntArrayList oldHoldersPos = null;

		if (command == null)
		{
			command = new RangeDeleteUndoCommand<T>();
			command._startPos = startPos;
			command._length = length;
		}
		else
		{
			assert (startPos + length == command._startPos);
			// Move the startPos in the old command to our start
			command._startPos = startPos;
			// Increase the length to include our deleted length
			command._length += length;
			// We have recorded some deleted segments in the command already
			// Merge the previously recorded deletions with this one

			// Save the deleted holders somewhere
			oldHolders = command._deletedHolders;
			oldHoldersPos = command._deletedPositions;
			oldHolderCount = command._emptyCount; 
			command._deletedHolders = new ArrayList<RangeElementHolder<T>>();
			command._deletedPositions = new IntArrayList();
		}
		
		int endPos = startPos + length;
		
		// Empty-range records come first: the new ones from this span, then those from the earlier
		// command, so _emptyCount still splits the lists correctly.
		if (_emptyRanges != null)
		{
			command.collectDeleted(_emptyRanges, startPos, endPos);
			if (oldHolders != null)
			{
				for (int i = 0; i < oldHolderCount; ++i)
				{
					command._deletedHolders.add(oldHolders.get(i));
					command._deletedPositions.add(oldHoldersPos.get(i));
				}
			}
			else
			{
				// onTextDeleted will merge the empty holder at startPos into the one at endPos, so
				// a fresh command keeps a copy of that holder as it was; a merged command has
				// already recorded the holders involved.
				if (_emptyRanges.getRunStart(endPos) == endPos)
				{
					RangeElementHolder<T> empty = _emptyRanges.get(endPos);
					command._deletedHolders.add(empty.copyHolder());
					command._deletedPositions.add(endPos);
				}
			}
			command._emptyCount = command._deletedHolders.size();
		}
		command.collectDeleted(_ranges, startPos, endPos);
		// The remaining old entries, from index oldHolderCount (the old _emptyCount) onwards, are
		// run holders and follow the new ones.
		if (oldHolders != null)
			for (int i = oldHolders.size(); oldHolderCount < i; ++oldHolderCount)
			{
				command._deletedHolders.add(oldHolders.get(oldHolderCount));
				command._deletedPositions.add(oldHoldersPos.get(oldHolderCount));				
			}
		onTextDeleted(startPos, length);
		return command;
	}

	/**
	 * Removes the span from both trees. If a run boundary lies inside the span and the run
	 * covering startPos-1 continues into it, that run is ended at startPos-1 with the same holder.
	 * When that split was made and the span held no other boundary, the merge check is skipped.
	 * Otherwise the run ending at startPos-1 merges with the run after the span if their holders
	 * are equal. Empty ranges at startPos are then folded into those that were at endPos.
	 */
	void onTextDeleted(int startPos, int length)
	{
		boolean checkMerge = true;
		_changeCount++;
		int endPos = startPos + length;
		if (startPos > 0)
		{
			// The smallest key at or after startPos; a value below endPos means some run ends
			// inside the deleted span.
			int runIndex = getRangeIndex(startPos);
			if (runIndex < endPos)
			{
				// The run before the deleted span also covers its start - keep its end before the span
				if (getRangeIndex(startPos - 1) == runIndex)
				{
					RangeElementHolder<T> holder = getHolderAt(runIndex);
					_ranges.insertAt(holder, startPos - 1);
					runIndex++;
					if (getRangeIndex(runIndex) >= endPos)
						checkMerge = false;
				}
				if (checkMerge)
				{
					assert (getRangeIndex(startPos - 1) == startPos - 1);
					if (getHolderAt(startPos - 1).equals(getHolderAt(endPos)))
						_ranges.removeSpan(startPos - 1, startPos);
				}
			}
		}
		_ranges.collapseSpan(startPos, endPos);
		if (_emptyRanges != null)
		{
			RangeElementHolder<T> emptyHolder;
			// The holder at startPos would vanish with the span, so it is taken out first and
			// merged back afterwards.
			if (_emptyRanges.getRunStart(startPos) == startPos)
				emptyHolder = _emptyRanges.get(startPos);
			else
				emptyHolder = null;
			_emptyRanges.collapseSpan(startPos, endPos);
			if (emptyHolder != null)
			{
				// Merge the empty ranges at the deletion point with those that follow the span
				if (_emptyRanges.getRunStart(startPos) == startPos)
				{
					RangeElementHolder<T> remainingHolder = _emptyRanges.get(startPos);
					int size = emptyHolder.size();
					for (int i = 0; i < size; i++)
						remainingHolder.addElement(emptyHolder.getElement(i));
				}
				else
					_emptyRanges.insertAt(emptyHolder.copyHolder(), startPos);
			}
		}
	}

	/**
	 * Adds range to the text from position to the end. This requires that no run boundary lies
	 * between position and the end, except possibly the final one at Integer.MAX_VALUE - 1.
	 * Example: with no runs and 10 characters, appendProperty(10, R) puts a new empty holder at 9
	 * and another at Integer.MAX_VALUE - 1, then adds R to the latter, so R covers 10 onward.
	 */
	public synchronized void appendProperty(int position, T range)
	{
		_changeCount++;
		
        assert (position >= 0);
        assert (position < Integer.MAX_VALUE);
        assert (getRangeIndex(position) >= Integer.MAX_VALUE - 1); // Assert that we're at the end of text
        
        
        // If we're at position greater than 0, we need to split off a new run
        // to guard the end of the previous range
        if (position > 0)
        {
            if (getRangeIndex(position - 1) >= position)
            {
                RangeElementHolder<T> rightHolder = getHolderAt(position);
                _ranges.insertAt(rightHolder.copyHolder(), position - 1);
            }
        }
        
        // Now split off a new empty holder for the appended range
        if (getRangeIndex(Integer.MAX_VALUE - 1) == Integer.MAX_VALUE)
        {
            // The open-ended holder keyed at Integer.MAX_VALUE - 1 is the one the new range is
            // added to; the boundary at position-1 above keeps earlier text out of it.
            RangeElementHolder<T> rightHolder = getHolderAt(Integer.MAX_VALUE);
            _ranges.insertAt(rightHolder.copyHolder(), Integer.MAX_VALUE - 1);
        }

        // The end has now been reduced by one character. Append range to the hole
        RangeElementHolder<T> holder = _ranges.get(position);
        assert (holder == _ranges.get(Integer.MAX_VALUE - 1)); 

        holder.addElement(range);
	}
	
	/**
	 * Ends the open-ended range at position; the run at position must be the one keyed at
	 * Integer.MAX_VALUE - 1.
	 */
	public synchronized void removeProperty(int position, T range)
	{
		_changeCount++;

		assert (position >= 0);
        assert (getRangeIndex(position) == Integer.MAX_VALUE - 1); // Assert that we're at the end of text

        RangeElementHolder<T> holder = _ranges.get(position);
        if (holder != null)
        {        
            assert(holder.containsElement(range));
            
            // At position 0 the range becomes an empty range at 0. If no run ends at position-1, a
            // copy of the open holder is keyed there, so the text before keeps range and range
            // ends at position. Otherwise range becomes empty at position only if the previous run
            // lacks it, and the previous run merges with the open one if the two are now equal.
            if (position == 0)
            {
                addToEmptyRange(0, range);
                holder.removeElement(range);
            }
            else if (_ranges.getRunStart(position - 1) >= position)
            {
                // If there's no holder at the previous position, we need to create it to guard the empty range
                _ranges.insertAt(holder.copyHolder(), position - 1);
                holder.removeElement(range);
            }
            else
            {
                // Otherwise, the previous holder is different. We need to invalidate the property at the
                // previous holder
                holder.removeElement(range);
                RangeElementHolder<T> prevHolder = _ranges.get(position - 1);
                if (!prevHolder.containsElement(range))
                {
                    addToEmptyRange(position, range);
                    if (prevHolder.equals(holder))
                        _ranges.removeSpan(position - 1, position);
                }
            }
            // An open holder left with no values is removed, so no empty run is kept to the end.
            if (holder.isEmpty())
                _ranges.removeSpan(Integer.MAX_VALUE - 1, Integer.MAX_VALUE);
        }
	}
	
    /**
     * Adds range to the holder sitting exactly at position, creating that holder if absent; a
     * holder found at another position is not used.
     */
    private void addToEmptyRange(int position, T range)
    {
        assert(_emptyRanges != null);
        if (_emptyRanges.getRunStart(position) == position)
        {
            RangeElementHolder<T> holder = _emptyRanges.get(position);
            holder.addElement(range);
        }
        else
        {
            RangeElementHolder<T> holder = new RangeElementHolder<T>();
            holder.addElement(range);
            _emptyRanges.insertAt(holder, position);
        }
    }

	/**
	 * True when an empty range sits at position, or when some value held by the run ending at
	 * position-1 is missing from the run at position, that is, a range ends exactly there.
	 * Otherwise it is false, always so at position 0.
	 */
	public boolean isInsideRange(int position)
	{
		boolean result = true;
		if ( (_emptyRanges == null) ||
				(_emptyRanges.getRunStart(position) != position) )
		{
			// Only a run ending directly before the position needs inspection
			if ( (position == 0) ||
				 (_ranges.getRunStart(position - 1) >= position) )
				result = false;
			else
			{
				RangeElementHolder<T> rightHolder = getHolderAt(position);
				RangeElementHolder<T> leftHolder = getHolderAt(position - 1);
				RangeElementHolder<T> nextHolder = getSentinelEnd();

				
				// With the empty end sentinel as secondary, the only elements reported as end of
				// run are those of the left holder that the right one lacks.
				SkippingHolderIterator rangeIter = 
					new SkippingHolderIterator(
						leftHolder,	rightHolder, nextHolder);
				for (; rangeIter.hasNext(); rangeIter.nextElement())
				if (rangeIter.isEndOfRun())
					return true;
				return false;
			}
		}
		return result;
	}

	/*
	 * Same as restoreDeleted, but copying a segment of another tree rather than restoring a command 
	 */
	public void copyRangesFrom(RangesTree<T> source, int sourceStart, int sourceEnd, int targetStart)
	{
		copyRangesWithUndo(source, sourceStart, sourceEnd, targetStart, null, null, null, null);
	}
	
	/**
	 * Copies the runs and empty ranges of source from sourceStart to sourceEnd into this tree at
	 * targetStart. When the lists are given, each inserted holder and its key are appended to
	 * them.
	 */
	public void copyRangesWithUndo(RangesTree<T> source, int sourceStart, int sourceEnd, int targetStart,
			ArrayList<RangeElementHolder<T>> oldEmptyHolders, IntArrayList oldEmptyHoldersPos,
			ArrayList<RangeElementHolder<T>> oldRangeHolders, IntArrayList oldRangeHoldersPos)
	{
		// When the copied text starts with values, an empty holder is keyed at targetStart-1 so
		// that a run boundary lies right before the copied runs.
		if ((targetStart > 0) && !source.getHolderAt(sourceStart).isEmpty())
		{
			RangeElementHolder<T> placeholder = new RangeElementHolder<T>();
			_ranges.insertAt(placeholder, targetStart - 1);
			
			if (oldRangeHolders != null)
			{
				oldRangeHolders.add(placeholder);
				oldRangeHoldersPos.add(targetStart - 1);
			}
		}
			
		if (_emptyRanges != null)
		{
			copyTreeSegment(
				source._emptyRanges, _emptyRanges, sourceStart, sourceEnd, targetStart, 
				oldEmptyHolders, oldEmptyHoldersPos); 		
		}
		copyTreeSegment(
			source._ranges, _ranges, sourceStart, sourceEnd, targetStart, 
			oldRangeHolders, oldRangeHoldersPos);
	}

	/**
	 * Inserts each holder of source keyed from sourceStart up to sourceEnd at the same offset from
	 * targetStart. The holder objects themselves are inserted, so both trees refer to them.
	 */
	private void copyTreeSegment(IElementsTree<RangeElementHolder<T>> source, IElementsTree<RangeElementHolder<T>> target,
		int sourceStart, int sourceEnd, int targetStart,
		ArrayList<RangeElementHolder<T>> saveHolders, IntArrayList saveHoldersPos)
	{
		ElementsTreeIterator<RangeElementHolder<T>> iter =
			source.iteratorAt(sourceStart);
		while (iter.hasNext())
		{
			int runPos = iter.currentPosition();
			if (runPos >= sourceEnd)
				break;
			RangeElementHolder<T> holder = iter.next();
			// Example: with sourceStart 10 and targetStart 50, a run keyed at 14 lands at 54.
			int newPos = targetStart + runPos - sourceStart; 
			target.insertAt(holder, newPos);			
			if (saveHolders != null)
			{
				saveHolders.add(holder);
				saveHoldersPos.add(newPos);
			}
		}
	}

	/**
	 * Inserts previously recorded holders back at their keys, empty-range holders first.
	 */
	public void restoreHolders(ArrayList<RangeElementHolder<T>> oldEmptyHolders, IntArrayList oldEmptyHoldersPos,
		ArrayList<RangeElementHolder<T>> oldRangeHolders, IntArrayList oldRangeHoldersPos)
	{
		if (_emptyRanges != null)
			reinsertHolders(_emptyRanges, oldEmptyHolders, oldEmptyHoldersPos);
		reinsertHolders(_ranges, oldRangeHolders, oldRangeHoldersPos);
	}
	
	private void reinsertHolders(IElementsTree<RangeElementHolder<T>> tree, ArrayList<RangeElementHolder<T>> holders,
			IntArrayList holdersPos)
	{	
		int count = holders.size();
		for (int i = 0; i < count; ++i)
			tree.insertAt(holders.get(i), holdersPos.get(i));
	}
	
	/**
	 * Number of positions from pos to the next point where the runs or the empty ranges change, or
	 * -1 when neither tree has anything at or after pos. An empty range at pos always gives 1.
	 * Example: pos 3, a run keyed at 7 and an empty range at 5 give min(5, 8) - 3 = 2.
	 */
	public int distanceToNextChange(int pos)
	{
		int result = -1;
		
		if (_emptyRanges != null)
		{
			int emptyRunStart = _emptyRanges.getRunStart(pos);
			if (emptyRunStart == pos)
				result = 1;
			else
			{
				int rangeStart = _ranges.getRunStart(pos);

				if (rangeStart < 0)
				{
					if (emptyRunStart >= 0)
						result = emptyRunStart - pos;
				}
				else
				{
					++rangeStart;
					if (emptyRunStart >= 0)
						result = Math.min(emptyRunStart, rangeStart) - pos;
					else 
						result = rangeStart - pos;
				}
			}
		}
		else
		{
			int ranStart = _ranges.getRunStart(pos);
			if (ranStart >= 0)
				result = ranStart - pos + 1;
		}
		
		return result;
	}

	/**
	 * Builds a Range for range from the bounds findBounds finds around pos, so pos must lie inside
	 * it.
	 */
	public Range<T> getRangeAt(T range, int pos)
	{
		BlockLayout bounds = new BlockLayout();
		findBounds(range, pos, bounds); 
		Range<T> result = new Range<T>();
		result._startPosition = bounds.getStart();
		result._endPosition = bounds.getEnd();
		result._properties = range;
		return result;
	}
}
