/*
 * Paints laid-out document boxes by answering the callbacks of its host Drawer, turning
 * box-relative coordinates into canvas coordinates with the offsets from setOffsets and the line's
 * rangeHeight. onLayoutStart caches the host canvas and tries the spell-check lock, and
 * onLayoutEnd releases the lock and drops the canvas. Within a piece, beginPiece resets the shared
 * state, and each run then records per-character x points and extends the open underline. endPiece
 * draws the pending underline and the misspelling squiggles from those points. beginEntry saves
 * and clips the canvas and endEntry restores it, while borders, cells, list labels and highlights
 * are handed to the host.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.documentModel.properties.elementsTree.IElementsTree;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.BoxMaster.Drawer.RunProperties;
import com.fenlerel.office.word.view.BoxMaster.Drawer.DrawState;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds mutable state across callbacks (offsets, the open underline, character points, the lock),
 * so the calls of a layout pass depend on each other's order.
 */
class BoxPainter implements Drawer.RenderListener
{
	private final Drawer host;
	/**
	 * Reused clip rectangle, overwritten by every applyClip call.
	 */
	protected BoxRect boundsRect = new BoxRect();
	DrawingCanvas canvas;

	/**
	 * Starting length of the point buffers; they grow past it in steps of 32.
	 */
	protected static int bufferSize = 256;
	/**
	 * Parallel arrays of underline segment ids and their start x, filled up to
	 * underlineEntryCount; beginPiece replaces them when a piece has more characters than they
	 * hold.
	 */
	private int[] underlineIds = new int[256];
	private float[] underlineXs = new float[256];
	/**
	 * One-slot width array so drawDecorations can pass a single width where an array is expected,
	 * without allocating on each call.
	 */
	private float[] singleOffsetBuffer = new float[1];

	/**
	 * Translation added to every box coordinate; set by setOffsets.
	 */
	private int offsetX, offsetY;

	/**
	 * Underline being merged across runs: type 0 means none is open, underlineTop is the lowest
	 * offset seen, and thickness sum divided by count gives the weighted average drawn at flush.
	 */
	private int underlineType;
	private int underlineTop;
	private int underlineThicknessSum;
	private int underlineCount;
	private int underlineEntryCount;

	BoxPainter(Drawer host)
	{
		this.host = host;
	}

	@Override
	public float layoutRun(DrawState line, SimpleLayoutNode layoutnode, float baseX, int lineEnd, int firstPos, int lastPos, boolean placeholder)
	{
		// x and y become canvas coordinates; elementBaseline adds the node's start index to y, the
		// same sum paintText uses for its text row.
		float x = toAbsoluteX(baseX, line);
		final int y = toAbsoluteY(lineEnd, line);
		final float elementBaseline = layoutnode.getStartIndex() + y;
		RunProperties prop = host.currentRun;
		float drawingWidth;
		// One branch draws the run: inline graphic, math box, tab placeholder or plain text; each
		// non-text branch records a single point at x.
		if (prop.fieldIndex >= 0)
		{
			final DrawingLayout drl = host._wordDocument.getGraphic(prop.fieldIndex);
			// A graphic with a non-zero wrap type in page view is not drawn inline; it takes no
			// width here and shows only a marker when formatting marks are on.
			if (drl.getWrapType() != 0 && host.pageViewMode)
			{
				drawingWidth = 0;
				if (host.showFormatting) {
					host.drawMarker(x, y, layoutnode);
				}
				addPointAndAdvance(x, 0);
			}
			else
			{
				drawingWidth = host.drawDrawing(drl, host.viewIndex, firstPos, layoutnode, x, y);
				drawDecorations(layoutnode, x, y, elementBaseline, firstPos, lastPos, drawingWidth, line);
				addPointAndAdvance(x, 0);
			}
		}
		else if (prop.pageFieldIndex >= 0)
		{
			drawingWidth = host.drawMathBox(prop.pageFieldIndex, layoutnode, x, y, prop.rightToLeft);
			drawDecorations(layoutnode, x, y, elementBaseline, firstPos, lastPos, drawingWidth, line);
			addPointAndAdvance(x, 0);
		}
		else if (placeholder)
		{
			// Each placeholder run takes the next tab from the scanner, so the scanner advances
			// once per placeholder.
			final Drawer.TabPosition elr = host.tabScanner.takeNextTab();
			drawingWidth = host.drawSpaceOrTab(elr, layoutnode, x, y, firstPos, line);
			// When run and paragraph directions differ, the decoration rectangle shifts by the tab
			// width: right for a right-to-left run in a left-to-right paragraph, left in the
			// opposite case.
			float drawX = (prop.rightToLeft && !host.currentParagraph.rightToLeft) ? x + drawingWidth :
						  ((!prop.rightToLeft && host.currentParagraph.rightToLeft) ? x - drawingWidth : x);
			drawDecorations(layoutnode, drawX, y, elementBaseline, firstPos, lastPos, drawingWidth, line);
			addPointAndAdvance(x, 0);
		}
		else
		{
			// This branch records no point itself; paintText records one per character.
			drawingWidth = host.drawRunText(layoutnode, x, y, firstPos, lastPos, line);
		}
		// Every branch, text included, feeds the underline, with x as the run's start and lastPos
		// as its weight.
		accumulateUnderline(line, layoutnode, x, y, firstPos, lastPos);
		return drawingWidth;
	}

