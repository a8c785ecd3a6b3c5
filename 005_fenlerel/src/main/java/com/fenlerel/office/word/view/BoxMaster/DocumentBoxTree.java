/*
 * Maps between text offsets and vertical positions in a tree of layout boxes rooted at one
 * ContainerLayout. Most queries first call getPathToOffset to get one iterator per level, from the
 * root down to the box holding an offset. They then walk siblings and descend into or climb out of
 * table grids and their cells, trading a remaining height for a text offset or the reverse. The
 * BoxLayout wrapper is attached in the constructor. detachWrapper fills the tree, lays it out in
 * full and drops the wrapper, and dispose frees the root and clears every field.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.view.layout.ContainerLayout;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.ListIterator;

public class DocumentBoxTree
{
	protected DocumentModel _wordDocument;
	protected DocumentModelCore _document;
	protected LayoutElement _documentBox;
	protected BoxLayout _wrapper;
	/**
	 * Text length of the filled tree; it stays 0 until populateTree runs and is the limit
	 * detachWrapper lays out to.
	 */
	int _documentLengthInTree;

	public DocumentBoxTree(DocumentModel document, DocumentModelCore textDocument, BoxLayout wrapper) {
		_wordDocument = document;
		_document = textDocument;
		_wrapper = wrapper;
		// attach runs before the root box is created, so _documentBox is still null during that
		// call.
		_wrapper.attach(this);
		_documentBox = new ContainerLayout();
	}
	
	public void dispose()
	{
		_documentLengthInTree = 0;
		_documentBox.free();
		_wordDocument = null;
		_document = null;
		_wrapper = null;
		// Once the root is null, getPathToOffset, findBoxAt, getRangeHeight and getMaxWidth fall
		// back to an empty path, null or 0.
		_documentBox = null;
	}

	/**
	 * Returns the vertical distance between two offsets inside layoutElement; an empty range or a
	 * kind 0 element gives 0. When the offsets fall in different children, it sums the part of the
	 * start child below startPosition, the gap between the two children and the part of the end
	 * child above endPosition. When both offsets fall in the same child, it recurses into that
	 * child with child-relative offsets.
	 */
	protected static int spanHeight(int startPosition, int endPosition, LayoutElement layoutElement)
	{
		if(startPosition == endPosition || layoutElement.getKind() == 0)
			return 0;
		
		int startReminder;
		
		int span;
		LayoutElement startLayoutElement;
		LayoutElement endLayoutElement;
		// The lock covers only the reads on layoutElement; the recursion and measureHeightFrom
		// lock each box they read.
		synchronized(layoutElement) {
			LayoutIterator startPositionIterator = layoutElement.iteratorAtOffset(startPosition);
			LayoutIterator endPositionIterator = layoutElement.iteratorAtOffset(endPosition);
			
			assert(startPositionIterator.hasNext());
			startLayoutElement = startPositionIterator.next();
			endLayoutElement = endPositionIterator.hasNext() ? endPositionIterator.next() : null;
	
			// Both offsets become relative to their own child, as measureHeightFrom and the
			// recursive call expect.
			startPosition = startPosition - startPositionIterator.getTextOffset();
			endPosition = endPosition - endPositionIterator.getTextOffset();
	
			if(startLayoutElement != endLayoutElement) {
				// bottom of the start box and top of the end box
				startReminder = startPositionIterator.getYOffset();
				startReminder = startLayoutElement.height() + startReminder;
				span = endPositionIterator.getYOffset();
			} else {
				span = 0;
				startReminder = 0;
			}
		}
		
		if(startLayoutElement == endLayoutElement)
			return spanHeight(startPosition, endPosition, startLayoutElement);
		
		// Example: a start child at y 10 with height 20 ends at 30, and the end child starts at y
		// 50, so the gap is 50 - 30 = 20 before the partial heights are added.
		span -= startReminder;
		span += measureHeightFrom(startPosition, startLayoutElement, false);
		// When endPosition has no child, only the gap and the lower part of the start child are
		// summed.
		if(endLayoutElement != null)
			span += measureHeightFrom(endPosition, endLayoutElement, true);
		
		return span;
	}
	
	/**
	 * Returns the iterators on the path from the root box down to the box at the given offset.
	 * outEyeOffset receives the offset that is left inside the innermost box.
	 */
	public List<LayoutIterator> getPathToOffset(int offset, IntRef outEyeOffset)
	{
		List<LayoutIterator> path = new ArrayList<LayoutIterator>();
		
		if(_documentBox != null)
		{
			LayoutElement box = _documentBox;
			while(true) {
				LayoutIterator it = box.iteratorAtOffset(offset);
				if(it == null || !it.hasNext())
					break;
				path.add(it);
	
				// next() then previous() reads the child but leaves the stored iterator on it, so
				// collapsePath can peek() it and findOffsetForward can next() it.
				box = it.next();
				it.previous();
				
				// The offset becomes relative to the child for the next level; what is left when
				// the descent stops goes to outEyeOffset.
				offset -= it.getTextOffset();
			}
		}

		if(outEyeOffset != null)
			outEyeOffset._value = offset;

		return path;
	}

	/**
	 * Returns the top-level box that contains the given offset.
	 */
	public LayoutElement findBoxAt(int offset)
	{
		LayoutElement ret = null;
		if(_documentBox != null) {
			LayoutIterator it = _documentBox.iteratorAtOffset(offset);
			if(it != null && it.hasNext()) {
				// Only a direct child of the root is returned; peek leaves the iterator in place.
				ret = it.peek();
			}
		}

		return ret;
	}

	/**
	 * Folds every path level below the outermost table into one y adjustment, trimming those
	 * levels off so the last iterator points at that table. Each removed level, taken innermost
	 * first, adds its text offset to outDocOffset and its y offset to the result. A cell level
	 * (kind 3) instead writes its row to outCellOffset and holds back the height before the cell,
	 * adding it only when an outer cell level follows. With no table, 0 is returned and
	 * outCellOffset stays -1.
	 */
	protected int collapsePath(List<LayoutIterator> layoutIterators, IntRef outDocOffset, IntRef outCellOffset)
	{
		int bestRowIndex = -1;
		
		int ret = 0;
		outDocOffset._value = 0;
		outCellOffset._value = -1;
		
		int layoutIteratorsCount = layoutIterators.size();
		// walk through path to find all tables (kind 2)
		for(int i = layoutIteratorsCount - 1; i >= 0; --i) {
			LayoutIterator documentIt = layoutIterators.get(i);
			if(documentIt.hasNext()) {
			
				LayoutElement element = documentIt.peek();
				if(element.getKind() == 2)
					bestRowIndex = i;
			} else {
				// Every level must point at a child; an exhausted iterator means the path doesn't
				// match the tree.
				throw new NotValidBoxException("Path points to nowhere");
			}
		}

		if(bestRowIndex < 0)
		{
			// no tables in path, zero offset plus absolute y value
			// offset will be added later
			return 0;
		}
	
		int layoutIt = 0;
		for(int i = layoutIteratorsCount - 1; i > bestRowIndex; --i) {
			LayoutIterator it = layoutIterators.get(i);
			LayoutElement box = it.peek();
			
			outDocOffset._value += it.getTextOffset();
			
			// kind 3 is a table cell
			if(box.getKind() == 3) {
				// A cell's table is the element peeked one level further out.
				TableGrid2 table = (TableGrid2)layoutIterators.get(i - 1).peek();
				outCellOffset._value = table.getRowIndex((TableGrid2.CellIterator)it);
				ret += layoutIt;
				layoutIt = table.getHeightBefore((TableGrid2.CellIterator)it);
			} else {
				ret += it.getYOffset();
			}
			
			layoutIterators.remove(i);
		}
		
		return ret;
	}

	public int findOffsetAt(BoxIntMap boxWithPaddingYOffset, int elementOffset, int x, int y, IntRef outEyeOffset) {
		return findOffsetAt(boxWithPaddingYOffset, elementOffset, x, y, outEyeOffset, null, null);
	}
			
	/**
	 * Hit-tests point (x, y), measured from the box path around elementOffset, and returns the
	 * text offset under it, with the y left inside the final box in outEyeOffset. It skips
	 * children shorter than the remaining y and descends into the one containing it. A table is
	 * entered by picking a row by height and a cell by x, then shifting x and y into the cell's
	 * coordinates.
	 */
	public int findOffsetAt(BoxIntMap boxWithPaddingYOffset, int elementOffset, int x, int y, IntRef outEyeOffset, IntRef outRowOffset, IntRef outRowHeight)
	{
		IntRef docElementOffsetHolder = new IntRef();
		List<LayoutIterator> layoutIterators = getPathToOffset(elementOffset, docElementOffsetHolder);
		outEyeOffset._value = 0;
		elementOffset = elementOffset - docElementOffsetHolder._value;

		boolean isAbsoluteY = true;	// true until the offset of the first table reached has been added to x
		IntRef cellIndex = new IntRef(); 
		int requestedY = y;
		// Adding the inner levels' y offsets lets the first table be measured from the row in
		// cellIndex onward.
		y += collapsePath(layoutIterators, docElementOffsetHolder, cellIndex);
		// elementOffset is now where the child of the last remaining iterator begins: the
		// outermost table, or the innermost box when the path has no table.
		elementOffset = elementOffset - docElementOffsetHolder._value;

		int elementHeight = 0;
		LayoutIterator documentIt = layoutIterators.get(layoutIterators.size() - 1);
		LayoutElement documentBox = null;
		while(documentIt.hasNext()) {
			documentBox = documentIt.peek();
			elementHeight = documentBox.height();
			// kind 2 is a table
			if(cellIndex._value >= 0 && documentBox.getKind() == 2) {
				elementHeight = ((TableGrid2)documentBox).sumRowHeightsFrom(cellIndex._value);
			}
			// Example: children of heights 30 and 40 with y 50 skip the first child and leave y 20
			// inside the second.
			if(y >= elementHeight) {
				elementOffset = elementOffset + documentBox.length();
				documentIt.next();
				y -= elementHeight;
			} else {
				if(documentBox.getKind() == 2) {
					if(isAbsoluteY) {
						// The shift from boxWithPaddingYOffset is applied to x once, for the first
						// table entered only.
						x += boxWithPaddingYOffset.getBoxValue(documentBox);
						
						isAbsoluteY = false;
					}
					TableGrid2 table = (TableGrid2)documentBox;
					
					// A negative cellIndex, meaning no starting row, makes the search begin at row
					// 0.
					int fromCellIndex = cellIndex._value > 0 ? cellIndex._value : 0;
					int cellIndex2 = table.findRowForHeight(fromCellIndex, y);

					int cellXOffset = table.getSelectionLength();
					x -= cellXOffset;
					
					// getPositionAt returns a cell iterator and writes into cellIndex a value that
					// is then subtracted from x.
					documentIt = table.getPositionAt(cellIndex2, x, cellIndex);
					
					int sumCellHeights = table.getRowIndex((TableGrid2.CellIterator)documentIt);

					elementOffset += documentIt.getTextOffset();
					x -= cellIndex._value;

					documentBox = documentIt.peek();

					if(outRowOffset != null) {
						// requestedY minus the part of y inside the row gives the row's top in the
						// caller's y.
						outRowOffset._value  = requestedY - (y - table.getRowYOffset(sumCellHeights));
					}
					if(outRowHeight != null) {
						assert(documentBox instanceof PageLayout);
						PageLayout pageLayout = (PageLayout)documentBox;
						// A cell whose wrapper spans several cells reports the summed heights of
						// all rows from its start cell's row to its end cell's row, inclusive.
						if(pageLayout.hasWrapper()) {
							int startCellRow = table.getRowIndexOf(table.getCell(pageLayout.getWrapperStart()));
							int endCellRow = table.getRowIndexOf(table.getCell(pageLayout.getWrapperEnd()));
							outRowHeight._value = 0;
							for (int i = startCellRow; i <= endCellRow; i++) {
								outRowHeight._value += table.getRowHeight(i);
							}
						} else {
							outRowHeight._value = table.getRowHeight(sumCellHeights);
						}
					}
					x -= ((PageLayout)documentBox).getLeftMargin()
							+ ((PageLayout)documentBox).getPaddingLeft();

					// x and y are now relative to the cell's content; cellIndex is reset so later
					// tables are measured in full.
					y -= table.sumRowHeightsBefore(sumCellHeights);
					documentIt = documentBox.iteratorAtOffset(0);
					cellIndex._value = -1;
				} else {
					isAbsoluteY = false;
					documentIt = documentBox.iteratorAtPosition(x, y);
					if(documentIt == null || !documentIt.hasNext()) {
						// No child at the point, so the remaining y is reported with the offset
						// where this box begins.
						outEyeOffset._value = y;
						return elementOffset;
					}
					
					// The hit child's start offset and top are folded in, and the outer loop then
					// walks that child's children.
					elementOffset = elementOffset + documentIt.getTextOffset();
					y -= documentIt.getYOffset();
				}
			}
		}

		// The loop ran past the last child after subtracting its height, so adding the height back
		// and subtracting its length reports a position inside that child.
		outEyeOffset._value = y + elementHeight;
		return elementOffset - documentBox.length();
	}
	
	/**
	 *	Finds the text offset reached by moving deltaOffset vertically from offset
	 *	(downwards for positive values, upwards for negative ones).
	 *		* outDeltaOffset - vertical offset left inside the found box.
	 */
	public int measureRange(int offset, int deltaOffset, IntRef outDeltaOffset)
	{
		int ret;
		// A delta of 0 searches forward.
		if(deltaOffset >= 0)
		{
			ret = findOffsetForward(offset, deltaOffset, outDeltaOffset);
		}
		else {
			ret = findOffsetBackward(offset, -deltaOffset, outDeltaOffset);
		}

		return ret;
	}

	
	/**
	 * Moves down from documentOffset by internalDeltaOffset units of height. It walks the
	 * following siblings, subtracting each one's height and adding its length, and enters a table
	 * when the remaining height falls inside it. When a cell's children run out, it climbs to the
	 * table to reach a lower row or the space past the table. It returns the offset of the leaf
	 * reached and writes the height left inside it to outDeltaOffset.
	 */
	protected int findOffsetForward(int documentOffset, int internalDeltaOffset, IntRef outDeltaOffset)
	{
		IntRef offsetHolder = new IntRef();
		List<LayoutIterator> layoutIterators = getPathToOffset(documentOffset, offsetHolder);

		// position indicator regarding to beginning of layoutIterators.get(0)
		int relativeOffset = documentOffset - offsetHolder._value;
	
		ListIterator<LayoutIterator> path = layoutIterators.listIterator(layoutIterators.size());		

		// the innermost iterator walks the children of the box its parent iterator points to
		LayoutIterator documentIt = path.previous();
		LayoutElement documentBox = _documentBox;
		LayoutIterator parentIt;
		if(path.hasPrevious()) {
			parentIt = path.previous();
			// next() moves parentIt past the box that documentIt walks; the climb later calls
			// previous() to step back onto it.
			documentBox = parentIt.next(); 
		} else {
			parentIt = null;
		}
		
		int cellInsideLayoutOffset = 0;
		// When a cell is shorter than its row's minimum height, cellInsideLayoutOffset becomes the
		// difference and raises the last child's threshold, so a move into that gap stays in the
		// cell.
		if(documentBox instanceof PageLayout) {
			if(path.hasPrevious()) {
				int pathIndexParent = layoutIterators.indexOf(parentIt);
				int pathIndex = pathIndexParent - 1;
				if(pathIndex >= 0) {
					LayoutIterator rowIt = layoutIterators.get(pathIndexParent - 1);
					LayoutElement tableLayout = rowIt.next();
					if(tableLayout instanceof TableGrid2) {
						cellInsideLayoutOffset = ((TableGrid2)tableLayout).getMinHeight(
								((TableGrid2)tableLayout).getRowIndexOf((PageLayout)documentBox));
					}
					// Undoes the next() above so this path iterator is left where it was.
					rowIt.previous();
				
					if(documentBox.height() < cellInsideLayoutOffset) {
						// row exceeding
						cellInsideLayoutOffset -= documentBox.height();
					}
				}
			}
		}
		
		// use go-down algorithm for finding offset position
		while(documentBox != null) {
			assert(documentBox instanceof ContainerLayout);

			while(documentIt.hasNext()) {
				LayoutElement documentBox2 = documentIt.next();
				int documentBox2Height = documentBox2.height();
				// The last child is taken to reach the parent's bottom; if reading that throws
				// ConcurrentModificationException, the child's own height is kept.
				if(!documentIt.hasNext()) {
					try {
					// the last child reaches down to the bottom of its parent box
					documentBox2Height = documentBox.height() - documentIt.getYOffset();
					} catch(ConcurrentModificationException e) {
						/* ignore */
					}
				}
				// Example: a remaining 25 against a child of height 20 skips that child with 5
				// left, while 15 stops inside it.
				if(internalDeltaOffset >= documentBox2Height + (documentIt.hasNext() ? 0 : cellInsideLayoutOffset)) {
					internalDeltaOffset -= documentBox2Height;
					relativeOffset = (relativeOffset + documentBox2.length());
				} else {
					if(documentBox2 instanceof TableGrid2) {
						TableGrid2 layoutTable = (TableGrid2)documentBox2;

						// The delta and offset become relative to the cell found at this height,
						// and the loop continues through that cell's children.
						LayoutIterator layoutTableIt = layoutTable.findPositionByHeight(internalDeltaOffset);
						documentBox = layoutTableIt.next();
						
						internalDeltaOffset = (internalDeltaOffset - layoutTableIt.getYOffset());
						relativeOffset = relativeOffset + layoutTableIt.getTextOffset();
						
						// find cell position
						documentIt = documentBox.iteratorAtOffset(0);
						internalDeltaOffset -= documentIt.getYOffset(); 
						cellInsideLayoutOffset = layoutTable.getCellHeight((PageLayout)documentBox) - documentBox.height();
					} else {
						assert(documentBox2 instanceof LayoutBox);
						if(outDeltaOffset != null) 
							outDeltaOffset._value = internalDeltaOffset;
						return relativeOffset;
					}
				}
			}

			// Running out of children at the root means the delta reaches past the end of the
			// tree.
			if(parentIt == null) {
				throw new NotValidBoxException("y offset is too large");
			}
			
			LayoutIterator documentItTopLevel;
			LayoutElement documentBoxTopLevel;
			if(path.hasPrevious()) {
				documentItTopLevel = path.previous();
				documentBoxTopLevel = documentItTopLevel.next(); 
			} else {
				documentBoxTopLevel = documentBox;
				documentItTopLevel = parentIt;
			}
			
			assert(documentBoxTopLevel instanceof TableGrid2);
			TableGrid2 table = (TableGrid2)documentBoxTopLevel;

			IntRef outCellHeight = new IntRef(); 
			outCellHeight._value = internalDeltaOffset;
			// The call starts moveByHeight from the current cell; when it returns a row,
			// outCellHeight holds the height still to move inside it.
			parentIt.previous();
			LayoutIterator rowIterator = table.moveByHeight((TableGrid2.CellIterator)parentIt, outCellHeight);
			LayoutElement nextDocumentBox;
			if(rowIterator == null) {
				// the offset lies below this table, continue in the box that contains it
				internalDeltaOffset = internalDeltaOffset - table.getHeightAfter((TableGrid2.CellIterator)parentIt);
				// The offset moves from the current cell's end to the table's end: table length,
				// minus the cell's start in the table, minus the cell's length.
				relativeOffset = relativeOffset + (table.length() - parentIt.getTextOffset() - documentBox.length());
				
				if(path.hasPrevious()) {
					LayoutIterator rowIterator2 = path.previous();
					nextDocumentBox = rowIterator2.next();
					cellInsideLayoutOffset = 0;
					// The iterator that reached the table resumes with the siblings after it.
					documentIt = documentItTopLevel;
					documentItTopLevel = rowIterator2; 
				} else {
					nextDocumentBox = _documentBox;
					cellInsideLayoutOffset = 0;
					documentIt = documentItTopLevel;
				}
			} else {
				internalDeltaOffset = outCellHeight._value;
				nextDocumentBox = rowIterator.next();
				relativeOffset = relativeOffset + (rowIterator.getTextOffset() - parentIt.getTextOffset() - documentBox.length());

				// The new cell is entered at its top, with the same minimum-height gap rule used
				// at the start.
				documentIt = nextDocumentBox.iteratorAtOffset(0);
				internalDeltaOffset -= documentIt.getYOffset();
				cellInsideLayoutOffset = table.getMinHeight(table.getRowIndexOf((PageLayout)nextDocumentBox));
				if(nextDocumentBox.height() < cellInsideLayoutOffset) {
					// row exceeding
					cellInsideLayoutOffset -= nextDocumentBox.height();
				}
			}
			
			parentIt = documentItTopLevel;
			documentBox = nextDocumentBox;
		}

		throw new NotValidBoxException("y offset is too large");
	}

	/**
	 * Counterpart of findOffsetForward for moving up. It walks preceding siblings, subtracting
	 * heights and lengths, and enters a table from its bottom edge. When a cell runs out, it
	 * climbs to the table to reach a higher row or the space above the table. It returns the start
	 * offset of the leaf reached and writes the remaining height, negated, to outDeltaOffset.
	 */
	protected int findOffsetBackward(int documentOffset, int internalDeltaOffset, IntRef outDeltaOffset)
	{
		IntRef offsetHolder = new IntRef();
		List<LayoutIterator> layoutIterators = getPathToOffset(documentOffset, offsetHolder);

		// position indicator regarding to beginning of layoutIterators.get(0)
		int elementOffset = documentOffset - offsetHolder._value;

		ListIterator<LayoutIterator> path = layoutIterators.listIterator(layoutIterators.size());		

		// the innermost iterator walks the children of the box its parent iterator points to
		LayoutIterator documentIt = path.previous();
		LayoutIterator parentIt = null;
		LayoutElement documentBox = _documentBox;
		if(path.hasPrevious()) {
			parentIt = path.previous();
			documentBox = parentIt.next(); 
		}
		
		// use go-down algorithm for finding offset position
		while(documentBox != null) {
			assert(documentBox instanceof ContainerLayout);
			
			while(documentIt.hasPrevious()) {
				LayoutElement documentBox2 = documentIt.previous();
				int documentBox2Height = documentBox2.height();
				if(internalDeltaOffset < documentBox2Height) {
					if(documentBox2 instanceof TableGrid2) {
						TableGrid2 layoutTable = (TableGrid2)documentBox2;

						// temporary variable
						int rowElementLength = documentBox2.length();
								
						// Table height minus the delta turns a distance from the table's bottom
						// into one from its top for findPositionByHeight.
						LayoutIterator layoutTableIt = layoutTable.findPositionByHeight(documentBox2Height - internalDeltaOffset);
						documentBox2 = layoutTableIt.next();
						
						// The part of the table below the found cell comes off the delta and its
						// text comes off the offset; the walk then resumes from the cell's end.
						internalDeltaOffset = (internalDeltaOffset - (documentBox2Height - layoutTableIt.getYOffset() - documentBox2.height()));
						elementOffset = elementOffset - (rowElementLength - layoutTableIt.getTextOffset() - documentBox2.length());
						
						// find cell position
						documentIt = documentBox2.iteratorAtOffset(documentBox2.length());
					} else {
						assert(documentBox2 instanceof LayoutBox);
						if(outDeltaOffset != null) 
							outDeltaOffset._value = -internalDeltaOffset;
						return elementOffset - documentBox2.length();
					}
				} else {
					internalDeltaOffset -= documentBox2Height;
					elementOffset -= documentBox2.length();
				}
			}

			if(parentIt == null) {
				throw new NotValidBoxException("y offset is too large");
			}
			
			if(path.hasPrevious()) {
				documentIt = path.previous();
				documentBox = documentIt.next(); 
			} else {
				documentIt = parentIt;
			}
			
			assert(documentBox instanceof TableGrid2);
			TableGrid2 table = (TableGrid2)documentBox;

			IntRef outCellHeight = new IntRef(); 
			// The value is negated so moveByHeight moves upward.
			outCellHeight._value = -internalDeltaOffset;
			parentIt.previous();
			LayoutIterator rowIterator = table.moveByHeight((TableGrid2.CellIterator)parentIt, outCellHeight);
			
			if(rowIterator == null) {
				// the offset lies above this table, continue in the box that contains it
				internalDeltaOffset -= table.getHeightBefore((TableGrid2.CellIterator)parentIt);
				
				elementOffset = elementOffset - parentIt.getTextOffset();

				// Step back before the table so it is not crossed again.
				documentIt.previous();
				if(path.hasPrevious()) {
					parentIt = path.previous();
					documentBox = parentIt.next();
				} else {
					parentIt = null;
					documentBox = _documentBox;
				}
				continue;
			}
			
			// align internal offset to the beginning of grid container
			internalDeltaOffset = -outCellHeight._value;
			
			LayoutElement rowElement = rowIterator.next();
			documentBox = rowElement;
			
			// The offset moves from the old cell's start to the new cell's end, matching the end
			// iterator set below.
			elementOffset = elementOffset + (rowIterator.getTextOffset() + rowElement.length() - parentIt.getTextOffset());

			// go to row's edge to use recursive approach
			LayoutIterator rowEndIterator = rowElement.iteratorAtOffset(rowElement.length());

			parentIt = documentIt;
			documentIt = rowEndIterator;
		}

		throw new NotValidBoxException("y offset is too large");
	}
	
	/**
	 * Returns absolute height of range.
	 * 
	 */
	public int getRangeHeight(int startOffset, int endOffset) {
		assert(endOffset >= startOffset);

		int ret = 0;
		if(_documentBox != null)
		{
			// The absolute offsets go to spanHeight as offsets relative to the root.
			ret = spanHeight(startOffset, endOffset, _documentBox);
		}
		return ret;
	}

	/**
	 * Returns maximal width of all boxes of provided range.
	 */
	public int getMaxWidth(int startOffset, int endOffset) throws NotValidBoxException
	{
		assert(endOffset >= startOffset);

		int ret = 0;
		if(_documentBox != null)
		{
			LayoutIterator it = _documentBox.iteratorAtOffset(startOffset);
			int w;
			while(it.hasNext()) {
				LayoutElement box = it.next();
				// A child starting exactly at endOffset still counts; the loop stops at the first
				// child that starts after it.
				w = it.getTextOffset();
				if(w > endOffset) {
					break;
				}
				w = box.width();
				if(w > ret)
					ret = w;
			}
		}
		return ret;
	}
	
	/**
	 * Descends from box to the deepest box at startOffset. With exceed false it returns the
	 * distance from that box's top to the bottom of the original box; with exceed true, the
	 * distance from the original top to that box's top. Example: box height 100 with the child at
	 * y 30 and height 50, and the child a leaf, gives 100 - 30 - 50 + 50 = 70 without exceed, and
	 * 30 with it.
	 */
	private static int measureHeightFrom(int startOffset, LayoutElement box, boolean exceed)
	{
		int ret = 0;

		while(true) {
			synchronized(box) {
				LayoutIterator it = box.iteratorAtOffset(startOffset);
				if(it == null || !it.hasNext()) {
					if(!exceed)
						ret = ret + box.height();
					return ret;
				}
	
				LayoutElement child = it.next();
				
				startOffset = startOffset - it.getTextOffset();
				
				if(!exceed) {
					ret = ret + box.height();
					ret = ret - it.getYOffset();
					ret = ret - child.height();
				} else {
					ret = ret + it.getYOffset();
				}
	
				box = child;
			}
		}
	}

	/**
	 * Returns true if no wrapper is attached to this tree.
	 */
	public boolean isDetached(int startPos, int endPos) {
		if(_wrapper != null)
			return false;
		return true;
	}
	
	public void detachWrapper() {
		if(_wrapper != null) {
			// populateTree must run first, since until then the recorded length stays 0 and
			// nothing would be laid out.
			populateTree();
			int tempOffset = 0;
			while(tempOffset < _documentLengthInTree) {
				// Each createLayout call starts at the previous call's end, so the layout moves
				// forward in consecutive chunks up to the recorded length.
				tempOffset = _wrapper.createLayout(tempOffset, tempOffset, _documentLengthInTree, Integer.MAX_VALUE, _documentLengthInTree, false, false).getEnd();
			}
			_wrapper = null;
		}
	}
	
	public int getHeight() {
		return _documentBox.height();
	}
	
	public DocumentModelCore getTextDocument()
	{
		return _document;
	}
	
	public DocumentModel getWordDocument() {
		return _wordDocument;
	}

	/**
	 * Fills boxes for the whole text and renumbers lists over the same range, then records the
	 * root's length rather than the text length.
	 */
	private void populateTree()
	{
		BoxFiller filler = new BoxFiller();
		int documentLength = _document.getTextLength();
		filler.fill(this, 0, documentLength);
		new BoxListNumbering().update(this, 0, documentLength);
		_documentLengthInTree = _documentBox.length();
	}

	void onRangeChanged(int startOffset, int endOffset) {
	}

	public Object getOwnerBox() {
		return this;
	}

	public int getDocumentLength() {
		return _documentLengthInTree;
	}
	
	public LayoutElement getDocumentBox() {
		return _documentBox;
	}
}
