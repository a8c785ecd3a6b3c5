/*
 * Tracks a selection over the laid-out document as an anchor set by setStart and an end passed to
 * update, which does nothing until an anchor exists. update classifies the pair with computeType
 * as a single box (type 0), a table or cell range (1) or an unaligned range (2). For types 1 and 2
 * it orders the two states by text offset and widens them into adjustedStart/adjustedEnd with
 * computeStartBox and computeEndBox, which walk the iterator path from DocumentBoxesModel back to
 * the first and forward to the last box of a row. Unless offsets are kept, it then stores the text
 * range and lets adjustOffsets widen it over elements whose properties occur at only one end.
 * getActiveStart/getActiveEnd choose which stored state callers see.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.IntHolder;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.ExtendedListIterator;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;

import java.util.List;

public class BoxSelection
{
    /**
     * Public mutable holder pairing a layout box with a point and a start/end index range.
     */
    public static class BoxHit
    {
        public LayoutElement box;
        public int x, y;
        public int startIndex, endIndex;
    }
    
    /**
     * States are written into these preallocated instances with copyFrom; the field references
     * themselves are never reassigned.
     */
    protected LayoutState startPosition = new LayoutState();
	protected LayoutState endPosition = new LayoutState();
	
	/**
	 * Snapshot of endPosition taken by saveEnd; endSaved tells whether it holds a value.
	 */
	protected LayoutState savedEnd = new LayoutState();
	
	/**
	 * For types 1 and 2 these hold the ordered start and end widened to box boundaries; they stay
	 * plain copies when computeStartBox or computeEndBox return early.
	 */
	protected LayoutState adjustedStart = new LayoutState();
	protected LayoutState adjustedEnd = new LayoutState();
	
	private boolean hasStart = false;
	private boolean hasEnd = false;
	private boolean endSaved = false;

	// 0 - single box, 1 - table range or cell range, 2-unaligned range
	private int _type = 0;

	/**
	 * Set whenever the type changes or an adjusted state is rebuilt; only setChanged clears it.
	 */
	boolean changed = false;
	/**
	 * Nesting level at which the range is read, set by computeType; computeStartBox and
	 * computeEndBox compare their own countdown of table levels against it.
	 */
	private int _tableLevel = 0;
	
	/**
	 * Text offsets of the selection, -1 meaning none; they are not ordered, so callers use
	 * getMinOffset/getMaxOffset.
	 */
	protected int _startOffset = -1;
	protected int endOffset = -1;
    /**
     * update stores the raw anchor and end here in their original order, while the offsets above
     * come from the ordered, adjusted active states; adjustOffsets overwrites both pairs when it
     * widens the range.
     */
    protected int selStart, selEnd;
	
	public boolean isPartial()
	{
		// A collapsed update clears hasEnd, so a caret-only selection counts as partial.
		return !(hasStart && hasEnd);
	}
	
	public boolean isEmpty()
	{
		// After setStart without keepOffsets both offsets are -1, so the selection is empty.
		return (_startOffset == endOffset) || _startOffset < 0 || endOffset < 0;
	}
	
	/**
	 * @return true if box range represents a single box
	 */
	public boolean isSingleBox()
	{
		// True while the stored offsets still equal the active positions, e.g. active 10..20 with
		// offsets 10..20; if adjustOffsets moved the start to 5 this becomes false.
		return !isEmpty() && (getStartTextPos() == getMinOffset() && getEndTextPos() == getMaxOffset());
	}

    /**
     * Sets the offsets directly and drops the end, leaving hasStart and _type untouched.
     */
    public void setRange(int startOffset, int endOffset)
    {
        hasEnd = false;
        endSaved = false;
        
        _startOffset = startOffset;
        this.endOffset = endOffset;
        
        selStart = startOffset;
        selEnd = endOffset;
    }
	
	/**
	 * Starts a new anchor; a null start clears hasStart so later update calls do nothing until
	 * another anchor is set.
	 */
	public void setStart(LayoutState start, boolean keepOffsets)
	{
		hasEnd = false;
		endSaved = false;
		
		if (!keepOffsets)
		{
			// no selection
			_startOffset = -1;
			endOffset = -1;
		}
		
        if (start == null)
            hasStart = false;
        else
        {
    		startPosition.copyFrom(start);
            hasStart = true;
        }
        
		_type = 0;
	}

	public void update(LayoutState end, DocumentBoxesModel boxesModel, DocumentModelCore doc, boolean keepOffsets)
	{
		// start is set ?
		if (hasStart)
		{
			// Kept to detect a type change and raise changed.
			int oldType = _type;
			
			// Reset before classification; on the collapsed branch it stays 0.
			_tableLevel = 0;
			
			// no selection
			if (startPosition._textPos == end._textPos)
			{
				hasEnd = false;
				_type = 0;

				if (_type != oldType) changed = true;
				
				// With hasEnd cleared, getEndTextPos returns -1, so endOffset becomes -1 and
				// isEmpty reports true.
				if (!keepOffsets)
				{
					selStart = startPosition._textPos;
					selEnd = startPosition._textPos;
					_startOffset = getStartTextPos();
					endOffset = getEndTextPos();
				}
			}
			else
			{
				endPosition.copyFrom(end);
				hasEnd = true;
				// Must run before the branches below, since computeStartBox and computeEndBox read
				// _type and _tableLevel.
				computeType(doc);

				if (_type != oldType) changed = true;

				if (_type == 0)
				{
					// Type 0 active states are ordered, so with anchor 40 and end 25 selStart is
					// 40, selEnd 25, _startOffset 25 and endOffset 40.
					if (!keepOffsets)
					{
						selStart = startPosition._textPos;
						selEnd = endPosition._textPos;
						_startOffset = getStartTextPos();
						endOffset = getEndTextPos();
						adjustOffsets(boxesModel, doc);
					}
				}
				else
				{
					LayoutState startP, endP;
					
					// The box walks assume s lies before e in text order.
					if (endPosition._textPos < startPosition._textPos)
					{
						// order positions by text offset
						startP = endPosition;
						endP = startPosition;
					}
					else
					{
						startP = startPosition;
						endP = endPosition;
					}
					
					// compute boxes
					boolean started = computeStartBox(boxesModel, startP, endP);
					computeEndBox(boxesModel, started, startP, endP);
					
					if (!keepOffsets)
					{
						selStart = startPosition._textPos;
						selEnd = endPosition._textPos;
						_startOffset = getStartTextPos();
						endOffset = getEndTextPos();
						adjustOffsets(boxesModel, doc);
					}
				}
			}
		}
	}
	
	public int getSelStart()
    {
        return selStart;
    }

    public int getSelEnd()
    {
        return selEnd;
    }

    /**
	 * compute start of box range
	 * @return true if the start of the range is in the same cell as the end
	 */
	private boolean computeStartBox(DocumentBoxesModel boxesModel, LayoutState s, LayoutState e)
	{
		// Start from an unadjusted copy so every early return leaves a usable state.
		adjustedStart.copyFrom(s);

		// no paragraph box: position can't be adjusted
		if (s.paragraphBox == null) return false;

		// Receives the base offset of the path's container; pos below is relative to it.
		IntHolder container = new IntHolder();

		List<LayoutIterator> pathTo = boxesModel.getPathToOffset(s._textPos, container);

		// for box iterators
		LayoutIterator firstIter = null;
		LayoutIterator secondIter = null;
		LayoutIterator rowIter = null;
		
		int offset = 0;
		int offsetToArray = 0;
		int rowIterOffset = 0;
		
		int pos = s._textPos - container._value;

		// for row boxes 
		TableGrid2 firstBox = null;
		TableGrid2 thirdBox = null;
		LayoutElement lastArrayBox = null;

		boolean first = false;
		boolean second = false;
		
		int tableLevel = s._tableLevel;

		// Walks the path from the last iterator to the first; kind 3 boxes are cast to PageLayout
		// and kind 2 boxes to TableGrid2, and the countdown tableLevel drops by one at each kind 3
		// box.
		for (int i = pathTo.size() - 1; i >= 0; --i)
        {
			LayoutIterator li = pathTo.get(i);

			if (li.hasNext())
			{
				lastArrayBox = li.peek();
				
				if (lastArrayBox.getKind() == 3)
				{
					if (tableLevel == _tableLevel)
					{
						// In an unaligned range the start becomes the box at the selection level
						// itself, with its parent taken from the preceding path entry, and the
						// result tells whether the end's paragraph was met deeper in the path.
						if (_type == 2) // unaligned range firstBox will become paragraph, not cell
						{
							adjustedStart.contentBox = lastArrayBox;
							adjustedStart.paragraphBox = (PageLayout)lastArrayBox;
							adjustedStart._textPos = pos - offset;
							if (i > 0)
							{
								LayoutIterator liPrev = pathTo.get(i - 1);
								if (liPrev.hasNext())
								{
									adjustedStart.parentBox = liPrev.peek();
								}
							}
							changed = true;
							return secondIter != null;
						}
						
						// first makes the next kind 2 box met become firstBox, the row holding
						// this box.
						firstIter = li;
						first = true;
						offsetToArray = offset;
					}
					else
					{
						// The end's paragraph box lies on the start's path, so both ends share a
						// container below this level.
						if (lastArrayBox == e.paragraphBox) 
						{
							secondIter = li;
						}
					}

					// rowIter, rowIterOffset and, through second, thirdBox follow the latest kind
					// 3 iterator and the row after it, freezing once secondIter is found.
					if (secondIter == null)
					{
						rowIter = li;
						second = true;
						rowIterOffset = offset;
					}
					
					tableLevel--;
				}
				else if (lastArrayBox.getKind() == 2)
				{
					if (first) // firstIter is set when this check is reached
					{
						first = false;
						firstBox = (TableGrid2)lastArrayBox;
					}
					if (second)
					{
						thirdBox = (TableGrid2)lastArrayBox;
						second = false;
					}
				}
			
				// Only iterators that still have a current item add their text offset.
				offset += li.getTextOffset();
			}
        }
		
		// No box at the selection level: adjustedStart stays the copy of s.
		if (firstIter != null)
		{
			boolean sameCell;
			if ((secondIter == null) && e.paragraphBox != null)
			{
                // With pos 30, offsetToArray 10 and a start paragraph of length 15, ppos is 35; an
                // end at 32 makes the method return without adjusting.
                int ppos = pos - offsetToArray + s.paragraphBox.length();

                if (e.paragraphBox != null && (ppos > e._textPos))
                    return false;
                
				sameCell = false;
				rowIter = firstIter;
			}
			else
			{
				sameCell = true;
				firstBox = thirdBox;
				offsetToArray = rowIterOffset;
			}
			
			// Row of the iterator's current box, used to stop the backward walk at the row
			// boundary.
			int row = firstBox.getRowIndex((TableGrid2.CellIterator)rowIter);

			// Seeds the result with the current box so it is used when no earlier box shares its
			// row.
			if (rowIter.hasNext())
            {
                lastArrayBox = rowIter.peek();
            }

			// walk back to the first box of the same row
			while (rowIter.hasPrevious())
			{
				// Each passed box in the same row adds its length, so with pos 50, offsetToArray
				// 10 and earlier cells of lengths 7 and 5 the start becomes 50 - 22 = 28; the box
				// that leaves the row is not counted.
				LayoutElement prev = rowIter.previous();
				if (row != firstBox.getRowIndex((TableGrid2.CellIterator)rowIter)) break;
				offsetToArray += prev.length();
				
				lastArrayBox = prev;
			}

            adjustedStart.contentBox = lastArrayBox;
            adjustedStart.parentBox = firstBox;
            adjustedStart.paragraphBox = (PageLayout)lastArrayBox;
            adjustedStart._textPos = pos - offsetToArray;
            changed = true;
            
            return sameCell;
		}
		
		return false;
	}
	
	private void computeEndBox(DocumentBoxesModel boxesModel, boolean started, LayoutState s, LayoutState e)
	{
		// Unadjusted copy kept for the early returns.
		adjustedEnd.copyFrom(e);
		
		// no paragraph box: position can't be adjusted
		if (e.paragraphBox == null) return;
		
		// start and end are in the same cell so end cannot be adjusted
		if (started) return;
		
		IntHolder container = new IntHolder();

		List<LayoutIterator> pathTo = boxesModel.getPathToOffset(e._textPos, container);
		
		// for box iterators
		LayoutIterator firstIter = null;
		LayoutIterator secondIter = null;
		LayoutIterator rowIter = null;
		
		int offset = 0;
		int offsetToArray = 0;
		int rowIterOffset = 0;
		
		int pos = e._textPos - container._value;

		// for row boxes
		TableGrid2 firstBox = null;
		TableGrid2 thirdBox = null;
		LayoutElement lastArrayBox = null;

		boolean first = false;
		boolean second = false;
		
		int tableLevel = e._tableLevel;
		
		for (int i = pathTo.size() - 1; i >= 0; --i)
        {
			LayoutIterator li = pathTo.get(i);

			if (li.hasNext())
			{
				lastArrayBox = li.peek();
				
				if (lastArrayBox.getKind() == 3)
				{
					if (tableLevel == _tableLevel)
					{
						if (_type == 2)
						{
							adjustedEnd.contentBox = lastArrayBox;
							adjustedEnd.paragraphBox = (PageLayout)lastArrayBox;
							// The end of an unaligned range is the end of the box, so its length
							// is added to the relative position.
							adjustedEnd._textPos = pos - offset + lastArrayBox.length();
							if (i > 0)
							{
								LayoutIterator liPrev = pathTo.get(i - 1);
								if (liPrev.hasNext())
								{
									adjustedEnd.parentBox = liPrev.peek();
								}
							}
							changed = true;
							return;
						}
						firstIter = li;
						first = true;
						offsetToArray = offset;
					}
					else
					{
						if (lastArrayBox == s.paragraphBox) 
						{
							secondIter = li;
						}
					}
					
					if (secondIter == null)
					{
						rowIter = li;
						second = true;
						rowIterOffset = offset;
					}
					tableLevel--;
				}
				else if (lastArrayBox.getKind() == 2)
				{
					if (first) // firstIter is set when this check is reached
					{
						first = false;
						firstBox = (TableGrid2)lastArrayBox;
					}
					if (second)
					{
						thirdBox = (TableGrid2)lastArrayBox;
						second = false;
					}
				}
			
				offset += li.getTextOffset();
			}
        }

		if (firstIter != null)
		{
			if ((secondIter == null) && s.paragraphBox != null)
			{
				rowIter = firstIter;
			}
			else
			{
				firstBox = thirdBox;
				offsetToArray = rowIterOffset;
			}
	
			int totalPos = pos - offsetToArray;
			adjustedEnd._textPos = totalPos;
	
			int extraLen = 0;

			// Row of the end's box, compared after each step of the forward walk.
			int row = firstBox.getRowIndex((TableGrid2.CellIterator)rowIter);
			
			// walk forward to the end of the same row
			while (rowIter.hasNext())
	        {
				// The length is added before the row check, so the box whose step ends the walk is
				// also counted and becomes the end box.
				lastArrayBox = rowIter.next();
				extraLen += lastArrayBox.length();
				if (row != firstBox.getRowIndex((TableGrid2.CellIterator)rowIter)) break;
	        }
			
	        adjustedEnd.contentBox = lastArrayBox;
	        adjustedEnd.parentBox = firstBox;
	        adjustedEnd.paragraphBox = (PageLayout)lastArrayBox;
	        adjustedEnd._textPos += extraLen;
	        changed = true;
		}
	}

	/**
	 * Scans forward for the same instance, then steps back by the count read, so the iterator ends
	 * where it began whether or not a match is found; a match at the third element takes three
	 * steps back.
	 */
	private boolean containsProperties(ExtendedListIterator<ElementProperties> li, ElementProperties props)
	{
		int count = 0;
		boolean result = false;
		
		while(li.hasNext())
        {
			ElementProperties p = li.next();
			count++;
			if (p == props) 
			{
				result = true;
				break;
			}
        }
		
		// restore iterator position
		while(count > 0 && li.hasPrevious())
        {
			li.previous();
			count--;
        }

		return result;
	}
	
	/**
	 * Moves endPos back to the start of any element present at endPos but not at startPos when
	 * endPos lies inside it, e.g. end 50 in a range 40..60 becomes 40; an element read while
	 * isEndOfList is already true is skipped.
	 */
	public int adjustStart(int startPos, int endPos, DocumentBoxesModel boxesModel, DocumentModelCore doc)
	{
		ExtendedListIterator<ElementProperties> startIt = doc.getPropertiesIterator(startPos);
	    ExtendedListIterator<ElementProperties> endIt = doc.getPropertiesIterator(endPos);
	    
		BlockLayout block = new BlockLayout();
		int adjustedPos = endPos;
		
	    while (endIt.hasNext())
		{
			boolean last = endIt.isEndOfList();
	        ElementProperties props = endIt.next(); 
            if (last || containsProperties(startIt, props)) continue;
            
            doc.getPropertiesRange(props, endPos, block);
            
            // end lies inside the element range: move it to the range start
            if (adjustedPos != block.getStart() && adjustedPos < block.getEnd())
            {
            	adjustedPos = block.getStart();
            }
		}
		
		return adjustedPos;
	}

	/**
	 * Moves startPos to the end of any element present at startPos but not at endPos once the
	 * position is past that element's start, e.g. start 45 in a range 40..60 becomes 60.
	 */
	public int adjustEnd(int startPos, int endPos, DocumentBoxesModel boxesModel, DocumentModelCore doc)
	{
		ExtendedListIterator<ElementProperties> startIt = doc.getPropertiesIterator(startPos);
	    ExtendedListIterator<ElementProperties> endIt = doc.getPropertiesIterator(endPos);
	    
		BlockLayout block = new BlockLayout();
		int adjustedPos = startPos;
		
	    while (startIt.hasNext())
		{
			boolean last = startIt.isEndOfList();
	        ElementProperties props = startIt.next(); 
            if (last || containsProperties(endIt, props)) continue;
            
            doc.getPropertiesRange(props, startPos, block);
            
            // start lies after the element range start: move it to the range end
            if (adjustedPos > block.getStart())
            	adjustedPos = block.getEnd();
		}
		
		return adjustedPos;
	}
	
	/**
	 * Widens the ordered range so that elements present at only one end are fully covered, e.g.
	 * 45..70 with an element spanning 40..60 absent at 70 becomes 40..70.
	 */
	private void adjustOffsets(DocumentBoxesModel boxesModel, DocumentModelCore doc)
	{
		int startPos = getMinOffset();
		int endPos = getMaxOffset();
		
	    ExtendedListIterator<ElementProperties> startIt = doc.getPropertiesIterator(startPos);
	    ExtendedListIterator<ElementProperties> endIt = doc.getPropertiesIterator(endPos);
		BlockLayout block = new BlockLayout();
		int origStartPos = startPos;
		int origEndPos = endPos;
		
	    while (startIt.hasNext())
		{
			boolean last = startIt.isEndOfList();
	        ElementProperties props = startIt.next(); 
            if (last || containsProperties(endIt, props)) continue;
            
            doc.getPropertiesRange(props, origStartPos, block);
            
            // extend start to the start of the element range
            if (startPos > block.getStart())
            	startPos = block.getStart();
		}

	    while (startIt.hasPrevious()) startIt.previous();
	    
	    while (endIt.hasNext())
		{
			boolean last = endIt.isEndOfList();
	        ElementProperties props = endIt.next(); 
            if (last || containsProperties(startIt, props)) continue;
            
            doc.getPropertiesRange(props, origEndPos, block);
            
            // extend end to the end of the element range
            if (endPos != block.getStart() && endPos < block.getEnd())
            {
            	endPos = block.getEnd();
            }
		}

	    // When the range is widened, selStart and selEnd are overwritten with ordered values and
	    // lose the anchor/end order.
	    if (startPos != origStartPos || endPos != origEndPos)
	    {
	    	_startOffset = startPos;
            selStart = startPos;
	    	endOffset = endPos;
            selEnd = endPos;
	    }
	}
	
	public void setChanged(boolean changed)
	{
		this.changed = changed;
	}
	
	public int getMinOffset()
	{
		// With one offset at -1 the minimum is -1.
		return _startOffset < endOffset ? _startOffset : endOffset;
	}

	public int getMaxOffset()
	{
		return _startOffset < endOffset ? endOffset : _startOffset;
	}
	
	public int getStartTextPos()
	{
		LayoutState start = getActiveStart();
		return start == null? -1 : start._textPos;
	}

	public int getEndTextPos()
	{
		LayoutState end = getActiveEnd();
		return end == null? -1 : end._textPos;
	}

	public void reset()
	{
		hasStart = hasEnd = endSaved = false;
		_startOffset = endOffset = -1;
	}
	
	/**
	 * Unlike reset, keeps the offsets, so isEmpty can still report a selection.
	 */
	public void clearFlags()
	{
		hasStart = hasEnd = endSaved = false;
	}
	
	public void saveEnd()
	{
		// Without an end the snapshot is only marked invalid; its old contents remain.
		if (!hasEnd) endSaved = false;
		else
		{
			savedEnd.copyFrom(endPosition);
			endSaved = true;
		}
	}

	public PageLayout getStartBox()
	{
		// Types 1 and 2 return the adjusted box, which may be the original paragraph box when no
		// adjustment was made.
		return _type == 0 ? null : adjustedStart.paragraphBox;
	}
	
	public PageLayout getEndBox()
	{
		return _type == 0 ? null : adjustedEnd.paragraphBox;
	}

	public TableGrid2 getStartRow()
    {
        return _type == 0 ? null : (TableGrid2)adjustedStart.parentBox;
    }
    
    public TableGrid2 getEndRow()
    {
        return _type == 0 ? null : (TableGrid2)adjustedEnd.parentBox;
    }
	
	public int getType()
	{
		return _type;
	}

	public int getTableLevel()
	{
		return _tableLevel;
	}
	
	private void computeType(DocumentModelCore doc)
	{
		// Leaves type and level unchanged unless both ends exist.
		if (hasStart && hasEnd)
		{
			if (startPosition.paragraphBox == null) 
			{
				_tableLevel = 1;
				if (endPosition.paragraphBox == null)
				{
					// single box boundary
					_type = 0;
				}
				else
				{
					// end is in table
					_type = 1;
				}
			}
			else if (startPosition.paragraphBox == endPosition.paragraphBox)
			{
				// single box
				_type = 0;
				_tableLevel = startPosition._tableLevel + 1;
			}
			else if (startPosition.parentBox == endPosition.parentBox)
			{
				// unaligned range
				_type = 2;
				_tableLevel = startPosition._tableLevel;
			}
			else
			{
				// cell table range
				int level = findTableLevel(doc, startPosition._textPos, endPosition._textPos, ElementPropertiesType.tableProperties);
				// No common table level, so the range is treated as a table range at level 1.
				if (level == 0)
				{
					_tableLevel = 1;
					_type = 1; 
				}
				else
				{
					// With a common table level of 2, a common cell level of 1 gives type 2 at
					// level 2, and a common cell level of 2 gives type 1 at level 3.
					if (findTableLevel(doc, startPosition._textPos, endPosition._textPos, ElementPropertiesType.cellProperties) < level)
					{
						_type = 2;
						_tableLevel = level;
					}
					else 
					{
						_tableLevel = level + 1;
						_type = 1;
					}
				}
			}
		}
	}
	
	/**
	 * Returns 0 when either position is outside a table; otherwise descends from the smaller depth
	 * until both positions share the same properties instance at that level, e.g. depths 3 and 2
	 * try level 2, then 1, then give 0.
	 */
	private int findTableLevel(DocumentModelCore doc, int startPos, int endPos, ElementPropertiesType tpType)
	{
		int level = doc.getTableLevelAt(startPos);

		if (level == 0) return 0;
		int level2 = doc.getTableLevelAt(endPos); 
		if (level2 == 0) return 0;

		level = Math.min(level, level2);

		// look for level where its start and end are the same
		// in that case level is the highest common level for both
		while (level > 0)
		{
			if (doc.getLevelProperties(startPos, level, tpType) == doc.getLevelProperties(endPos, level, tpType)) break;
			level--;
		}
		
		return level;
	}
	
	public LayoutState getActiveStart()
	{
		// Null without an anchor, the anchor alone without an end, adjustedStart for types 1 and
		// 2, otherwise the state with the lower text offset.
		return 
			!hasStart ? 
					null :
					!hasEnd ? 
							startPosition :
							_type != 0 ? 
									adjustedStart :
									startPosition._textPos > endPosition._textPos ? endPosition : startPosition;
	}
	
	public LayoutState getActiveEnd()
	{
		// Null unless both ends exist; adjustedEnd for types 1 and 2, otherwise the state with the
		// higher text offset.
		return 
			!hasEnd ?
				null :
				!hasStart ?
					null :
					_type != 0 ? 
							adjustedEnd: 
							 startPosition._textPos > endPosition._textPos ? startPosition : endPosition;
	}
	
	public boolean isReversed()
	{
		return hasEnd && hasStart && startPosition._textPos > endPosition._textPos; 
	}
	
	public LayoutState getStartPosition()
	{
		// Returns the internal instance, so a caller's changes alter the selection.
		return startPosition;
	}

	public LayoutState getEndPosition()
	{
		return endPosition;
	}

	public int getBoxCount()
    {
        if (isEmpty() || getType() == 0)
        {
            // With assertions enabled the empty or type 0 case throws AssertionError; otherwise it
            // returns 1.
            assert(false);
            return 1;
        }
        
        TableGrid2 row = getStartRow();
        if (row != getEndRow()) 
        {
            return 1;
        }
        
        // Start in row 2 and end in row 4 gives 3.
        return row.getRowIndexOf(getEndBox()) - row.getRowIndexOf(getStartBox()) + 1;
    }
	
	/**
	 * Counts, for each row from the start row to the end row, the cells that overlap the
	 * horizontal span from the left edge of the start column to the right edge of the end column,
	 * and returns the largest count.
	 */
	public int getMaxWrapCount()
    {
	    if (isEmpty() || getType() == 0) return 0;
        TableGrid2 row = getStartRow();
        
        if (row != getEndRow()) return 0;

        PageLayout startCell = getStartBox();
        int startIndex = row.getCellIndex(startCell);
        PageLayout endCell = getEndBox();
        int endIndex = row.getCellIndex(endCell);
        // Swapped so the span runs left to right.
        if (startIndex > endIndex)
        {
            startCell = row.getCell(endIndex); // it's used to get row index as well
            endCell = row.getCell(startIndex);
            int swap = startIndex;
            startIndex = endIndex;
            endIndex = swap;
        }
        
        int startRowIndex = row.getRowIndexOf(startCell);
        int startCellX = row.sumCellWidths(startRowIndex, startIndex);
        
        int endRowIndex = row.getRowIndexOf(endCell);
        int endCellX = row.sumCellWidths(endRowIndex, endIndex);
        endCellX += endCell.width();
        
        int maxWrapCount = 0;
        // Scans every row from the start row to the end row.
        for (int i = startRowIndex; i <= endRowIndex; i++)
        {
            int x = 0;
            int wrapCount = 0;
            for (int j = 0; j < row.rowCells[i].length; j++)
            {
                PageLayout cell = row.getCell(row.rowCells[i][j]);
                int w = cell.width();
                // A cell counts when its right edge passes startCellX and its left edge is before
                // endCellX; with span 100..250 and cells 80 wide, the cells at x 80, 160 and 240
                // count, giving 3.
                if (x + w > startCellX)
                {
                    if (x >= endCellX) break;
                    wrapCount++;
                }
                x += w;
            }
            maxWrapCount = Math.max(wrapCount, maxWrapCount);
        }
        
        return maxWrapCount;
    }
}
