/*
 * Lays out content for a view in which text wraps at the pixel width held in startOffset instead
 * of at page edges. createLayout calls wrapAt, which re-lays paragraphs and table rows forward
 * from fromOffset to invalidOffset, then backward toward lastValidOffset, stopping on a length or
 * height budget or when onLayoutStart sets stopRequested. Plain paragraphs go to the shared
 * ParagraphLayouter. A table paragraph goes through layoutRowAt, whose cells go through
 * layoutCell, which calls layoutRowCells for each nested table, so the work recurses once per
 * nesting level. openIterators acts as a stack of the iterators open at each level and is handed
 * to the paragraph layouter.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Log;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntHolder;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.layout.LayoutBox;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.office.word.view.layout.TableGrid2.CellIterator;
import com.fenlerel.office.word.view.pageView.PageViewState;
import com.fenlerel.office.word.view.render.PageCanvas;

import java.util.ArrayList;
import java.util.List;

/**
 * Layout engine for the Web layout view mode
 */
@SuppressWarnings("unchecked")
public class WebLayoutWrapper extends BoxLayout
{

    /**
     * Wrap width in pixels, never negative; zero disables wrapping in createLayout.
     */
    protected int startOffset;
    private DocumentBoxTree workingTree;
    /**
     * Volatile so that a write from another thread, made through onLayoutStart, is seen by the
     * wrapAt loop and ends it after the current block.
     */
    volatile boolean stopRequested;
    /**
     * Height consumed during one wrapAt call, compared against heightLimit.
     */
    int usedHeight;
    protected int startOffsetTenths;
    protected SectionPropertiesCache sectionProperties = new SectionPropertiesCache();
    BoxRect borders = new BoxRect();
    /**
     * Stack of open iterators: each table or cell level pushes one and removes the last entry when
     * it finishes, so nested calls leave it balanced.
     */
    List<LayoutIterator> openIterators = new ArrayList<LayoutIterator>();

    ParagraphLayouter paragraphLayouter = new ParagraphLayouter(null, false, cellResolver);

    /**
     * Content is wrapped so that it doesn't go beyond this offset
     * Text is always wrapped somewhere (even if the text does not fit the 
     * offset)
     * @param startOffset offset in pixels
     */
    public void setStartOffset(int startOffset)
    {
        this.startOffset = (startOffset < 0)
                ? 0 : startOffset;

        // units can be null before setUnits, which recomputes the tenths value itself.
        if (units != null)
        {
            this.startOffsetTenths = units.pixelsToTenths(this.startOffset);
        }
    }

    public void setUnits(PageCanvas canvas)
    {
        units = canvas;
        startOffsetTenths = units.pixelsToTenths(startOffset);
    }

    public void setPageView(PageViewState pageViewState)
    {
        paragraphLayouter.setPageView(pageViewState);
    }

    /**
     * The layouter is reset before each layout. With no wrap width, nothing is laid out and the
     * invalid range is returned as is: lastValidOffset 100 and invalidOffset 250 give a block at
     * 100 of length 150.
     */
    @Override
    public BlockLayout createLayout(int fromOffset, int lastValidOffset, int invalidOffset, int heightLimit, int maxLength, boolean backward, boolean hasPrevious)
    {
        // prepare paragraph layouter
        paragraphLayouter.reset();

        BlockLayout result;

        if (startOffset > 0)
        {
            result = wrapAt(fromOffset, lastValidOffset, invalidOffset, heightLimit);
        }
        else
        {
            result = new BlockLayout(lastValidOffset, invalidOffset - lastValidOffset);
        }

        return result;
    }

