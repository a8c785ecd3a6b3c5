/*
 * Measures table cells and distributes table widths into columns for a document box layout,
 * leaving page-specific layout to subclasses through the abstract hooks. After attach links a
 * DocumentBoxTree host, layoutTableColumns resolves table, row and cell properties through the
 * shared TablePropertyResolver and writes per-cell widths into the grid's cellIndexCache, and
 * measureCell and measureCellHeight read the same resolver to fill width arrays and set cell
 * borders, paddings and margins. In shared-column mode the cell edges of all rows become one
 * column list; computeSpans, scaleWidths and applySpans map cells onto it, and a recursive
 * measureTable walk over the element tree raises columns to fit nested content. The resolver, the
 * borders scratch rect and holderCache are shared by all these calls, so each step re-resolves its
 * offset before reading properties.
 */
package com.fenlerel.office.word.view.BoxMaster;

import android.util.Pair;

import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.DocumentModelCore;
import com.fenlerel.office.word.documentModel.implementation.TablePropertiesHolder;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.CellProperties;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.TablePropertyResolver;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.documentModel.properties.elementsTree.ElementsTreeIterator;
import com.fenlerel.office.word.view.Base.BlockLayout;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.render.PageCanvas;
import com.fenlerel.office.word.view.layout.LayoutElement;
import com.fenlerel.office.word.view.layout.LayoutIterator;
import com.fenlerel.office.word.view.layout.PageLayout;
import com.fenlerel.office.word.view.layout.TableGrid2;
import com.fenlerel.util.CharUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public abstract class BoxLayout
{
    /**
     * The documents stay null until attach runs, so no measuring method may be called before then.
     */
    public BoxLayout()
    {
        _document = null;
        _wordDocument = null;
        cellResolver = new TablePropertyResolver();
        borders = new BoxRect();
        tableProps = new SectionPropertiesCache();
        holderCache = new HashMap<Pair<Integer, Integer>, Pair<Integer, TablePropertiesHolder>>();
    }

    public abstract void onLayoutStart();

    public abstract boolean isLayoutValid();

    /**
     * Subclass hook that builds one block layout at the given origin and width; this class never
     * calls it itself.
     */
    public abstract BlockLayout createLayout(int pageOffset, int sectionIndex,
                                             int x, int y, int textAreaWidth,
                                             boolean absolutePositioning,
                                             boolean textDirectionRTL);

    /**
     * Keeps both a weak reference and a strong host field, then copies the host's two document
     * models into fields used by the table code.
     */
    public void attach(DocumentBoxTree box)
    {
        hostRef = new WeakReference<DocumentBoxTree>(box);
        host = hostRef.get();
        _document = getTextDocument();
        _wordDocument = getWordDocument();
    }

    /**
     * Reads the host's document through the weak reference on every call instead of the cached
     * _document field.
     */
    protected final DocumentModelCore getTextDocument()
    {
        DocumentBoxTree dt = hostRef.get();
        return dt._document;
    }

    protected final DocumentModel getWordDocument()
    {
        DocumentBoxTree dt = hostRef.get();
        return dt._wordDocument;
    }

    /**
     * Returns the index of the paragraph-properties element that covers textOffset in the text
     * document.
     */
    protected final int getParagraphProperty(int textOffset)
    {
        return getTextDocument().getElementIndex(textOffset,
                                   ElementPropertiesType.paragraphProperties);

    }

    /**
     * Sets a one-shot flag; the next adjustOffset call consumes it and clears it.
     */
    protected void invalidate()
    {
        layoutPending = true;
    }

    /**
     * Returns startLayoutAt unchanged unless an invalidate is pending, in which case it may move
     * the start back by one character to the box boundary. Example: startLayoutAt 50, iterator
     * offset 40, nestLevel 1 gives bbLimit 41; with currentTextOffset 30, characters 41 to 49 are
     * scanned, and if none is a stop char and character 40 is not one of the three listed marks,
     * 40 is returned.
     */
    protected int adjustOffset(int startLayoutAt,
                               int currentTextOffset,
                               LayoutElement pl,
                               int nestLevel)
    {
        int offsetToUse = startLayoutAt;
        if (layoutPending)
        {
            // The flag is cleared before any check, so a missing host or iterator still consumes
            // the pending request.
            layoutPending = false;
            DocumentBoxTree dt = hostRef.get();
            if (dt != null)
            {
                LayoutIterator iter =
                    pl.iteratorAtOffset(startLayoutAt);
                if ((iter != null) && iter.hasNext())
                {
                    iter.peek();
                    // The boundary is the text offset of the layout element at the start plus the
                    // nest level.
                    int bbLimit = iter.getTextOffset() + nestLevel;
                    if (currentTextOffset < bbLimit)
                    {
                        // check if we have text or stop char
                        DocumentModelCore textDoc = getTextDocument();
                        // Reads the span from the boundary up to the requested start, length
                        // startLayoutAt minus bbLimit.
                        CharSequence text = textDoc.getText(bbLimit, offsetToUse -
                                                                bbLimit);
                        int textLen = text.length();
                        boolean pos_found = false;
                        for (int i = 0; i < textLen; i++)
                        {
                            if (CharUtils.isStopChar(text.charAt(i)))
                            {
                                pos_found = true;
                                break;
                            }
                        }
                        // Only when that span holds no stop char is the character just before the
                        // boundary examined; the three listed characters keep the original start.
                        if (!pos_found)
                        {
                            char prevChar = textDoc.getText(bbLimit - 1, 1).charAt(0);
                            if (prevChar != '\ue000' && prevChar != '\ue001'
                                && prevChar != '\ue002')
                            {
                                offsetToUse = bbLimit - 1;
                            }
                        }
                    }
                }
            }
        }
        return offsetToUse;
    }

    /**
     * Hook for subclasses; returning true makes layoutTableColumns recompute even when the width
     * is unchanged.
     */
    protected boolean isForceRelayout()
    {
        return false;
    }

    /**
     * Advances iter to the next cell and merges its resolved minimum width, width and border
     * widths into the scratch arrays by taking the larger value. The slot comes from the grid
     * index of iter minus subtableStartCol; colBorderWidthsTmp gets both that slot and the next
     * one, so it needs one more entry than there are columns.
     */
    public void measureCell(TableGrid2 grid,
                            TableGrid2.CellIterator iter,
                            int tableStartOffset, int nestLevel,
                            int subtableStartCol,
                            int[] cellMinWidthsTmp,
                            int[] cellWidthsTmp, float[] colBorderWidthsTmp)
    {
        int cellIndex = grid.getRowIndex(iter);
        int cellWidthCol = cellIndex - subtableStartCol;
        PageLayout cellLayout = (PageLayout)iter.nextCell();
        // iter's offset is relative to the table, so tableStartOffset is added to get a document
        // offset.
        int cellTextOffset =
            tableStartOffset + iter.getTextOffset();
        cellResolver.updateTableState(_wordDocument, _document, cellTextOffset,
                                      nestLevel, grid, cellLayout);
        // Stores the resolved table flags on the cell layout through setPageNumber; neighbours
        // compare getTableFlags against -1 below.
        cellLayout.setPageNumber(cellResolver.getTableFlags());
        int pos1 = grid.getCellIndex(cellLayout);
        // A neighbour found here is resolved only while its flags are still -1, so a neighbour
        // that already has flags keeps them.
        int neighbor = grid.findVerticalNeighbor(pos1, false);
        if (neighbor != -1)
        {
            TableGrid2.CellIterator iterNbor = grid.positionAt(neighbor);
            int nborTableStartOffset =
                iterNbor.getTextOffset();
            PageLayout nbcl = (PageLayout) iterNbor.peek();
            if (nbcl.getTableFlags() == -1)
            {
                // cellTextOffset minus iter's offset equals tableStartOffset, so this turns the
                // neighbour's relative offset into a document offset.
                cellResolver.updateForLevel(_wordDocument, _document,
                                            nborTableStartOffset +
                                            (cellTextOffset -
                                             iter.getTextOffset()),
                                            nestLevel);
                nbcl.setPageNumber(cellResolver.getTableFlags());
            }
        }
        // The cell to the right, at pos1 + 1, is handled the same way unless this cell ends its
        // row.
        if (!grid.isEndOfRowAt(
                grid.getRowIndexOf(cellLayout), grid.getPositionOf(cellLayout)))
        {
            TableGrid2.CellIterator iterNbor =
                grid.positionAt(pos1 + 1);
            int nborTableStartOffset =
                iterNbor.getTextOffset();
            PageLayout nbcl = (PageLayout) iterNbor.peek();
            if (nbcl.getTableFlags() == -1)
            {
                cellResolver.updateForLevel(_wordDocument, _document,
                                            nborTableStartOffset +
                                            (cellTextOffset -
                                             iter.getTextOffset()),
                                            nestLevel);
                nbcl.setPageNumber(cellResolver.getTableFlags());
            }
        }
        // The neighbour lookups replaced the resolver state, so the cell itself is resolved again
        // before its own properties are read.
        cellResolver.updateTableState(_wordDocument, _document,
                                      cellTextOffset,
                                      nestLevel, grid, cellLayout);

        // Properties 504 and 505 both feed running maxima, so the widest value seen across rows
        // wins for the slot.
        cellMinWidthsTmp[cellWidthCol] =
            Math.max(cellMinWidthsTmp[cellWidthCol],
                     (TablePropertyResolver.getWidthValue(
                         (WidthProperty)cellResolver.getCellProperty(504))));
        cellWidthsTmp[cellWidthCol] =
            Math.max(cellWidthsTmp[cellWidthCol],
                     (TablePropertyResolver.getWidthValue(
                         (WidthProperty)cellResolver.getCellProperty(505))));
        BorderProperty topBorder =
            cellResolver.getBorder(508);

        // The width of border 508 goes to slot cellWidthCol and that of 509 to the following slot,
        // both scaled to pixels.
        colBorderWidthsTmp[cellWidthCol] =
            Math.max(colBorderWidthsTmp[cellWidthCol],
                     units.scaleDistance(
                         TablePropertyResolver.getBorderWidth(topBorder)));

        BorderProperty bottomBorder =
            cellResolver.getBorder(509);
        colBorderWidthsTmp[cellWidthCol + 1] =
            Math.max(colBorderWidthsTmp[cellWidthCol + 1],
                     units.scaleDistance(
                         TablePropertyResolver.getBorderWidth(bottomBorder)));

    }

    /**
     * Resolves the cell, stores its four borders on cdl, sets paddings from spacing and border
     * widths, and sets margins; the returned height is only this vertical overhead, margins plus
     * top and bottom parts, with no content height added.
     */
    public int measureCellHeight(TableGrid2 grid, PageLayout cdl,
                                 TableGrid2.CellIterator iter, 
                                 int cellTextOffset, int nestLevel,
                                 int extraMarginTop, int extraMarginBottom,
                                 float colBorderTop, float colBorderBottom)
    {
        cellResolver.updateTableState(_wordDocument, _document,
                                      cellTextOffset, nestLevel,
                                      grid, cdl);

        // compute padding
        float cellSpacingPixels = units.tenthsToPixels(cellResolver.getCellSpacing());
        boolean firstInCol = grid.isFirstPosition(iter);
        boolean lastInCol = grid.isLastPosition(iter);
        boolean rowStart = grid.isAtRowStart(iter);
        int rowIndex = grid.getRowIndex(iter);
        boolean rowEnd = grid.isEndOfRowAt(rowIndex, iter);
        // The resolver's default border colour is stored on the cell layout through
        // setSectionIndex.
        cdl.setSectionIndex(cellResolver.getDefaultBorderColor());
        cdl.setLeftBorder(cellResolver.getBorder(510));
        cdl.setRightBorder(cellResolver.getBorder(511));
        cdl.setTopBorder(cellResolver.getBorder(508));
        cdl.setBottomBorder(cellResolver.getBorder(509));

        float colBorderLeft =
            units.scaleDistance(TablePropertyResolver.getBorderWidth(cdl.getLeftBorder()));
        float colBorderRight =
            units.scaleDistance(TablePropertyResolver.getBorderWidth(cdl.getRightBorder()));
        float cellBorderTop =
            units.scaleDistance(TablePropertyResolver.getBorderWidth(cdl.getTopBorder()));
        float cellBorderBottom =
            units.scaleDistance(TablePropertyResolver.getBorderWidth(cdl.getBottomBorder()));

        // Top and bottom padding from properties 1007 and 1008 apply only when cell spacing is
        // positive.
        float cellTopPadding = 0;
        float cellBottomPadding = 0;
        // With spacing, outer edges get the full spacing and inner edges half of it, because two
        // adjacent cells each contribute one half of the gap between them.
        if (cellSpacingPixels > 0)
        {
            cellTopPadding = units.scaleDistance(
                TablePropertyResolver.getBorderWidth(
                    (BorderProperty)cellResolver.getProperty(1007)));
            cellBottomPadding = units.scaleDistance(
                TablePropertyResolver.getBorderWidth(
                    (BorderProperty)cellResolver.getProperty(1008)));
            // Only the first cell of a row adds the table-edge spacing from property 1009 on its
            // left; the last cell adds 1010 on its right.
            if (rowStart)
            {
                // Fetching Spacing on the Left and CellSpacings
                BorderProperty leftSpacing =
                    (BorderProperty)cellResolver.getProperty(1009);

                cdl.setPaddingLeft(units.scaleDistance(
                                       TablePropertyResolver.getBorderWidth(leftSpacing)) +
                                   cellSpacingPixels +
                                   colBorderLeft);
            }
            else
            {
                // Vertical paddings use the larger of the cell's own border and the border passed
                // in for its column.
                cdl.setPaddingLeft(cellSpacingPixels / 2 + colBorderLeft);
            }
            if (rowEnd)
            {
                // Fetching Spacing on the Right and CellSpacings
                BorderProperty rightSpacing =
                    (BorderProperty)cellResolver.getProperty(1010);
                cdl.setPaddingRight(units.scaleDistance(
                                        TablePropertyResolver.getBorderWidth(rightSpacing)) +
                                    cellSpacingPixels +
                                    colBorderRight);
            }
            else
            {
                cdl.setPaddingRight(cellSpacingPixels / 2 + colBorderRight);
            }

            if (firstInCol)
            {
                cdl.setPaddingTop(cellTopPadding + cellSpacingPixels +
                                  Math.max(cellBorderTop, colBorderTop));
            }
            else
            {
                cdl.setPaddingTop(cellSpacingPixels / 2 +
                                  Math.max(cellBorderTop, colBorderTop));
            }
            if (lastInCol)
            {
                cdl.setPaddingBottom(cellBottomPadding + cellSpacingPixels +
                                     Math.max(cellBorderBottom, 
                                         colBorderBottom));
            }
            else
            {
                cdl.setPaddingBottom(cellSpacingPixels / 2 +
                                     Math.max(cellBorderBottom, 
                                         colBorderBottom));
            }
        }
        else
        {
            // Without spacing, adjacent cells share one border line, so inner edges take half the
            // border width; a 2 px inner left border gives padding 1.
            if (rowStart)
            {
                cdl.setPaddingLeft(colBorderLeft);
            }
            else
            {
                cdl.setPaddingLeft(colBorderLeft / 2);
            }
            if (rowEnd)
            {
                cdl.setPaddingRight(colBorderRight);
            }
            else
            {
                cdl.setPaddingRight(colBorderRight / 2);
            }
            if (firstInCol)
            {
                cdl.setPaddingTop(Math.max(cellBorderTop, colBorderTop));
            }
            else
            {
                cdl.setPaddingTop(Math.max(cellBorderTop, colBorderTop) / 2);
            }
            if (lastInCol)
            {
                cdl.setPaddingBottom(Math.max(cellBorderBottom, 
                    colBorderBottom));
            }
            else
            {
                cdl.setPaddingBottom(Math.max(cellBorderBottom, 
                    colBorderBottom) / 2);
            }
        }
        // compute cell height

        cellResolver.fillCellMargins(borders);

        // fillCellMargins rewrote the shared borders rect; the extra margins act only as lower
        // bounds before conversion from tenths to pixels.
        borders.top = Math.max(borders.top, extraMarginTop);
        borders.bottom = Math.max(borders.bottom, extraMarginBottom);
        cdl.setLeftMargin(units.tenthsToPixels(borders.left));
        cdl.setRightMargin(units.tenthsToPixels(borders.right));
        cdl.setTopMargin(units.tenthsToPixels(borders.top));
        cdl.setBottomMargin(units.tenthsToPixels(borders.bottom));

        // Start from the top and bottom margins in pixels.
        int heightPx = 0;

        heightPx += cdl.getTopMargin() + cdl.getBottomMargin();
        if (cellSpacingPixels > 0)
        {
            // With spacing, the height uses the full spacing rounded up on both sides regardless
            // of position: 2.3 px gives (int)3.299 = 3, while exactly 2.0 gives 2.
            float topPart = (int) (cellTopPadding
                                   + (int) (cellSpacingPixels + .999)
                                   + Math.max(cellBorderTop, colBorderTop)
                                   + heightPx);
            // Adds the bottom padding, rounded spacing and larger bottom border to the top part
            // and truncates to int.
            heightPx = (int) (cellBottomPadding
                              + (int) (cellSpacingPixels + .999)
                              + Math.max(cellBorderBottom, colBorderBottom)
                              + topPart);
        }
        else
        {
            // Without spacing, the already computed paddings are added to the margins.
            heightPx = cdl.getPaddingTop() + heightPx
                       + cdl.getPaddingBottom();
        }
        return heightPx;
    }

    /**
     * Computes per-cell widths into grid.cellIndexCache, first in tenths and finally in pixels,
     * plus row spacing, minimum row heights, indents and table borders on the grid. The grid's
     * last index stores the width of the previous run, so a repeated call with the same width does
     * nothing unless isForceRelayout returns true.
     */
    protected void layoutTableColumns(TableGrid2 grid,
                                      int currentTableNestLevel, 
                                      int tableStartOffset,
                                      int layoutWidthTenths,
                                      WidthProperty tableWidth,
                                      WidthProperty measuredWidth)
    {
        if ((isForceRelayout())
            || (grid.getLastIndex() != layoutWidthTenths))
        {
            grid.setLastIndex(layoutWidthTenths);
            cellResolver.updateForLevel(
                _wordDocument, _document, tableStartOffset,
                currentTableNestLevel);

            IntProperty fixedLayoutProp = (IntProperty)
                cellResolver.getProperty(1018);
            // Property 1018 chooses the mode: 0 builds shared columns from all rows, any other
            // value keeps each cell's own width.
            int stscLayout = fixedLayoutProp.getValue();

            int indentPixels = 0;
            if ((tableWidth != null) &&
                (tableWidth.getType() == 2))
            {

                indentPixels = (int)units.tenthsToPixels(tableWidth.getValue());
                // A nested table's indent is clamped at zero, while a top-level table keeps a
                // negative indent.
                if (currentTableNestLevel > 1)
                {
                    indentPixels = Math.max(0, indentPixels);
                }
            }
            // The indent goes to the grid as its selection end, and properties 1007 to 1010 become
            // the table's borders.
            grid.setSelectionEnd(indentPixels);
            BorderProperty topBorder =
                (BorderProperty)cellResolver.getProperty(1007);
            grid.setBorderTop(topBorder);
            BorderProperty bottomBorder =
                (BorderProperty)cellResolver.getProperty(1008);
            grid.setBorderBottom(bottomBorder);
            BorderProperty startBorder =
                (BorderProperty)cellResolver.getProperty(1009);
            grid.setBorderLeft(startBorder);
            BorderProperty endBorder =
                (BorderProperty)cellResolver.getProperty(1010);

            grid.setBorderRight(endBorder);

            int availWidthTenths = 0;

            // The indent is taken out of the available width; for indent 200 px this subtracts its
            // value in tenths.
            availWidthTenths = layoutWidthTenths
                               - units.pixelsToTenths(indentPixels);

            // A top-level table gets back the widest first-cell value of property 506 over all
            // rows plus the table's left border width from 1006, and the grid's selection start is
            // set to that widest value in pixels.
            if (currentTableNestLevel == 1)
            {
                cellResolver.updateForLevel(_wordDocument,
                                            _document,
                                            tableStartOffset,
                                            currentTableNestLevel);
                int tableLeftBorderW =
                    TablePropertyResolver.getWidthValue((WidthProperty)
                                                            cellResolver.
                    getProperty(1006));

                int maxLeftIndent = 0;
                // Each row's first cell is resolved at its own document offset, since the value
                // can differ per row.
                for (int row = 0; row < grid.rowCells.length; row++)
                {
                    int leftTextOffset =
                        grid.getCellTextOffset(grid.rowCells[row][0])
                        + tableStartOffset;
                    cellResolver.updateForLevel(_wordDocument, _document,
                        leftTextOffset, currentTableNestLevel);
                    cellResolver.getCellProperty(506);
                    int cellPrefLeftIndentW =
                        TablePropertyResolver.getWidthValue(
                            (WidthProperty)
                            cellResolver.getCellProperty(506));
                    maxLeftIndent =
                        Math.max(cellPrefLeftIndentW, maxLeftIndent);
                }
                grid.setSelectionStart((int)units.tenthsToPixels(maxLeftIndent));
                // Example: available 9000 with max indent 150 and border 10 becomes 9160 tenths.
                availWidthTenths = availWidthTenths + maxLeftIndent + tableLeftBorderW;
            }

            // A measured width of type 2 replaces the available width entirely, discarding the
            // indent adjustments above.
            if ((measuredWidth != null) &&
                (measuredWidth.getType() == 2))
            {
                availWidthTenths = measuredWidth.getValue();
            }

            int avrgColWidthTenth = 0;
            // layout value 0: the cell boundaries of all rows are collected as shared columns
            List<Integer> colWidths = null;
            if (stscLayout == 0)
            {
                colWidths = new ArrayList<Integer>();
            }
			// startI is a flat cell index across all rows, matching cellIndexCache and the loops
			// in computeSpans and applySpans.
			int startI = 0;
			for (int row = 0; row < grid.rowCells.length; row++) {
				int lengthPrecedingTheRow = 0;
				for (int col = 0; col < grid.rowCells[row].length; col++, startI++) {
					int leftTextOffsetLocal = grid
							.getCellTextOffset(grid.rowCells[row][col]);
					int leftTextOffset = leftTextOffsetLocal + tableStartOffset;
					cellResolver.updateForLevel(_wordDocument, _document,
							leftTextOffset, currentTableNestLevel);
					// Row spacing is rounded up to whole pixels; since it is written for every
					// cell, the last cell resolved in a row decides it.
					grid.setRowSpan(row,
							(int) (units.tenthsToPixels(cellResolver
									.getCellSpacing()) + .999));
					WidthProperty cellWidth = (WidthProperty) cellResolver
							.getCellProperty(503);

					// Type 0 gives zero width, 2 an absolute width in tenths, and 3 an equal share
					// of the available width among the row's cells.
					switch (cellWidth.getType()) {
					case 0:
						grid.cellIndexCache[startI] = 0;
						break;
					case 1:
						// percentage given in fiftieths of a percent
						avrgColWidthTenth = cellWidth.getValue()
								* availWidthTenths / 5000;
						grid.cellIndexCache[startI] = avrgColWidthTenth;
						break;
					case 2:
						grid.cellIndexCache[startI] = cellWidth.getValue();
						break;
					case 3:
						// Example: available 9000 over three cells gives 3000 each, with integer
						// division dropping any remainder.
						avrgColWidthTenth = availWidthTenths / grid.rowCells[row].length;
						grid.cellIndexCache[startI] = avrgColWidthTenth;
						break;
					default:
						assert false;
						break;
					}
					// The overridable adjustWidth hook runs before the width joins the running
					// right edge of the row.
					grid.cellIndexCache[startI] = adjustWidth(grid.cellIndexCache[startI]);
					lengthPrecedingTheRow += grid.cellIndexCache[startI];
					// lengthPrecedingTheRow is the cell's right edge within its row; each distinct
					// edge is added once to the shared list.
					if (stscLayout == 0) {
						if (!colWidths.contains(lengthPrecedingTheRow)) {
							colWidths.add(lengthPrecedingTheRow);
						}
					}
				}
				// The resolver still holds the row's last cell, so the row property 1102 read here
				// gives that row's minimum height.
				int currentHeight = (int) units
						.tenthsToPixels(((IntProperty) cellResolver
								.getRowProperty(1102))
								.getValue());
				grid.minHeights[row] = currentHeight;
			}

            if (stscLayout == 0)
            {
                // Sorting the edges and taking differences from the end turns them into column
                // widths: edges 3000, 5000, 9000 become 3000, 2000, 4000 with sum 9000.
                Collections.sort(colWidths);
                int sumOfColWidths = 0;      
                for (int tmpCount = colWidths.size() - 1; tmpCount >= 1; tmpCount--)
                {
                    int tmpSize = colWidths.get(tmpCount) -
                                  colWidths.get(tmpCount - 1);
                    colWidths.set(tmpCount, tmpSize);
                    sumOfColWidths += tmpSize;
                }
                // The first entry is already the width from zero to the first edge, so it is added
                // unchanged.
                if (!colWidths.isEmpty())
                {
                    sumOfColWidths += colWidths.get(0);
                }
                // Spans must be computed before scaling, because computeSpans needs each cell's
                // width to equal an exact sum of consecutive columns.
                int[][] spans = computeSpans(grid, colWidths);
                // Columns shrink proportionally only when their total exceeds the available width;
                // narrower tables keep their widths.
                scaleWidths(availWidthTenths, sumOfColWidths, colWidths, null);
                // Writes the scaled widths, still in tenths, back per cell so they can be compared
                // with the content minimums below.
                applySpans(spans, grid, colWidths, false);
                ArrayList<Integer> scaledCols = new ArrayList<Integer>();
                int[] tmpArray = new int[colWidths.size()];
                for (int i = 0; i < tmpArray.length; i++)
                {
                    tmpArray[i] = colWidths.get(i);
                }
                // Second pass over all cells: a cell narrower than its measured content minimum
                // spreads the shortfall evenly over the columns it spans.
                startI = 0;
                for (int row = 0; row < grid.rowCells.length; row++)
                {
                    int lengthPrecedingTheRow = 0;
                    int colsCount = grid.rowCells[row].length;
                    for (int col = 0; col < colsCount; col++, startI++)
                    {
                        IntRef maxCellWidth = new IntRef();
                        int skipToTextOffset = grid.getCellTextOffset(grid.rowCells[row][col]);
                        IntRef offsetHolder = new IntRef(skipToTextOffset + tableStartOffset);
                        // offsetHolder starts at the cell's document offset; measureTable results
                        // are cached by offset and nest level.
                        measureTable(_document.getTableIterator(offsetHolder._value), maxCellWidth, currentTableNestLevel, offsetHolder);
                        // Example: a cell of 1000 tenths needing 1600 over two columns adds 300 to
                        // each, kept only when larger than what tmpArray already holds.
                        if (grid.cellIndexCache[startI] < maxCellWidth._value)
                        {
                            int extraLength = (maxCellWidth._value - grid.cellIndexCache[startI]);
                            int span = spans[row][col];
                            // Here lengthPrecedingTheRow counts columns, not width, so it indexes
                            // the first column the cell covers.
                            for (int cs = 0; cs < span; cs++)
                            {                                                
                                tmpArray[lengthPrecedingTheRow + cs] = Math.max(tmpArray[lengthPrecedingTheRow + cs], colWidths.get(
                                        lengthPrecedingTheRow + cs)+ extraLength/span);
                                scaledCols.add(lengthPrecedingTheRow + cs);
                            }
                        }
                        // Moves to the cell's next column by the span count.
                        lengthPrecedingTheRow += spans[row][col]; 
                    }
                }  
                for (int i = 0; i < tmpArray.length; i++)
                {
                    colWidths.set(i, tmpArray[i]);
                }
                // totalW sums every column, while sumOfColWidths sums only the grown columns, each
                // counted once even if listed twice.
                int totalW = 0;
                sumOfColWidths = 0;
                for (int tmpCount = 0; tmpCount < colWidths.size(); tmpCount++)
                {
                    int tmpSize = colWidths.get(tmpCount);
                    totalW += tmpSize;
                    if (scaledCols.contains(tmpCount))
                    {
                        sumOfColWidths += colWidths.get(tmpCount);
                    }

                }
				// The remaining space goes to the columns that did not grow; scaleWidths shrinks
				// them only if they overflow it. Example: available 9000, grown 5000, others 6000
				// scales the others by 4000/6000.
				if (availWidthTenths > sumOfColWidths) {
					scaleWidths(availWidthTenths - sumOfColWidths, totalW
							- sumOfColWidths, colWidths, scaledCols);
				}                
                // Final widths in pixels, with each column rounded up separately before summing,
                // so cells spanning the same columns share edges across rows.
                applySpans(spans, grid, colWidths, true);
            }
            else
            {
                // Outside the shared mode each cell's own width in tenths becomes pixels, rounded
                // up.
                for (int i = 0; i < grid.cellIndexCache.length; i++)
                {
                    grid.cellIndexCache[i] = (int) (units.tenthsToPixels(grid.cellIndexCache[i]) + .999);
                }
            }
        }
	}

	/**
	 * For each cell, in flat order over cellIndexCache, counts how many consecutive columns from
	 * the row's current position add up exactly to the cell's width. The loop stops only on an
	 * exact match, so colWidths must be the unscaled differences of these same widths; a
	 * zero-width cell gets span 0.
	 */
	public int[][] computeSpans(TableGrid2 grid, List<Integer> colWidths)
	{
		int startPoint = 0;
		int[][] spans = new int[grid.rowCount][];
		for (int row = 0; row < grid.rowCount; row++)
        {
            spans[row] = new int[grid.rowCells[row].length];
			int currentLength = 0;
            for (int col = 0, i = 0; col < spans[row].length; col++, startPoint++)
            {
                int cellWidth = grid.cellIndexCache[startPoint];
                int colWidthLength = 0;
                int index = 0;
                while (colWidthLength != cellWidth)
                {
                    int currentColLength = colWidths.get(currentLength + i);
                    colWidthLength += currentColLength;
                    i++;
                    index++;
                }
				// currentLength advances by the span so the next cell in the row starts after the
				// columns just taken.
				int colsCount = index;
				spans[row][col] = colsCount;
				currentLength += colsCount;
				i = 0;
            }
        }
		return spans;
	}

    /**
     * Sets each cell's width in cellIndexCache to the sum of the columns it spans, walking cells
     * in the same flat order as computeSpans.
     */
    public void applySpans(int[][] spans, TableGrid2 grid, List<Integer> colWidths,
                           boolean applyUnits)
    {
        int startPoint = 0;
		for (int row = 0; row < spans.length; row++)
        {
			int currentLength = 0;
            for (int col = 0; col < spans[row].length; col++, startPoint++)
            {
                int cellLength = 0;
                for (int leng = 0; leng < spans[row][col]; leng++)
                {
                    // With applyUnits, each column is rounded up to whole pixels before summing,
                    // so a two-column cell equals the two columns' pixel widths added.
                    if (applyUnits)
                    {
                        cellLength +=
                            (int)(units.tenthsToPixels(colWidths.get(
                                currentLength +
                                leng)) + .999);
                    }
                    else
                    {
                        cellLength += colWidths.get(currentLength + leng);
                    }
                }
				currentLength += spans[row][col];
                grid.cellIndexCache[startPoint] = cellLength;
            }
        }
    }

	/**
	 * Scales columns by newLength/oldLength only when that shrinks them; widths are truncated, so
	 * the total can end a few tenths under newLength. Example: 8000 over 10000 turns a column of
	 * 2500 into 2000. Indexes listed in scaledCols keep their value.
	 */
	public void scaleWidths(int newLength, int oldLength, List<Integer> colWidths,
                            ArrayList<Integer> scaledCols)
    {
        if (newLength < oldLength)
        {
            float scale = (float)newLength /
                          (float)oldLength;
            for (int i = 0; i < colWidths.size(); i++)
            {
                if (scaledCols == null || !scaledCols.contains(i))
                {
                    int value = (int)(colWidths.get(i) * scale);
                    colWidths.set(i, value);
                }
            }
        }
    }

    /**
     * Returns a cell's minimum width in tenths through maxCellWidth, at least 20, and the last
     * holder reached. It walks the element tree until it reaches a cell at this nest level, adding
     * the widest row of any nested table met before it, and advances tableStartOffset as it goes.
     * Results are cached by starting offset and nest level; a cache hit neither moves the iterator
     * nor changes tableStartOffset.
     */
    private TablePropertiesHolder measureTable(
        ElementsTreeIterator<TablePropertiesHolder> iter, IntRef maxCellWidth,
        int currentTableNestLevel, IntRef tableStartOffset)
    {
		int cellWidth = 0;
		// The key uses the offset at entry, before the walk below changes it.
		int key = tableStartOffset._value;
		Pair<Integer, Integer> keyToFind = new Pair<Integer, Integer>(key, currentTableNestLevel);
		Pair<Integer, TablePropertiesHolder> cachEntry = holderCache.get(keyToFind);
		TablePropertiesHolder lastTph = null;
		if (cachEntry == null)
		{
			// extract the maximum width of nested rows and the width of the cell
			int maxRowWidth = 0;
			while (iter.hasNext())
			{
				// tableStartOffset is shared with the caller, so it ends at the position of the
				// last holder read.
				tableStartOffset._value = iter.nextPosition();

				if (lastTph == null)
				{
					lastTph = iter.next();
					// When the first holder is deeper than this level without table properties,
					// the iterator is stepped back and the earlier holder is used, then the
					// position is moved forward again.
					if (lastTph.getLevel() > currentTableNestLevel && !lastTph.isApplicable(ElementPropertiesType.tableProperties))
					{
						iter.previous();
						lastTph = iter.previous();
						tableStartOffset._value = iter.nextPosition();
						iter.next();
					}
				}
				else
				{
					lastTph = iter.next();
				}

				// A holder with table properties starts a nested table, measured one level deeper
				// through measureTableRows, which in turn calls back into this method for each
				// cell.
				if (lastTph.isApplicable(ElementPropertiesType.tableProperties))
				{
					// measure the nested table one level deeper
                    IntRef maxRowWidthHolder = new IntRef();
                    lastTph = measureTableRows(iter, maxRowWidthHolder,
                                               currentTableNestLevel + 1, tableStartOffset);
					maxRowWidth = Math.max(maxRowWidth, maxRowWidthHolder._value);
				}
				else if (lastTph.hasProperties(ElementPropertiesType.cellProperties)
						 && lastTph.getLevel() == currentTableNestLevel)
				{
					ElementProperties cellProps = lastTph.getProperties(ElementPropertiesType.cellProperties);
					// Unset properties 506 and 507 fall back to the defaults of
					// CellProperties.DEFAULT, and the two values are added.
					WidthProperty cellPreferredWidth = (WidthProperty)cellProps.getPropertyIfSet(506);
					if (cellPreferredWidth == null)
					{
						cellPreferredWidth = (WidthProperty)CellProperties.DEFAULT.getPropertyIfSet(506);
					}
					WidthProperty cellMinWidth = (WidthProperty)cellProps.getPropertyIfSet(507);
					if (cellMinWidth == null)
					{
						cellMinWidth = (WidthProperty)CellProperties.DEFAULT.getPropertyIfSet(507);
					}
					cellWidth = TablePropertyResolver.getWidthValue(cellPreferredWidth) + TablePropertyResolver.getWidthValue(cellMinWidth);

					break;
				}
			}

            // Example: a nested row of 1200 plus a cell width of 300 gives 1500; an empty result
            // still gives 20.
            maxCellWidth._value = Math.max(20, maxRowWidth + cellWidth);
			cachEntry = new Pair<Integer, TablePropertiesHolder>(maxCellWidth._value, lastTph);
			holderCache.put(keyToFind, cachEntry);
		}
		else
		{
            // On a cache hit the stored width and holder are returned as they were.
            maxCellWidth._value = cachEntry.first.intValue();
			lastTph = cachEntry.second;
		}

		return lastTph;
	}

	/**
	 * Measures a nested table row by row and keeps the widest row width; the do-while always
	 * measures at least one row.
	 */
	private TablePropertiesHolder measureTableRows(
           ElementsTreeIterator<TablePropertiesHolder> iter,
           IntRef maxRowWidth, int currentTableNestLevel,
           IntRef tableStartOffset)
    {
        int newRowWidth = 0;
		maxRowWidth._value = 0;

		TablePropertiesHolder lastTph;
		// Stops at a holder with table properties or when the iterator is exhausted.
		do
		{
            IntRef tmpRowWidthHolder = new IntRef();
            lastTph = measureRowCells(
                iter, tmpRowWidthHolder, currentTableNestLevel, tableStartOffset);
            newRowWidth = tmpRowWidthHolder._value;
			maxRowWidth._value = Math.max(newRowWidth, maxRowWidth._value);
		}
		while (iter.hasNext() && !lastTph.hasProperties(ElementPropertiesType.tableProperties));
		
		return lastTph;
	}

	/**
	 * Adds the minimum widths of consecutive cells until a holder with row properties ends the row
	 * or the iterator is exhausted.
	 */
	private TablePropertiesHolder measureRowCells(
		ElementsTreeIterator<TablePropertiesHolder> iter,
        IntRef rowWidth,
		int currentTableNestLevel, IntRef tableStartOffset)
	{
		TablePropertiesHolder lastTph;
		rowWidth._value = 0;
		do
		{
            IntRef maxCellWidthHolder = new IntRef();
            lastTph = measureTable(
                iter, maxCellWidthHolder, currentTableNestLevel, tableStartOffset);
            int maxCellWidth = maxCellWidthHolder._value;
			rowWidth._value += maxCellWidth;
		}
		while (iter.hasNext() && !lastTph.hasProperties(ElementPropertiesType.tableRowProperties));
		
		return lastTph;
	}

    /**
     * Overridable hook applied to each cell width in layoutTableColumns before edges are
     * collected; here it returns the width unchanged.
     */
    protected int adjustWidth(int layoutWidth)
    {
        return layoutWidth;
    }

    public boolean layoutChanged;
    /**
     * A strong host field is kept next to the weak reference, so attach leaves the host reachable
     * through both.
     */
    protected WeakReference<DocumentBoxTree> hostRef;
    protected DocumentBoxTree host;
    protected DocumentModelCore _document;
    protected DocumentModel _wordDocument;
    /**
     * Converts between tenths, pixels and scaled distances; it is not assigned in this class, so
     * it must be set before any measuring method runs.
     */
    protected PageCanvas units;
    /**
     * Set by invalidate and cleared by adjustOffset.
     */
    private boolean layoutPending;
    protected TablePropertyResolver cellResolver;
    /**
     * Scratch rect refilled by fillCellMargins in every measureCellHeight call, so its values are
     * only valid right after that call.
     */
    BoxRect borders;
    protected SectionPropertiesCache tableProps;
    /**
     * Maps a text offset and nest level to the minimum width found by measureTable and the last
     * holder reached; entries persist across calls.
     */
    protected HashMap<Pair<Integer, Integer>, Pair<Integer, TablePropertiesHolder>> holderCache;
}