	//region drawing text
	@Override
	public void paintText(DrawState line, SimpleLayoutNode layoutnode, float baseX, float lineEnd, int firstPos, int lastPos,
	                      CharSequence text, float[] advances, float width)
	{
		// Points are collected only while the spell-check lock is held, because only drawSquiggles
		// reads them.
		if (lockAcquired)
		{
			float pmt = canvas.getTextPaintStore().getScaledDescent();
			final boolean rightToLeft = host.currentRun.rightToLeft;
			float pointX = baseX;
			for (int i = 0; i < text.length(); i++)
			{
				// One point per character, carrying the descent that places the squiggle.
				// Right-to-left text moves leftward by each advance.
				addPointAndAdvance(pointX, pmt);
				if (rightToLeft)
				{
					pointX -= advances[i];
				}
				else
				{
					pointX += advances[i];
				}
			}
			// A closing point at the run's end is written without advancing pointCount, so
			// pointX[pointCount] holds the right edge of the last character until the next point
			// overwrites that slot.
			addPoint(pointX, 0);
		}
		RunProperties prop = host.currentRun;
		// A right-to-left run has baseX as its right edge, so its text starts width to the left.
		float startX = prop.rightToLeft ? baseX - width : baseX;

		final float y = lineEnd + layoutnode.getStartIndex();
		// The last argument is true only outside tables.
		host.drawHighlightRect(layoutnode, line.charPos, startX, y, width, line._tableLevel == 0);

		// With special characters and formatting marks hidden, text is drawn only for
		// page-reference runs or the placeholder text; other such runs get only their highlight
		// and decorations.
		if (prop.specialChars && !host.showFormatting)
		{
			if (prop.pageRefStart != -1 || prop.pageRefEnd != -1 || host.placeholderText.equals(text))
			{
				canvas.getOutlineStore().drawText(text, startX, y);
			}
		}
		else
		{
			// Right-to-left text is drawn without per-character advances; left-to-right text is
			// placed with them.
			canvas.getOutlineStore().drawTextWithPositions(text, startX, y, prop.rightToLeft ? null : advances);
		}

		// lastPos is passed as the character count of the advances array.
		drawDecorationsArray(layoutnode, baseX, lineEnd, y, firstPos, lastPos, advances, line);
	}
	//endregion