    /**
     * Returns the span from the smallest start to the largest end of everything laid out. The
     * forward pass starts at fromOffset; once it reaches invalidOffset, the backward pass starts
     * just before the first block laid out and ends below lastValidOffset. If that first block
     * already began before lastValidOffset, there is nothing to search backward, so the loop
     * stops.
     */
    private BlockLayout wrapAt(int fromOffset, int lastValidOffset, int invalidOffset, int heightLimit)
    {
        invalidate();
        stopRequested = false;

        if (DebugFlags.DEBUG)
            Log.v("WebLayoutWrapper", "Wrap at " + fromOffset + " invalid range [" + lastValidOffset + ", " + invalidOffset + "]");

        // needsRelayout and usedHeight are accumulated across every block in this call.
        needsRelayout = false;
        usedHeight = 0;

        // Sentinels replaced by the first block through min and max.
        int layoutEnd = -1;
        int layoutStart = Integer.MAX_VALUE;

        int length = 0;
        boolean firstPass = true;
        boolean backwardSearch = false;
        int paragraphOffset = fromOffset;

        // The body runs at least once, so some block is laid out even when heightLimit is 0.
        // Afterwards the loop stops on stopRequested, once 2048 or more characters are laid out,
        // or once usedHeight reaches heightLimit.
        do
        {
            // since this layouter may change sections, load the current section
            sectionProperties.loadSection(_wordDocument, _document, paragraphOffset);

            if (_document.getTableDepth(paragraphOffset) > 0)
            {
                // layout the row containing the paragraph
                if (DebugFlags.DEBUG)
                    Log.v("WebLayoutWrapper", "Wrap table row at " + paragraphOffset);

                // workingTree is set only while a row is laid out, because isAttached and the cell
                // layout read it.
                workingTree = hostRef.get();
                if (workingTree == null)
                    return new BlockLayout();

                BlockLayout rowLayout = layoutRowAt(paragraphOffset);
                // The row code left its iterators here; they are dropped before the next block.
                openIterators.clear();
                workingTree = null;

                layoutStart = Math.min(layoutStart, rowLayout.getStart());
                layoutEnd = Math.max(layoutEnd, rowLayout.getEnd());

                if (firstPass)
                {
                    // the backward search starts before the first laid out block
                    fromOffset = rowLayout.getStart() - 1;
                    firstPass = false;
                }

                // Backward, the next position is the offset just before the row; forward, it is
                // the row's end.
                paragraphOffset = (backwardSearch)
                        ? rowLayout.getStart() - 1
                        : rowLayout.getEnd();

                length += rowLayout.getLength();
            }
            else
            {
                paragraphOffset = getParagraphProperty(paragraphOffset);

                DocumentBoxTree host = hostRef.get();
                if (host == null)
                    return new BlockLayout();

                lastValidOffset = adjustOffset(lastValidOffset, paragraphOffset, host.getDocumentBox(), 0);

                if (DebugFlags.DEBUG)
                    Log.v("WebLayoutWrapper", "Wrap paragraph at " + paragraphOffset);

                paragraphLayouter.layoutSimple(host, paragraphOffset, lastValidOffset, invalidOffset,
                                               startOffset, units, sectionProperties);

                needsRelayout |= paragraphLayouter.layoutChanged;
                usedHeight += paragraphLayouter.usedHeight;
                layoutStart = Math.min(layoutStart, paragraphLayouter.lastPosition);
                layoutEnd = Math.max(layoutEnd, paragraphLayouter.layoutEnd);
                length += paragraphLayouter.paragraphLength;

                if (firstPass)
                {
                    // the backward search starts before the first laid out block
                    fromOffset = paragraphOffset - 1;
                    firstPass = false;
                }

                if (backwardSearch)
                {
                    // Backward steps go one offset before the value returned by
                    // getParagraphProperty.
                    paragraphOffset--;
                }
                else
                {
                    paragraphOffset += paragraphLayouter.paragraphLength;
                }
            }

            if (!backwardSearch)
            {
                if (paragraphOffset >= invalidOffset)
                {
                    if (fromOffset < lastValidOffset)
                    {
                        // nothing left to search backward
                        break;
                    }

                    // forward search finished, continue backward
                    backwardSearch = true;
                    paragraphOffset = fromOffset;
                }
            }
            else if (paragraphOffset < lastValidOffset)
            {
                // backward search finished
                break;
            }
        } while (!stopRequested && length < 2048 && usedHeight < heightLimit);

        // Example: blocks spanning 40–90 and 90–120 give a start of 40 and a length of 80.
        return new BlockLayout(layoutStart, layoutEnd - layoutStart);
    }

