/*
 * Tracks a selection made of an anchor set by setStart and a moving end set by setEnd, and turns
 * it into an ordered offset range. Each setEnd call classifies the pair with updateTableLevel into
 * a type and a table nesting level. For cross-cell types, computeStartBound and computeEndBound
 * walk the layout box path to snap startBound and endBound onto cell and row edges. The offsets
 * are then read from those positions and widened by expandSelection so that field results cut by
 * either edge are covered whole.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.FlaggedListIterator;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;

import java.util.List;

public class BoxSelection {

	/**
	 * Anchor copied in by setStart; it keeps its place even when the end lies before it, which
	 * isReversed reports.
	 */
	protected LayoutState startPos = new LayoutState ();
	protected LayoutState endPos = new LayoutState ();
	protected LayoutState savedEndPos = new LayoutState ();

	/**
	 * Copies of the ordered endpoints that may be moved onto cell edges; the position getters
	 * return these instead of the raw points whenever _type is not 0.
	 */
	protected LayoutState startBound = new LayoutState ();
	protected LayoutState endBound = new LayoutState ();

	private boolean hasStart = false;
	private boolean hasEnd = false;
	private boolean hasSavedEnd = false;
	
	/**
	 * Set by updateTableLevel: 0 when both points are outside tables or in one cell, 2 when they
	 * sit in different cells of one row or one shared table, 1 for the other cross-cell spans.
	 */
	private int _type = 0;

	/**
	 * Raw endpoint text positions from setEnd and setRange, kept in the order given.
	 */
	protected int savedStart;
	protected int savedEnd;

	/**
	 * Raised on type changes and whenever a bound is snapped; within this class it is cleared only
	 * through setChanged.
	 */
	boolean changed = false;

	/**
	 * Nesting level the bounds are snapped at; setEnd zeroes it before classifying, so it stays 0
	 * when the end collapses onto the start.
	 */
	private int _tableLevel = 0;

	/**
	 * Selected range after field expansion; -1 in either value means no range, which isEmpty
	 * reports. They may be stored in either order, so read them through getStartOffset and
	 * getEndOffset.
	 */
	protected int _startOffset = -1;
	protected int endOffset = -1;

	/** Deepest nesting level at which both positions share the same properties of the given type, or 0 */
	private int findCommonLevel (ElementRangeSink doc, int start, int position,
		ElementPropertiesType type)
	{
		int level = doc.getTableLevel (start);
		if (level == 0)
			return 0;

		int level2 = doc.getTableLevel (position);
		if (level2 == 0)
			return 0;

		// Only depths present at both positions can be shared, so the search starts at the
		// shallower one; levels 3 and 2 compare level 2 first, then 1.
		if (level2 < level)
			level = level2;

		while (level > 0)
		{
			// Reference comparison: the positions share this level only when the document returns
			// the identical properties object.
			if (doc.getTableProperties (start, level, type) == doc.getTableProperties (position, level, type))
				return level;
			level--;
		}

		return level;
	}

	private void expandSelection (DocumentBoxMaster boxModel, ElementRangeSink doc)
	{
		int start2;
		int start = getStartOffset ();
		int end = getEndOffset ();

		// Fields are compared by identity across the two cursors: one open at start but absent at
		// end crosses the left edge, and vice versa.
		FlaggedListIterator<ElementProperties> iter1 =
			doc.getFieldsCursor (start);
		FlaggedListIterator<ElementProperties> iter2 =
			doc.getFieldsCursor (end);

		LayoutResult layoutResult = new LayoutResult ();

		start2 = start;
		while (iter1.hasNext ())
		{
			boolean isEmpty = iter1.isMarked ();
			ElementProperties obj = iter1.next ();
			if (!isEmpty &&
				!containsElement (iter2, obj))
			{
				// applyFieldResult writes the field's range into the reused layoutResult; start2
				// keeps the smallest start, e.g. start 40 with results beginning at 35 and 31
				// gives 31.
				doc.applyFieldResult (obj, start, layoutResult);
				if (start2 > layoutResult.getStart ())
					start2 = layoutResult.getStart ();
			}
		}
		// Rewinds iter1 because containsElement only scans forward from the cursor's current
		// position; left at its end, the second loop would match nothing in it.
		while (iter1.hasPrevious ())
			iter1.previous ();

		int end2 = end;
		while (iter2.hasNext ())
		{
			boolean isEmpty = iter2.isMarked ();
			ElementProperties obj = iter2.next ();
			if (!isEmpty &&
				!containsElement (iter1, obj))
			{
				doc.applyFieldResult (obj, end, layoutResult);
				// A result beginning exactly at end2 is ignored; otherwise end2 grows to the
				// largest result end.
				if (end2 != layoutResult.getStart () &&
					end2 < layoutResult.getEnd ())
					end2 = layoutResult.getEnd ();
			}
		}

		// Offsets are overwritten only when a field widened the range, so the values setEnd just
		// stored otherwise stand.
		if (start2 != start || end2 != end)
		{
			_startOffset = start2;
			endOffset = end2;
		}
	}

	/**
	 * Mirror of computeStartBound for the later point: endBound starts as a copy of end and,
	 * unless the start pass returned true, is moved to the end of the last cell in the bounding
	 * row.
	 */
	private void computeEndBound (DocumentBoxMaster boxModel, boolean normalOrder, LayoutState start,
		LayoutState end)
	{
		endBound.copyFrom (end);

		// Nothing to adjust when the end point is not inside a table cell
		if (end.lineMarker == null || normalOrder)
		    return;

	    IntRef offset = new IntRef ();
		List<NodeIterator> iterators = boxModel.getBoxPath (end._textPos, offset);
		// offset2 minus the summed getOffset values of the iterators walked so far is used as the
		// start of the node currently peeked.
		int offset2 = end._textPos - offset._value;

		LayoutNode element = null;
		NodeIterator otherIter = null;
		NodeIterator lastIter2 = null;
		int lastOffset2 = 0;

		NodeIterator iter2 = null;
		int offs2 = 0;

		int offs = 0;
		boolean levelsBelow2 = false;
		// Walks the path from the innermost iterator outward; exhausted iterators are skipped
		// without adding their offset.
		int i = iterators.size () - 1;
		boolean include = false;
		TableLayout tableRow = null;
		TableLayout boundRow = null;

		// Counts down once per cell met, so level == _tableLevel picks the enclosing cell at the
		// selection's nesting level.
		int level = end._tableLevel;
		
		while (i >= 0)
		{
			NodeIterator iter = iterators.get (i);
			if (!iter.hasNext ())
			{
				i--;
				continue;
			}
			
			element = iter.peek ();

			// Kind 3 nodes are cast to TableCell and kind 2 nodes to TableLayout, handled as cell
			// and row.
			if (element.getKind () == 3)
			{
				if (level == _tableLevel)
				{
					if (_type == 2)
					{
						// For type 2 the bound is this cell's end: its start plus its length, with
						// the row taken from the next outer iterator when it still has a node.
						endBound.box = element;
						endBound.lineMarker = (TableCell) element;
						endBound._textPos =
							offset2 - offs + element.length ();
						if (i > 0)
						{
							iter = iterators.get (i - 1);
							if (iter.hasNext ())
								endBound.tableRow = iter.peek ();
						}

						changed = true;
						return;
					}

					levelsBelow2 = true;
					iter2 = iter;
					offs2 = offs;
				}
				else if (element == start.lineMarker)
					otherIter = iter;

				// Until the cell holding the other point is met, the latest cell and the row just
				// outside it are kept as the fallback bound.
				if (otherIter == null)
				{
					include = true;
					lastIter2 = iter;
					lastOffset2 = offs;
				}

				level--;
			}

			else if (element.getKind () == 2)
			{
				if (levelsBelow2)
				{
					levelsBelow2 = false;
					boundRow = (TableLayout) element;
				}
				if (include)
				{
					tableRow = (TableLayout) element;
					include = false;
				}
			}

			offs += iter.getOffset ();
			i--;
		}

		if (iter2 != null)
		{
			// Without a shared cell, while the start is inside a cell, the walk starts from the
			// target-level cell in boundRow; otherwise from the fallback cell and its row.
			if (otherIter == null && start.lineMarker != null)
			{
				lastIter2 = iter2;
			}
			else
			{
				boundRow = tableRow;
				offs2 = lastOffset2;
			}

			endBound._textPos = offset2 - offs2;

			int length = 0;

			// Walk forward to the end of the boundary row.
			int boundRowIdx = boundRow.getRowOfPosition (
				(TableLayout.PositionIterator) lastIter2);
			while (lastIter2.hasNext ())
			{
				element = lastIter2.next ();

				length += element.length ();

				if (boundRowIdx != boundRow.getRowOfPosition (
					(TableLayout.PositionIterator) lastIter2))
				{
					break;
				}
			}
			endBound.box = element;
			endBound.tableRow = boundRow;
			endBound.lineMarker = (TableCell) element;
			endBound._textPos += length;

			changed = true;

			return;
		}
	}

	/**
	 * Identity search from the cursor's current position; the step count lets it walk back and
	 * leave the cursor where it was.
	 */
	private boolean containsElement (FlaggedListIterator<ElementProperties> iter,
		ElementProperties obj)
	{
		boolean found = false;
		int offset = 0;
		while (iter.hasNext ())
		{
			ElementProperties o = iter.next ();
			offset++;
			if (o == obj)
			{
				found = true;
				break;
			}
		}
		// Restore the iterator to where it was
		while (offset > 0 && iter.hasPrevious ())
		{
			offset--;
			iter.previous ();
		}
		return found;
	}

	/**
	 * Moves startBound to the first cell of the bounding row at _tableLevel, or for type 2 to the
	 * start of the enclosing cell. Returns true when the fallback path was taken, which makes
	 * computeEndBound leave endBound as a copy; false when nothing moved.
	 */
	private boolean computeStartBound (DocumentBoxMaster boxModel, LayoutState start,
		LayoutState end)
	{
		boolean normalOrder = false;

		startBound.copyFrom (start);

		// Nothing to adjust when the start point is not inside a table cell
		if (start.lineMarker == null)
		    return false;

	    IntRef offset = new IntRef ();
		List<NodeIterator> iterators = boxModel.getBoxPath (start._textPos, offset);
		int offset2 = start._textPos - offset._value;

		LayoutNode element = null;
		NodeIterator otherIter = null;
		NodeIterator lastIter2 = null;
		int lastOffset2 = 0;

		NodeIterator iter2 = null;
		int offs2 = 0;

		int offs = 0;
		boolean levelsBelow2 = false;
		int i = iterators.size () - 1;
		boolean include = false;
		TableLayout tableRow = null;
		TableLayout boundRow = null;

		int level = start._tableLevel;
		
		while (i >= 0)
		{
			NodeIterator iter = iterators.get (i);
			if (!iter.hasNext ())
			{
				i--;
				continue;
			}
			
			element = iter.peek ();

			if (element.getKind () == 3)
			{
				if (level == _tableLevel)
				{
					if (_type == 2)
					{
						startBound.box = element;
						startBound.lineMarker = (TableCell) element;
						startBound._textPos = offset2 - offs;
						if (i > 0)
						{
							iter = iterators.get (i - 1);
							if (iter.hasNext ())
								startBound.tableRow = iter.peek ();
						}

						changed = true;
						return otherIter != null;
					}

					levelsBelow2 = true;
					iter2 = iter;
					offs2 = offs;
				}
				else if (element == end.lineMarker)
					otherIter = iter;

				if (otherIter == null)
				{
					include = true;
					lastIter2 = iter;
					lastOffset2 = offs;
				}

				level--;
			}

			else if (element.getKind () == 2)
			{
				if (levelsBelow2)
				{
					levelsBelow2 = false;
					boundRow = (TableLayout) element;
				}
				if (include)
				{
					tableRow = (TableLayout) element;
					include = false;
				}
			}

			offs += iter.getOffset ();
			i--;
		}

		if (iter2 != null)
		{
			if (otherIter == null && end.lineMarker != null)
			{
				// The start cell's length is added to the target cell's start; if that passes the
				// end point, startBound stays a plain copy and false is returned.
				int actualEnd = offset2 - offs2 + start.lineMarker.length ();
				if (end.lineMarker != null && actualEnd > end._textPos)
				    return false;
				normalOrder = false;
				lastIter2 = iter2;
			}
			else
			{
				normalOrder = true;
				boundRow = tableRow;
				offs2 = lastOffset2;
			}

			// Walk back to the first element of the boundary row.
			int boundRowIdx = boundRow.getRowOfPosition (
				(TableLayout.PositionIterator) lastIter2);
			if (lastIter2.hasNext ())
				element = lastIter2.peek ();
			while (lastIter2.hasPrevious ())
			{
				LayoutNode el2 = lastIter2.previous ();
				if (boundRowIdx != boundRow.getRowOfPosition (
					(TableLayout.PositionIterator) lastIter2))
				{
					break;
				}
				offs2 += el2.length ();
				element = el2;
			}

			startBound.box = element;
			startBound.tableRow = boundRow;
			startBound.lineMarker = (TableCell) element;
			startBound._textPos = offset2 - offs2;

			changed = true;

			return normalOrder;
		}

		return false;
	}
	
	private void updateTableLevel (ElementRangeSink doc)
	{
		if (!hasStart || !hasEnd)
			return;

		// A start outside any table always gets level 1; the end alone decides between type 0 and
		// 1.
		if (startPos.lineMarker == null)
		{
			_tableLevel = 1;
			if (endPos.lineMarker == null)
				_type = 0;
			else
				_type = 1;
		}
		else if (startPos.lineMarker == endPos.lineMarker)
		{
			_type = 0;
			// One shared cell is handled as a plain range, with the level one below that cell.
			_tableLevel = startPos._tableLevel + 1;
		}
		else if (startPos.tableRow == endPos.tableRow)
		{
			_type = 2;
			_tableLevel = startPos._tableLevel;
		}
		else
		{
			// The deepest shared table sets the level. A shared cell shallower than it means
			// different cells of that table (type 2); otherwise the level drops one deeper (type
			// 1). Table 2 and cell 1 give type 2 at level 2; both 2 give type 1 at level 3.
			int level = findCommonLevel (doc, startPos._textPos, endPos._textPos,
				ElementPropertiesType.tableProperties);
			if (level == 0)
			{
				_tableLevel = 1;
				_type = 1;
			}
			else
			{
				int commonCellLevel = findCommonLevel (doc, startPos._textPos, endPos._textPos,
					ElementPropertiesType.cellProperties);
				if (commonCellLevel < level)
				{
					_type = 2;
					_tableLevel = level;
				}
				else{
					_tableLevel = level + 1;
					_type = 1;
				}
			}
		}
	}

	/**
	 * Takes fields open at savedLiNo but not at pos; each whose result starts elsewhere and ends
	 * past the current value moves it to that result's start. Returns savedLiNo when none
	 * qualifies.
	 */
	public int findEndOffset (int pos, int savedLiNo, DocumentBoxesModel boxModel,
			ElementRangeSink doc)
	{
		FlaggedListIterator<ElementProperties> iter1 =
			doc.getFieldsCursor (pos);
		FlaggedListIterator<ElementProperties> iter2 =
			doc.getFieldsCursor (savedLiNo);

		LayoutResult layoutResult = new LayoutResult ();

		int end2 = savedLiNo;
		while (iter2.hasNext ())
		{
			boolean isEmpty = iter2.isMarked ();
			ElementProperties obj = iter2.next ();
			if (!isEmpty &&
				!containsElement (iter1, obj))
			{
				doc.applyFieldResult (obj, savedLiNo, layoutResult);
				if (end2 != layoutResult.getStart () &&
					end2 < layoutResult.getEnd ())
					end2 = layoutResult.getStart ();
			}
		}

		return end2;
	}

	public void setEnd (LayoutState pos, DocumentBoxMaster boxModel, ElementRangeSink doc, boolean ignoreOffset)
	{
		if (!hasStart)
			return;

		int oldType = _type;
		_tableLevel = 0;
		// Putting the end on the anchor collapses the selection: with hasEnd false, getEndTextPos
		// yields -1, so the stored endOffset makes isEmpty true.
		if (startPos._textPos == pos._textPos)
		{
			hasEnd = false;
			_type = 0;
			if (_type != oldType)
				changed = true;
			// With ignoreOffset the saved positions and offsets keep their old values while type
			// and positions still update.
			if (!ignoreOffset)
			{
				savedStart = startPos._textPos;
				savedEnd = startPos._textPos;
				_startOffset = getStartTextPos ();
				endOffset = getEndTextPos ();
			}
			return;
		}

		endPos.copyFrom (pos);
		hasEnd = true;

		updateTableLevel (doc);

		if (_type != oldType)
			changed = true;

		if (_type == 0)
		{
			if (!ignoreOffset)
			{
				savedStart = startPos._textPos;
				savedEnd = endPos._textPos;
				_startOffset = getStartTextPos ();
				endOffset = getEndTextPos ();
				expandSelection (boxModel, doc);
			}
		}
		else
		{
			// Bounds are computed in document order, while startPos and endPos keep the user's
			// direction.
			LayoutState start = startPos;
			LayoutState end = endPos;
			if (end._textPos < start._textPos)
			{
				start = endPos;
				end = startPos;
			}

			// The start pass runs first because its result decides whether computeEndBound snaps
			// endBound at all.
			boolean normalOrder = computeStartBound (boxModel, start, end);
			computeEndBound (boxModel, normalOrder, start, end);

			if (!ignoreOffset)
			{
				savedStart = startPos._textPos;
				savedEnd = endPos._textPos;
				// With a non-zero type these read startBound and endBound, so the offsets span the
				// snapped cells before field expansion.
				_startOffset = getStartTextPos ();
				endOffset = getEndTextPos ();
				expandSelection (boxModel, doc);
			}
		}

		return;
	}

	/**
	 * Drops any end and saved end and resets the type to 0; a null pos leaves no start.
	 * _tableLevel is not touched.
	 */
	public void setStart (LayoutState pos, boolean ignoreOffset)
	{
		hasEnd = false;
		hasSavedEnd = false;
		
		if (!ignoreOffset)
		{
			_startOffset = -1;
			endOffset = -1;
		}

		if (pos == null)
		{
			hasStart = false;
		}
		else
		{
			startPos.copyFrom (pos);
			hasStart = true;
		}
		_type = 0;
	}

	/**
	 * Sets offsets directly without layout positions; with hasEnd cleared, the position getters
	 * give startPos or null.
	 */
	public void setRange (int startOffset, int endOffset)
	{
		hasEnd = false;
		hasSavedEnd = false;
		_startOffset = startOffset;
		this.endOffset = endOffset;
		savedStart = startOffset;
		savedEnd = endOffset;
	}

	public boolean isIncomplete ()
	{
		return !hasStart || !hasEnd;
	}

	/**
	 * True when field expansion did not widen the range, so offsets still match the positional
	 * endpoints.
	 */
	public boolean isUnchanged ()
	{
		return !isEmpty () && getStartTextPos () == getStartOffset ()
			&& getEndTextPos () == getEndOffset ();
	}

	public int getSavedStart ()
	{
		return savedStart;
	}

	public int getSavedEnd ()
	{
		return savedEnd;
	}

	/**
	 * Returns the smaller offset whatever the stored order; setRange(10, 4) yields 4 here and 10
	 * from getEndOffset.
	 */
	public int getStartOffset ()
	{
		return _startOffset < endOffset ? _startOffset : endOffset;
	}

	public int getEndOffset ()
	{
		return _startOffset < endOffset ? endOffset : _startOffset;
	}

	public void reset ()
	{
		hasStart = false;
		hasEnd = false;
		hasSavedEnd = false;
		_startOffset = -1;
		endOffset = -1;
	}
	
	/**
	 * Unlike reset, keeps the offset range.
	 */
	public void clearFlags ()
	{
		hasStart = false;
		hasEnd = false;
		hasSavedEnd = false;
	}

	public void saveEnd ()
	{
		if (!hasEnd)
			hasSavedEnd = false;
		else
		{
			savedEndPos.copyFrom (endPos);
			hasSavedEnd = true;
		}
	}

	public TableCell getStartBoundElement ()
	{
		// Null for type 0, since the bounds are only snapped for cross-cell selections.
		return _type == 0 ? null : startBound.lineMarker;
	}

	public TableCell getEndBoundElement ()
	{
		return _type == 0 ? null : endBound.lineMarker;
	}

	public TableLayout getStartBoundParent ()
	{
		return _type == 0 ? null : (TableLayout) startBound.tableRow;
	}
	
	public TableLayout getEndBoundParent ()
	{
		return _type == 0 ? null : (TableLayout) endBound.tableRow;
	}

	public int getType ()
	{
		return _type;
	}

	public int getTableLevel ()
	{
		return _tableLevel;
	}

	public LayoutState getStartPosition ()
	{
		if (!hasStart)
			return null;
		if (!hasEnd)
			return startPos;
		// For type 0 the earlier of the two points, otherwise the snapped startBound.
		return _type == 0 ?
			(startPos._textPos > endPos._textPos ? endPos : startPos) : startBound;
	}

	public LayoutState getEndPosition ()
	{
		if (!hasEnd || !hasStart)
			return null;

		return _type == 0 ?
			(startPos._textPos > endPos._textPos ? startPos : endPos) : endBound;
	}

	public boolean isReversed ()
	{
		return hasEnd && hasStart &&
			startPos._textPos > endPos._textPos;
	}

	public boolean isEmpty ()
	{
		return _startOffset == endOffset ||
			_startOffset < 0 || endOffset < 0;
	}

	/**
	 * Raw anchor and end in the order they were set, unlike getStartPosition and getEndPosition.
	 */
	public LayoutState getFirstPosition ()
	{
		return startPos;
	}
	
	public LayoutState getSecondPosition ()
	{
		return endPos;
	}

	public int getStartTextPos ()
	{
		// -1 when no position exists; setEnd stores this as an offset to mark an empty range.
		LayoutState pos = getStartPosition ();
		return pos == null ? -1 : pos._textPos; 
	}
	
	public int getEndTextPos ()
	{
		LayoutState pos = getEndPosition ();
		return pos == null ? -1 : pos._textPos; 
	}

	/**
	 * Takes fields open at pos but not at savedLiNo; each whose result begins before the current
	 * value replaces it with that result's end. Returns pos when none applies.
	 */
	public int findStartOffset (int pos, int savedLiNo, DocumentBoxesModel boxModel, ElementRangeSink doc)
	{
		FlaggedListIterator<ElementProperties> iter1 =
			doc.getFieldsCursor (pos);
		FlaggedListIterator<ElementProperties> iter2 =
			doc.getFieldsCursor (savedLiNo);

		LayoutResult layoutResult = new LayoutResult ();

		int start2 = pos;
		while (iter1.hasNext ())
		{
			boolean isEmpty = iter1.isMarked ();
			ElementProperties obj = iter1.next ();
			if (!isEmpty &&
				!containsElement (iter2, obj))
			{
				doc.applyFieldResult (obj, pos, layoutResult);
				if (start2 > layoutResult.getStart ())
					start2 = layoutResult.getEnd ();
			}
		}

		return start2;
	}

	public void setChanged (boolean changed)
	{
		this.changed = changed;
	}

	/**
	 * Plain holder for a layout node together with an index range and x and y coordinates.
	 */
	public static class BoxHit
	{
		public LayoutNode element;
		public int startIndex;
		public int endIndex;
		public int x;
		public int y;
	}
}