	@Override
	public void beginPiece(DrawState line, SimpleLayoutNode layoutnode, float width, int lineHeight, int lineY, int charCount, int extendedLineHeight, int firstLayoutNodeBase)
	{
		// The underline and the points do not carry over from the previous piece.
		underlineType = 0;
		underlineTop = 0;
		underlineThicknessSum = 0;
		underlineCount = 0;

		final int reqSize = charCount;
		// The buffers are kept when charCount fits, else replaced by new arrays of exactly
		// charCount.
		underlineIds = allocIds(reqSize);
		underlineXs = allocXs(reqSize);

		underlineEntryCount = 0;

		pointCount = 0;
	}

	@Override
	public void endLine(DrawState line)
	{
		// Bottom of the line in canvas coordinates, taken from the line's maximum bottom.
		int offset = toAbsoluteY(line.maxBottom, line);
		// Border boxes from borderSize to the end of the queue are moved onto the line, last
		// first. Zero-width boxes get both ends set to the line bottom, others only their end.
		for (int i = (host.mainBorderQueue.size() - 1); i >= line.borderSize; --i)
		{
			Drawer.BorderLine bb = host.mainBorderQueue.remove(i);
			if (bb.y1 == bb.y2)
			{
				bb.y1 = bb.y2 = offset;
			}
			else
			{
				bb.y2 = offset;
			}
			line.borders.add(bb);
		}

		// Borders are flushed only after the pending ones are moved onto the line, so they are
		// drawn with their final bottoms.
		host.flushBorders(line);
	}

	/**
	 * True when a highlight drawer exists and [highlightStart, highlightEnd] touches [lo, hi);
	 * highlightEnd equal to lo still counts.
	 */
	private boolean hasSpellingOverlap(int lo, int hi)
	{
		return (host.rectDrawer != null) && (host.highlightStart < hi) && (host.highlightEnd >= lo);
	}

	/**
	 * The same overlap test against the selection bounds, requiring a table selection object.
	 */
	private boolean hasSelectionOverlap(int lo, int hi)
	{
		return (host.tableSelection != null) && (host._selectionStart < hi) && (host._selectionEnd >= lo);
	}

	@Override
	public void paintEndOfLine(DrawState line, SimpleLayoutNode layoutNode, float width, int lineHeight, int lineY)
	{
		// An unmeasured line takes the ascent of the current text properties, rounded up: 12.2
		// becomes 13 while 12.0 stays 12.
		if (!line.measured)
		{
			host.applyTextProps();
			line.ascent = Math.max(line.ascent, (int)(canvas.getTextPaintStore().getAscent() + 0.999));
		}

		// The end mark is drawn only when formatting marks are shown or the highlight or selection
		// covers position lineY.
		if (host.showFormatting || hasSpellingOverlap(lineY, lineY + 1) || hasSelectionOverlap(lineY, lineY + 1))
		{
			float x = toAbsoluteX(width, line);
			final int y = toAbsoluteY(lineHeight, line);
			final float elementBaseline = layoutNode.getStartIndex() + y;
			final float drawingWidth = host.drawSectionMark(layoutNode, x, y, lineY);
			// Same direction-based shift as for tabs, using the section mark's width.
			float drawX = (host.currentRun.rightToLeft && !host.currentParagraph.rightToLeft) ? x + drawingWidth :
						  ((!host.currentRun.rightToLeft && host.currentParagraph.rightToLeft) ? x - drawingWidth : x);

			// Decorations cover a single character at position lineY.
			drawDecorations(layoutNode, drawX, y, elementBaseline, lineY, 1, drawingWidth, line);
		}
	}

	@Override
	public void endPiece(DrawState line, SimpleLayoutNode layoutNode, float width, int lineupto, int lineY, int charCount, int extendedLineHeight, int firstLayoutNodeBase)
	{
		int y = toAbsoluteY(lineupto, line);
		// An open underline is drawn up to the piece's right edge, with width converted to canvas
		// x and thickness averaged by integer division.
		if (underlineType != 0)
		{
			float x = toAbsoluteX(width, line);
			host.drawUnderlineSegments(x,
					underlineType,
					y + underlineTop,
					underlineThicknessSum / underlineCount,
					underlineIds, underlineXs,
					underlineEntryCount);
		}
		if (lockAcquired)
		{
			// Squiggles cover positions from lineY up to, but not including, lineY + charCount.
			drawSquiggles(layoutNode, y, lineY, lineY + charCount);
		}
	}