    /**
     * Lays out the table row containing fromOffset and returns its text range. It measures the
     * cells in the row, lays out each cell once, computes row heights into usedHeight, and reports
     * the table's size change to the enclosing iterator.
     */
    public BlockLayout layoutRowAt(int fromOffset)
    {
        // begin searching the tree to find the row content
        LayoutIterator rowIter = workingTree._documentBox.iteratorAtOffset(fromOffset);
        TableGrid2 table = (TableGrid2)rowIter.peek();

        int initialWidth = table.width();
        int initialHeight = table.height();

        int tableOffset = rowIter.getTextOffset();
        openIterators.add(rowIter);

        // Table properties are read at the table's last character.
        ElementProperties props = _document.getElementProperties(
                tableOffset + table.length() - 1, 1, ElementPropertiesType.tableProperties);

        // search the row
        CellIterator tableIter = (CellIterator)table.iteratorAtOffset(fromOffset - tableOffset);
        IntHolder startIx = new IntHolder();
        IntHolder endIx = new IntHolder();

        // startIx and endIx receive the first and last cell indices of the row.
        table.getRowBounds(tableIter, startIx, endIx);
        // build the row iterator
        CellIterator cellIter = table.positionAt(startIx._value);
        openIterators.add(cellIter);

        // peek positions the iterator before its text offset is read.
        cellIter.peek();
        int firstCellOffset = cellIter.getTextOffset();

        int rowIndex = table.getRowIndex(table.positionAt(startIx._value));
        int lastRowIndex = table.getRowIndex(table.positionAt(endIx._value));

        // load the section at the row
        sectionProperties.loadSection(_wordDocument, _document, fromOffset);
        int tableDepth = 1;
        // Available column width is the page width minus both margins: for example 12240 − 1440 −
        // 1440 = 9360.
        int columnWidth = sectionProperties.getPageWidth() - sectionProperties.getLeftMargin()
                - sectionProperties.getRightMargin();

        WidthProperty tableWidth = (WidthProperty)props.getPropertyIfSet(1000);
        layoutTableColumns(table, tableDepth, tableOffset, columnWidth, null, tableWidth);

        // One slot per row from rowIndex to lastRowIndex, indexed relative to rowIndex; topEdges
        // has one more slot for the bottom boundary. Rows 3–4 give arrays of 2, 2 and 3.
        int leftEdges[] = new int[lastRowIndex - rowIndex + 1];
        int rightEdges[] = new int[lastRowIndex - rowIndex + 1];
        float topEdges[] = new float[lastRowIndex - rowIndex + 2];

        tableIter = (CellIterator)table.positionAt(startIx._value);
        tableIter.peek();
        while (tableIter.hasNext() && tableIter.nextIndex() <= endIx._value)
        {
            measureCell(table, tableIter, tableOffset, tableDepth, rowIndex, leftEdges, rightEdges, topEdges);
        }

        // layout every cell from the row
        int rowLength = 0;
        int currentRowIndex = rowIndex;
        while (cellIter.hasNext() && cellIter.nextIndex() <= endIx._value)
        {
            int rowStart = cellIter.nextIndex();
            PageLayout cell = (PageLayout)cellIter.peek();
            int cellRowIndex = table.getRowIndex(cellIter);

            // A cell with a wrapper is laid out only at the wrapper's starting cell index, so it
            // is not laid out again at its other positions.
            if (!cell.hasWrapper() || cell.getWrapperStart() == rowStart)
            {
                int cellStart = tableOffset + cellIter.getTextOffset();

                if (isAttached(cellStart, cell.length()))
                {
                    layoutCell(table, cell, cellIter, cellStart, tableDepth,
                               table.cellIndexCache[rowStart],
                               leftEdges[cellRowIndex - rowIndex], rightEdges[cellRowIndex - rowIndex],
                               topEdges[cellRowIndex - rowIndex], topEdges[cellRowIndex - rowIndex + 1],
                               0, 0, 0, 0);
                    cellIter.adjustHeight(-1, 0);
                }
            }

            // Every cell's length counts toward the row length, including cells that were skipped.
            rowLength += cell.length();

            cellIter.nextCell();
            int nextRowIndex = (cellIter.hasNext())
                    ? table.getRowIndex(cellIter)
                    : -1;

            // When the row index changes, the finished row's height is computed and added to
            // usedHeight. The -1 sentinel marks the end of the table.
            if (nextRowIndex != currentRowIndex)
            {
                table.computeRowHeight(currentRowIndex);
                usedHeight += table.getRowHeight(currentRowIndex);
                currentRowIndex = nextRowIndex;
            }
        }

        // Width and height deltas are measured against the sizes taken before any cell was laid
        // out.
        rowIter.adjustHeight(table.width() - initialWidth,
                             table.height() - initialHeight);

        return new BlockLayout(firstCellOffset + tableOffset, rowLength);
    }

