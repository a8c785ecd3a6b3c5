/*
 * Hit-tests a target point against the laid-out document: it finds the text position nearest
 * anchorX/anchorY and writes it, with its table, cell and entry context, into the LayoutState
 * cursor. init supplies the point and resets the search, and the drawer callbacks then narrow it
 * down. paintCell and beginEntry clamp the working copy currentX/currentY into the current cell
 * and entry, isEdgeHit picks the piece, and layoutRun or paintText locates the character. When
 * snapDistance is set, paintInlineBox and canMerge also record the nearest box edge or row bottom
 * in cursor.span; only a candidate closer than every earlier one replaces the record. A match
 * inside a cell that had to clamp the target is kept, but the search goes on.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.graphics.VectorGraphic;
import com.fenlerel.office.word.view.BoxMaster.Drawer.DrawState;
import com.fenlerel.office.word.view.BoxMaster.Drawer.RunProperties;
import com.fenlerel.office.word.view.BoxMaster.Drawer.TabPosition;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;

public class FloatBoxMaster extends BoxMasterBase
{
	/**
	 * Maximum distance for snapping; null turns off the span recording in paintInlineBox and
	 * canMerge.
	 */
	private Integer snapDistance;

	public int leftLimit;
	/**
	 * currentX/currentY are working copies of the anchor, clamped into each cell and entry;
	 * paintCell and paintInlineBox reset them to the anchor.
	 */
	private float currentX;
	private float anchorX;
	private int currentY;
	private int anchorY;
	/**
	 * Set in beginEntry when the target y falls inside the entry and cleared in endEntry;
	 * isEdgeHit rejects every piece while it is false.
	 */
	private boolean inRange;
	/**
	 * Smallest snap distance so far, shared by horizontal edge candidates and vertical row-bottom
	 * candidates.
	 */
	private float bestDistance;

	/**
	 * layoutRun clears this before drawRunText and reads it afterward as whether a character
	 * position was chosen.
	 */
	private boolean hasHit;
	/**
	 * False when the target x had to be clamped into the current cell; a match found then does not
	 * end the search.
	 */
	private boolean fitsWidth;
	private int minX; //largest shift allowed when the x coordinate lies before a table box

	/**
	 * Set once a position is recorded in the current entry, so the later runs and end-of-line
	 * callbacks of that entry are skipped.
	 */
	private boolean handled;

	/**
	 * Context of the entry and cell in range, copied into the cursor when a position is recorded.
	 */
	private LayoutNode boxContainer;
	private int boxLevel;
	private int boxY;
	private TableCell box;
	private int boxOffset;

	public FloatBoxMaster(Drawer layout)
	{
		super(layout);
	}

	public void init(LayoutState cursor, Integer snapDistance, int x, int y, int leftLimit)
	{
		super.attach(cursor);
		
		this.snapDistance = snapDistance;
		this.leftLimit = leftLimit;
		this.currentX = x;
		this.anchorX = x;
		this.currentY = y;
		this.anchorY = y;
		// Starting at the largest int lets the first candidate under snapDistance win.
		bestDistance = Integer.MAX_VALUE;
		inRange = false;
		
		// At its maximum, any cell lying right of the target x clamps the target rather than
		// ending the search.
		minX = Integer.MAX_VALUE;
	}
	@Override
	public void endLine(DrawState state) {}
	@Override
	public void onBoxEnd(DrawState state) {}
	
	@Override
	public float layoutRun(DrawState state, SimpleLayoutNode node, float curY, int ascent, int previousPos, int len, boolean tab)
	{
		float res = 0;
		boolean set = false;
		// A run is examined only while there is no final match, no position has been recorded for
		// this entry, and isEdgeHit accepted the current piece.
		if (done || handled)
			return res;
		
		if (!inSpan)
			return res;

		RunProperties rp = layout.currentRun;

		if (rp.fieldIndex >= 0)
		{
			//place in the middle of a field picture
			DrawingLayout dl = layout._wordDocument.getGraphic(rp.fieldIndex);
			res = layout.getFieldWidth(rp.fieldIndex);
			if (!isInRange(state, ascent, node))
				return res;

			// The parameter curY holds the run's start x. The field matches if the working x lies
			// inside its width, or as a fallback on the last run.
			if (state.endOfRun || containsAnchorX(curY, res, rp.rightToLeft))
			{
				set = true;
				cursor._textPos = previousPos;
				cursor.startPos = rp.fieldIndex;
				cursor.endPos = previousPos;
				cursor.laidOut = true;
	
				// For a vector shape of type 4, or when the unclamped anchor is outside the field,
				// the field is not marked and the position snaps to its nearer side. For example,
				// a field 40 wide at 100 with currentX 125 is more than 20 away, so the position
				// moves after it, to x 140.
				if (dl instanceof VectorGraphic && ((VectorGraphic)dl).getShape().getType() == 4 || !containsInitialX(curY, res, rp.rightToLeft))
				{
					cursor.startPos = -1;
					cursor.endPos = -1;
					if (Math.abs(currentX - curY) > res / 2)
					{
						cursor._textPos += len;
						curY = rp.rightToLeft ? curY - res : curY + res;
					}
					cursor.laidOut = false;
				}
				cursor._x = (int)(curY + 0.5);
			}	
		}
		else if (rp.pageFieldIndex >= 0)
		{
			//place in the middle of a PAGE field
			res = layout.getPageFieldWidth();
			if (!isInRange(state, ascent, node))
				return res;

			if (state.endOfRun || containsAnchorX(curY, res, rp.rightToLeft))
			{
				set = true;
				cursor._textPos = previousPos;
				if (Math.abs(currentX - curY) > res / 2)
				{
					cursor._textPos += len;
					curY = rp.rightToLeft ? curY - res : curY + res;
				}
				cursor._x = (int)(curY + 0.5);
				cursor.laidOut = true;
			}	
		}
		else if (!tab)
		{
			hasHit = false;
			// hasHit is reset first so that it reflects only this run.
			res = layout.drawRunText(node, curY, ascent, previousPos, len, state);
			set = hasHit;			
		}
		else
		{
			//place in the middle of a tab
			TabPosition tp = layout.tabScanner.takeNextTab();
			// The tab is taken and measured before the range check, so this happens for each tab
			// run that reaches here.
			res = layout.measureSpaceOrTab(tp, node, curY, ascent, previousPos, state);
			if (!isInRange(state, ascent, node))
			return res;

			if (state.endOfRun || containsAnchorX(curY, res, layout.currentParagraph.rightToLeft))
			{
				set = true;
				cursor._textPos = previousPos;
				if (Math.abs(currentX - curY) > res / 2)
				{
					cursor._textPos += len;
					curY = layout.currentParagraph.rightToLeft ? curY - res : curY + res;
				}
				cursor._x = (int)(curY + 0.5);
				cursor.laidOut = true;
			}	
		}

		// A recorded position copies the cell and entry context saved by paintCell and beginEntry.
		if (set)	
		{
			handled = true;
			cursor.tableRow = state.tableLayout;
			cursor._tableLevel = state._tableLevel;
			cursor.lineMarker = box;
			cursor.indent = boxOffset;
			cursor._y = boxY;
			cursor.box = boxContainer;
			cursor.tag = boxLevel;
			cursor.underlined = rp.rightToLeft;
			rowStart = state.isFirstBox;
			rowEnd = state.isLastBox;
			// Outside tables, or when the target fitted this cell, the search ends; otherwise minX
			// keeps the recorded x and later cells may replace the match.
			if ((fitsWidth) || (state._tableLevel == 0))
			{
				done = true;
				minX = (int)(anchorX);
			} else 
				minX = cursor._x;
		}
		
		return res;
	}

	@Override
	public void paintText(DrawState state, SimpleLayoutNode node, float x, float y, int startPos, int len, CharSequence string, float[] charWidths, float totalWidth)
	{
		if (!isInRange(state, (int)(y + 0.999), node))
			return;
		
		int	localPos;
		float curX = 0;
		float d1;

		// d1 is the distance from the run start to the target x in reading direction. A target
		// beyond the run is skipped unless this is the last run, and a target before the run gives
		// a negative d1 and returns.
		if (layout.currentRun.rightToLeft)
		{
			if ((currentX <= x) || (state.endOfRun))
				d1 = x - currentX; 
			else 
				return;
		}			
		else
		{
			if ((currentX <= x + totalWidth) || (state.endOfRun))
				d1 = currentX - x; 
			else 
				return;
		}

		if (d1 < 0)
			return;

		localPos = 0;
		// Widths are summed until the character holding d1 is reached, stepping over a surrogate
		// pair as one character; the last character of the last run always stops the loop.
		for (; localPos < len; localPos++)
		{
			float w = charWidths[localPos];
			boolean atEnd = state.endOfRun && localPos == len - 1;
			if ((d1 > curX + w) && !atEnd)
			{
				curX += w;

				if (Character.isHighSurrogate(string.charAt(localPos)))
					localPos++;
				
				continue;
			}

			//here we know the start position of the current char, curX is the distance before it, d1 is what we want
			int charLen = 1;
			// Following characters narrower than 1e-6 are grouped with this one as a cluster.
			while (localPos + charLen < len && charWidths[localPos + charLen] < 1e-06f)
				charLen++;

			// A cluster other than a lone surrogate pair is measured prefix by prefix with the
			// text paint, and the position snaps to the nearer boundary of the sub-character
			// holding d1.
			if (charLen > 2 || charLen == 2 && !Character.isHighSurrogate(string.charAt(localPos)))
			{
				//several chars belong together - try them one by one
				float xBeforeChar = 0;
				int noCharsAttempt = 0;
				while (noCharsAttempt < charLen)
				{
					int d = Character.isHighSurrogate(string.charAt(localPos + noCharsAttempt)) ? 2 : 1;

					float xAfterChar = layout.canvas.getTextPaintStore().measureAdvanceRange(string, localPos, localPos + noCharsAttempt + d);

					if (d1 < curX + xAfterChar || noCharsAttempt + d >= charLen)
					{
						//this is the char
						if (d1 > (xAfterChar - xBeforeChar) / 2 + (curX + xBeforeChar))
						{
							localPos = localPos + noCharsAttempt + d;
							curX += xAfterChar;
						}
						else
						{
							localPos = localPos + noCharsAttempt;
							curX += xBeforeChar;
						}
						hasHit = true;
						break;
					}
					else
					{
						//char not included yet
						xBeforeChar = xAfterChar;
						noCharsAttempt += d;
					}
				}
				break;
			}

			// A single character is split at its midpoint. For example, a run at x 100 with widths
			// 10, 10, 10 and target 117 gives d1 17, passes the first character (curX 10) and,
			// since 17 > 15, lands after the second, at position 2 and x 120.
			if (d1 > curX + w / 2)
			{
				curX += w;
				localPos += charLen;
			}
			hasHit = true;
			break;
		}

		if (!hasHit)
			return;

		// For right-to-left runs the offset is mirrored, and d becomes the signed distance past
		// the target in reading direction.
		if (layout.currentRun.rightToLeft)
			curX = -curX;
		float d = curX + x - this.currentX;
		if (layout.currentRun.rightToLeft)
			d = -d;
		cursor._x = (int)(curX + x + 0.5f);
		cursor._textPos = startPos + localPos;
		// laidOut is false at the very start with zero distance, or at the run's end without
		// having passed the target.
		cursor.laidOut = ((localPos > 0 || d1 > 0) && (localPos < len || d > 0));
    layout.measureLine(cursor, node);
	}

	protected final boolean containsAnchorX(float curY, float res, boolean RTL)
	{
		// Half-open test of whether the working x lies in the run: [start, start+width) left to
		// right, (start-width, start] right to left; containsInitialX does the same for the
		// unclamped anchor.
		if (RTL)
			return ((curY - res < currentX) && (currentX <= curY));
		else
			return ((curY <= currentX) && (currentX < curY + res));
	}

	protected final boolean containsInitialX(float curY, float res, boolean RTL)
	{
		if (RTL)
			return ((curY - res < anchorX) && (anchorX <= curY));
		else
			return ((curY <= anchorX) && (anchorX < curY + res));
	}
	@Override
	public void paintEndOfLine(DrawState state, SimpleLayoutNode node, float baseline, int asc, int pos)
	{
		if (!state.measured)
		{
			layout.applyTextProps();
			state.ascent = Math.max(state.ascent, (int)(layout.canvas.getTextPaintStore().getAscent() + 0.999));
		}		
		
		if (!isInRange(state, asc, node))
			return;
		
		// Keyed on handled per entry rather than on done; it ends the search only when the target
		// fits the cell or lies outside tables.
		if (done || handled)
			return;
	
		handled = true;
		cursor._x = (int)(0.5f + baseline);
		cursor._textPos = pos;
		cursor.laidOut = false;
		cursor.underlined = layout.currentRun.rightToLeft;
		cursor.tableRow = state.tableLayout;
		cursor._tableLevel = state._tableLevel;
		cursor.lineMarker = box;
		cursor.indent = boxOffset;
		cursor._y = boxY;
		cursor.box = boxContainer;
		cursor.tag = boxLevel;
		rowStart = state.isFirstBox;
		rowEnd = state.isLastBox;
    layout.measureLine(cursor, node);
		if ((fitsWidth) || (state._tableLevel == 0))
		{
			done = true;
			minX = (int)anchorX;
		} else 
			minX = cursor._x;
	}
	@Override
	public void beginPiece(DrawState state, SimpleLayoutNode node, float x, int before, int after, int leftIndent, int rightIndent, int y)
	{
		super.beginPiece(state, node, x, before, after, leftIndent, rightIndent, y);
		if (inSpan)
		{
			// A target lying before the piece in reading direction (left of it for left to right,
			// right of it for right to left) is moved onto the piece start, so the accepted piece
			// catches it.
			if (layout.currentParagraph.rightToLeft == (currentX > x))
				currentX = x;
		}
	}
	@Override
	public void beginEntry(DrawState state, SimpleLayoutNode node, int leftIndent, int y, int level)
	{
		if (done)
			return;
		
		handled = false;
		
		// The first box has no upper limit and the last box no lower limit, so a target above or
		// below the content still matches; currentY is then clamped inside the entry.
		inRange = (state.isFirstBox ||(y <= currentY)) && (state.isLastBox || (currentY < y + node.height()));
		if (inRange)
		{
			if (currentY >= y + node.height())
				currentY = y + node.height() - 1;
			if (currentY < y)
				currentY = y;

			boxY = y;
			boxContainer = node;
			boxLevel = level;
		}
	}
	@Override
	public void paintCell(DrawState state, TableCell box, int x, int baseY, int y, int hOffest)
	{
		int extraIndent = 0;
		// On the first box, content starting above the range adds the uncovered height plus the
		// top padding. For example, rangeHeight 30, baseY 20 and topPadding 4 give extraIndent 14,
		// so baseY becomes 34 and hOffest drops by 14.
		if (state.isFirstBox)
		{
			if (state.rangeHeight > baseY)
			{
				extraIndent += state.rangeHeight - baseY;
				extraIndent += state.topPadding;
			}
			else if (state.rangeHeight == baseY)
				extraIndent += state.topPadding;
		}

		boolean cellStartsRow = false;

		// The cell starts a row when it is first in its row and the top of the drawer's state
		// stack has a cellStart equal to tableY.
		if ((state.firstInRow) && (layout.stateStack.size() > 0) &&
			(layout.stateStack.peek().cellStart == state.tableY))
		{
			cellStartsRow = true;
		}
		
		if (cellStartsRow)
		{
			if (extraIndent == 0)
				extraIndent += state.topPadding;
			state.availableWidth += state.topPadding;
		}			
		else if (leftLimit > baseY)
			state.availableWidth += state.topPadding;
			
		baseY += extraIndent;
		hOffest -= extraIndent;

		// The working point is reset for every cell, so clamping in one cell does not carry into
		// the next.
		currentX = anchorX;
		currentY = anchorY;

		if (done)
			return;

		if (currentY < baseY)
			currentY = baseY;
		if (currentY >= baseY + box.height())
			currentY = baseY + box.height() - 1;

		//determine whether the box width is compatible with the x coordinate
		this.box = box;		
		this.boxOffset = x;
		fitsWidth = true;
		// A target right of the cell is pulled in to its last column. A target left of it is
		// pulled just inside, unless the gap reaches minX; the search then ends with the anchor
		// restored.
		if (x + box.width() < currentX)
		{
			currentX = x + box.width() - 1;
			fitsWidth = false;
		} else if (currentX < x)
		{
			if (x - currentX < minX)
			{
				currentX = x + 1;
				fitsWidth = false;
			} else {
				done = true;
				currentX = anchorX;
				currentY = anchorY;
			}
		}
	}

	@Override
	protected boolean isInRange(DrawState state, int y, LayoutNode node)
	{
	    // Both ends are inclusive, so a y exactly on the bottom edge counts.
	    return ((y <= currentY) && (currentY <= y + node.height()));
	}

	@Override
	public boolean canMerge(DrawState state, int element, int id)
	{
		int d = 0;
		if (snapDistance != null)
		{
			// Vertical snapping compares the anchor y with the state's bottom, and span.end 4
			// marks this kind of hit. extra is the bottom's distance below the larger of leftLimit
			// and id, less the top padding when the cell starts a row or leftLimit exceeds id.
			d = Math.abs(anchorY - state.maxBottom);
			if (d < bestDistance && d < snapDistance)
			{
				bestDistance = d;
				if (cursor.span == null)
					cursor.span = new LayoutState.BoxSpan();

				cursor.span.index = element;
				cursor.span.end = 4;
				cursor.span.depth = state.maxBottom;
				cursor.span.start = state._tableLevel;
				cursor.span.flags = state.cellIndex;
			    cursor.span.extra = state.maxBottom - Math.max(leftLimit, id);

				boolean cellStartsRow = layout.stateStack.size() > 0 && layout.stateStack.peek().cellStart == element;

				if (cellStartsRow || leftLimit > id)
					cursor.span.extra -= state.topPadding;

				cursor.span.spanBox  = state.tableLayout;
				cursor.span.left = state.tableY;
			}
		}
		// Returning true keeps the drawer going while there is no final match, or at the page end.
		return !done || state.atPageEnd;
	}

	@Override
	public boolean paintInlineBox(TableCell box, int x, int y, int element, int id, DrawState state)
	{

		float d = 0;
		currentX = anchorX;
		currentY = anchorY;
		boolean setSpan = false;
		int hitEdge = 0;
		int hitX = 0;

		this.box = null;

		//Determining the closest box edge
		if (snapDistance != null)
		{
			int snapDistance = this.snapDistance;

			// The left edge (end 1) is tried before the right edge (end 2), and the right edge
			// wins only if strictly closer. For example, anchor 103 with a box from 100, 8 wide,
			// gives distances 3 and 5, so the left edge wins.
			d = Math.abs(x - anchorX);
			if (d < bestDistance && d < snapDistance)
			{
				bestDistance = d;
				setSpan = true;
				hitEdge = 1;
				hitX = x;
			}
			d = Math.abs(anchorX - (x + box.width()));
			if (d < bestDistance && d < snapDistance)
			{
				bestDistance = d;
				setSpan = true;
				hitEdge = 2;
				hitX = x + box.width();
			}

			if (setSpan)
			{
				if (cursor.span == null)
					cursor.span = new LayoutState.BoxSpan();
				cursor.span.end = hitEdge;
				cursor.span.count = hitX;
				cursor.span.depth = y;
				cursor.span.start = state._tableLevel;
				cursor.span.index = element;
				cursor.span.right = state.tableX;
				cursor.span.spanBox = state.tableLayout;
				cursor.span.left = state.tableY;
			}
		}
		return super.paintInlineBox(box, x, y, element, id, state);
	}

	@Override
	public boolean endEntry(DrawState state, SimpleLayoutNode node, int curLeftIndent, int curRightIndent, int lastLine)
	{
		inRange = false;
		// The baseline is set only for the entry in which a position was recorded.
		if (handled)
			cursor.baseline = node.getStartIndex() + state.ascent;
		handled = false;
		return true;		
	}

	@Override
	protected boolean isEdgeHit(DrawState state, SimpleLayoutNode node, float x, int before, int after, int leftIndent, int rightIndent, int y)
	{
		if (!inRange)
			return false;
		// Bounds are widened by half the neighbouring gaps. The lower bound applies only when
		// state.inLine is false and the upper bound only when the piece is not last; otherwise
		// they stay at ±1e6.
		float min = -1e6f;
		float max = 1e6f;
		if (layout.currentParagraph.rightToLeft)
		{
			if (!state.lastInPiece)
				min = x - state.width - state.nextGap / 2;
			if (!state.inLine)
				max = x + state.prevGap / 2;
			return (min < currentX) && (currentX <= max);
		}
		else
		{
			if (!state.inLine)
				min = x - state.prevGap / 2;
			if (!state.lastInPiece)
				max = x + state.width + state.nextGap / 2;
			return (min <= currentX) && (currentX < max);
		}
	}

	@Override
	public void trimTrailingSpace(DrawState state, int indentX, int lendef)
	{
		// Only the width past leftLimit is removed. For example, indentX 5, lendef 20 and
		// leftLimit 10 take 15 from availableWidth.
		if (indentX < leftLimit)
			state.availableWidth -= (indentX + lendef - leftLimit);
		else
			state.availableWidth -= lendef;
	}
}