	@Override
	public void paintCell(DrawState line, TableCell cell, int lineY, int y, int height, int maxHeight)
	{
		// progress is how far below y the cell starts: on the first box it is the part of the
		// range above y plus the top padding, so rangeHeight 50, y 30 and topPadding 4 give 24.
		int progress = 0;
		if (line.isFirstBox)
		{
			if (line.rangeHeight > y)
			{
				progress += line.rangeHeight - y;
				progress += line.topPadding;
			}
			else if (line.rangeHeight == y)
			{
				progress += line.topPadding;
			}
		}
		// A cell counts as nested when the line is first in its row and the state on top of the
		// host stack starts at this table's y.
		boolean nested = line.firstInRow && (host.stateStack.size() > 0 && host.stateStack.peek().cellStart == line.tableY);

		if (nested)
		{
			// A nested cell gets the top padding at least once, and the line's available width
			// grows by the same amount.
			if (progress == 0) progress += line.topPadding;
			line.availableWidth += line.topPadding;
		}
		int x = toAbsoluteX(lineY, line);
		y = toAbsoluteY(y, line);
		// The cell moves down by progress and its maximum height shrinks by it, so its bottom
		// stays where it was.
		host.drawCell(cell, x, y + progress, maxHeight - progress, height, line);
	}

	/**
	 * Only offsetX is added; the line argument plays no part in x.
	 */
	public final float toAbsoluteX(float originX, DrawState line)
	{
		return originX + offsetX;
	}

	public final int toAbsoluteX(int originX, DrawState line)
	{
		return originX + offsetX;
	}

	/**
	 * Adds offsetY and subtracts the line's rangeHeight: offsetY 100, value 40 and rangeHeight 10
	 * give 130.
	 */
	public final int toAbsoluteY(int offsetY, DrawState line)
	{
		return this.offsetY + offsetY - line.rangeHeight;
	}

	@Override
	public boolean endEntry(DrawState line, SimpleLayoutNode layoutNode, int height, int start, int end)
	{
		// Pops the canvas state that applyClip saved in beginEntry.
		restoreCanvas();
		return true;
	}

	@Override
	public void beginEntry(DrawState line, SimpleLayoutNode layoutNode, int lineY, int height, int position)
	{
		int x = toAbsoluteX(lineY, line);
		int y = toAbsoluteY(height, line);
		// line.xPos is converted in place, so a second call for the same line would add offsetX
		// again.
		line.xPos = toAbsoluteX(line.xPos, line);
		applyClip(x, y, layoutNode, line);
	}

	/**
	 * lineY is the left edge and offset the top. The clip is as tall as the node; inside tables
	 * its width is widened by the paddings, outside it spans the host's visible bounds.
	 */
	protected void applyClip(int lineY, int offset, SimpleLayoutNode layoutNode, DrawState line)
	{
		final BoxRect rect = boundsRect;
		rect.top = offset;
		rect.bottom = offset + layoutNode.height();
		rect.left = lineY;
		rect.right = lineY + line.width;
		if (line._tableLevel > 0)
		{
			rect.right += line.leftPad;
			rect.left -= line.rightPad;
		}
		else
		{
			rect.left = host.visibleBounds.left;
			rect.right = host.visibleBounds.right;
		}
		// The state is saved before clipping so that endEntry's restore removes the clip.
		canvas.save();
		canvas.drawBounds(rect);
	}

	protected void restoreCanvas()
	{
		canvas.restore();
	}

