/*
 * Lays out document content for a web-style view around a given offset, one paragraph or table at
 * a time, until a range is covered or a budget runs out. createBox drives the loop and sends plain
 * paragraphs to the shared ParagraphLayouter. Text inside tables goes to wrapTable, which lays out
 * the affected rows cell by cell through layoutCell, and layoutCell recurses into nested tables
 * through layoutRows. _boxStack holds the chain of cursors from the document box down to the
 * current cell and is handed to the paragraph layouter. A zero layoutWidth makes createBox return
 * its input range untouched.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.canvas.DrawingCanvas;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.pageView.PageViewListener;

import java.util.ArrayList;
import java.util.List;

public class WebLayoutWrapper extends TableLayoutBase
{
    /**
     * Width of the view in pixels; zero turns wrapping off in createBox, and adjustWidth caps
     * widths at three quarters of it.
     */
    protected int layoutWidth;
    /**
     * layoutWidth in tenths, recomputed when either the width or the converter changes.
     */
    protected int scaledWidth;

    /**
     * Section properties refreshed for each offset being wrapped; they supply the page height and
     * margins for tables and the settings for the paragraph layouter.
     */
    protected SectionPropertiesCache wrapProperties;

    BoxRect wrapState;

    /**
     * Cursors from the document box down to the node now being laid out; each layout method pushes
     * its cursor on entry and pops it before returning.
     */
    List<NodeIterator> _boxStack = new ArrayList<NodeIterator>();
    ParagraphLayouter paragraphWrapper;
    /**
     * Running sum of paragraph used heights and finished table row heights in one createBox call,
     * compared against availableWidth to end the loop.
     */
    int wrapCount;
    /**
     * Document box of the view, set only while createBox wraps a table and cleared right after;
     * wrapTable, layoutCell and isRangeOutsideTable read it.
     */
    private DocumentBoxMaster _tableBox;

    /**
     * Set by relayout, possibly from another thread, and checked once per pass in createBox, so a
     * running wrap stops after the current paragraph or table.
     */
    volatile boolean cancelled;

    public WebLayoutWrapper()
    {
        wrapProperties = new SectionPropertiesCache();
        wrapState = new BoxRect();
        // Created once and reused for every paragraph; createBox clears it at the start of each
        // call.
        paragraphWrapper = new ParagraphLayouter(null, false, elementProperties);
    }

    /**
     * Lays out every row of a table nested in a cell. leftAdjust goes only to cells of the first
     * row and rightMargin only to cells of the last row.
     */
    private void layoutRows(TableLayout table, int offset, int depth,
        int availableHeight, int extraLeftSpace, int extraRightSpace, int leftAdjust, int rightMargin)
    {
        TableLayout.PositionIterator it = (TableLayout.PositionIterator) table.cursorAt(0);
        _boxStack.add(it);
        // One slot per row; above has one extra so that row r reads its upper boundary from
        // above[r] and its lower boundary from above[r + 1].
        int[] left = new int[table.getRowCount()];
        int[] top = new int[table.getRowCount()];
        float[] above = new float[table.getRowCount() + 1];
        layoutTable(table, depth, offset,
            converter.pixelsToTenths(availableHeight), null, (WidthProperty) elementProperties.getCellProperty(1000));

        // A separate cursor fills left, top and above for all rows before any cell is laid out,
        // because each cell reads its row's values.
        TableLayout.PositionIterator pCell = (TableLayout.PositionIterator) table.cursorAt(0);
        // set column bounds
        while (pCell.hasNext())
            updateColumnBounds(table, pCell, offset, depth, 0, left, top, above);

        int numCell = 0;
        int prevRow = 0;
        int row = table.getRowCount();
        while (it.hasNext()) {
            TableCell cell = (TableCell) it.peek();
            int currRow = table.getRowOfPosition(it);
            int start = offset + it.getOffset();
            // lay out a merged cell only at the position where it starts
            if (!cell.hasCellSpan() || cell.getCellStart() == numCell) {
                if (isRangeOutsideTable(start, cell.length())) {
                    // The cell width is rounded up to whole pixels: 12.3 becomes 13.299 and is
                    // cast to 13, while exactly 12.0 becomes 12.999 and stays 12.
                    layoutCell(table, cell, it, start, depth,
                        (int) (converter.tenthsToPixels(table.cellCache[it.nextIndex()]) + 0.999),
                        left[currRow], top[currRow], above[currRow], above[currRow + 1],
                        extraLeftSpace, extraRightSpace, 
                        currRow == 0 ? leftAdjust : 0,
                        currRow == row - 1 ? rightMargin : 0);
                    it.adjustHeight(-1, 0);
                }
            }
            
            numCell ++;
            it.nextCell();
            
            // The row of the next cell shows whether this cell closed its row; after the last
            // cell, -1 makes the final row get measured too.
            if(it.hasNext())
                currRow = table.getRowOfPosition(it);
            else
                currRow = -1;

            // row end?
            if (currRow != prevRow) {
                table.computeRowHeight(prevRow);
                prevRow = currRow;
            }
        }
        // Pops the cursor pushed on entry, restoring the stack for the enclosing cell.
        _boxStack.remove(_boxStack.size() - 1);
    }

    /**
     * Lays out one cell's content: nested tables through layoutRows and paragraphs through the
     * paragraph layouter. The content width is the given width minus both paddings and both
     * margins. topSpace and leftAdjust apply only to content at the very start of the cell and
     * drop to zero once a table, or a paragraph that laid something out, has been placed.
     */
    private void layoutCell(TableLayout table, TableCell cell, TableLayout.PositionIterator it, int offset, int depth,
        int availableHeight, int left, int right, float above, float below,
        int topMargin, int bottomMargin, int leftAdjust, int rightMargin)
    {
        cell.setWidth(availableHeight);
        computeCellHeight(table, cell, it, offset, depth, left, right, above, below);

        int extraBorder = cell.getLeftPadding() + cell.getRightPadding();
        int cellContentWidth = availableHeight - extraBorder - (cell.getLeftMargin() + cell.getRightMargin());
        int topSpace = cell.getTopPadding() + cell.getTopMargin();
        int bottomSpace = cell.getBottomPadding() + cell.getBottomMargin();
        int paragraphBottom = bottomSpace + bottomMargin;
        
        ElementRangeSink document = _document;
        // Slot of this cell's cursor in _boxStack; it is rewritten on each pass because childIt
        // can be replaced below.
        int boxCount = _boxStack.size();
        NodeIterator childIt = cell.cursorAtOffset(0);
        _boxStack.add(childIt);
        int firstTopSpace = topSpace;
        while (childIt.hasNext()) {
            _boxStack.set(boxCount, childIt);
            LayoutNode n = childIt.peek();
            if (n instanceof TableLayout) {
                int tableOffset = offset + childIt.getOffset();
                if (isRangeOutsideTable(tableOffset, n.length())) {
                    int prevWidth = n.width();
                    int prevHeight = n.height();
                    int computedLeft = 0;
                    
                    int index = childIt.getOffset() + offset;
                    // A nested table gets the leading space only when it begins exactly at the
                    // cell's start offset.
                    if (index == offset)
                        computedLeft = leftAdjust + firstTopSpace;
                    
                    int computedRight = 0;
                    // computedRight applies only when the nested table ends exactly where the cell
                    // ends.
                    if (index + n.length() == offset + cell.length())
                        computedRight = rightMargin;
                    
                    layoutRows((TableLayout) n, tableOffset, depth + 1,
                        cellContentWidth, topMargin + firstTopSpace, bottomMargin + bottomSpace, computedLeft, computedRight);
                    // Reports the nested table's change in width and height to the cell's cursor.
                    childIt.adjustHeight(n.width() - prevWidth, n.height() - prevHeight);
                }
                childIt.next();
                topSpace = 0;
                leftAdjust = 0;
            } else {
                assert(n instanceof SimpleLayoutNode);

                int paragraphOffset = offset + childIt.getOffset();
                int paragraphLength = document.getElementLength(paragraphOffset,
                    ElementPropertiesType.paragraphProperties);

                if (isRangeOutsideTable(paragraphOffset, paragraphLength)) {
                    // Only the cell's last paragraph gets the bottom space plus rightMargin as its
                    // right value; every other paragraph gets zero.
                    boolean lastParagraph = (paragraphOffset + paragraphLength == offset + cell.length());
                    right = lastParagraph ? bottomSpace + rightMargin : 0;
                    paragraphWrapper.layoutParagraphWithBoxes(_tableBox, paragraphOffset, 0, Integer.MAX_VALUE,
                        cellContentWidth, converter, _boxStack, Integer.MAX_VALUE, false,
                        wrapProperties, false, topSpace + leftAdjust, 
                        paragraphBottom,
                        right, 0, lastParagraph);
                    dirty |= paragraphWrapper.dirty;
                    // Once the layouter has advanced past the paragraph start, later content no
                    // longer receives the cell's leading space.
                    if (paragraphWrapper.endOfLayout > paragraphOffset) {
                        firstTopSpace = 0;
                        topSpace = 0;
                        leftAdjust = 0;
                    }
                    // The layouter changed the cell's nodes through its own cursor, so this one
                    // is taken again at the paragraph.
                    childIt = cell.cursorAtOffset(paragraphOffset - offset);
                }
                childIt.next();

                // skip the remaining nodes covered by the same paragraph
                for (int i = paragraphLength - n.length(); i > 0; i -= childIt.next().length()) {
                    ;
                }

            }
        }
        _boxStack.remove(_boxStack.size() - 1);
    }

    /**
     * True when the document box does not report the range as detached; only such ranges are laid
     * out.
     */
    private boolean isRangeOutsideTable(int tableOffset, int length)
    {
        return !_tableBox.isDetached(tableOffset, length);
    }

    /**
     * Wraps forward from offset by paragraph or table until wrapMax is reached, then backward from
     * just before the first item until it falls below wrapMin. Returns the union of the laid-out
     * ranges as a start and a length. Stops early on cancel, after 2048 characters, or once the
     * accumulated height in wrapCount reaches availableWidth.
     */
    @Override
    public LayoutResult createBox(int offset, int wrapMin, int wrapMax,
        int availableWidth, int rightMargin, boolean multiColumns, boolean keepTogether)
    {
        paragraphWrapper.clear();

        if (layoutWidth == 0)
            return new LayoutResult(wrapMin, wrapMax - wrapMin);

        requestCheck();
        cancelled = false;

        if (DebugFlags.DEBUG)
            Log.v("WebLayoutWrapper", "Wrap at " + offset + " invalid range [" + wrapMin + ", " + wrapMax + "]");

        dirty = false;
        boolean down = false;
        // Sentinels, so the first result replaces both values.
        int wrapMinRet = Integer.MAX_VALUE;
        int wrapMaxRet = -1;
        int wrapLength = 0;
        boolean firstWrap = true;
        // position from which wrapping continues backwards once the end is reached
        int restartOffset = offset;
        wrapCount = 0;
        while (true) {
            wrapProperties.update(_wordDocument, _document, offset);
            // Inside a table, the whole row range around offset is wrapped in one step.
            if (_document.getTableLevel(offset) > 0) {
                if (DebugFlags.DEBUG)
                    Log.v("WebLayoutWrapper", "Wrap table row at " + offset);
                _tableBox = viewRef.get();
                // The view is held through viewRef; if it is gone, an empty result is returned.
                if (_tableBox == null)
                    return new LayoutResult();
                LayoutResult tableRes = wrapTable(offset);
                // The stack and the table box belong only to this one table pass.
                _boxStack.clear();
                _tableBox = null;
                wrapMinRet = Math.min(wrapMinRet, tableRes.getStart());
                wrapMaxRet = Math.max(wrapMaxRet, tableRes.getEnd());
                if (firstWrap) {
                    firstWrap = false;
                    // One position before the first wrapped item, so the backward pass does not
                    // redo it.
                    restartOffset = tableRes.getStart() - 1;
                }
                if (down)
                    offset = tableRes.getStart() - 1;
                else
                    offset = tableRes.getEnd();
                wrapLength += tableRes.getLength();
            } else {
                offset = getParagraphProperty(offset);

                DocumentBoxMaster view = viewRef.get();
                if (view == null)
                    return new LayoutResult();
                wrapMin = adjustBreakPosition(wrapMin, offset, view.getDocumentBox(), 0);
                if (DebugFlags.DEBUG)
                    Log.v("WebLayoutWrapper", "Wrap paragraph at " + offset);
                paragraphWrapper.layoutParagraphSimple(view, offset, wrapMin, wrapMax,
                    layoutWidth, converter, wrapProperties);
                dirty |= paragraphWrapper.dirty;
                wrapCount += paragraphWrapper.usedHeight;
                wrapMinRet = Math.min(wrapMinRet, paragraphWrapper.currentPosition);
                wrapMaxRet = Math.max(wrapMaxRet, paragraphWrapper.endOfLayout);
                wrapLength += paragraphWrapper.paragraphLength;
                if (firstWrap) {
                    firstWrap = false;
                    restartOffset = offset - 1;
                }
                if (down)
                    --offset;
                else
                    offset += paragraphWrapper.paragraphLength;
            }
            // Example: wrapMin 100, wrapMax 300, first paragraph at 150. Forward passes run until
            // offset reaches 300, then offset jumps to restartOffset 149 and moves down until it
            // drops below 100. If restartOffset is already below wrapMin, the loop ends at wrapMax
            // instead.
            if (down) {
                if (offset < wrapMin)
                    break;
            } else if (offset >= wrapMax) {
                if (restartOffset < wrapMin)
                    break;
                offset = restartOffset;
                down = true;
            }

            if (cancelled)
                break;
            if (wrapLength >= 2048)
                break;
            if (wrapCount >= availableWidth)
                break;
        }

        // Results covering 120 to 260 give start 120 and length 140.
        return new LayoutResult(wrapMinRet, wrapMaxRet - wrapMinRet);
    }

    public void setPageView(PageViewListener pageView)
    {
        paragraphWrapper.setPageView(pageView);
    }

    @Override
    public void relayout()
    {
        cancelled = true;
    }

    @Override
    public boolean canLayout()
    {
        return false;
    }

    @Override
    protected boolean isAlwaysRelayout()
    {
        return true;
    }

    public DrawingCanvas getLayoutContext()
    {
        return converter;
    }

    public void setLayoutFlag(boolean layout)
    {
        if (paragraphWrapper != null)
            paragraphWrapper.setWrapping(layout);
    }

    public void setLayoutContext(DrawingCanvas context)
    {
        converter = context;
        // Keeps scaledWidth consistent with the new converter.
        scaledWidth = converter.pixelsToTenths(layoutWidth);
    }

    public void applyOption(boolean showOption, int option)
    {
        paragraphWrapper.setNumbering(showOption, option);
    }

    @Override
    protected int adjustWidth(int width)
    {
        // The multiplication binds before the shift, so a width of 4000 tenths gives 12000 >> 2 =
        // 3000.
        return Math.min(width, converter.pixelsToTenths(layoutWidth) * 3 >> 2);
    }

    /**
     * Lays out the rows of a top-level table around offset. computeBounds gives the first and last
     * cell index of that range, and only cells between them are laid out. The per-row arrays are
     * indexed by row minus the first row. Each finished row's height is added to wrapCount.
     * Returns the document offset of the first laid-out cell and the sum of the cell lengths.
     */
    public LayoutResult wrapTable(int offset)
    {
        NodeIterator boxIt = _tableBox._documentBox.cursorAt(offset);
        TableLayout table = (TableLayout) boxIt.peek();
        int oldWidth = table.width();
        int oldHeight = table.height();
        int tableOffset = boxIt.getOffset();
        _boxStack.add(boxIt);

        // Table properties are read at the table's last position, one character long.
        ElementProperties elementProperties = _document.getTableProperties(
            tableOffset + table.length() - 1, 1, ElementPropertiesType.tableProperties);

        TableLayout.PositionIterator rowLast = (TableLayout.PositionIterator) table.cursorAt(offset - tableOffset);
        IntRef start = new IntRef();
        IntRef end = new IntRef();
        table.computeBounds(rowLast, start, end);
        TableLayout.PositionIterator it = table.createPosition(start._value);
        _boxStack.add(it);
        it.peek();
        int rowOffset = it.getOffset();

        // First and last row of the range; rows 3 to 5, for example, need three entries in left
        // and top and four in above.
        int prevRow = table.getRowOfPosition(table.createPosition(start._value));
        int currRow = table.getRowOfPosition(table.createPosition(end._value));

        wrapProperties.update(_wordDocument, _document, offset);
        // The table is laid out against the page body height, which is the page height minus the
        // top and bottom margins.
        layoutTable(table, 1, tableOffset,
            wrapProperties.getPageHeight() - wrapProperties.getTopMargin() - wrapProperties.getBottomMargin(),
        null, (WidthProperty) elementProperties.getProperty(1000));

        int[] left = new int[currRow - prevRow + 1];
        int[] top = new int[currRow - prevRow + 1];
        float[] above = new float[currRow - prevRow + 2];

        // set column bounds
        TableLayout.PositionIterator columnIt = table.createPosition(start._value);
        columnIt.peek();
        while (columnIt.hasNext() && columnIt.nextIndex() <= end._value)
            updateColumnBounds(table, columnIt, tableOffset, 1, prevRow, left, top, above);

        int wrapLength = 0;
        int numCell = 0;
        int rowNow = prevRow;

        while (it.hasNext() && it.nextIndex() <= end._value) {
            // The cell's index in the table serves both the merged-cell check and the lookup of
            // its cached width.
            numCell = it.nextIndex();
            TableCell cell = (TableCell) it.peek();
            int tableRow = table.getRowOfPosition(it);
            // lay out a merged cell only at the position where it starts
            if (!cell.hasCellSpan() || cell.getCellStart() == numCell) {
                int start_ = tableOffset + it.getOffset();
                if (isRangeOutsideTable(start_, cell.length())) {
                    // Top-level cells get no extra spacing, so the last four arguments are zero.
                    layoutCell(table, cell, it, start_, 1,
                        (int) (converter.tenthsToPixels(table.cellCache[numCell]) + 0.999),
                        left[tableRow - prevRow], top[tableRow - prevRow],
                        above[tableRow - prevRow], above[tableRow - prevRow + 1],
                        0, 0,
                        0, 0);
                    it.adjustHeight(-1, 0);
                }
            }

            wrapLength += cell.length();

            it.nextCell();

            if(it.hasNext())
                tableRow = table.getRowOfPosition(it);
            else
                tableRow = -1;

            // row end?
            if (tableRow != rowNow) {
                table.computeRowHeight(rowNow);
                // When a row ends, the finished row's height is added to wrapCount.
                wrapCount += table.getRowHeight(rowNow);
                rowNow = tableRow;
            }
        }
        // Reports the table's overall change in width and height to the document cursor once all
        // rows are done.
        boxIt.adjustHeight(table.width() - oldWidth, table.height() - oldHeight);
        return new LayoutResult(rowOffset + tableOffset, wrapLength);
    }

    /**
     * scaledWidth is updated here only if a converter is already set; otherwise setLayoutContext
     * computes it.
     */
    public void setLayoutWidth(int width)
    {
        layoutWidth = width;
        if (converter != null)
            scaledWidth = converter.pixelsToTenths(layoutWidth);
    }

}
