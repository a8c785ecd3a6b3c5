/*
 * Breaks one paragraph into lines and writes the results back into the layout tree's line nodes.
 * layoutParagraphFull stores the call's inputs and loads the paragraph properties, then calls
 * layoutBoxes. layoutBoxes walks the line nodes from the box path. For each node it either keeps
 * the node's old measurements or calls layoutLine. layoutLine fills the shared lineState run by
 * run (symbols, frames, math, list labels, plain text). It snapshots break points into
 * deferredLines so it can rewind to the last one. When a pageView is present, it supplies the free
 * horizontal segments around floating objects and receives the queued frame positions and inserted
 * text. The _document, tree and measurer references are set only for the length of
 * layoutParagraphFull, so the private methods work only inside that call.
 */
package com.fenlerel.office.word.view.BoxMaster;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.CharClassifier;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.math.MathBox;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.PropertiesWindow;
import com.fenlerel.office.word.documentModel.properties.RunPropertiesResolver;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TableStylePropertyResolver;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.layout.ArrayLayoutNode;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.ListLevelInfo;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.pageView.PageViewListener;
import com.fenlerel.util.TextSearch;

import java.util.Arrays;
import java.util.List;

class ParagraphLayouter
{
	/**
	 * Supplies the page margins and size used by layoutFrame, and the cached values that can raise
	 * line heights when borderEnabled is set.
	 */
	SectionPropertiesCache sectionProps;
	DrawingCanvas measurer;
	DocumentModel wordDocument;
	ElementRangeSink _document;
	DocumentBoxMaster tree;
	/**
	 * Enables the column height limit, together with motherBoxStart, through hasColumnLimit.
	 */
	private boolean multiColumn;
	/**
	 * Set when placements or inserted text are recorded, a node height changes, or nodes are added
	 * or removed. Reset at the start of each layoutParagraphFull and by clear. When it is set at
	 * lastPosition, layoutBoxes keeps going instead of stopping.
	 */
	public boolean dirty;
	private PageViewListener pageView = null;

	private boolean numbering = false;
	
	private int pageNumber;
	/**
	 * Height limit that usedHeight is tested against. It is Integer.MAX_VALUE for
	 * layoutParagraphSimple and is lowered by the amount that pageView.insertText returns.
	 */
	public int columnRight;
	/**
	 * Available width in pixels. It is also the normal value of segmentFlags, which becomes the
	 * node's cached offset.
	 */
	int boxWidth;
	private int lastPosition;
	/**
	 * Height of the lines accepted so far in the current call. It starts at 0 and is the vertical
	 * position passed to pageView queries.
	 */
	public int usedHeight;
	
	/**
	 * Extra height added once to the first line laid out (or reused), then cleared to 0.
	 */
	private int _top = 0;
	private int pendingSpace = 0;
	/**
	 * extraBefore and pendingTrailing are added to the last line of the paragraph when
	 * isLastParagraph is set. pendingTrailing is reduced by each line height before that.
	 */
	private int extraBefore = 0;
	private int pendingTrailing = 0;
	private boolean isLastParagraph = false;
	/**
	 * Non-null only during layoutParagraphWithBoxes, where it replaces the path looked up from the
	 * tree.
	 */
	private List<NodeIterator> boxes;

	/**
	 * A queued horizontal position for a floating graphic. styleIndex holds the frame id and width
	 * holds the space count at queue time; flushLine uses these when it applies the positions.
	 */
	static class Placement
	{
		int position, offset, styleIndex, width;
		Placement next;
	}
	
	/**
	 * Text that pageView returned for a symbol character. It is applied through
	 * pageView.insertText only when its line is committed.
	 */
	static class TextInsert
	{
		String _text;
		int styleIndex, position;
		boolean rightToLeft;
		TextInsert next;
	}
	
	/**
	 * Free list of Placement objects that addPlacement reuses. releasePlacements and
	 * trimPlacements push nodes back onto it.
	 */
	private Placement freeChunks;

	protected boolean borderEnabled;
	private ParagraphPropertiesReader paragraphProps;
	private RunPropertiesResolver elementIterator;
	private static final int spaceChar = ' ';
	private static final int tabChar = '\t';
	private static final int breakChar = '\n';

	public ParagraphLayouter(PageViewListener pageView, boolean borderEnabled, TableStylePropertyResolver tableResolver)
	{
		super();
		this.borderEnabled = borderEnabled;
		this.pageView = pageView;
		// The properties reader and the run resolver share the same table style resolver.
		paragraphProps = new ParagraphPropertiesReader(false, tableResolver);
		elementIterator = new RunPropertiesResolver(tableResolver);
	}

	/**
	 * Turns the node into an ArrayLayoutNode holding the segment data when the line has more than
	 * one segment or a vertical offset. Otherwise it turns the node back into a plain
	 * SimpleLayoutNode. The set/previous/next sequence replaces the node under the iterator and
	 * resyncs the cursor.
	 */
	private SimpleLayoutNode adjustSegment(NodeIterator it, SimpleLayoutNode box)
	{
		LineState state = lineState;
		if (state.segCount > 1 || state.indentOffset > 0)
		{
			if (!(box instanceof ArrayLayoutNode))
			{
				ArrayLayoutNode placeholder = new ArrayLayoutNode(box);
				it.set(placeholder);
				it.previous();
				it.next();
				box = placeholder;
			}

			// segWidths alternates usable widths (even indices) with gaps (odd indices), so
			// segCount 5 gives 3 usable segments.
			int maxHalf = (state.segCount + 1) >> 1;
			// Segment 0 is always kept. A later segment is kept only if it received characters.
			int count = 1;
			for (int k = 1; k < maxHalf; k++)
				count = (state.segPos[k] > 0) ? count + 1 : count;

			// Stores the kept widths plus one gap between each pair. For example, 2 kept segments
			// need 3 entries.
			int size = (count << 1) - 1;
			int[] ax = ((ArrayLayoutNode)box).getDataY();
			// The node's existing arrays are reused only when their length already matches.
			if (ax == null || ax.length != size)
				ax = new int[size];
			int[] ax2 = ((ArrayLayoutNode)box).getDataX();
			if (ax2 == null || ax2.length != count)
				ax2 = new int[count];

			int index = 0;
			for (int k = 0; k < maxHalf && index < count; k++)
			{
				// Example with three segments where segment 1 is empty. ax[0]=w0 and ax[1]=g0,
				// then w1 and g1 are added to ax[1], then ax[2]=w2. The empty segment becomes part
				// of one wide gap.
				if (k != 0 && (state.segPos[k] <= 0))
				{
					// empty segment: merge its widths into the previous gap
					ax[(index << 1) - 1] += state.segWidths[k << 1];
					ax[(index << 1) - 1] += state.segWidths[(k << 1) + 1];
					continue;
				}
				ax2[index] = state.segPos[k];
				ax[(index << 1)] = state.segWidths[k << 1];
				if ((index << 1) + 1 < size)
					ax[(index << 1) + 1] = state.segWidths[(k << 1) + 1];
				index++;
			}
			int[] ax3 = ((ArrayLayoutNode)box).getDataZ();
			if (ax3 == null || ax3.length != count)
				ax3 = new int[count];
			// Holds the used width of each segment, taken from segStart. The first entry is always
			// copied; later ones only when positive.
			ax3[0] = state.segStart[0];

			index = 1;
			for (int k = 1; k < maxHalf && index < count; k++)
			{
				if (state.segStart[k] > 0)
					ax3[index++] = state.segStart[k];
			}
			((ArrayLayoutNode)box).setArrays(ax2, ax, ax3);
		}
		else if (box instanceof ArrayLayoutNode)
		{
			SimpleLayoutNode plain = new SimpleLayoutNode(box);
			it.set(plain);
			it.previous();
			it.next();
			box = plain;
		}
		return box;
	}

	/**
	 * Only unlinks the nodes; unlike Placement, TextInsert objects are not pooled.
	 */
	private void releaseTextInserts(LineState state)
	{
		TextInsert next, chunk = state.textHead;
		while (chunk != null)
		{
			next = chunk.next;
			chunk.next = null;
			chunk = next;
		}
		state.textHead = state.textTail = null;
	}

