/*
 * Turns a drawing pass of the Drawer into a position recorded in a LayoutState. attach must be
 * called first, to supply the cursor and clear done. The drawer then calls beginEntry, the piece,
 * run and end-of-line hooks, and endEntry. The first in-range end-of-line callback fills the
 * cursor and sets done. After that, paintInlineBox only adds spacing from the enclosing boxes.
 * Subclasses decide the vertical range and horizontal hits through isInRange and isEdgeHit.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.word.view.BoxMaster.Drawer.DrawState;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;

public abstract class BoxMasterBase implements Drawer.RenderListener
{
	protected LayoutState cursor;
	protected boolean done;

	/**
	 * True while the current piece was accepted by isEdgeHit; endPiece clears it again.
	 */
	protected boolean inSpan;
	/**
	 * Holds whether done was still false when the current entry began, so endEntry sets the
	 * baseline only for the entry in which the position was found.
	 */
	private boolean pendingClose;
	protected final Drawer layout;
	protected boolean rowStart;
	protected boolean rowEnd;
	

	public BoxMasterBase(Drawer layout)
	{
		this.layout = layout;
	}

	@Override
	public void paintBackground(DrawState state, float x, int before, SimpleLayoutNode node, int off) {}

	@Override
	public void paintEndOfLine(DrawState state, SimpleLayoutNode node, float baseline, int asc, int pos)
	{
		// When the line was not already measured, the ascent is taken from the text paint, and the
		// larger value is kept.
		if (!state.measured)
		{
			layout.applyTextProps();
			state.ascent = Math.max(state.ascent, (int)(layout.canvas.getTextPaintStore().getAscent() + 0.999));
		}
		
		if (!isInRange(state, asc, node))
			return;
		
		if (done)
			return;

		// Only the first in-range end of line is recorded, because done stays set until attach is
		// called again.
		done = true;
		cursor._x = (int)(0.5f + baseline);
		cursor._textPos = pos;
		cursor.laidOut = false;
		cursor.underlined = layout.currentRun.rightToLeft;
		rowStart = state.isFirstBox;
		rowEnd = state.isLastBox;
    layout.measureLine(cursor, node);
		                         
	}
	@Override
	public void beginPiece(DrawState state, SimpleLayoutNode node, float x, int before, int after, int leftIndent, int rightIndent, int y)
	{
		inSpan = isEdgeHit(state, node, x, before, after, leftIndent, rightIndent, y);
	}
	@Override
	public void endPiece(DrawState state, SimpleLayoutNode node, float x, int before, int after, int leftIndent, int rightIndent, int y)
	{
		inSpan = false;
	}
	@Override
	public void beginEntry(DrawState state, SimpleLayoutNode node, int leftIndent, int y, int level)
	{
		if (!done)
		{
			cursor._y = y;
			cursor.box = node;
			cursor.tag = level;
		}
		pendingClose = !done;
	}
	@Override
	public void paintCell(DrawState state, TableCell box, int x, int baseY, int y, int hOffest)
	{
		if (done)
			return;

		cursor.tableRow = state.tableLayout;
		cursor._tableLevel = state._tableLevel;
		cursor.lineMarker = box;
		cursor.indent = x;
	}

	protected abstract boolean isInRange(DrawState state, int y, LayoutNode node);

	//
	// Border rendering
	//
	@Override
	public boolean paintInlineBox(TableCell box, int x, int y, int element, int id, DrawState state)
	{
		if (done && isInRange(state, y, box))
		{
			if (rowStart)
			{
				cursor.leftSpace += box.getTopPadding() + box.getTopMargin(); 
				// The flags stay true only while each box is both first in its row and first box,
				// so spacing adds up only along an unbroken edge.
				rowStart = rowStart & state.firstInRow & state.isFirstBox;
			}

			if (rowEnd)
			{
				cursor.rightSpace += box.getRightPadding() + box.getRightMargin();
				rowEnd = rowEnd & state.lastInRow & state.isLastBox;
			}

			if (state._tableLevel == 1)
			{
				cursor._x += layout._scrollX;
				cursor.indent += layout._scrollX;
				cursor.setCurrent(state.tableLayout);
			}
		}
		return true;
	}

	@Override
	public void onLayoutStart()
	{
		// Both spacings start at 1 before any box adds to them.
		cursor.invalidate();
		cursor.rightSpace = 1;
		cursor.leftSpace = 1;
	}

	@Override
	public void onLayoutEnd()
	{
		cursor.setFlagged(false);
	}

	@Override
	public boolean endEntry(DrawState state, SimpleLayoutNode node, int curLeftIndent, int curRightIndent, int lastLine)
	{
		if (done && pendingClose)
			cursor.baseline = node.getStartIndex() + state.ascent;
		return true;
	}

	protected abstract boolean isEdgeHit(DrawState state, SimpleLayoutNode node, float x, int before, int after, int leftIndent, int rightIndent, int y);

	public void attach(LayoutState cursor)
	{
		this.cursor = cursor;
		this.done = false;
	}
}