	@Override
	public boolean paintInlineBox(TableCell cell, int lineY, int y, int height, int maxHeight, DrawState line)
	{
		if (DebugFlags.DEBUG)
		{
		}
		// Restores the host canvas state, then records the cell in canvas coordinates when it is
		// selected.
		host.canvas.restore();
		int x = toAbsoluteX(lineY, line);
		y = toAbsoluteY(y, line);
		host.addCellIfSelected(cell, x, y, height, maxHeight, line);
		return true;
	}

	@Override
	public void trimTrailingSpace(DrawState line, int lineY, int height)
	{
		// The amount passed as height is taken off the line's available width.
		line.availableWidth -= height;
	}

	@Override
	public void paintBackground(DrawState line, float lineY, int height, SimpleLayoutNode layout, int pass)
	{
		float x = toAbsoluteX(lineY, line);
		final int y = toAbsoluteY(height, line);
		// pass is forwarded unchanged to the host's list label drawing.
		host.drawListLabel(x, y, layout, pass);
	}

	@Override
	public void onLayoutStart()
	{
		// The canvas is cached here and cleared in onLayoutEnd, so every other callback must fall
		// between the two.
		canvas = host.canvas;

		acquireLayoutLock();
		if (host.rectDrawer != null)
		{
			host.rectDrawer.onPaintStart();
		}
	}

	/**
	 * Misspelling iterator and the last element it reached, kept across the pieces of one pass so
	 * each piece continues where the previous one stopped; acquireLayoutLock resets them.
	 */
	protected volatile ElementsTreeIterator<Integer> elementIterator = null;
	protected ReentrantLock layoutLock = null;
	protected boolean lockAcquired = false;
	int currentElementStart = -1;
	int currentElementEnd = -1;