    /**
     * Sets the cell width, measures the cell, then lays out its content top to bottom inside the
     * margins and padding. The top inset and top stretch go only to the first content laid out.
     * The bottom inset goes only to content that ends at the cell end.
     */
    private void layoutCell(TableGrid2 table, PageLayout cell, 
            CellIterator tableIter, int cellStart, int tableDepth, int columnWidth, 
            int colIndex, int mergedCells, float top, float bottom, 
            int horizontalOffset, int verticalOffset, int topStretch, int bottomStretch)
    {
        cell.setWidth(columnWidth);
        measureCellHeight(table, cell, tableIter, cellStart, tableDepth,
                          colIndex, mergedCells, top, bottom);

        // Example: column width 3000 with margins 100 + 100 and padding 50 + 50 leaves 2700 for
        // content.
        int margins = cell.getLeftMargin() + cell.getRightMargin()
                      + cell.getPaddingLeft() + cell.getPaddingRight();
        int availableWidth = columnWidth - margins;

        int topOffset = cell.getTopMargin() + cell.getPaddingTop();
        int bottomOffset = cell.getBottomMargin() + cell.getPaddingBottom();
        int bottomVerticalOffset = bottomOffset + verticalOffset;

        DocumentModelCore document = _document;
        // Slot this cell's iterator occupies in the stack; it is removed again before returning.
        int iteratorIndex = openIterators.size();

        LayoutIterator cellIter = cell.findPositionByLength(0);
        openIterators.add(cellIter);

        // top inset not yet consumed by laid out content
        int pendingTopOffset = topOffset;

        // lay out the cell content
        while (cellIter.hasNext())
        {
            openIterators.set(iteratorIndex, cellIter);
            LayoutElement elm = cellIter.peek();

            if (elm instanceof TableGrid2)
            {
                int tableStart = cellStart + cellIter.getTextOffset();
                if (isAttached(tableStart, elm.length()))
                {
                    int width = elm.width();
                    int height = elm.height();
                    // add any removed height
                    height += ((TableGrid2)elm).getRemovedHeight();
                    ((TableGrid2)elm).clearRemovedHeight();

                    // a nested table at the start or at the end of the cell
                    // receives the cell's top or bottom stretch
                    int elmStart = cellIter.getTextOffset() + cellStart;
                    int cellInsetTop = (elmStart == cellStart) ? topStretch + pendingTopOffset : 0;
                    int cellInsetBottom = (elmStart + elm.length() == cellStart + cell.length()) ? bottomStretch : 0;

                    layoutRowCells((TableGrid2)elm, tableStart, tableDepth + 1,
                                   availableWidth, horizontalOffset, verticalOffset + bottomOffset, cellInsetTop,
                                   cellInsetBottom);

                    // The height delta is taken against the height before removed height was
                    // cleared. A table of 500 with 40 removed that ends at 520 reports −20.
                    cellIter.adjustHeight(elm.width() - width, elm.height() - height);
                }

                cellIter.next();

                // A nested table consumes the top insets even when it was detached and skipped.
                pendingTopOffset = 0;
                topStretch = 0;
            }
            else
            {
                assert elm instanceof LayoutBox;

                int paraStart = cellStart + cellIter.getTextOffset();
                int paraLength = document.getParagraphLength(paraStart, ElementPropertiesType.paragraphProperties);

                if (isAttached(paraStart, paraLength))
                {
                    // last element of the cell?
                    int cellInsetBottom = 0;
                    // True when the paragraph ends exactly at the cell end, which makes it the
                    // element that gets the bottom inset.
                    boolean bottomPlacementMark = (paraStart + paraLength == cell.length() + cellStart);

                    if (bottomPlacementMark)
                    {
                        cellInsetBottom = bottomOffset + bottomStretch;
                    }

                    // Height limits of Integer.MAX_VALUE let cell content take whatever height it
                    // needs.
                    paragraphLayouter.layoutWithBoxes(workingTree, paraStart, 0, 
                                                      Integer.MAX_VALUE, availableWidth, units, openIterators, 
                                                      Integer.MAX_VALUE, false, sectionProperties, false, 
                                                      pendingTopOffset + topStretch, bottomVerticalOffset, 
                                                      cellInsetBottom, 0, bottomPlacementMark);
                    needsRelayout |= paragraphLayouter.layoutChanged;

                    // once content is placed, the top insets are consumed
                    if (paragraphLayouter.layoutEnd > paraStart)
                    {
                        pendingTopOffset = 0;
                        topStretch = 0;
                    }
                }

                cellIter.next();

                // A paragraph can span several layout elements; the extra ones are skipped. For
                // example, a paragraph of length 30 whose first element has length 10 skips
                // elements of lengths 12 and 8.
                int advanceLength = paraLength - elm.length();
                while (advanceLength > 0)
                {
                    advanceLength -= cellIter.next().length();
                }
            }
        }

        // remove this iterator from the list of active ones
        openIterators.remove(openIterators.size() - 1);
    }