	/**
	 * Works out the height the current line would have with these metrics. If the rounded height
	 * is above the height the segments were last queried for, or forceMeasure is set, it queries
	 * the segments again. Example: extraAscent 10, currentMaxAscent 12, descent 4, leading 1 gives
	 * ascent 13 and height 17. Spacing type 0 with factor 1.5 gives 3 + 14*1.5 = 24.
	 */
	private void reserveWidth(LineState state, float extraAscent, float currentMaxAscent, float extraDescent, float extraLeading, boolean forceMeasure)
	{
		float ascent = Math.max(extraAscent, currentMaxAscent) + extraLeading;
		float height = ascent + extraDescent;
		float lineHeight;
		// Type 0 scales ascent plus descent by the factor. Type 2 uses the factor itself when the
		// content is smaller. Any other type takes the larger of height and factor.
		if (lineSpacingType == 0)
			lineHeight = ascent - extraAscent + (extraAscent + extraDescent) * lineSpacingFactor;
		else if (lineSpacingType == 2 && currentMaxAscent + extraDescent < lineSpacingFactor)
			lineHeight = lineSpacingFactor;
		else
			lineHeight = Math.max(height, lineSpacingFactor);
		// If the spaced line would cross columnRight but its natural height still fits, the height
		// is cut to the space left in the column.
		if (hasColumnLimit(state) && usedHeight + lineHeight > columnRight && height + usedHeight <= columnRight)
			lineHeight = columnRight - usedHeight;

		// Rounds up, so 16.2 becomes 17. measureLine may set hasLineBreak, which every caller
		// checks before committing anything.
		int limit = (int)(lineHeight + 0.999);
		if (forceMeasure || limit > state.segLimit)
			measureLine(state, limit, forceMeasure);
	}

	/**
	 * Appends to the state's placement list, taking a node from freeChunks when one is available.
	 */
	private void addPlacement(LineState state, int position, int offset, int styleIndex, int width)
	{
		Placement chunk = freeChunks;
		if (chunk != null)
			freeChunks = chunk.next;
		else
			chunk = new Placement();
		chunk.position = position;
		chunk.offset = offset;
		chunk.styleIndex = styleIndex;
		chunk.width = width;
		chunk.next = null;
		if (state.chunkTail != null)
			state.chunkTail.next = chunk;
		state.chunkTail = chunk;
		if (state.chunkHead == null)
			state.chunkHead = chunk;
	}

	/**
	 * Without a pageView, the whole line width becomes one segment and only segLimit is updated.
	 * With one, computeWidth returns the segments at the line's vertical position for the given
	 * height. In lite mode the result goes to tmpWidths and counts as no change (-1) when it
	 * equals the current segments.
	 */
	private final void measureLine(LineState state, int limit, boolean lite)
	{
		if (pageView == null)
		{
			if (state.segCount == 0)
			{
				state.segCount = 1;
				state.segWidths[0] = (int)state.lineWidth;
				state.prevWidth = 0;
			}
			state.segLimit = limit;
			return;
		}

		if (rightToLeft)
			padSegmentArrays(state);
		// Right-to-left lines measure from startY, which layoutLine fills from spacingAfter.
		float sx = (rightToLeft ? state.startY : state.startX);
		int segs;
		if (lite)
		{
			segs = pageView.computeWidth((int)sx, usedHeight + state.indentOffset, limit, (int)state.maxX, state.tmpWidths, 0, 0);
			if (arraysEqual(state.segWidths, state.segCount, state.tmpWidths, segs))
				segs = -1;
			else
				System.arraycopy(state.tmpWidths, 0, state.segWidths, 0, segs);
		}
		else
		{
			segs = pageView.computeWidth((int)sx, usedHeight + state.indentOffset, limit, (int)state.maxX, state.segWidths, state.segCount, state.segLimit);
		}
		if (segs > 0)
		{
			// New segments after characters have already been placed set hasLineBreak, so
			// layoutLine restarts the line through resetLine.
			state.hasLineBreak = state.pos > state.startPos;
			state.segCount = segs;
			state.prevWidth = 0;
			if (segs > 1)
			{
				if (rightToLeft)
					padSegmentArrays(state);
				// With several segments the line is limited to the first one, capped at lineWidth,
				// and a checkpoint is taken at the current state.
				state.maxX = state.segWidths[0];
				if (state.maxX > state.lineWidth)
					state.maxX = state.lineWidth;
				state.atLineStart = state.canBreak = false;
				state.segLimit = limit;
				pushCheckpoint(state);
			}
			else
			{
				// A single segment lets the line break and counts as a fresh line start only when
				// it has positive width.
				state.atLineStart = state.canBreak = (state.segWidths[0] > 0);
			}
		}
		else if (rightToLeft)
		{
			padSegmentArrays(state);
		}
		state.segLimit = limit;
	}


	public void setPageView(PageViewListener pageView)
	{
		this.pageView = pageView;
	}

	/**
	 * Grows the current node's height through the iterator, resyncs the cursor, and optionally
	 * counts the growth in usedHeight.
	 */
	private void addSpacing(NodeIterator it, int extraWidth, int extraHeight, boolean addToUsed)
	{
		it.adjustHeight(0, extraHeight);
		it.previous();
		it.next();
		if (addToUsed)
			usedHeight += extraHeight;
	}

	/**
	 * Used on a node before the current one. Besides the added height, its cached offset is
	 * cleared to 0, so measureSegment treats it as changed next time.
	 */
	private void extendSegment(SimpleLayoutNode prev, NodeIterator it, int extraWidth, int extraHeight)
	{
		prev.setHeight(prev.height() + extraHeight);
		prev.setCachedOffset(0);
		addSpacing(it, 0, extraHeight, true);
	}

	/**
	 * Returns true when the node must be laid out again. That holds for array nodes, nodes
	 * containing a drawing whose wrap type is null or not 0, and nodes containing symbol 57347 or
	 * 57348. Otherwise it returns true only if a fresh segment query at the node's own height
	 * gives several segments, or the node's cached offset differs from boxWidth.
	 */
	private boolean measureSegment(SimpleLayoutNode box, int startPos)
	{
		if (box instanceof ArrayLayoutNode)
			return true;
		int len = startPos + box.length();
		char c = 0;
		boolean symbol = false;
		boolean wrap = false;
		while (startPos < len)
		{
			ElementProperties p = _document.getProperties(startPos, ElementPropertiesType.spanProperties);
			int l = _document.getElementLength(startPos, ElementPropertiesType.spanProperties);
			if ((p.getBooleanProperty(SpanProperties.SPECIAL_CHARACTER, false)))
			{
				c = _document.getText(startPos, l).charAt(0);
				if (c == 57344 || c == 57345)
				{
					// This is recorded even when the node ends up being reused, and layoutBoxes
					// tests it on its next pass.
					pendingBreak = c;
				}
				else if (c == 57348 || c == 57347)
				{
					symbol = true;
				}
			}
			else
			{
				int drawingIndex = p.getIntProperty(SpanProperties.DRAWING_INDEX, -1);
				if (drawingIndex >= 0 )
				{
					DrawingLayout dl = wordDocument.getGraphic(drawingIndex);
					Integer i = dl.getWrapType();
					if (i == null || i.intValue() != 0)
						wrap = true;
				}
			}
			startPos += l;
		}

		if (wrap || symbol)
			return true;

		// Clears the line's segment data so measureLine starts a full query from zero segments at
		// the paragraph's start position.
		lineState.segLimit = 0;
		lineState.segCount = 0;
		lineState.indentOffset = 0;
		lineState.startY = 0f;
		lineState.startX = 0f;
		lineState.maxX = boxWidth;
		lineState.overflowed = false;
		measureLine(lineState, box.height(), false);
		
		return (lineState.segCount > 1) || (box.getCachedOffset() != boxWidth);
	}

	/**
	 * Compares only the first len entries of each array.
	 */
	private boolean arraysEqual(int[] a1, int len1, int[] a2, int len2)
	{
		if (len1 != len2)
			return false;
		for (int i = 0; i < len1; i ++)
			if (a1[i] != a2[i])
				return false;
		return true;
	}

	/**
	 * Skips spaces and newlines but not tabs. Returns the first other index, or len if none.
	 */
	private final int skipSpaces(int pos, int len, CharSequence p)
	{
		while (pos < len)
		{
			char c = p.charAt(pos);
			if (c == spaceChar || c == breakChar)
				pos++;
			else
				break;
		}
		return pos;
	}
	
	private void releasePlacements(LineState state)
	{
		Placement next, chunk = state.chunkHead;
		while (chunk != null)
		{
			next = chunk.next;
			chunk.next = freeChunks;
			freeChunks = chunk;
			chunk = next;
		}
		state.chunkHead = state.chunkTail = null;
	}

	/**
	 * Keeps the placements positioned at or before state.pos and returns the rest to the free
	 * list. This drops frames queued past a restored checkpoint.
	 */
	private void trimPlacements(LineState state)
	{
		Placement chunk = state.chunkHead;
		Placement prev = null;
		while (chunk != null && chunk.position <= state.pos)
		{
			prev = chunk;
			chunk = chunk.next;
		}
		if (prev != null)
		{
			prev.next = null;
			state.chunkTail = prev;
		}
		else
		{
			state.chunkHead = state.chunkTail = null;
		}
		while (chunk != null)
		{
			Placement next = chunk.next;
			chunk.next = freeChunks;
			freeChunks = chunk;
			chunk = next;
		}
	}