	/**
	 * Squiggles are enabled only when the lock is obtained within 500 ms; on a timeout or an
	 * interrupted wait the pass runs without points or squiggles.
	 */
	private void acquireLayoutLock() {
		lockAcquired = false;
		elementIterator = null;
		currentElementStart = -1;
		currentElementEnd = -1;
		if (host.view != null && host.view.isSpellCheckActive()) {
			layoutLock = host.view.getElementsTreeLock();
		}
		if (layoutLock != null) {
			try {
				lockAcquired = layoutLock.tryLock(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
			}
		}
		if (lockAcquired) {
			// Squiggle stroke is one pixel scaled by screen density.
			strokeWidth = 1.0f * canvas.getDisplayMetrics().density;
		}
	}

	private void releaseLayoutLock()
	{
		// Unlocks only a lock this pass actually acquired.
		if (lockAcquired) {
			layoutLock.unlock();
			lockAcquired = false;
		}
	}

	private void drawStyledLine(float startX, final int y, float endX, final int y1) {
		canvas.drawLineStyle(startX, y, endX, y1, 9);
	}


	@Override
	public void onBoxEnd(DrawState line)
	{
	}

	@Override
	public void onLayoutEnd()
	{
		// The lock is released first, then the host fills the clip path and the highlight drawer
		// is told painting ended; the canvas reference is dropped last.
		releaseLayoutLock();
		host.fillClipPath();
		if (host.rectDrawer != null)
		{
			host.rectDrawer.onPaintEnd();
		}
		canvas = null;
	}

	/**
	 * Per-piece character points: x positions and the descent recorded with each, pointCount of
	 * them plus the unadvanced end slot.
	 */
	int pointCount = 0;
	float[] pointX = new float[bufferSize];
	float[] pointY = new float[bufferSize];
	protected float strokeWidth;

	protected final int[] allocIds(int size)
	{
		// Returns the current array when it holds size entries, else a fresh one that beginPiece
		// stores.
		return (size <= underlineIds.length) ? underlineIds : new int[size];
	}

	protected final float[] allocXs(int size)
	{
		return (size <= underlineXs.length) ? underlineXs : new float[size];
	}

	protected void addPoint(float x, float pmt)
	{
		if (lockAcquired)
		{
			// Full buffers grow by 32 slots, keeping the existing points.
			if (pointCount == pointX.length)
			{
				pointX = java.util.Arrays.copyOf(pointX, pointX.length + 32);
				pointY = java.util.Arrays.copyOf(pointY, pointY.length + 32);
			}
			pointY[pointCount] = pmt;
			pointX[pointCount] = x;
		}
	}

	protected void addPointAndAdvance(float x, float pmt)
	{
		if (lockAcquired)
		{
			// addPoint writes at pointCount; advancing afterwards keeps that point.
			addPoint(x, pmt);
			++pointCount;
		}
	}

	public void accumulateUnderline(DrawState line, SimpleLayoutNode layoutNode, float width, int lineY, int from, int to)
	{
		// Grouping uses the run's underline type, its scriptPosition as the break flag and its
		// backgroundColor as the segment id.
		int uType = host.currentRun.underlineType;
		int uBreak = host.currentRun.scriptPosition;
		int uId = host.currentRun.backgroundColor;

		boolean flush = false;
		if (underlineType != 0)
		{
			//flush the previous underline when the type changes
			if (uType != underlineType)
			{
				flush = true;
			}
			//a break value of 2 also ends the current underline
			else if (uBreak == 2)
			{
				flush = true;
			}
		}

		// A flush draws the previous underline up to this run's start x, then closes it so the
		// check below reopens it with the new type.
		if (flush)
		{
			host.drawUnderlineSegments(width,
					underlineType,
					lineY + underlineTop,
					underlineThicknessSum / underlineCount,
					underlineIds,
					underlineXs,
					underlineEntryCount);
			underlineType = 0;
		}

		// A new type, or a reopening after a flush, clears the accumulated top, thickness and
		// entries.
		if (uType != underlineType)
		{
			underlineType = uType;
			underlineThicknessSum = 0;
			underlineCount = 0;
			underlineTop = 0;
			underlineEntryCount = 0;
		}

		if (underlineType != 0)
		{
			float pmt = canvas.getTextPaintStore().getScaledDescent();
			// The underline goes at the lowest position seen so far on this run: node start plus
			// half the descent, as under a list label.
			int top = (int)(layoutNode.getStartIndex() + pmt / 2);
			// With start index 20 and descent 7, top is 23.5 truncated to 23; it replaces
			// underlineTop only when it lies lower.
			if (underlineTop < top)
			{
				underlineTop = top;
			}
			// Thickness is a quarter of the descent, weighted by `to`, and averaged at flush
			// time. With descent 16 and `to` 4, this adds 16 to the sum and 4 to the count.
			underlineThicknessSum += pmt / 4 * to;
			underlineCount += to;

			// A segment starts only when the id differs from the last entry, so adjacent runs with
			// the same id share one segment starting at the first run's x.
			if ((underlineEntryCount == 0) || (underlineIds[underlineEntryCount - 1] != uId))
			{
				underlineIds[underlineEntryCount] = uId;
				underlineXs[underlineEntryCount++] = width;
			}
		}
	}

	public void setOffsets(int offsetX, int offsetY)
	{
		// Must be set before the pass, since every coordinate conversion reads these.
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	@Override
	public boolean canMerge(DrawState activeLine, int statePropertyHost, int measureWidth)
	{
		// Always allows merging.
		return true;
	}

	public void drawDecorations(SimpleLayoutNode layoutnode, float x, float y, float elementBaseline, int firstPos, int lastPos, float drawingWidth, DrawState line)
	{
		// Shared buffer, overwritten on each call.
		final float[] widths = singleOffsetBuffer;
		widths[0] = drawingWidth;
		if (host.rectDrawer != null)
		{
			// Both adders get a count of 1, treating the drawing as one character at firstPos;
			// lastPos plays no part here.
			host.addHighlightRect(layoutnode, x, y, elementBaseline, firstPos, 1, widths, line);
		}
		if (host.tableSelection != null)
		{
			host.addSelectionRect(layoutnode, x, y, elementBaseline, firstPos, 1, widths, line);
		}
	}

	public void drawDecorationsArray(SimpleLayoutNode layoutnode, float x, float y, float elementBaseline, int firstPos, int charCount, float[] widths, DrawState line)
	{
		// Highlight and selection rectangles are added independently; either, both or neither may
		// apply.
		if (host.rectDrawer != null)
		{
			host.addHighlightRect(layoutnode, x, y, elementBaseline, firstPos, charCount,
					widths, line);
		}
		if (host.tableSelection != null)
		{
			host.addSelectionRect(layoutnode, x, y, elementBaseline, firstPos, charCount,
					widths, line);
		}
	}

	protected void drawSquiggles(SimpleLayoutNode layoutNode, final int y, final int lineY, final int nextLineY)
	{
		if (lockAcquired)
		{
			try
			{
				// The iterator is created at the first squiggle call of a pass, starting at this
				// piece's lineY; later pieces reuse it.
				if (elementIterator == null)
				{
					IElementsTree<Integer> wordElementTree = host.view.getMisspellings();
					if (wordElementTree == null)
						return;
					elementIterator = wordElementTree.listIterator(lineY);
					// An element before lineY may still reach into this piece; tree values are
					// lengths, so its end is its start position plus the stored length.
					if (elementIterator.hasPrevious())
					{
						currentElementEnd = elementIterator.previous() + elementIterator.nextPosition();
						currentElementStart = elementIterator.nextPosition();
						// Steps forward again so the loop below starts at the first element at or
						// after lineY.
						elementIterator.next();
					}
				}

				canvas.setStrokeWidth(strokeWidth);
				// red
				canvas.setColor(-65536);
				int pCount = pointCount;
				// A continuing element is drawn from the piece's first point.
				float startX = pointX[0];
				float endX = pointX[pCount];
				float yOffset = pointY[0];
				// The squiggle sits at three quarters of the recorded descent below the baseline,
				// using the descent stored with the first point.
				float startY = layoutNode.getStartIndex() + 0.75f * yOffset;
				int startYInt = (int) startY;
				// an element that started on a previous line continues into this one
				if (currentElementStart < lineY)
				{
					if (currentElementEnd > lineY)
					{
						// Drawing stops at the element's end or the end slot, whichever comes
						// first.
						int countOfPointsToDraw = Math.min(currentElementEnd - lineY, pointCount);
						float endXForDotting = pointX[countOfPointsToDraw];
						drawStyledLine(startX, y + startYInt, endXForDotting, y + startYInt);
					}
				}

				while (elementIterator.hasNext())
				{
					final int currentElementStartVal = elementIterator.nextPosition();
					// nextPosition only peeks, so an element starting at or after nextLineY stays
					// for the next piece.
					if (currentElementStartVal >= nextLineY)
					{
						break;
					}
					currentElementStart = currentElementStartVal;
					currentElementEnd = elementIterator.next() + currentElementStart;
					if (currentElementStart >= lineY)
					{
						// Point indexes are offsets from lineY: with lineY 100, an element at 105
						// of length 3 runs from point 5 to point 8, the right edge of its last
						// character.
						int firstPoint = Math.max(currentElementStart - lineY, 0);
						startX = pointX[firstPoint];
						int countOfPointsToDraw = Math.min(currentElementEnd - lineY, pointCount);
						endX = pointX[countOfPointsToDraw];
						yOffset = pointY[firstPoint];
						startY = layoutNode.getStartIndex() + 0.75f * yOffset;
						startYInt = (int) startY;
						drawStyledLine(startX, y + startYInt, endX, y + startYInt);
					}
				}
			}
			catch (Throwable throwable)
			{
				// Any throwable ends this piece's squiggles; its stack trace is printed only in
				// debug builds.
				if (DebugFlags.DEBUG)
					throwable.printStackTrace();
			}
		}
	}
}