    /**
     * Lays out every row of a nested table. The top stretch goes only to row 0, the bottom stretch
     * only to the last row, and cells with a wrapper are laid out only at their starting position.
     * Row heights are computed here but not added to usedHeight.
     */
    private void layoutRowCells(TableGrid2 table, int rowStart, int tableDepth, int width, int horizontalOffset, 
            int verticalOffset, int topStretch, int bottomStretch)
    {
        CellIterator rowIter = (CellIterator) table.iteratorAtOffset(0);
        openIterators.add(rowIter);

        // collect column placements
        int[] leftEdges = new int[table.getRowsCount()];
        int[] rightEdges = new int[table.getRowsCount()];
        float[] topEdges = new float[table.getRowsCount() + 1];

        // layout columns for multiple rows
        int columnWidth = units.pixelsToTenths(width);
        // The table width is resolved through the shared cellResolver with the same key that
        // layoutRowAt reads from table properties.
        WidthProperty tableWidths = (WidthProperty) cellResolver.resolveProperty(1000);
        layoutTableColumns(table, tableDepth, rowStart, columnWidth, null, tableWidths);

        // measure cell layout boxes
        CellIterator measureIter = (CellIterator) table.iteratorAtOffset(0);
        while (measureIter.hasNext())
        {
            measureCell(table, measureIter, rowStart, tableDepth, 0, leftEdges, rightEdges, topEdges);
        }

        int rowCounter = table.getRowsCount();
        int rowTableIndex = 0;
        int cellStartOffset = 0;
        int cellStart;
        int rowIndex;
        int nextRowIndex;
        int cellWidth;

        // layout cells from one row
        while (rowIter.hasNext())
        {
            PageLayout cell = (PageLayout)rowIter.peek();
            rowIndex = table.getRowIndex(rowIter);
            cellStart = rowStart + rowIter.getTextOffset();

            // wrapped cells are laid out only at their first position
            if ((!cell.hasWrapper() || cell.getWrapperStart() == cellStartOffset)
                    && isAttached(cellStart, cell.length()))
            {
                cellWidth = table.cellIndexCache[rowIter.nextIndex()];
                layoutCell(table, cell, rowIter, cellStart, tableDepth, cellWidth, leftEdges[rowIndex],
                           rightEdges[rowIndex], topEdges[rowIndex], topEdges[rowIndex + 1], 
                           horizontalOffset, verticalOffset, (rowIndex == 0) ? topStretch : 0, 
                           (rowIndex == rowCounter - 1) ? bottomStretch : 0);

                rowIter.adjustHeight(-1, 0);
            }

            // Counts cells visited; it is compared with the wrapper start to find a wrapped cell's
            // first position.
            cellStartOffset++;

            // next cell
            rowIter.nextCell();
            nextRowIndex = (rowIter.hasNext()) ? table.getRowIndex(rowIter) : -1;
            // a new row?
            if (nextRowIndex != rowTableIndex)
            {
                // computeRowHeight runs whenever the row index changes. The −1 index after the
                // last cell flushes the final row.
                table.computeRowHeight(rowTableIndex);
                rowTableIndex = nextRowIndex;
            }
	}

        // remove from the open iterators list
        openIterators.remove(openIterators.size() - 1);
    }

    /**
     * Reads workingTree, so it is only usable while wrapAt has a tree set for row layout.
     */
    private boolean isAttached(int cellStart, int length)
    {
        return !workingTree.isDetached(cellStart, length);
    }

    public PageCanvas getUnits()
    {
        return units;
    }

    /**
     * A new layout is starting, so any running wrapAt loop exits after its current block; wrapAt
     * clears the flag when it next starts.
     */
    @Override
    public void onLayoutStart()
    {
        stopRequested = true;
    }

    public void setFieldDisplay(boolean displayFields, int indexInFieldCache)
    {
        paragraphLayouter.setFieldDisplay(displayFields, indexInFieldCache);
    }

    /**
     * Always false, so this layout is never treated as up to date.
     */
    @Override
    public boolean isLayoutValid()
    {
        return false;
    }

    public void setParagraphFlags(boolean hyphenation, boolean justify)
    {
        if (paragraphLayouter != null)
        {
            paragraphLayouter.setParagraphFlags(hyphenation, justify);
        }
    }
    
    /**
     * Example: if pixelsToTenths gives 4000, the cap is (4000 * 3) >> 2 = 3000; multiplication
     * binds before the shift.
     */
    @Override
    protected int adjustWidth(int wrapWidth)
    {
        // limit the wrap width to three quarters of the start offset
        return Math.min(wrapWidth, (units.pixelsToTenths(startOffset) * 3 >> 2));
    }
    
    /**
     * Always true, so a relayout is forced every time.
     */
    @Override
    protected boolean isForceRelayout()
    {
       return true;
    }    
}