	/**
	 * Rewinds to the checkpoint only if it lies inside the current line and before the current
	 * position. A checkpoint at pos means the state is already there.
	 */
	private void saveIfNeeded(LineState state)
	{
		if (state.checkpointPos >= state.startPos && state.checkpointPos < state.pos)
		{
			deferredLines.copyTo(state);
			trimPlacements(state);
		}
	}

	/**
	 * Snapshots the state into deferredLines and records the position it was taken at.
	 */
	private void pushCheckpoint(LineState state)
	{
		state.copyTo(deferredLines);
		state.checkpointPos = state.pos;
	}

	/**
	 * Called when nothing fit on the line. It asks pageView for the first vertical position at
	 * least one pixel lower that offers segments, and valueHolder receives that position. The new
	 * offset from usedHeight goes into indentOffset, and hasLineBreak makes layoutLine retry
	 * there.
	 */
	private boolean tryExtendLine(LineState state)
	{
		int testHeight = usedHeight + state.indentOffset + 1;
		float sx = rightToLeft ? state.startY : state.startX;
		int segs = pageView.computeHeight((int)sx, testHeight, state.segLimit, state.segWidths, valueHolder);
		if (segs > 0)
		{
			state.indentOffset = valueHolder._value - usedHeight;
			state.segCount = segs;
			state.hasLineBreak = true;
			state.prevWidth = 0;
			if (segs > 1)
			{
				if (rightToLeft)
					padSegmentArrays(state);
				state.atLineStart = false;
				state.canBreak = false;
			}
			else
			{
				state.atLineStart = true;
				state.canBreak = true;
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Restarts the line from startPos after the segment layout changed. The new segWidths and
	 * segCount are kept while all placement, metric and text data is dropped.
	 */
	private void resetLine(LineState state)
	{
		pendingBreak = 0;
		state.hasLineBreak = false;
		state.pos = state.startPos;
		state.checkpointPos = -1;
		state.segIndex = 0;
		state.prevWidth = 0;
		state.maxX = state.segWidths[0];
		if (state.maxX > state.lineWidth)
			state.maxX = state.lineWidth;
		state.lineStartPos = state.startPos;
		state.trailingChars = 0;
		state.trailingSpace = 0f;
		state.x = 0f;
		state.ascent = state.descent = state.leading = state.maxAscent = 0f;
		releasePlacements(state);
		releaseTextInserts(state);
		state.spaceCount = 0;
		// A restart that is not at a fresh line start needs a checkpoint at startPos so a later
		// overflow can rewind to it.
		if (!state.atLineStart)
			pushCheckpoint(state);
	}

	/**
	 * Prepares the drawing with the section's page geometry. Drawings with wrap type 0, and all
	 * drawings when there is no pageView, are placed inline like a shape. Others only have their
	 * horizontal position queued and take no width.
	 */
	private boolean layoutFrame(LineState state)
	{
		boolean mustBreak = false;
		int frameId = elementIterator.getGraphicId();
		DrawingLayout dl = wordDocument.getGraphic(frameId);
		if (pageView != null)
			dl.setOriginArea(pageView.getPageCount());
		int top = sectionProps.getTopMargin();
		int left = sectionProps.getLeftMargin();
		int bottom = sectionProps.getBottomMargin();
		int right = sectionProps.getRightMargin();
		int height = sectionProps.getPageHeight();
		int width = sectionProps.getPageWidth();
		dl.setLayoutValues(top, left, bottom, right, height, width);
		dl.updateLayout(measurer, wordDocument);
		Integer wrapType = dl.getWrapType();
		if ((wrapType != null && wrapType.intValue() == 0) || pageView == null)
		{
			mustBreak = layoutShape(dl, state);
			if (!mustBreak)
				pushCheckpoint(state);
		}
		else
		{
			mustBreak = flushPending(frameId, state);
		}
		return mustBreak;
	}
	
	/**
	 * Applies the queued frame positions with the alignment offset, then re-measures the line with
	 * its final metrics. The re-measure may set hasLineBreak and force a restart.
	 */
	private void flushLine(LineState state)
	{
		Placement chunk = state.chunkHead;
		if (chunk == null)
			return;
		int orient = paragraphProps.getSpacingOutline();
		float offset = 0f, advance = 0f;
		// Example: lineWidth 200, x 150, trailingSpace 10 leaves 60 free. Centered gives offset
		// 30, right gives 60, and justified with 4 spaces gives advance 15.
		if (orient == 1)		// centered
			offset = (state.lineWidth - (state.x - state.trailingSpace))/2f;
		else if (orient == 2)	// right aligned
			offset = state.lineWidth - (state.x - state.trailingSpace); 
		else if (orient == 3 && state.spaceCount > 0)	// justified: spread the free space over the spaces
			advance = ((state.lineWidth - (state.x - state.trailingSpace))/state.spaceCount);
		
		float extra;
		while (chunk != null)
		{
			extra = chunk.offset + offset;
			// A placement's width holds the spaces before it, so justification shifts it by
			// advance times that count. This applies only after the last tab.
			if (chunk.position > state.lastTabEnd)
				extra += advance*chunk.width;
			pageView.applyPosition((int)(extra + 0.5f), usedHeight + state.indentOffset,
				chunk.position, chunk.styleIndex, state.startPos <= motherBoxStart);
			// Remembering the last applied position stops flushPending from queuing these frames
			// again if the line is laid out again.
			state.lastBreakPos = chunk.position;
			chunk = chunk.next;
		}
		dirty = true;
		releasePlacements(state);
		reserveWidth(state, state.ascent, state.maxAscent, state.descent, state.leading, true);
	}

	/**
	 * Measures the math object. It breaks if the object does not fit on a line that already has
	 * content; otherwise it reserves height from the object's ascent and its height below the
	 * ascent.
	 */
	private boolean layoutMath(LineState state)
	{
		boolean mustBreak = false;
		int mathId = elementIterator.getMathId();
		MathBox mb = wordDocument.getMathObject(mathId);
		elementIterator.fillTextRun(measurer);
		mb.measure(wordDocument, measurer);
		
		int boxWidth = mb.getWidth();
		int boxHeight = mb.getHeight();
		int boxAscent = mb.getAscent();
		
		if (!state.atLineStart && boxWidth > (state.maxX - state.x))
		{
			mustBreak = true;
		}
		else
		{
			state.trailingChars = 0;
			state.trailingSpace = 0f;
			float ascent = Math.max(state.maxAscent, boxAscent);
			float descent = Math.max(state.descent, boxHeight - boxAscent);
			reserveWidth(state, state.ascent, ascent, descent, state.leading, false);
			// reserveWidth may narrow the segments, so the fit check is repeated before the object
			// is committed.
			if (!state.hasLineBreak)
			{
				if (!state.atLineStart && boxWidth > (state.maxX - state.x))
				{
					mustBreak = true;
				}
				else
				{
					state.x += boxWidth;
					state.canBreak = state.atLineStart = false;
					state.maxAscent = ascent;
					state.descent = descent;
					state.pos += state.runLength;
				}
			}
		}		
		return mustBreak;
	}

	/**
	 * Symbols 57348 and 57347 are measured as text from pageView, or as the placeholder, when the
	 * resolver reports the matching spacing. Symbols 57346, 57344 and 57345 set pendingBreak and
	 * end the line. Symbol 57355 adds no width.
	 */
	private boolean layoutSymbol(LineState state)
	{
		boolean mustBreak = false;
		CharSequence cp = _document.getText(state.pos, state.runLength);
		char c = cp.charAt(0);

		elementIterator.fillTextRun(measurer);
		TextInsert chunk;
		if (elementIterator.hasExtraSpacing() && c == 57348 ||
			elementIterator.hasAltSpacing() && c == 57347)
		{
			boolean rtl = (c == 57347);
			cp = CharClassifier.PLACEHOLDER_TEXT;
			int id = -1;
			if (rtl)
				id = elementIterator.getFontIndexAlt();
			else
				id = elementIterator.getFontHintIndex();
			// Text is queued only with a pageView and a valid index; otherwise the placeholder
			// text is measured.
			if (pageView != null && id != -1)
			{
				chunk = new TextInsert();
				chunk.styleIndex = id;
				chunk.position = state.pos;
				chunk.next = null;
				chunk.rightToLeft = rtl;
				chunk._text = pageView.getText(id, state.pos, rtl);
				if (state.textTail != null)
					state.textTail.next = chunk;
				state.textTail = chunk;
				if (state.textHead == null)
					state.textHead = chunk;
				dirty = true;
				cp = chunk._text;
			}
		}
		state.trailingChars = 0;
		state.trailingSpace = 0f;
		float ascent = Math.max(state.ascent, measurer.getTextPaintStore().getAscent());
		float descent = Math.max(state.descent, measurer.getTextPaintStore().getDescent());
		float leading = Math.max(state.leading, measurer.getTextPaintStore().getLeading());
		reserveWidth(state, ascent, state.maxAscent, descent, leading, false);
		if (!state.hasLineBreak)
		{
			state.ascent = ascent;
			state.descent = descent;
			state.leading = leading;
			state.pos += state.runLength;
			state.canBreak = state.atLineStart = false;
			if (c == 57346 || c == 57344 || c == 57345)
			{
				pendingBreak = c;
				dirty = true;
				mustBreak = true;
			}
			else if (c == 57355)
			{
				// no width is added for this character
			}
			else
			{
				state.x += measurer.getTextPaintStore().measureAdvance(cp);
			}
		}
		return mustBreak;
	}

	/**
	 * Places the whole run as the current number label. It fits if it stays within maxX or the
	 * line is empty. Returns the run length, or 0 when nothing was placed.
	 */
	private int layoutListLabel(LineState state)
	{
		int n = 0;
		float labelWidth = measurer.getTextPaintStore().measureAdvance(state.numberLabel);
		if (state.x + labelWidth <= state.maxX || state.atLineStart)
		{
			state.x += labelWidth;
			state.canBreak = state.atLineStart = false;
			state.trailingChars = 0;
			state.trailingSpace = 0f;
			n = state.runLength;
			state.pos += state.runLength;
		}
		return n;
	}

	/**
	 * For more than one segment, an even count gets a zero-width entry appended first, so count 4
	 * becomes 5, before the array is reordered.
	 */
	private void padSegmentArrays(LineState state)
	{
		if (state.segCount > 1)
		{
			int s = state.segCount;
			if ((s&1) == 0)
			{
				state.segWidths[s] = 0;
				s++;
				state.segCount ++;
			}
			com.fenlerel.util.IntArrays.reverse(state.segWidths, s);
		}
	}

	/**
	 * Keeps the number label in step with the tracker's window. Entering a new window recomputes
	 * the label. A run that crosses the window end is shortened so each run lies in one window.
	 */
	private void updatePageNumber(LineState state)
	{
		if (state.pos == pageNumberTracker.getTextPos())
		{
			updateNumberLabel(state);
		}
		else if (state.pos >= pageNumberTracker.getWindowEnd())
		{
			while (state.pos >= pageNumberTracker.getWindowEnd())
				pageNumberTracker.advance();
			updateNumberLabel(state);
		}
		else if ((state.pos + state.runLength) > pageNumberTracker.getWindowEnd())
		{
			state.runLength = pageNumberTracker.getWindowEnd() - state.pos;
		}
	}

	private void updateNumberLabel(LineState state)
	{
		// Type 1 shows the current page number and type 2 a fixed string; any other type clears
		// the label.
		state.numberFormat = pageNumberTracker.getPageFieldType();
		if (state.numberFormat == 1)
			state.numberLabel = String.valueOf(pageNumber);
		else if (state.numberFormat == 2)
			state.numberLabel = "999";
		else
			state.numberLabel = null;
	}

	/**
	 * Returns the extra amount to add to a line of height boxHeight, cut so the line still ends
	 * inside the column. Example: columnRight 100, usedHeight 80, boxHeight 15, width 10 gives 105
	 * > 100 while 95 fits, so the result is 5.
	 */
	float clampWidth(LineState state, float boxHeight, float width)
	{
		if (hasColumnLimit(state) && usedHeight + boxHeight + width > columnRight && usedHeight + boxHeight <= columnRight)
			width = (columnRight - boxHeight - usedHeight);
		return width;
	}

	/**
	 * Fits a word one character at a time. A character that overflows is still taken only when the
	 * line is at its start and the character is at index 0 of p. Returns the index where fitting
	 * stopped.
	 */
	protected final int layoutCharRange(CharSequence p, int pos, int len, LineState state)
	{
		int k;
		float sx = state.x;
		float limit = state.maxX;
		for (k = pos; k < len; k++)
		{
			float widthDelta = measurer.getTextPaintStore().measureAdvanceRange(p, k, k + 1);
			if (sx + widthDelta > limit && (!state.atLineStart || k > 0))
				break;
			sx += widthDelta;
		}
		state.x = sx;
		state.pos += k - pos;
		return k;
	}

	/**
	 * Walks the run word by word and returns how many characters were consumed. Checkpoints are
	 * taken after each tab, after each space run, at word ends, and before CJK characters. An
	 * overflowing word falls back to character fitting only while canBreak holds; otherwise the
	 * caller rewinds to the last checkpoint.
	 */
	protected final int layoutText(CharSequence p, LineState state)
	{
		float widthDelta, sx;
		int len, fitEnd;
		int origPos = state.pos;
		len = p.length();
		int n = 0;
		while (n < len)
		{
			if (p.charAt(n) == tabChar)
			{
				widthDelta = paragraphProps.getTabStopOffset(state.startX + state.x, measurer);
				sx = state.x + widthDelta;
				fitEnd = n + 1;
				// A tab past maxX is accepted, with its following spaces, only when the line may
				// still break there; either way the line stops after it.
				if (sx > state.maxX)
				{
					if (state.canBreak)
					{
						state.trailingSpace = 0f;
						state.trailingChars = 0;
						state.x = sx;
						n = skipSpaces(fitEnd, len, p);
						if (n > fitEnd)
						{
							widthDelta = measurer.getTextPaintStore().measureAdvanceRange(p, fitEnd, n);
							state.trailingSpace += widthDelta;
							state.trailingChars += (n - fitEnd);
							state.x += widthDelta;
						}
						else
						{
							n = fitEnd;
						}
					}
					state.pos = origPos + n;
					pushCheckpoint(state);
					break;
				}
				state.x = sx;
				state.trailingSpace = 0f;
				state.trailingChars = 0;
				state.pos = origPos + fitEnd;
				pushCheckpoint(state);
				// A tab resets spaceCount, so justification spreads space only over spaces after
				// the last tab.
				state.spaceCount = 0;
				state.lastTabEnd = state.pos;
				n = fitEnd;
			}
			else
			{
				if (state.checkpointPos != origPos + n)
				{
					if (TextSearch.isCjkCharacter(p.charAt(n)))
					{
						state.pos = origPos + n;
						state.canBreak = false;
						pushCheckpoint(state);
					}
				}
				fitEnd = TextSearch.findWordEnd(p, n);
				if (fitEnd > n)
				{
					// When x is already past maxX, the word is not measured and takes the overflow
					// path directly.
					int wLimit = ((state.x > state.maxX) ? 0 : fitEnd);
					widthDelta = ((wLimit > n) ? measurer.getTextPaintStore().measureAdvanceRange(p, n, wLimit) : 0);
					sx = state.x + widthDelta;
					if (sx > state.maxX)
					{
						if (state.canBreak)
						{
							state.canBreak = false;
							return layoutCharRange(p, n, fitEnd, state);
						}
						break;
					}
					state.x = sx;
					state.trailingSpace = 0f;
					state.trailingChars = 0;
				}
				else
				{
					fitEnd = n;
				}
			}
			int widthLimit = skipSpaces(fitEnd, len, p);

			// Trailing spaces count toward trailingSpace and spaceCount, and clear canBreak so
			// later words cannot fall back to character fitting.
			if (widthLimit > fitEnd)
			{
				int spaceEnd = widthLimit > fitEnd ? widthLimit : fitEnd;
				widthDelta = measurer.getTextPaintStore().measureAdvanceRange(p, fitEnd, spaceEnd);
				state.trailingSpace += widthDelta;
				state.trailingChars += (spaceEnd - fitEnd);
				state.spaceCount += (spaceEnd - fitEnd);
				state.x += widthDelta;
				state.canBreak = false;
				state.pos = origPos + spaceEnd;
				pushCheckpoint(state);
				n = spaceEnd;
			}
			else if (state.checkpointPos != origPos + fitEnd)
			{
				state.pos = origPos + fitEnd;
				pushCheckpoint(state);
				n = fitEnd;
			}
			else
			{
				n = fitEnd;
			}
		}
		// Any consumed character means the line is no longer at its start.
		if (n > 0)
			state.atLineStart = false;
		state.pos = origPos + n;
		return n;
	}

	public void layoutParagraph(DocumentBoxMaster docBox, int paraStart,
		int motherBoxStart, int lastPosition, int layoutWidth, DrawingCanvas measurer,
		int columnRight, boolean forceBreak, SectionPropertiesCache sectionProps, boolean multiColumn)
	{
		// Lays out with no top, spacing or trailing extras and without the last-paragraph
		// handling.
		layoutParagraphFull(docBox, paraStart, motherBoxStart, lastPosition, layoutWidth,
			measurer, columnRight, forceBreak, sectionProps, multiColumn, 0, 0, 0, 0, false);
	}


	public void layoutParagraphSimple(DocumentBoxMaster docBox, int paraStart,
		int motherBoxStart, int lastPosition, int layoutWidth, DrawingCanvas measurer,
		SectionPropertiesCache sectionProps)
	{
		// No column limit, no reuse of unchanged nodes, and single-column mode.
		layoutParagraphFull(docBox, paraStart, motherBoxStart, lastPosition, layoutWidth, measurer, Integer.MAX_VALUE,
			false, sectionProps, false, 0, 0, 0, 0, false);
	}

	public void layoutParagraphWithBoxes(DocumentBoxMaster docBox, int paraStart,
		int motherBoxStart, int lastPosition, int layoutWidth, DrawingCanvas measurer,
		List<NodeIterator> path, int columnRight, boolean forceBreak, SectionPropertiesCache sectionProps,
		boolean multiColumn, int top, int pendingSpace, int extraBefore, int pendingTrailing, boolean lastPara)
	{
		// The caller's path is used only for this call and is cleared afterwards.
		this.boxes = path;
		layoutParagraphFull(docBox, paraStart, motherBoxStart, lastPosition, layoutWidth,
			measurer, columnRight, forceBreak, sectionProps, multiColumn, top, pendingSpace, extraBefore, pendingTrailing, lastPara);
		this.boxes = null;
	}

	public void layoutParagraphFull(DocumentBoxMaster docBox, int paraStart,
		int motherBoxStart, int lastPosition, int layoutWidth, DrawingCanvas measurer,
		int columnRight, boolean forceBreak, SectionPropertiesCache sectionProps,
		boolean multiColumn, int top, int pendingSpace, int extraBefore, int pendingTrailing, boolean lastPara)
	{
		// Every per-call value is stored in fields because layoutBoxes, layoutLine and their
		// helpers read them instead of taking parameters.
		this._top = top;
		this.pendingSpace = pendingSpace;
		this.extraBefore = extraBefore;
		this.pendingTrailing = pendingTrailing;
		this.isLastParagraph = lastPara;
		this.columnRight = columnRight;
		this.sectionProps = sectionProps;
		this.forceBreak = forceBreak;
		this.multiColumn = multiColumn;
		this.tree = docBox;
		this.boxWidth = layoutWidth;
		this.measurer = measurer;
		this._document = docBox._document;
		this.wordDocument = docBox._wordDocument;

		dirty = false;

		this.motherBoxStart = motherBoxStart;
		this.lastPosition = lastPosition;
		usedHeight = 0;
		endOfParagraph = false;
		pendingBreak = 0;

		paragraphStart = paraStart;
		paragraphLength = _document.getElementLength(paragraphStart, ElementPropertiesType.paragraphProperties);
		// Clips the paragraph to the part stored in the tree. For example, start 90, element
		// length 20 and tree length 100 give length 10.
		if ((paragraphStart + paragraphLength) > tree._documentLengthInTree)
			paragraphLength = tree._documentLengthInTree - paragraphStart;
		ElementProperties properties = _document.getProperties(paraStart, ElementPropertiesType.paragraphProperties);
		// The end argument is inclusive, hence the minus 1.
		paragraphProps.load(properties, paraStart, paraStart + paragraphLength - 1, _document, wordDocument, false);
		paragraphProps.setPageWidth(measurer.pixelsToTenths(layoutWidth));

		layoutBoxes(paraStart);

		// These references are valid only during this call.
		_document = null;
		tree = null;
		this.measurer = null;
	}

	/**
	 * True when layout stopped because the next line did not fit in the column.
	 */
	public boolean endOfParagraph;
	public char pendingBreak;
	public int currentPosition;
	private final IntRef valueHolder = new IntRef();
	/**
	 * Text position where layoutBoxes stopped.
	 */
	public int endOfLayout;

	int paragraphLength;
	private int motherBoxStart;
	boolean forceBreak;
	private boolean rightToLeft;
	/**
	 * spacingBefore, spacingAfter and spacingBetween hold the left, first-line and hanging indent
	 * values read in loadSpacing.
	 */
	private int spacingAfter;

	private int spacingBetween;

	private int spacingBefore;

	/**
	 * Width available to later lines. contentWidth, used for the first line, also subtracts
	 * spacingBetween.
	 */
	float contentWidthNoBorder;

	float contentWidth;

	private float indentWidth;

	/**
	 * Exists only while numbering is enabled.
	 */
	private PropertiesWindow pageNumberTracker;
	
	private int lineSpacingType;

	/**
	 * Results of the last line measured, which layoutBoxes writes into the node.
	 */
	private int segmentHeight;
	private int segmentWidth;
	private int segmentBottom;
	/**
	 * Stored as the node's cached offset. It is normally boxWidth and becomes 0 when top or
	 * trailing extras were added, which makes measureSegment treat the node as changed next time.
	 */
	private int segmentFlags;

	int paragraphStart;
	/**
	 * For spacing type 0 this is a multiplier; for other types it is a height in pixels.
	 */
	private float lineSpacingFactor;
	
	/**
	 * Layout state of the line being built.
	 */
	static class LineState
	{
		/**
		 * Position where the current segment of the line starts.
		 */
		int lineStartPos;
		boolean hasLineBreak, overflowed;
		int indentOffset, numberFormat;
		String numberLabel;
		Placement chunkHead, chunkTail;
		int lastBreakPos, spaceCount, lastTabEnd;
		TextInsert textHead, textTail;

		float startX, startY;
		float lineWidth, maxX;
		float maxAscent = 0f, ascent, descent, leading;
		float trailingSpace;
		/**
		 * checkpointPos is -1 when no checkpoint has been taken in this line.
		 */
		int trailingChars, startPos, pos, checkpointPos;
		int runLength;
		boolean canBreak, atLineStart;

		/**
		 * Even entries are usable segment widths and odd entries are the gaps after them. segPos
		 * and segStart are indexed by segment number (segIndex >> 1), so they need half the size.
		 */
		int[] segWidths = new int[2000];
		int[] tmpWidths = new int[2000];
		int segCount = 0, segIndex = 0, segLimit = 0;
		int[] segPos = new int[1000];
		int[] segStart = new int[1000];
		int prevWidth;
		float x;

		/**
		 * Copies the layout values to the target state.
		 */
		public void copyTo(LineState target)
		{
			// The segment arrays, segCount, startPos, hasLineBreak, checkpointPos, the placement
			// list and the number fields are not copied, so restoring keeps the current segment
			// layout. The inserted-text list is shared by reference.
			target.startX = startX;
			target.startY = startY;
			target.lineWidth = lineWidth;
			target.maxX = maxX;
			target.x = x;
			target.ascent = ascent;
			target.descent = descent;
			target.leading = leading;
			target.maxAscent = maxAscent;
			target.trailingSpace = trailingSpace;
			target.trailingChars = trailingChars;
			target.pos = pos;
			target.runLength = runLength;
			target.canBreak = canBreak;
			target.atLineStart = atLineStart;
			target.segIndex = segIndex;
			target.segLimit = segLimit;
			target.prevWidth = prevWidth;
			target.lineStartPos = lineStartPos;
			target.overflowed = overflowed;
			target.indentOffset = indentOffset;
			target.lastBreakPos = lastBreakPos;
			target.spaceCount = spaceCount;
			target.lastTabEnd = lastTabEnd;
			target.textHead = textHead;
			target.textTail = textTail;
		}
	}

  	protected void layoutBoxes(int paraStart)
	{
		// Layout begins at the later of the paragraph start and motherBoxStart.
		int start = Math.max(paraStart, motherBoxStart);
		List<NodeIterator> boxPath;
		IntRef ir = this.valueHolder;
		if (boxes == null)
		{
			// ir receives how far start lies into the node that was found, so pos becomes that
			// node's start. A caller-supplied path is positioned at its current node with offset
			// 0.
			boxPath = tree.getBoxPath(start, ir);
		}
		else
		{
			boxPath = boxes;
			NodeIterator child = boxPath.get(boxPath.size() - 1).cursorHere();
			boxPath.set(boxPath.size() - 1, child);
			ir._value = 0;
		}
		int pos = start - ir._value;
		NodeIterator iterator = boxPath.get(boxPath.size() - 1);
		SimpleLayoutNode layout = (SimpleLayoutNode)iterator.next();
		NodeIterator parentChildren = null;
		LayoutNode parent;
		if (boxPath.size() > 1)
		{
			parentChildren = boxPath.get(boxPath.size() - 2);
			// The parent node serves as the lock for all changes made to its children below.
			parent = parentChildren.peek();
		}
		else
		{
			parent = tree._documentBox;
		}
		if (numbering)
			pageNumberTracker.attach(_document, pos);
		// The list label width is measured only when layout begins at the paragraph start.
		boolean first = (paraStart == pos);
		// Setting this one before pos lets flushPending queue a frame at pos.
		lineState.lastBreakPos = pos - 1;
		currentPosition = pos;
		loadLineSpacing();
		loadSpacing();
		rightToLeft = paragraphProps.isRightToLeft();
		boolean hadBreak = false;
		int length, deltaLength, n = pos - paraStart;
		while (n < paragraphLength && !hadBreak)
		{
			if (borderEnabled)
			{
				// With borders enabled, layout stops before any pending break other than 57346.
				if (pendingBreak != 0 && pendingBreak != 57346)
					break;
			}
			elementIterator.seek(wordDocument, _document, pos);
			if (first)
			{
				indentWidth = 0;
				ListLevelInfo levelData = layout.getLevelData();
				if (levelData != null)
				{
					paragraphProps.getListLevels().drawNumbering(measurer);
					String label = ListNumberFormatter.formatLabel(wordDocument, levelData, paragraphProps);
					indentWidth = ListNumberFormatter.measureLabel(wordDocument, label, measurer, paragraphProps);
				}
			}
			segmentFlags = boxWidth;
			boolean skip = false;
			// When reuse is allowed and measureSegment finds the node unchanged, its stored
			// length, width and height are kept. Only the top and last-paragraph extras are
			// applied to it.
			if (forceBreak && !measureSegment(layout, pos))
			{
				// the segment is unchanged: reuse its measurements
				length = layout.length();
				segmentWidth = layout.width();
				segmentHeight = layout.height();
				lineState.startPos = pos;
				pendingTrailing = Math.max(0, pendingTrailing - segmentHeight);
				if (_top != 0)
				{
					segmentHeight += _top;
					layout.setStartIndex(layout.getStartIndex() + _top);
					_top = 0;
					segmentFlags = 0;
				}
				if (isLastParagraph && pos + length == paragraphStart + paragraphLength)
				{
					segmentHeight += extraBefore + pendingTrailing;
					pendingSpace = 0;
					pendingTrailing = 0;
					segmentFlags = 0;
				}
				int delta = segmentHeight - layout.height();
				if (delta != 0)
				{
					layout.setHeight(segmentHeight);
					iterator.adjustHeight(0, delta);
					layout.setCachedOffset(segmentFlags);
				}
				skip = true;
			}
			else
			{
				length = layoutLine(first, pos);
			}
			// With a column limit every line is accepted. Otherwise a line is accepted only if it
			// did not overflow and it fits together with the pending trailing space.
			if (hasColumnLimit(lineState)
				|| !lineState.overflowed && (usedHeight + segmentHeight + pendingTrailing) <= columnRight)
			{
				int origLength = layout.length();
				synchronized (parent)
				{
					usedHeight += segmentHeight;
					if (!skip)
					{
						// Debug check that the per-segment character counts add up to the line
						// length.
						if (DebugFlags.enabled)
						{
							int k;
							int total = lineState.segPos[0];
							for (k = 2; k < lineState.segCount; k += 2)
								total += lineState.segPos[k >> 1];
							DebugFlags.check(total == length);
						}
						if (isLastParagraph && pos + length == paragraphStart + paragraphLength)
						{
							usedHeight += (extraBefore + pendingTrailing);
							segmentHeight += (extraBefore + pendingTrailing);
							pendingSpace = 0;
							pendingTrailing = 0;
							segmentFlags = 0;
						}
						layout = adjustSegment(iterator, layout);
						deltaLength = length - origLength;
						layout.setLength(length);
						// The trailer marks where the line's trailing spaces begin.
						layout.setTrailer(length - lineState.trailingChars);
						layout.setCachedOffset(segmentFlags);
						iterator.adjustLength(deltaLength);
						iterator.previous();
						iterator.next();
						int delta = segmentHeight - layout.height();
						layout.setHeight(segmentHeight);
						layout.setStartIndex(segmentBottom);
						if (delta != 0)
							dirty = true;
						int prevWidth = layout.width();
						// The node width leaves out trailing spaces and is rounded up; the full
						// width goes to the top margin field.
						int adjust = (int)(segmentWidth - lineState.trailingSpace + 0.999);
						int delta1 = (adjust - prevWidth);
						layout.setWidth(adjust);
						layout.setMarginTop(segmentWidth);
						iterator.adjustHeight(delta1, delta);
						iterator.previous();
						iterator.next();
						// Characters the line no longer holds move to the next node, or to a new
						// node when this was the paragraph's last one. For example, 50 shrinking
						// to 40 gives the next node 10 more.
						if (length < origLength)
						{
							if (origLength < paragraphLength - n)
							{
								layout = (SimpleLayoutNode)iterator.next();
								deltaLength = -deltaLength;
								layout.setLength(layout.length() + deltaLength);
								iterator.adjustLength(deltaLength);
								iterator.previous();
								iterator.next();
							}
							else
							{
								assert origLength == paragraphLength - n;
								layout = new SimpleLayoutNode();
								deltaLength = -deltaLength;
								layout.setLength(deltaLength);
								iterator.add(layout);
								iterator.previous();
								iterator.next();
								dirty = true;
							}
						}
						else if (length == origLength)
						{
							// At lastPosition a clean layout stops; a dirty one continues with the
							// reuse check enabled.
							if (pos + length >= lastPosition)
							{
								if (dirty)
									forceBreak = true;
								else
									hadBreak = true;
							}
							if (iterator.hasNext())
							{
								LayoutNode nextNode = iterator.next();
								if (nextNode instanceof SimpleLayoutNode)
									layout = (SimpleLayoutNode)nextNode;
							}
						}
						else if (length > origLength)
						{
							// The line took characters from following nodes. Whole nodes are
							// removed and a partly used one is shortened. For example, 30 growing
							// to 45 removes a 10-character node and cuts a 20-character node to
							// 15.
							while (deltaLength > 0)
							{
								SimpleLayoutNode segment = (SimpleLayoutNode)iterator.next();
								int segmentLength = segment.length();
								if (segmentLength <= deltaLength)
								{
									deltaLength -= segmentLength;
									iterator.remove();
									dirty = true;
									if (deltaLength == 0 && iterator.hasNext())
									{
										LayoutNode nextNode = iterator.next();
										if (nextNode instanceof SimpleLayoutNode)
											layout = (SimpleLayoutNode)nextNode;
									}
								}
								else
								{
									segment.setLength(segmentLength - deltaLength);
									iterator.adjustLength(-deltaLength);
									layout = segment;
									deltaLength = 0;
								}
							}
							iterator.previous();
							iterator.next();
						}
					}
					else // skip == true
					{
						if (pos + length >= lastPosition)
						{
							if (dirty)
								forceBreak = true;
							else
								hadBreak = true;
						}
						if (iterator.hasNext())
						{
							LayoutNode nextNode = iterator.next();
							if (nextNode instanceof SimpleLayoutNode)
								layout = (SimpleLayoutNode)nextNode;
						}
						iterator.previous();
						iterator.next();
					}
					// move one paragraph line forward
					n += length;
					pos += length;
					first = false;
				}
			}
			else
			{
				// The line did not fit. Inside a table, the remaining column height plus
				// pendingSpace is added to the previous node, the last table row, or through
				// pageView, and layout of the paragraph ends.
				iterator.previous();
				if (_document.getTableLevel(pos) > 0)
				{
					int extra = (columnRight - usedHeight) + pendingSpace;
					if (!iterator.hasPrevious())
					{
						if (_document.getTableLevel(pos - 1) > 0)
						{
							if (parentChildren != null && !parentChildren.hasPrevious())
							{
								// Walks up the path two levels at a time until it finds a level
								// that has an earlier node to extend.
								int backBoxIndex = boxPath.indexOf(parentChildren) - 1;
								assert(backBoxIndex < boxPath.size());
								NodeIterator backTrack = boxPath.get(backBoxIndex);
								while (!backTrack.hasPrevious())
								{
									backBoxIndex -= 2;
									assert(backBoxIndex < boxPath.size());
									backTrack = boxPath.get(backBoxIndex);
								}
								LayoutNode previousNode = backTrack.previous();
								backTrack.next();
								extendSegment((SimpleLayoutNode)previousNode, backTrack, 0, extra);
							}
							else
							{
								// The extra height counts in usedHeight only when pageView reports
								// that it should.
								if (pageView.onVisibilityChanged(extra, true))
									usedHeight += extra;
							}
						}
					}
					else
					{
						LayoutNode previousNode = iterator.previous();
						iterator.next();
						if (previousNode instanceof TableLayout)
						{
							TableLayout table = (TableLayout)previousNode;
							pageView.onVisibilityChanged(extra, false);
							usedHeight += extra;
							table.computeRowHeight(table.getRowCount() - 1);
							iterator.adjustHeight(0, extra);
						}
						else
						{
							extendSegment((SimpleLayoutNode)previousNode, iterator, 0, extra);
						}
					}
				}
				endOfParagraph = true;
				pendingBreak = 0;
				break;
			}
		}
		endOfLayout = pos;
		// Without a caller-supplied path, the tree lookup is expected to return a single-level
		// path.
		assert this.boxes != null || boxPath.size() == 1;
	}

	/**
	 * The column limit applies only in multi-column mode and to lines starting at or before
	 * motherBoxStart.
	 */
	boolean hasColumnLimit(LineState state)
	{
		return multiColumn && state.startPos <= motherBoxStart;
	}

	/**
	 * Places an inline drawing whose bounds are converted to pixels and rounded up. It is scaled
	 * down to the line width when wider, but only if there is no pageView or it is ready. It is
	 * also scaled to the column height above the descent. For example, width 400 with maxX 200
	 * gives scale 0.5, so height 300 becomes 150.
	 */
	private boolean layoutShape(DrawingLayout dl, LineState state)
	{
		boolean mustBreak = false;
		int bw = (int) (measurer.emuToPixels(dl.getBoundsWidth() ) + 0.999);
		int bh = (int) (measurer.emuToPixels(dl.getBoundsHeight()) + 0.999);
		if (state.atLineStart || bw <= (state.maxX - state.x))
		{
			state.trailingChars = 0;
			state.trailingSpace = 0f;
			float scale = 1f;
			dl.setDrawScale( scale );

			if ( ( ( pageView == null ) || ( pageView.isReady() ) ) && ( bw > state.maxX ) )
			{
				scale = state.maxX / bw;
				bh = (int) (bh * scale);
				bw = (int) (state.maxX);
				if ( bh == 0 )
				{
					bh = 1;
				}
				dl.setDrawScale( scale );
			}

			if ( hasColumnLimit( state ) && ( ( usedHeight + bh ) > ( columnRight - state.descent ) ) )
			{
				scale = ( columnRight - state.descent ) / bh;
				bh = (int) ( columnRight - state.descent );
				bw = (int) ( bw * scale );
				if ( bw == 0 ) bw = 1;
				dl.setDrawScale( scale );
			}

			// The drawing's height acts as its ascent for the line.
			float ascent = Math.max(state.maxAscent, bh);
			reserveWidth(state, state.ascent, ascent, state.descent, state.leading, false);

			if (!state.hasLineBreak)
			{
				if ((state.atLineStart || bw <= (state.maxX - state.x)))
				{
					state.x += bw;
					state.canBreak = state.atLineStart = false;
					state.maxAscent = ascent;
					state.pos += state.runLength;
				}
				else
					mustBreak = true;
			}
		}
		else
			mustBreak = true;
		return mustBreak;
	}

	/**
	 * Queues the frame's position and the current space count only if the position is past the
	 * last applied one, so re-laying a line does not queue it twice. Always returns false.
	 */
	private boolean flushPending(int frameId, LineState state)
	{
		boolean mustBreak = false;
		if (state.pos > state.lastBreakPos)
		{
			if (pageView != null)
				addPlacement(state, state.pos, (int)(state.startX + state.x + 0.5f), frameId, state.spaceCount);
			state.pos += state.runLength;
		}
		else
		{
			state.pos += state.runLength;
		}
		return mustBreak;
	}

	/**
	 * Lays out one line of the paragraph.
	 *
	 * @param firstLine true for the first line of the paragraph
	 * @param recNo text position the line starts at
	 * @return number of characters placed on the line
	 */
	protected final int layoutLine(boolean firstLine, int recNo)
	{
		// Sets up lineState for a line starting at recNo, then loops over runs until one must end
		// the line. Whenever a re-measure sets hasLineBreak, the loop restarts from startPos. On
		// commit it computes segmentWidth, segmentHeight and segmentBottom and returns the
		// characters placed.
		float startX, startY, lineWidth;
		pendingBreak = 0;

		LineState state = lineState;
		state.startPos = recNo;
		state.checkpointPos = -1;
		state.pos = recNo;
		state.startX = 0f;
		state.segCount = 0;
		state.segLimit = 0;
		state.segIndex = 0;
		state.lineStartPos = recNo;
		state.canBreak = true;
		state.atLineStart = true;
		state.hasLineBreak = false;
		state.overflowed = false;
		state.indentOffset = 0;
		state.numberFormat = 0;
		state.numberLabel = null;
		state.spaceCount = 0;

		if (firstLine)
		{
			// The first line uses the narrower content width and also starts after spacingBetween.
			lineWidth = contentWidth;
			startX = measurer.tenthsToPixels(spacingBefore + spacingBetween);
		}
		else
		{
			lineWidth = contentWidthNoBorder;
			startX = measurer.tenthsToPixels(spacingBefore);
		}
		// startY is the start used by right-to-left lines.
		startY = measurer.tenthsToPixels(spacingAfter);

		state.startX = startX;
		state.startY = startY;
		state.lineWidth = lineWidth;
		state.maxX = lineWidth;
		state.trailingChars = 0;
		state.trailingSpace = 0f;
		state.x = 0f;
		state.ascent = state.descent = state.leading = state.maxAscent = 0f;

		int end = paragraphStart + paragraphLength;
		while (true)
		{
			if (state.hasLineBreak)
				resetLine(state);

			// Leaves room for the list label on the line that begins the paragraph.
			if (state.pos == paragraphStart)
				state.x += indentWidth;

			elementIterator.seek(wordDocument, _document, state.pos);
			// The resolver's span end is inclusive, hence plus 1. The run is clipped to the
			// paragraph end.
			state.runLength = elementIterator.getSpanEnd() - state.pos + 1;
			if (state.runLength > (end - state.pos))
				state.runLength = end - state.pos;

			if (numbering)
				updatePageNumber(state);

			boolean markedBreak = false;
			if (elementIterator.isSymbolCharacter())
			{
				markedBreak = layoutSymbol(state);
			}
			else if (elementIterator.getGraphicId() >= 0)
			{
				markedBreak = layoutFrame(state);
			}
			else if (elementIterator.getMathId() >= 0)
			{
				markedBreak = layoutMath(state);
			}
			else
			{
				elementIterator.fillTextRun(measurer);

				float extraAscent = measurer.getTextPaintStore().getAscent();
				float extraDescent = measurer.getTextPaintStore().getDescent();
				float extraLeading = measurer.getTextPaintStore().getLeading();
				// The local named ascent carries the larger descent and maxAscent the larger
				// ascent; they are stored in that order below.
				float ascent = Math.max(state.descent, extraDescent);
				float leading = Math.max(state.leading, extraLeading);
				float maxAscent = Math.max(state.ascent, extraAscent);

				reserveWidth(state, maxAscent, state.maxAscent, ascent, leading, false);
				if (!state.hasLineBreak)
				{
					float oldAscent = state.ascent;
					float oldDescent = state.descent;
					float oldLeading = state.leading;
					state.ascent = maxAscent;
					state.descent = ascent;
					state.leading = leading;
					int k;
					if (state.numberFormat != 0)
						k = layoutListLabel(state);
					else
						k = layoutText(_document.getText(state.pos, state.runLength), state);
					// A run that placed nothing must not enlarge the line's metrics.
					if (k == 0)
					{
						state.ascent = oldAscent;
						state.descent = oldDescent;
						state.leading = oldLeading;
					}
					// Part of the run did not fit, so the state rewinds to the last checkpoint
					// inside the line.
					markedBreak = (k < state.runLength);
					if (markedBreak)
						saveIfNeeded(state);
				}
			}
			boolean mustBreak = (!state.hasLineBreak) && (markedBreak || (state.pos == end));
			if (mustBreak)
			{
				// Records this segment's character count and its used width without trailing
				// space.
				state.segPos[state.segIndex >> 1] = state.pos - state.lineStartPos;
				state.segStart[state.segIndex >> 1] = (int)(state.x - state.trailingSpace - state.prevWidth + 0.999f);

				boolean breakLine = false;
				if (state.pos == end)	// last run of a paragraph
				{
					breakLine = true;
				}
				else if (elementIterator.isSymbolCharacter())
				{
					if (pendingBreak == 57346)
					{
						breakLine = true;
					}
					else if (pendingBreak == 57344 || pendingBreak == 57345)
					{
						// A 57344 or 57345 break ends the line unless the next character is a
						// newline, or the position is the last in the document.
						if (state.pos == _document.getLength() - 1 ||
							_document.getText(state.pos, 1).charAt(0) != '\n')
						breakLine = true;
					}
				}
				else if (state.segIndex + 2 < state.segCount)
				{
					// Moves to the next segment across its gap. With widths 100, 30, 80 at index
					// 0, x becomes 130 and maxX 210, capped to lineWidth.
					state.prevWidth += state.segWidths[state.segIndex] + state.segWidths[state.segIndex + 1];
					state.x = state.prevWidth;
					state.segIndex += 2;
					state.maxX = state.x + state.segWidths[state.segIndex];
					if (state.maxX > state.lineWidth)
						state.maxX = state.lineWidth;
					state.lineStartPos = state.pos;
					pushCheckpoint(state);
				}
				else if ((state.pos - state.startPos) == 0)
				{
					// Nothing fit on this line at all, so layoutLine tries a lower position before
					// marking the line as overflowed.
					if (!tryExtendLine(state))
					{
						state.overflowed = true;
						breakLine = true;
					}
				}
				else
				{
					breakLine = true;
				}
				if (breakLine)
				{
					flushLine(state);
					// flushLine's re-measure may have set hasLineBreak, in which case the loop
					// lays the line out again instead of committing.
					if (!state.hasLineBreak)
					{
						TextInsert chunk = state.textHead;
						while (chunk != null)
						{
							int rtlDelta = pageView.insertText(
								chunk.styleIndex, chunk.position, chunk._text, chunk.rightToLeft);
							// Inserted text can change the height left in the column by the
							// returned amount.
							columnRight -= rtlDelta;
							chunk = chunk.next;
						}
						releaseTextInserts(state);

						assert(state.chunkHead == null);
						// Clears the counts of segments after the last one used, so stale values
						// are not copied into the node.
						if (state.segIndex < (((state.segCount - 1) | 1) - 1))
						{
							Arrays.fill(state.segPos, (state.segIndex >> 1) + 1, state.segCount, 0);
							Arrays.fill(state.segStart, (state.segIndex >> 1) + 1, state.segCount, 0);
						}

						float ascent = Math.max(state.ascent, state.maxAscent) + state.leading;
						float height = ascent + state.descent;
						float lineHeight;
						if (lineSpacingType == 0)
						{
								lineHeight = (ascent - state.ascent) + (state.ascent + state.descent) * lineSpacingFactor;
								if (hasColumnLimit(state) && usedHeight + lineHeight > columnRight && height + usedHeight <= columnRight)
									lineHeight = columnRight - usedHeight;
								// With a factor below 1, the ascent is reduced to keep the
								// baseline inside the shorter line.
								if (lineSpacingFactor < 1.0f)
									ascent = lineHeight - state.descent;
								// When borders are enabled and the section's first cached value is
								// set, widow control can raise the line to a height derived from
								// the third cached value. Inside a table this applies only when
								// document property 605 is set and true. Example: lineHeight 20
								// and h 15 give h 35 and scale ascent by 1.75.
								if (borderEnabled && sectionProps.getFirstCachedValue() != 0)
								{
									int h = (int)(measurer.tenthsToPixels(sectionProps.getThirdCachedValue()) * lineSpacingFactor);
									if (paragraphProps.isWidowControl() && h > 0)
									{
										boolean prevParaSame = false;
										if (_document.getTableLevel(recNo) > 0)
										{
											ElementProperties props = _document.getTextModel().getDocumentProperties();
											if (props != null )
											{
												BooleanProperty widowControl = (BooleanProperty)props.getProperty( 605 );
												prevParaSame = (widowControl == null) || (!widowControl.getValue());
											}
											else
											{
												prevParaSame = true;
											}
										}
										if (!prevParaSame)
										{
											if (h < lineHeight)
												h += lineHeight;
				
											ascent *= (h/lineHeight);
											lineHeight = h;
										}
									}
								}
						}
						else
						{
							// Spacing type 2 with smaller content uses the factor as the line
							// height, keeping the descent and putting the rest above the baseline.
							if (lineSpacingType == 2 && state.maxAscent + state.descent < lineSpacingFactor)
							{
								float descent = height - ascent;
								lineHeight = lineSpacingFactor;
								if (hasColumnLimit(state) && usedHeight + lineHeight > columnRight && height + usedHeight <= columnRight)
									lineHeight = columnRight - usedHeight;
								ascent = lineHeight - descent;
							}
							else
							{
								float descent = height - ascent;
								lineHeight = Math.max(height, lineSpacingFactor);
								if (hasColumnLimit(state) && usedHeight + lineHeight > columnRight && height + usedHeight <= columnRight)
									lineHeight = columnRight - usedHeight;
								ascent = lineHeight - descent;
								if (borderEnabled && sectionProps.getFirstCachedValue() != 0)
								{
									int h = (int)(measurer.tenthsToPixels(sectionProps.getThirdCachedValue()) * lineSpacingFactor);
									if (paragraphProps.isWidowControl() && h > 0)
									{
										boolean prevParaSame = false;
										if (_document.getTableLevel(recNo) > 0)
										{
											ElementProperties props = _document.getTextModel().getDocumentProperties();
											if (props != null )
											{
												BooleanProperty widowControl = (BooleanProperty)props.getProperty( 605 );
												prevParaSame = (widowControl == null) || (!widowControl.getValue());
											}
											else
											{
												prevParaSame = true;
											}
										}
										if (!prevParaSame)
										{
											if (h < lineHeight)
												h += lineHeight;
											ascent *= (h/lineHeight);
											lineHeight = h;
										}
									}
								}
							}
						}

						if (firstLine)
						{
							// The first line also gets the paragraph's space-before, cut to the
							// column.
							float temp = clampWidth(state, lineHeight, getFirstLineIndent());
							lineHeight += temp;
							ascent += temp;
						}

						// Adds the vertical offset found by tryExtendLine.
						float temp = clampWidth(state, lineHeight, state.indentOffset);
						lineHeight += temp;
						ascent += temp;
						
						if (state.pos == end)
						{
							// The paragraph's last line also gets the space-after, cut to the
							// column.
							loadTrailingIndent();
							temp = clampWidth(state, lineHeight, trailingWidth);
							lineHeight += temp;
						}

						// Values are rounded up. segmentBottom is the baseline distance from the
						// line top.
						segmentWidth = (int)(state.x + 0.999);
						segmentHeight = (int)(lineHeight + 0.999);
						segmentBottom = (int)(ascent + 0.999);
						segmentFlags = boxWidth;

						pendingTrailing = Math.max(0, pendingTrailing - segmentHeight);
						// The top extra is consumed once, and a cached offset of 0 marks the node
						// for re-layout next time.
						if (_top != 0)
						{
							segmentHeight += _top;
							segmentBottom += _top;
							_top = 0;
							segmentFlags = 0;
						}
						return state.pos - state.startPos;
					}
				}
			}
		}
	}

	/**
	 * lineState is the working line; deferredLines holds the last checkpoint that saveIfNeeded
	 * restores.
	 */
	LineState lineState = new LineState();
	LineState deferredLines = new LineState();
	
	/**
	 * Creates the page number tracker when numbering turns on and drops it when it turns off. Also
	 * stores the page number used for labels.
	 */
	public void setNumbering(boolean flag, int pageNo)
	{
		numbering = flag;
		if (flag && pageNumberTracker == null)
			pageNumberTracker = new PropertiesWindow();
		else if (!flag && pageNumberTracker != null)
			pageNumberTracker = null;
		pageNumber = pageNo;
	}

	public void setWrapping(boolean ignoreWrap)
	{
		if (paragraphProps != null)
			paragraphProps.setIgnoreLimits(ignoreWrap);
	}

	/**
	 * For example, boxWidth 500 with indents adding up to 60 pixels gives a content width of 440;
	 * non-positive results become 1.
	 */
	protected final void loadSpacing()
	{
		spacingBefore = paragraphProps.getLeftIndent();
		spacingAfter = paragraphProps.getFirstLineIndent();
		spacingBetween = paragraphProps.getHangingIndent();
		
		// content widths never drop to zero or below
		contentWidth = boxWidth - measurer.tenthsToPixels(spacingBefore + spacingAfter + spacingBetween);
		if (contentWidth <= 0f) contentWidth = 1f; 
		
		contentWidthNoBorder = boxWidth - measurer.tenthsToPixels(spacingBefore + spacingAfter);
		if (contentWidthNoBorder <= 0f) contentWidthNoBorder = 1f;
	}

	/**
	 * Returns the paragraph's space-before in pixels; layoutLine adds it to the first line's
	 * height.
	 */
	protected final float getFirstLineIndent()
	{
		int value = paragraphProps.getSpaceBefore();
		return measurer.tenthsToPixels(value);
	}

	private float trailingWidth;

	protected final void loadTrailingIndent()
	{
		int value = paragraphProps.getSpaceAfter();
		trailingWidth = measurer.tenthsToPixels(value);
	}
	
	protected final void loadLineSpacing()
	{
		lineSpacingType = paragraphProps.getLineSpacing();
		// For type 0 the raw value is divided by 240, so 360 gives a multiplier of 1.5; other
		// types convert it to pixels.
		int k = paragraphProps.getIndentRight();
		if (lineSpacingType == 0)
			lineSpacingFactor = k/240f;
		else
			lineSpacingFactor = measurer.tenthsToPixels(k);
	}
	
	/**
	 * Clears the cached properties.
	 */
	public void clear()
	{
		paragraphProps.clear();
		elementIterator.clear();
		dirty = false;
	}
};
