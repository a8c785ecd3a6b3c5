package com.fenlerel.office.word.view.BoxMaster;

import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;

import com.fenlerel.office.util.DebugFlags;
import com.fenlerel.office.util.IntRef;
import com.fenlerel.office.word.documentModel.ElementRangeSink;
import com.fenlerel.office.word.documentModel.implementation.TextDocument;
import com.fenlerel.office.word.documentModel.graphics.DrawingLayout;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.ElementProperties;
import com.fenlerel.office.word.documentModel.properties.ElementPropertiesType;
import com.fenlerel.office.word.documentModel.properties.NoteDefinitionProperty;
import com.fenlerel.office.word.documentModel.properties.ParagraphPropertiesReader;
import com.fenlerel.office.word.documentModel.properties.SectionPropertiesCache;
import com.fenlerel.office.word.documentModel.properties.WidthProperty;
import com.fenlerel.office.word.fields.ListNumberFormatter;
import com.fenlerel.office.word.view.Base.BoxRect;
import com.fenlerel.office.word.view.Base.LayoutResult;
import com.fenlerel.office.word.view.layout.LayoutNode;
import com.fenlerel.office.word.view.layout.NodeIterator;
import com.fenlerel.office.word.view.layout.SimpleLayoutNode;
import com.fenlerel.office.word.view.layout.TableCell;
import com.fenlerel.office.word.view.layout.TableLayout;
import com.fenlerel.office.word.view.canvas.RenderContext;
import com.fenlerel.office.word.view.pageView.PositionEntry;
import com.fenlerel.office.word.view.pageView.ColumnUtils;
import com.fenlerel.office.word.view.pageView.PositionedObject;
import com.fenlerel.office.word.view.pageView.PageTileRenderer;
import com.fenlerel.office.word.view.pageView.PageFrame;
import com.fenlerel.office.word.view.pageView.TextEntry;
import com.fenlerel.office.word.view.pageView.ObjectLayout;
import com.fenlerel.office.word.view.pageView.ColumnGrid;
import com.fenlerel.office.word.view.pageView.LayoutModel;
import com.fenlerel.office.word.view.pageView.PageViewListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Distributes the laid out document content over pages and columns.
 */
public class PageLayoutWrapper extends TableLayoutBase implements PageViewListener
{

    /**
     * Total length of the laid out text, set by createBox; used as the end of every range cleared
     * when pages are rebuilt and as the point at which the main loop stops.
     */
    protected int _documentLengthInTree;

    // dimensions and position of the current page and column
    int _pageIdx;
    /**
     * Page margins in tenths, as scratchProperties returns them; setupMargins fills them, and
     * computeWidth, computeHeight and applyPosition convert them to pixels before use. marginTop
     * and marginBottom grow to cover the header or footer frame.
     */
    int marginLeft;
    int marginRight;
    int marginBottom;
    int marginTop;
    /**
     * Y of the first line of the paragraph being laid out, relative to the top of the page
     * content; resetLayoutState sets it to -1, which makes createBox derive it from the column
     * start.
     */
    int startY;
    /**
     * createBox keeps laying out while pagesAdded is below maxPages unless another loop condition
     * holds; maxPages starts at 1 and layoutParagraphRange raises it when a section starts on a
     * later page, while startNewPage and layoutTableRow count pages added.
     */
    int maxPages;
    int pagesAdded;
    /**
     * columnIndex is the column within the section's column definition and indexes
     * scratchProperties' column offsets and widths; it is derived from pageColumnIndex, the index
     * into the ColumnGrid's columns, through ColumnUtils.countHiddenColumns.
     */
    int columnIndex;
    int pageColumnIndex;
    /**
     * Positions given to createBox: layout may stop once it passes endPosition, and startPosition
     * is where the pass begins; insertText compares note positions with it.
     */
    int endPosition;
    int startPosition;

    // layout width of headers and footers, in pixels
    private int headerFooterWidth;

    /**
     * Passed to the paragraph layouter; createBox switches it on once layout passes endPosition,
     * so the rest of the document is laid out again.
     */
    protected boolean fullRefresh;

    /**
     * Floats of the current page held as tiles; computeWidth and computeHeight ask it for the
     * spans free of floats, applyPosition and drawAnchor add to it, and appendPage clears it for
     * each new page.
     */
    protected PageTileRenderer floatingLayer;
    /**
     * Set in createBox when the first pass reaches endPosition without any change; it ends the
     * main loop early.
     */
    volatile boolean stopFlag;

    /**
     * Height already filled in the current column, in pixels, measured below pageTopOffset.
     */
    int currentHeight;
    int pageWidth;
    int pageHeight;
    int columnWidth;
    /**
     * Height the current column may fill: contentHeight minus pageTopOffset in normal layout, or
     * the trial height set by searchColumnBreak while columns are balanced.
     */
    int availableHeight;

    /**
     * Page height minus top and bottom margin in pixels, rounded up; each new page starts with
     * this as its available height.
     */
    int contentHeight;

    /**
     * Bounds of the binary search for a balanced column height, in pixels from the top of the page
     * content (a search starts at pageTopOffset), and the number of steps taken.
     */
    int searchIterations = 0;
    int searchLow = 0;
    int searchHigh = 0;

    /**
     * Last trial height that fitted; searchColumnBreak goes back to it when the search interval
     * gets narrower than 10 pixels.
     */
    int previousHeight = 0;
    /**
     * Set when a trial column height turns out too small, that is, the section ran past its last
     * column; createBox then raises the trial height and restarts the section.
     */
    boolean overflowFlag = false;
    /**
     * True while a section is rerun with a trial column height; while set, running out of columns
     * sets overflowFlag instead of starting a new page.
     */
    boolean retryFlag = false;

    /**
     * The page on which we're currently placing text.
     */
    ColumnGrid currentPage;

    /**
     * Furthest page and column reached by any cell of the last finished table row; at the document
     * end createBox does not truncate pages before this point.
     */
    int firstPageRef = 0;
    int firstColumnRef = 0;

    /**
     * Horizontal offset of the current table cell within the column, in pixels; added to x in
     * computeWidth, computeHeight and applyPosition.
     */
    int indentX = 0;
    /**
     * Y of the current line position within the page content; laying out a paragraph or cell adds
     * the used heights to it.
     */
    int offsetY = 0;
    /**
     * End of the leading occupied span found by the last computeWidth or computeHeight call when
     * at least two spans came back and the first started at 0, otherwise 0; applyPosition shifts
     * the column start right by it.
     */
    int hitOffset = 0;

    /**
     * Height on the current page taken by earlier sections when the current section starts in the
     * middle of a page; column heights are measured below it.
     */
    int pageTopOffset = 0;

    protected boolean tableActive = false;

    protected ArrayList<DrawingLayout> drawings = new ArrayList<DrawingLayout>();

    /**
     * Layout context reused for every header, footer and note sub-document; its settings are
     * written again before each use.
     */
    WebLayoutWrapper layoutContext = new WebLayoutWrapper();

    // 0 = main text, 1 = header, 2 = footer
    private int layoutMode = 0;
    /**
     * Floats met while a header or footer frame is laid out; layoutParagraphRange turns them into
     * PositionedObjects once the frame offset is known and then empties both lists.
     */
    private ArrayList<GraphicPlacement> pendingHeaderComponents = new ArrayList<GraphicPlacement>();
    private ArrayList<GraphicPlacement> pendingFooterComponents = new ArrayList<GraphicPlacement>();

    /**
     * Set by onVisibilityChanged: the current table row has to be laid out again, starting
     * continuationOffset pixels lower.
     */
    boolean rowContinued = false;
    int continuationOffset = 0;

    /**
     * End index of a paragraph with property 223 whose layout was restarted one column earlier;
     * while non-zero the restart is not repeated.
     */
    int keepLinesParagraph = 0;

    /**
     * Emptied for each page that layoutParagraphRange sets up.
     */
    protected ArrayList<BoxRect> objectsOnPage = new ArrayList<BoxRect>();

    protected LayoutModel _pages;
    protected ParagraphLayouter lineLayout;
    private LayoutState rowState = new LayoutState();
    protected SectionPropertiesCache sectionProps = new SectionPropertiesCache();
    protected SectionPropertiesCache noteProps = new SectionPropertiesCache();
    protected ParagraphPropertiesReader paragraphProps = new ParagraphPropertiesReader();
    protected ObjectLayout objectPlacer = new ObjectLayout();

    // iterators of the boxes currently being laid out, outermost first
    List<NodeIterator> boxStack = new ArrayList<NodeIterator>();

    /**
     * Width of the current column in tenths as the section defines it; layoutTableRow passes it to
     * layoutTable.
     */
    int columnWidthRaw;

    /**
     * The paragraph layouter is built with this object and the element properties, and wrapping is
     * switched on.
     */
    public PageLayoutWrapper(LayoutModel theLayout)
    {
        _pages = theLayout;
        lineLayout = new ParagraphLayouter(this, true, elementProperties);
        lineLayout.setWrapping(true);
    }

    /*
     * One step of the binary search for the column height that balances the
     * columns of a section.
     */
    private void searchColumnBreak(int pos, boolean increment)
    {
        // increment means the last trial height was too small: the lower bound moves up to the
        // midpoint and the next trial is the new midpoint, e.g. searchLow 300 and searchHigh 500
        // give availableHeight 400 minus pageTopOffset. Otherwise the trial fitted, so it is kept
        // in previousHeight and the upper bound halves the interval: searchLow 100, searchHigh
        // 900, pageTopOffset 100 give searchHigh 500 and availableHeight 200.
        if (increment)
        {
            overflowFlag = false;
            searchLow = (searchLow + searchHigh) / 2;
            // Once the interval is below 10 pixels the search stops, and the last height known to
            // fit is used.
            if (searchLow < searchHigh && searchHigh - searchLow >= 10)
            {
                availableHeight = (searchLow + searchHigh) / 2 - pageTopOffset;
            }
            else
            {
                // abandon the search and recover the last known good height.
                availableHeight = previousHeight;
            }
        }
        else
        {
            previousHeight = availableHeight;
            searchHigh = (searchHigh + searchLow) / 2;
            availableHeight = (searchHigh + searchLow) / 2 - pageTopOffset;
        }
        assert availableHeight > 0;

        searchIterations++;

        // The cursor goes back to the column holding pos, empty, so the section can be laid out
        // again there.
        pageColumnIndex = currentPage.findColumnIndex(pos);
        columnIndex = ColumnUtils.countHiddenColumns(currentPage, pageColumnIndex, scratchProperties);

        currentHeight = 0;
    }

    /**
     * Height from the top of the page content down to pos, used as pageTopOffset when a section
     * starts mid-page. With several columns it is the range height from the given column's start
     * to pos plus what ColumnUtils.computeColumnWidth returns for that column with the section
     * properties at pos; with one column it is the range height from the page start.
     */
    private int columnOffset(ColumnGrid page, int pos, int column)
    {
        int height;

        if (page.getColumnCount() > 1)
        {
            int rangeHeight = view.getRangeHeight(page.getColumnStart(column), pos);
            SectionPropertiesCache pr = new SectionPropertiesCache();
            pr.update(_wordDocument, _document, pos);
            height = rangeHeight + ColumnUtils.computeColumnWidth(page, column, pr);
        }
        else
            height = view.getRangeHeight(page.startPos, pos);

        assert height >= 0;
        return height;
    }

    /**
     * Height of the text between the later of the column start and start, and pos, so text of the
     * column before start (an earlier section, for example) is not counted.
     */
    private int maxColumnOffset(ColumnGrid page, int pos, int column, int start)
    {
        start = Math.max(page.getColumnStart(column), start);
        int height = view.getRangeHeight(start, pos);
        return height;
    }

    /**
     * Creates the page that follows the given one, or reuses and clears an
     * existing one.
     */
    private void appendPage(int index, int pos, LayoutModel pages, DocumentBoxMaster view2)
    {
        // When index is the last page a new page is created; otherwise the existing next page is
        // reused after its floats, ranges and objects from pos on are removed.
        ColumnGrid page;
        if ((pages.getSectionCount() - 1) == index)
        {
            if (DebugFlags.enabled)
            {
            }
            page = new ColumnGrid();
            pages.addSection(page);
        }
        else
        {
            if (DebugFlags.enabled)
            {
            }
            page = pages.getSection(index + 1);
            page.removeFloatsInRange(0, Integer.MAX_VALUE);
            page.clearRange(0, Integer.MAX_VALUE);
            _pages.removeObjectsInSpan(pos, _documentLengthInTree);
        }
        // firstWidth accumulates the height of all text before the page: after page 0 it is the
        // height from the document start to pos, otherwise the previous page's value plus the
        // height of that page's text, e.g. 3000 + 900 = 3900.
        page.startPos = pos;
        if (index == 0)
        {
            page.firstWidth = view2.getRangeHeight(0, pos);
        }
        else
        {
            ColumnGrid sourcePage = pages.getSection(index);
            int widthIncrement = view2.getRangeHeight(sourcePage.startPos, pos);
            page.firstWidth = sourcePage.firstWidth + widthIncrement;
        }
        // When the layouter reported changes, the new page's columns are reset and the pages after
        // it dropped, so no stale layout further on is kept.
        if (lineLayout.dirty)
        {
            page.resizeColumns(0);
            _pages.truncateSections(index + 1);
        }
        // The floating layer only holds floats of the page being laid out.
        floatingLayer.clear();
    }

    /**
     * Moves a page and column cursor over heightToFill without laying anything out, for cells
     * whose boxes are reused; in a new column the used height starts at 0.
     */
    private void advanceCursor(int heightToFill, IntRef srcPage, IntRef srcColumn,
                               IntRef srcLimit, IntRef srcUsed)
    {
        advanceCursorFrom(heightToFill, srcPage, srcColumn, srcLimit, srcUsed, 0);
    }

    /*
     * Uses what is left of the current column, then moves on to following
     * columns and pages until the given height has been consumed.
     */
    private void advanceCursorFrom(int heightToFill, IntRef srcPage, IntRef srcColumn,
                                   IntRef srcLimit, IntRef srcUsed, int useFromStart)
    {
        // When the height fits into what is left of the column, only the used height grows;
        // otherwise the cursor moves on to later columns or pages.
        if (srcLimit._value - srcUsed._value < heightToFill)
        {
            // If the following column's getColumnWidth value equals this column's value plus the
            // used height, that column continues exactly where this content ends, and the cursor
            // jumps there with availableHeight as its limit.
            int targetColumnWidth = _pages.getSection(srcPage._value).getColumnWidth(srcColumn._value)
                + srcUsed._value;
            int hiddenCount = ColumnUtils.countHiddenColumns(
                _pages.getSection(srcPage._value), srcColumn._value, scratchProperties);
            int nextColumn = srcColumn._value;
            int nextPage = srcPage._value;
            int column;
            // The column checked is the next one while the section has columns left, otherwise
            // column 0 of the next page.
            if (hiddenCount < scratchProperties.getColumnCount() - 1)
            {
                column = nextColumn + 1;
            }
            else
            {
                nextPage++;
                column = 0;
            }

            int spaceFound;
            if (nextPage < _pages.getSectionCount()
                && column < _pages.getSection(nextPage).getColumnCount())
            {
                spaceFound = _pages.getSection(nextPage).getColumnWidth(column);
                _pages.getSection(nextPage).getColumnStart(column);
            }
            else
            {
                spaceFound = -1;
            }

            if (spaceFound != -1 && targetColumnWidth == spaceFound)
            {
                srcPage._value = nextPage;
                srcColumn._value = column;
                srcLimit._value = availableHeight;
                srcUsed._value = useFromStart;
            }

            int hidCount = ColumnUtils.countHiddenColumns(
                _pages.getSection(srcPage._value), srcColumn._value, scratchProperties);

            // Each step opens the next column, or the next page with contentHeight as limit, and
            // consumes the space left in the column just left. Example: limit 1000, used 800,
            // height 500: the cursor moves one column, 200 are consumed, and the loop ends with
            // 300 used in the new column.
            while (srcLimit._value - srcUsed._value < heightToFill)
            {
                if (hidCount < scratchProperties.getColumnCount() - 1)
                {
                    srcColumn._value++;
                    hidCount++;
                }
                else
                {
                    srcPage._value++;
                    srcColumn._value = 0;
                    srcLimit._value = contentHeight;
                    hidCount = 0;
                }

                heightToFill -= srcLimit._value - srcUsed._value;
                srcUsed._value = useFromStart;
            }
            // The remaining height is what the content takes in the last column reached.
            srcUsed._value = heightToFill;
        }
        else
        {
            srcUsed._value += heightToFill;
        }
        assert srcPage._value < _pages.getSectionCount();
    }

    /**
     * Lays out a table nested in a table cell, row by row.
     */
    private void layoutTableBox(TableLayout table, int nodePos, int level, int width,
                                IntRef limit, IntRef usedHeight, LayoutState state,
                                int outerTop, int outerBottom, int firstRowPad, int lastRowPad)
    {
        // The enclosing cell's indent and y offset are kept: each nested cell starts again at this
        // y, and the indent is restored when the table is done.
        int oldIndentX = indentX;
        int oldOffsetY = offsetY;

        TableLayout.PositionIterator rowit = (TableLayout.PositionIterator)table.cursorAt(0);
        boxStack.add(rowit);

        elementProperties.update(_wordDocument, _document, nodePos, level);

        int lastCell = -1;
        int rowCount = table.getRowCount();
        // Per-row bounds and ratios filled by updateColumnBounds and read by computeCellHeight;
        // rowRatio has one extra entry because a row reads its own ratio and the next one.
        int rowMinY[] = new int[table.getRowCount()];
        int rowMaxY[] = new int[table.getRowCount()];
        float rowRatio[] = new float[table.getRowCount() + 1];
        int rowHeight[] = new int[table.getRowCount()];

        // Row heights before this layout, at least the minimum height; comparing them with the
        // recomputed heights at each row end decides whether the layout became dirty.
        for (int i = 0; i < table.getRowCount(); i++)
        {
            rowHeight[i] = Math.max(table.rowMinHeights[i], table.getRowHeight(i));
        }

        // The width is passed in tenths, together with the cell properties 1002 and 1000 read at
        // nodePos.
        layoutTable(table, level, nodePos, converter.pixelsToTenths(width),
            (WidthProperty)elementProperties.getCellProperty(1002),
            (WidthProperty)elementProperties.getCellProperty(1000));

        TableLayout.PositionIterator it = (TableLayout.PositionIterator)table.cursorAt(0);
        while (it.hasNext())
        {
            updateColumnBounds(table, it, nodePos, level, 0, rowMinY, rowMaxY, rowRatio);
        }

        // Every cell of a row starts from the row's start page and column; these copies hold that
        // start and move to the row's end after its last cell.
        IntRef startPage = new IntRef(state.startPage._value);
        IntRef startColumn = new IntRef(state.startColumn._value);

        int oldEndPage = state.endPage._value;
        int oldEndColumn = state.endColumn._value;
        int oldEndHeight = state.endHeight;
        int oldEndOffset = state.endOffset;
        // The shared end fields are set to the nested table's start so they track only the
        // furthest point this table reaches; the caller's values are saved above and restored on
        // return.
        state.endPage._value = state.startPage._value;
        state.endColumn._value = state.startColumn._value;
        state.endHeight = limit._value;
        state.endOffset = usedHeight._value;
        SparseArray<CellState> spanCells = new SparseArray<CellState>();

        // lastRow collects the tallest cell of the row being laid out; it is cleared here and
        // restored for the enclosing table on return.
        TableCell oldLastRow = state.lastRow;
        state.lastRow = null;
        int lastRowFormatted = 0;
        while (rowit.hasNext())
        {
            rowContinued = false;
            startY = this.offsetY;
            int ci = rowit.nextIndex();

            TableCell cell = (TableCell)rowit.peek();
            int cposition = nodePos + rowit.getOffset();

            // Cell widths come from the table's cached widths in tenths, rounded up to whole
            // pixels.
            cell.setWidth((int)(converter.tenthsToPixels(table.cellCache[rowit.nextIndex()]) + 0.999));

            if (table.isFirstOfRow(rowit))
            {
                lastCell = table.getRowOfPosition(rowit);
            }
            state.startPage._value = startPage._value;
            state.startColumn._value = startColumn._value;

            // For a cell spanning rows, the start cell only saves the cursor and the end cell lays
            // out the whole spanned content from that saved cursor; cells in between are skipped.
            boolean isSpanStart = cell.hasCellSpan() && cell.getCellStart() == ci;
            boolean isSpanEnd = cell.hasCellSpan() && cell.getCellEnd() == ci;
            boolean isSpanMiddle = cell.hasCellSpan() && !isSpanStart && !isSpanEnd;
            // A cell is reused, with only the cursor moved, when view.isDetached covers its range,
            // the layout is not dirty, the table still covers the whole cell and it is neither
            // start nor end of a span; middle cells of a span are reused in every case.
            if (!doesNotFit(cposition, cell.length()) && !this.dirty
                && _document.getTableEnd(cposition) - cposition >= cell.length()
                && !isSpanStart && !isSpanEnd
                || isSpanMiddle)
            {
                // the cell is already laid out and fits; only move the cursor
                if (DebugFlags.enabled)
                {
                }
                IntRef cellLimit = new IntRef(limit._value);
                IntRef cellUsed = new IntRef(usedHeight._value);
                // The cursor copies start from the row's limit and used height; the point reached
                // is merged into the state with updateIfGreater, and at an equal end column the
                // larger used height is kept.
                advanceCursor(cell.height(), state.startPage, state.startColumn, cellLimit, cellUsed);
                updateIfGreater(state.firstPage, state.firstColumn,
                    state.startPage._value, state.startColumn._value);
                if (updateIfGreater(state.endPage, state.endColumn,
                    state.startPage._value, state.startColumn._value))
                {
                    state.endOffset = cellUsed._value;
                    state.endHeight = cellLimit._value;
                }
                else if (state.endPage._value == state.startPage._value
                    && state.endColumn._value == state.startColumn._value)
                {
                    state.endOffset = Math.max(state.endOffset, cellUsed._value);
                }
                // The next cell starts to the right by this cell's width less its left padding.
                indentX += cell.width() - cell.getLeftPadding();
            }
            else
            {
                computeCellHeight(table, cell, rowit, cposition, level, rowMinY[lastCell],
                    rowMaxY[lastCell], rowRatio[lastCell], rowRatio[lastCell + 1]);
                if (isSpanStart)
                {
                    // Setting dirty makes the following cells be laid out instead of reused.
                    saveRowState(spanCells, cell, cposition, ci, lastCell,
                        state.startPage._value, state.startColumn._value,
                        limit._value, usedHeight._value, state);
                    this.dirty = true;
                }
                else
                {
                    IntRef cellLimit = new IntRef(limit._value);
                    IntRef cellUsed = new IntRef(usedHeight._value);
                    int layoutRow = lastCell - 1;

                    CellState cellState = null;

                    // At the end of a span the saved start cell is laid out instead, taking the
                    // end cell's bottom padding and margin and the cursor and y values saved at
                    // the span's start.
                    if (isSpanEnd)
                    {
                        cellState = spanCells.get(cell.getCellStart());
                        cellState.cellBox.setBottomPadding(cell.getBottomPadding());
                        cellState.cellBox.setBottomMargin(cell.getBottomMargin());
                        cell = cellState.cellBox;
                        cposition = cellState.cellPosition;
                        rowState.startPage._value = cellState.startPage;
                        rowState.startColumn._value = cellState.startColumn;
                        cellLimit._value = cellState.startLimit;
                        cellUsed._value = cellState.startUsed;
                        startY = cellState.savedStartY;
                        this.offsetY = cellState.savedOffsetY;
                        rowState.lastCell = cellState.lastCell;
                        layoutRow = cellState.row - 1;
                    }
                    if (DebugFlags.enabled)
                    {
                    }

                    // Extra top padding applies only to cells of the first row, extra bottom
                    // padding only to cells of the last row.
                    layoutCell(table, nodePos, cell, cposition, level, cellLimit,
                        cellUsed, state, outerTop, outerBottom,
                        lastCell == 0 ? firstRowPad : 0,
                        lastCell == rowCount - 1 ? lastRowPad : 0, lastCell);

                    indentX += cell.width() - cell.getLeftPadding();
                    // reset the y-delta for the cell.
                    this.offsetY = oldOffsetY;
                    // A continued row is laid out again from its first cell, continuationOffset
                    // pixels lower; for a span the restart uses the span's saved start.
                    if (rowContinued)
                    {
                        // the row has to be laid out again from its first cell
                        if (cellState != null)
                        {
                            usedHeight._value = cellState.startUsed + continuationOffset;
                            startPage._value = cellState.startPage;
                            startColumn._value = cellState.startColumn;
                        }
                        else
                        {
                            usedHeight._value += continuationOffset;
                        }
                        continuationOffset = 0;

                        // layoutRow is the row before the cell's row; its height is recomputed
                        // with the paragraph that onVisibilityChanged grew, and the iterator goes
                        // to the first cell of the following row, the one being restarted.
                        table.computeRowHeight(layoutRow);
                        rowit = table.createPosition(table.getFirstCellIndex(layoutRow + 1));
                        continue;
                    }
                    // During column balancing an overflow aborts the nested table; the caller's
                    // end state is put back before returning.
                    if (overflowFlag)
                    {
                        state.endPage._value = oldEndPage;
                        state.endColumn._value = oldEndColumn;
                        state.endHeight = oldEndHeight;
                        state.endOffset = oldEndOffset;
                        state.lastRow = oldLastRow;
                        return;
                    }

                    rowit.adjustHeight(-1, 0);
                }
            }

            // At the row's end its height is recomputed, and a change from the earlier height
            // marks the layout dirty; the row's tallest cell becomes rowState.lastCell for a later
            // onVisibilityChanged.
            if (table.isLastOfRow(lastCell, rowit))
            {
                rowState.lastCell = rowState.lastRow;
                rowState.lastRow = null;
                assert lastCell != -1;

                table.computeRowHeight(lastCell);
                int computedHeight = table.getRowHeight(lastCell);
                boolean wasDirty = this.dirty;
                this.dirty = rowHeight[lastCell] != computedHeight | wasDirty;

                // The next row starts where the furthest cell of this row ended.
                startPage._value = state.endPage._value;
                startColumn._value = state.endColumn._value;
                limit._value = state.endHeight;
                usedHeight._value = state.endOffset;

                this.offsetY = pageTopOffset + usedHeight._value;
                indentX = oldIndentX;
                columnIndex = ColumnUtils.countHiddenColumns(
                    _pages.getSection(_pageIdx), pageColumnIndex, scratchProperties);
            }
            rowit.nextCell();

            int rowCell;
            // Row of the next cell, or -1 after the last one; when it differs from the row handled
            // before, that row's height is recomputed.
            if (rowit.hasNext())
            {
                rowCell = table.getRowOfPosition(rowit);
            }
            else
            {
                rowCell = -1;
            }

            if (rowCell != lastRowFormatted)
            {
                table.computeRowHeight(lastRowFormatted);
            }
            else
            {
                rowCell = lastRowFormatted;
            }
            lastRowFormatted = rowCell;
        }

        // The enclosing cell continues from the nested table's end, and the end fields it had
        // before are restored.
        state.startPage._value = startPage._value;
        state.startColumn._value = startColumn._value;
        state.endPage._value = oldEndPage;
        state.endColumn._value = oldEndColumn;
        state.endHeight = oldEndHeight;
        state.endOffset = oldEndOffset;
        state.lastRow = oldLastRow;

        boxStack.remove(boxStack.size() - 1);
        indentX = oldIndentX;
    }

    /*
     * Lays out the content of a single table cell, breaking it over columns
     * and pages when needed.
     */
    private void layoutCell(TableLayout table, int nodePos, TableCell cell, int cposition,
                            int level, IntRef limit, IntRef usedHeight, LayoutState state,
                            int outerTop, int outerBottom, int topPad, int bottomPad, int cellRow)
    {
        int width = cell.width();
        if (DebugFlags.enabled)
        {
        }
        converter.tenthsToPixels(com.fenlerel.office.word.documentModel.properties.ParagraphProperties.defaultLineSpacing);

        // topExt and bottomExt are the padding plus margin at the cell's top and bottom;
        // bottomReserve also keeps room for the bottom insets of enclosing cells.
        int topPadding = cell.getTopPadding();
        int topExt = cell.getTopMargin() + topPadding;
        int bottomExt = cell.getBottomPadding() + cell.getBottomMargin();
        int bottomReserve = bottomExt + outerBottom;

        // Space left for text once both paddings and margins are taken off the cell width;
        // paragraphs and nested tables are laid out at this width.
        int innerWidth = width - (cell.getLeftPadding() + cell.getRightPadding())
            - (cell.getLeftMargin() + cell.getRightMargin());

        // The row's minimum height; at the end the used height is raised to at least this.
        int cellHeight = table.getRowMinHeight(cellRow);

        int topInset;
        // for small cells, shrink paddings and margins
        if (0.7 * contentHeight <= topExt + outerTop + bottomExt + outerBottom)
        {
            // Example: with contentHeight 1000 and insets summing to 700 or more, paddings and
            // margins become 1 and 2-pixel insets are used instead.
            cell.setTopPadding(1.0F);
            cell.setTopMargin(1.0F);
            cell.setBottomPadding(1.0F);
            cell.setBottomMargin(1.0F);

            bottomExt = 2;
            topInset = 2;
        }
        else
        {
            topInset = topExt;
        }

        // A row minimum taller than a page is cut to what fits: contentHeight 1000, cellHeight
        // 1200 and insets of 60 give cellHeight 940, which is also stored as the row's minimum.
        if (contentHeight <= cellHeight + topInset + outerTop + bottomExt + outerBottom)
        {
            cellHeight = contentHeight - topInset - outerTop - bottomExt - outerBottom;
            table.setRowMinHeight(cellRow, cellHeight);
        }

        // The caller later moves on by the cell width less the left padding to reach the next
        // cell.
        indentX += cell.getLeftPadding() + cell.getLeftMargin();

        // The cell's iterator takes the next slot of boxStack; the slot is set again on every pass
        // because boxIt is replaced after a paragraph is laid out.
        int boxLevel = boxStack.size();

        NodeIterator boxIt = cell.cursorAtOffset(0);
        boxStack.add(boxIt);

        int localOffset = 0;

        while (boxIt.hasNext())
        {
            boxStack.set(boxLevel, boxIt);
            LayoutNode box = boxIt.peek();

            if (box instanceof TableLayout)
            {
                int p = cposition + boxIt.getOffset();
                // A nested table is reused when view.isDetached covers it, nothing is dirty and it
                // fits the space left; otherwise layoutTableBox lays it out.
                if (!doesNotFit(p, box.length()) && !dirty
                    && limit._value - usedHeight._value >= box.height())
                {
                    if (DebugFlags.enabled)
                    {
                    }
                    usedHeight._value += box.height();
                    startY += box.height();
                    offsetY += box.height();
                }
                else
                {
                    int boxWidth = box.width();
                    int boxHeight = box.height();

                    // The extra top padding only applies when the nested table is the cell's first
                    // box, the extra bottom padding only when it is the last.
                    int topCellExt = p == cposition ? topPad + topInset : 0;
                    int bottomCellExt = box.length() + p == cell.length() + cposition ? bottomPad : 0;

                    layoutTableBox((TableLayout)box, p, level + 1, innerWidth,
                        limit, usedHeight, state, outerTop + topInset, outerBottom + bottomExt,
                        topCellExt, bottomCellExt);
                    if (overflowFlag)
                    {
                        return;
                    }
                    // The iterator's parents receive the change in width and height of the table
                    // just laid out.
                    boxIt.adjustHeight(box.width() - boxWidth, box.height() - boxHeight);
                }
                // localOffset is the height of this cell's content above the current point in the
                // current column; when the table began at or before the column start it is
                // measured from that start.
                int columnStart = _pages.getSection(state.startPage._value).getColumnStart(
                    state.startColumn._value);

                if (p <= columnStart)
                {
                    localOffset = view.getRangeHeight(columnStart, p + box.length()) - topInset;
                }
                else
                {
                    localOffset = box.height() + localOffset;
                    if (cposition == p)
                    {
                        localOffset -= topInset;
                    }
                }
                boxIt.next();
                // Top padding only counts before the cell's first box.
                topExt = 0;
                topPad = 0;
            }
            else
            {
                assert box instanceof SimpleLayoutNode;

                int paraStart = cposition + boxIt.getOffset();
                int paraLength = _document.getElementLength(paraStart, ElementPropertiesType.paragraphProperties);
                boolean notLaidOut = doesNotFit(paraStart, paraLength);
                int paraHeight = 0;
                // A paragraph can be split into several boxes; its height adds following boxes
                // until their lengths cover paraLength.
                if (!notLaidOut)
                {
                    NodeIterator savedIterator = boxIt.cursorHere();
                    savedIterator.next();
                    int unhandled = paraLength - box.length();
                    paraHeight = box.height();

                    while (unhandled > 0 && savedIterator.hasNext())
                    {
                        LayoutNode nextBox = savedIterator.next();
                        paraHeight += nextBox.height();
                        unhandled -= nextBox.length();
                    }
                }

                // Layout runs in pieces: each pass fills what is left of the current column, and
                // while lineLayout.endOfParagraph is set the cursor moves to the next column or
                // page and the next pass continues at lineLayout.endOfLayout.
                if (notLaidOut || dirty)
                {
                    int parallelHeight = 0;
                    startY = offsetY;
                    int pos = paraStart;
                    do
                    {
                        // The page and column are switched to the cell's so that the layouter's
                        // callbacks read them; both are restored after the call.
                        ColumnGrid origPage = this.currentPage;
                        this.currentPage = _pages.getSection(state.startPage._value);
                        int origColumnIndex = this.columnIndex;
                        this.columnIndex = ColumnUtils.countHiddenColumns(this.currentPage,
                            state.startColumn._value, scratchProperties);

                        // Only the cell's last paragraph keeps room for the bottom padding of this
                        // and the enclosing cells.
                        int lastBottom = 0;
                        boolean isLastParagraph = paraStart + paraLength == cell.length() + cposition;
                        if (isLastParagraph)
                        {
                            lastBottom = bottomExt + bottomPad;
                        }
                        // The space given is the remaining limit less the bottom reserve; the
                        // minimum-height argument is the part of the row's minimum height not yet
                        // filled.
                        lineLayout.layoutParagraphWithBoxes(view, paraStart, pos,
                            Integer.MAX_VALUE, innerWidth, converter, boxStack,
                            limit._value - usedHeight._value - bottomReserve, fullRefresh,
                            scratchProperties, startY + offsetY == 0, topExt + topPad,
                            bottomReserve, lastBottom, Math.max(0, cellHeight - localOffset),
                            isLastParagraph);

                        // The caller restarts the whole row, so the cell's iterator is taken off
                        // the stack first.
                        if (rowContinued)
                        {
                            // the row is laid out again by the caller
                            boxStack.remove(boxStack.size() - 1);
                            return;
                        }

                        // As soon as part of the paragraph was placed, the top padding is
                        // consumed.
                        if (lineLayout.endOfLayout > paraStart)
                        {
                            localOffset -= topExt + topPad;
                            topExt = 0;
                            topPad = 0;
                        }
                        this.currentPage = origPage;
                        this.columnIndex = origColumnIndex;

                        offsetY += lineLayout.usedHeight;
                        dirty |= lineLayout.dirty;
                        usedHeight._value += lineLayout.usedHeight;
                        localOffset += lineLayout.usedHeight;
                        parallelHeight += lineLayout.usedHeight;

                        // In this loop endOfParagraph leads to the next column or page.
                        if (lineLayout.endOfParagraph)
                        {
                            int breakPos = lineLayout.endOfLayout;
                            ColumnGrid page = _pages.getSection(state.startPage._value);
                            if (ColumnUtils.countHiddenColumns(page, state.startColumn._value,
                                scratchProperties) < scratchProperties.getColumnCount() - 1)
                            {
                                // The next column's start is written with updateColumn unless an
                                // earlier cell of the row already reached a later column and the
                                // next column already starts at or before the break; then the
                                // existing start is kept.
                                if (state.startPage._value + 1 > state.firstPage._value
                                    && (state.startPage._value != state.firstPage._value
                                        || state.startColumn._value + 1 > state.firstColumn._value)
                                    || state.startColumn._value + 1 >= page.getColumnCount()
                                    || page.getColumnStart(state.startColumn._value + 1) > lineLayout.endOfLayout)
                                {
                                    updateColumn(page, state.startColumn._value, lineLayout.endOfLayout, view);
                                }
                                else
                                {
                                    page.getColumnStart(state.startColumn._value + 1);
                                }
                                state.startColumn._value++;
                            }
                            else
                            {
                                // While columns are balanced, running out of columns means the
                                // trial height is too small.
                                if (retryFlag)
                                {
                                    overflowFlag = true;
                                    return;
                                }

                                // A page is appended unless an earlier cell of the row already
                                // reached a later page and the next page starts at or before the
                                // break.
                                if (state.startPage._value + 1 > state.firstPage._value
                                    || _pages.getSection(state.startPage._value + 1).getColumnStart(0) > lineLayout.endOfLayout)
                                {
                                    appendPage(state.startPage._value, lineLayout.endOfLayout, _pages, view);
                                }
                                // Floats, ranges and objects from the break to the cell's end are
                                // removed from the current page, and from the cell's start to the
                                // break on the next page, so neither page keeps stale entries for
                                // the part that moved.
                                ColumnGrid current = _pages.getSection(state.startPage._value);
                                current.removeFloatsInRange(lineLayout.endOfLayout, cell.length() + cposition);
                                current.clearRange(lineLayout.endOfLayout, cell.length() + cposition);
                                _pages.removeObjectsInSpan(lineLayout.endOfLayout, cell.length() + cposition);

                                ColumnGrid next = _pages.getSection(state.startPage._value + 1);
                                next.removeFloatsInRange(cposition, lineLayout.endOfLayout);
                                next.clearRange(cposition, lineLayout.endOfLayout);
                                _pages.removeObjectsInSpan(cposition, lineLayout.endOfLayout);
                                next.getColumnStart(0);

                                state.startPage._value++;
                                state.startColumn._value = 0;
                                limit._value = contentHeight;
                            }

                            // The new column starts empty: the top insets of this and the
                            // enclosing cells are repeated at its top and the bottom reserve is
                            // restored.
                            localOffset = 0;
                            usedHeight._value = 0;
                            topPad = 0;
                            topExt = topInset + outerTop;
                            bottomReserve = bottomExt + outerBottom;
                            // On a new page the limit is contentHeight, so both y values start at
                            // 0.
                            startY = offsetY = contentHeight - limit._value;
                        }
                        pos = lineLayout.endOfLayout;
                    }
                    while (lineLayout.endOfParagraph);
                    // The layouter changed the cell's boxes through its own cursor, so this one is
                    // taken again at the paragraph.
                    boxIt = cell.cursorAtOffset(paraStart - cposition);
                }
                else
                {
                    if (DebugFlags.enabled)
                    {
                    }
                    // A reused paragraph that does not fit moves the cursor over its height into
                    // following columns; the y values then continue at the used height in the
                    // column reached.
                    if (limit._value - usedHeight._value < paraHeight)
                    {
                        advanceCursorFrom(paraHeight, state.startPage,
                            state.startColumn, limit, usedHeight, 0);
                        startY = offsetY = usedHeight._value;
                        localOffset = usedHeight._value - topPad - topInset + outerTop;
                        topExt = 0;
                        bottomReserve = bottomExt + outerBottom;
                        topPad = 0;
                    }
                    else
                    {
                        // Otherwise the paragraph's height is added in place.
                        localOffset += paraHeight - topPad - topExt;
                        topExt = 0;
                        usedHeight._value += paraHeight;
                        startY += paraHeight;
                        offsetY += paraHeight;
                        topPad = 0;
                    }
                }

                // advance the iterator until the end of the paragraph
                boxIt.next();
                for (int remaining = paraLength - box.length(); remaining > 0 && boxIt.hasNext();
                     remaining -= boxIt.next().length())
                {
                }
                // The state keeps the furthest page and column this row has reached.
                updateIfGreater(state.firstPage, state.firstColumn,
                    state.startPage._value, state.startColumn._value);
            }
        }

        // y moves below the cell's bottom padding and margin.
        offsetY += cell.getBottomPadding() + cell.getBottomMargin();
        boxStack.remove(boxStack.size() - 1);

        // The end state is updated by normal cells and by a span's start cell, which is laid out
        // at the span's end; a later end column replaces the end, an equal one keeps the larger
        // used height.
        if (!cell.hasCellSpan() || cell.getCellStart() == table.getCellIndex(cell))
        {
            if (updateIfGreater(state.endPage, state.endColumn, state.startPage._value,
                state.startColumn._value))
            {
                state.endOffset = usedHeight._value;
                state.endHeight = limit._value;
            }
            else if (state.endPage._value == state.startPage._value
                && state.endColumn._value == state.startColumn._value)
            {
                state.endOffset = Math.max(state.endOffset, usedHeight._value);
            }
        }

        // remember the tallest cell of the row
        if (state.lastRow == null || state.lastRow.height() < cell.height())
        {
            state.lastRow = cell;
        }

        // The used height is at least the row's minimum height.
        if (cellHeight > usedHeight._value)
        {
            usedHeight._value = cellHeight;
        }

        if (cellHeight > usedHeight._value)
        {
            usedHeight._value = cellHeight;
        }
    }

    /**
     * Puts a float already stored for a page back on the floating layer; graphics of wrap type 3
     * are not added, so computeWidth and computeHeight do not see them.
     */
    private void drawAnchor(PositionedObject anchor)
    {
        DrawingLayout d = _wordDocument.getGraphic(anchor._id);

        assert d != null;

        int drawType = d.getWrapType();

        assert drawType != 0;

        if (drawType != 3)
        {
            floatingLayer.addFloatingObject(d, anchor.offsetX, anchor.offsetY);
        }
    }

    /**
     * Reads the section's margins in tenths, raising the top margin to the header frame's offset
     * plus height and the bottom margin to the footer frame's; e.g. a header at offset 40 with
     * height 80 pixels gives 120 pixels in tenths, used when larger than the section's top margin.
     */
    private void setupMargins(PageFrame headerFrame, PageFrame footerFrame)
    {
        marginLeft = scratchProperties.getLeftMargin();
        marginRight = scratchProperties.getRightMargin();
        pageWidth = (int)converter.tenthsToPixels(scratchProperties.getPageWidth());
        pageHeight = (int)converter.tenthsToPixels(scratchProperties.getPageHeight());
        marginTop = Math.max(headerFrame != null ? converter.pixelsToTenths(headerFrame.getOffset()
            + headerFrame.getHeight()) : 0, scratchProperties.getTopMargin());
        marginBottom = Math.max(footerFrame != null ? converter.pixelsToTenths(footerFrame.getOffset()
            + footerFrame.getHeight()) : 0, scratchProperties.getBottomMargin());

        // The object placer gets the text area in tenths and the page size in pixels.
        objectPlacer.setBounds(marginLeft, scratchProperties.getPageWidth() - marginRight,
            marginTop, scratchProperties.getPageHeight() - marginBottom, pageWidth, pageHeight);

        // sectionProps holds the section before the current one, when there is one.
        if (scratchProperties.getFirstSection() != 0)
        {
            sectionProps.update(_wordDocument, _document, scratchProperties.getFirstSection() - 1);
        }
    }

    /**
     * Lays out a note body as its own DocumentBoxMaster at columnWidth and stores its height; the
     * layout is kept while the note's stored length equals columnWidth and its index equals the
     * document version.
     */
    private void layoutNoteBlock(TextEntry pageObject, int layoutWidth)
    {
        if (pageObject.getLength() != columnWidth
            || pageObject.getIndex() != _wordDocument.getDocumentVersion())
        {
            layoutContext.setLayoutContext(converter);
            layoutContext.setLayoutWidth(columnWidth);
            layoutContext.setPageView(null);
            layoutContext.setLayoutFlag(true);

            ElementRangeSink doc = pageObject.isFlagged()
                ? _wordDocument.getEndnotes().getSubDocument(pageObject.getId())
                : _wordDocument.getFootnotes().getSubDocument(pageObject.getId());
            DocumentBoxMaster noteBox = new DocumentBoxMaster(_wordDocument, doc, layoutContext);
            noteBox.finishLayout();
            pageObject.setBoxAndIndex(noteBox, _wordDocument.getDocumentVersion());
            pageObject.setHeight(noteBox.getRangeHeight(0, noteBox.getDocumentLength()));
        }
    }

    /**
     * Inserts a new column after column c, or updates the following column,
     * so that it starts at pos2.
     */
    private void updateColumn(ColumnGrid page, int c, int pos2, DocumentBoxMaster layout)
    {
        // pos0 is the second value stored with the new column; for pos2 = -1, a column without
        // text, it stays -1.
        int pos0 = -1;
        logLayout("insertUpdateColumn Col:" + c + " pos:" + pos2);
        assert c >= 0;

        if (pos2 != -1)
        {
            // find the closest column to the left that has a start position
            int c0;
            // Walks left to the nearest column that has a start position.
            for (c0 = c; c0 > 0 && page.getColumnStart(c0) == -1; c0--)
            {
            }

            assert page.getColumnStart(c0) != -1;
            int pos1 = page.getColumnStart(c0);
            int layoutWidth = page.getColumnWidth(c0);
            // The value is that column's getColumnWidth value plus the height of the text from its
            // start to pos2, e.g. 0 plus 800 gives 800.
            pos0 = layout.getRangeHeight(pos1, pos2) + layoutWidth;
        }
        // An existing next column is overwritten, otherwise a column is appended.
        if (c + 1 < page.getColumnCount())
        {
            page.setColumn(c + 1, pos2, pos0);
        }
        else
        {
            page.appendColumn(pos2, pos0);
        }
    }

    /**
     * Moves the target cursor to the limit when the limit is later in (page, column) order and
     * reports whether it moved. Target (2,1) with limit (2,3) becomes (2,3) and returns true;
     * limit (1,5) or an equal limit leaves it and returns false.
     */
    private static boolean updateIfGreater(IntRef targetPage, IntRef targetColumn,
                                           int limitPage, int limitColumn)
    {
        boolean updated = true;
        if (limitPage > targetPage._value)
        {
            targetPage._value = limitPage;
            targetColumn._value = limitColumn;
        }
        else if (limitPage == targetPage._value && limitColumn > targetColumn._value)
        {
            targetColumn._value = limitColumn;
        }
        else
        {
            updated = false;
        }
        return updated;
    }

    /**
     * Prepares a createBox pass; returns false, so that createBox stops at once, when the view,
     * either document or the converter is missing.
     */
    private boolean resetLayoutState()
    {
        maxPages = 1;
        pagesAdded = 0;
        startY = -1;

        scratchProperties.clear();
        sectionProps.clear();
        paragraphProps.clear();
        objectPlacer.setConverter(converter);

        return view != null && _document != null && _wordDocument != null
            && converter != null;
    }

    private void clearLayoutContext()
    {
        layoutContext.setPageView(null);
    }

    /**
     * Opens the section's remaining columns with start -1 so the page carries every column of the
     * section; with 3 columns and columnIndex 0, two columns are added and columnIndex ends at 2.
     */
    private void fillColumnsToEnd()
    {
        for (int col = columnIndex; col < scratchProperties.getColumnCount() - 1; col++)
        {
            advanceColumn(-1);
            columnIndex++;
        }
    }

    private static void logDebug(String m, String v)
    {
        Log.d(m, v);
    }

    /**
     * True when view.isDetached reports false for the range; callers lay out content for which
     * this is true and reuse the rest.
     */
    private boolean doesNotFit(int pos, int len)
    {
        return !view.isDetached(pos, len);
    }

    /**
     * Lays out a header or footer sub-document at headerFooterWidth with this object as page view,
     * so applyPosition receives its floats; callers set layoutMode around the call so those floats
     * are queued, not placed on the page.
     */
    private PageFrame createHeaderFooter(ElementRangeSink doc)
    {
        layoutContext.setLayoutContext(converter);
        layoutContext.setLayoutWidth(headerFooterWidth);
        layoutContext.setPageView(this);
        layoutContext.setLayoutFlag(true);
        layoutContext.applyOption(true, 88);

        DocumentBoxMaster frameBox = new DocumentBoxMaster(_wordDocument, doc, layoutContext);
        frameBox.finishLayout();

        return new PageFrame(frameBox);
    }

    private static void logLayout(String m)
    {
        logDebug("PageLayoutWrapper", m);
    }

    /**
     * Balancing goes on only while the search interval is wider than 10 pixels, and then if the
     * section has not reached its last column or the last column leaves more than 2% of
     * contentHeight empty; with contentHeight 1000 more than 20 free pixels mean another try.
     */
    private boolean shouldBalanceColumns(int pos)
    {
        if (searchLow < searchHigh && searchHigh - searchLow > 10)
        {
            if (columnIndex < scratchProperties.getColumnCount() - 1)
            {
                return true;
            }
            int currentOffset = view.getRangeHeight(currentPage.getColumnStart(pageColumnIndex), pos);
            if (availableHeight - currentOffset > contentHeight * 2 / 100)
                return true;
        }
        return false;
    }

    /**
     * Handles the start of a section at pos by opening a new column on the same page or a new
     * page, depending on the section's start type.
     */
    private void applyColumnBreak(int pos)
    {
        // The section's recorded balancing entry is dropped because the section is laid out again
        // from its start.
        _pages.changeTracker.removeAt(pos);
        int breakType = scratchProperties.getSectionStartType();
        // If the previous section placed objects or notes on this page, the break type becomes 0,
        // which starts a new page.
        if (pos != 0)
        {
            int s1 = Math.max(sectionProps.getFirstSection(), currentPage.getColumnStart(0));
            int s0 = sectionProps.getLastSection();
            if (_pages.countObjectsInRange(s1, s0, false) > 0 || currentPage.hasRowObjectInRange(s1, s0))
            {
                breakType = 0;
            }
        }
        if (breakType != 0 && breakType != 3 && breakType != 4)
        {
            // Types 1 and 2 continue in a new column on the same page, unless the column already
            // starts at pos or both sections have a single column; pageTopOffset becomes the
            // height above the section start.
            if ((breakType == 1 || breakType == 2)
                && currentPage.getColumnStart(pageColumnIndex) != pos
                && (scratchProperties.getColumnCount() != 1 || sectionProps.getColumnCount() != 1))
            {
                advanceColumn(pos);
                columnIndex = 0;
                pageTopOffset = columnOffset(currentPage, scratchProperties.getFirstSection(), pageColumnIndex);
            }
        }
        else if (currentPage.getColumnStart(0) != pos)
        {
            currentPage.resizeColumns(pageColumnIndex);
            startNewPage(pos);
            pageTopOffset = 0;
        }
    }

    /*
     * Finds the page and column where layout restarts at pos and sets up the
     * page (headers, footers, margins, notes, floating objects). Returns the
     * position from which layout has to start.
     */
    private int layoutParagraphRange(int pos)
    {
        // Section properties at pos are loaded first, as every later step reads them.
        updateSectionAt(pos);

        // Tests whether the character two positions before pos is the break character that
        // createBox answers by filling the columns and starting a new page.
        boolean followsPageBreak = pos - 2 > 0 && _document.getText(pos - 2, 1).charAt(0) == '\ue000';
        // At a section start not following such a break, the cursor goes to the end of the
        // previous section, from where applyColumnBreak later picks a new column or page.
        if (pos != 0 && pos == scratchProperties.getFirstSection() && !followsPageBreak)
        {
            int oldpa = _pages.findSectionIndex(pos);
            _pageIdx = _pages.findSectionIndex(pos - 1);

            // If the section start lies on a later page than the previous section's end, one more
            // page is allowed for this pass.
            if (oldpa != _pageIdx)
            {
                maxPages++;
            }

            currentPage = _pages.getSection(_pageIdx);
            pageColumnIndex = currentPage.findColumnIndex(pos - 1);
            columnIndex = ColumnUtils.countHiddenColumns(currentPage, pageColumnIndex, noteProps);

            // Following columns without a start position are skipped.
            while (pageColumnIndex + 1 < currentPage.getColumnCount()
                && currentPage.getColumnStart(pageColumnIndex + 1) == -1)
            {
                columnIndex++;
                pageColumnIndex++;
            }

            currentHeight = 0;
        }
        else if (_document.getTableLevel(pos) > 0)
        {
            // Inside a table the cursor goes to the first row of the group of rows containing pos,
            // found by the height of the text before that row, because such rows are laid out
            // together from their first cell.
            NodeIterator it = view._documentBox.cursorAt(pos);
            TableLayout table = (TableLayout)it.peek();
            int offs = it.getOffset();
            TableLayout.PositionIterator pit = (TableLayout.PositionIterator)table.cursorAt(pos - offs);
            IntRef firstIndex = new IntRef();
            table.computeBounds(pit, firstIndex, new IntRef());
            int startPos = table.createPosition(firstIndex._value).getOffset() + offs;
            int offset = view.getRangeHeight(0, startPos);
            _pageIdx = _pages.findSectionIndexForWidth(offset);
            currentPage = _pages.getSection(_pageIdx);
            pageColumnIndex = currentPage.findWidthIndex(offset);
            columnIndex = ColumnUtils.countHiddenColumns(currentPage, pageColumnIndex, noteProps);
            currentHeight = maxColumnOffset(currentPage, startPos, pageColumnIndex,
                scratchProperties.getFirstSection());
        }
        else
        {
            // Otherwise the column holding pos is found, and currentHeight is the height of its
            // text before pos, counted from the later of column start and section start.
            _pageIdx = _pages.findSectionIndex(pos);
            currentPage = _pages.getSection(_pageIdx);
            pageColumnIndex = currentPage.findColumnIndex(pos);
            columnIndex = ColumnUtils.countHiddenColumns(currentPage, pageColumnIndex, noteProps);

            currentHeight = maxColumnOffset(currentPage, pos, pageColumnIndex,
                scratchProperties.getFirstSection());
        }

        // The result selects which header and footer references scratchProperties returns for this
        // page.
        boolean isSparse = ColumnUtils.startsAtOrAfter(scratchProperties, currentPage);

        pendingHeaderComponents.clear();
        pendingFooterComponents.clear();
        int headerPos = scratchProperties.getHeaderReference(_pageIdx, isSparse);
        int footerPos = scratchProperties.getFooterReference(_pageIdx, isSparse);

        // Header and footer width is the section's text width rounded up to pixels.
        headerFooterWidth = (int)(converter.tenthsToPixels(scratchProperties.getTextWidth()) + 0.99F);

        // These lookups lay out a frame the first time and may fill pendingHeaderComponents or
        // pendingFooterComponents with its floats.
        PageFrame headerFrame = getHeaderBlock(headerPos);
        PageFrame footerFrame = getFooterBlock(footerPos);
        if (headerFrame != null)
        {
            // a header takes at most 40% of the page height
            int maxSize = (int)(converter.tenthsToPixels(scratchProperties.getPageHeight()) * 0.4 + 0.999);
            int headerMargin = (int)(converter.tenthsToPixels(scratchProperties.getHeaderOffset()) + 0.999);
            int rectTop = headerFrame.getBox().getDocumentHeight();
            int headerSize = rectTop <= maxSize ? rectTop : maxSize;
            // A header takes at most 40% of the page, and if offset plus content exceed that cap
            // the offset is dropped: on a 1000-pixel page the cap is 400, so content 380 with
            // offset 30 gives offset 0 and height 380.
            headerFrame.setOffset(headerMargin + rectTop > maxSize ? 0 : headerMargin);
            headerFrame.setHeight(headerSize);
        }
        if (footerFrame != null)
        {
            int bounds = (int)(converter.tenthsToPixels(scratchProperties.getPageHeight()) * 0.4 + 0.999);
            int footerMargin = (int)(converter.tenthsToPixels(scratchProperties.getFooterOffset()) + 0.999);
            int boundsTop = footerFrame.getBox().getDocumentHeight();
            int bottomSize = boundsTop <= bounds ? boundsTop : bounds;
            // Footers follow the same 40% cap and offset rule.
            footerFrame.setOffset(footerMargin + boundsTop > bounds ? 0 : footerMargin);
            footerFrame.setHeight(bottomSize);
        }

        // Margins depend on the frame sizes and contentHeight on the margins, which fixes this
        // order.
        setupMargins(headerFrame, footerFrame);
        contentHeight = (int)(converter.tenthsToPixels(
            scratchProperties.getPageHeight() - marginTop - marginBottom) + 0.999);

        assert contentHeight > 0;

        // notes already placed in the current column
        ArrayList<TextEntry> noteArr = currentPage.getRowObjects(pageColumnIndex);
        if (noteArr != null)
        {
            // For notes already in this column a fixed 150 tenths are added once, then the height
            // of each note at or before pos whose range view.isDetached covers.
            currentHeight = (int)(currentHeight + converter.tenthsToPixels(150));
            for (TextEntry pageObject : noteArr)
            {
                if (pageObject.getPosition() <= pos
                    && view.isDetached(pageObject.getPosition(), 1))
                {
                    currentHeight = pageObject.getHeight() + currentHeight;
                }
            }
        }

        if (pendingHeaderComponents.size() > 0)
        {
            assert headerFrame != null;
            headerFrame.setObjects(toPageComponents(pendingHeaderComponents));
        }

        if (pendingFooterComponents.size() > 0)
        {
            assert footerFrame != null;

            // Footer floats were placed with top-based coordinates; they move down by page height
            // less footer offset and height, e.g. 1100 - (40 + 60) = 1000 pixels.
            int numObj = pendingFooterComponents.size();
            int margin = footerFrame.getOffset() + footerFrame.getHeight();
            for (int j = 0; j < numObj; j++)
            {
                pendingFooterComponents.get(j).offsetY += pageHeight - margin;
                pendingFooterComponents.get(j).startY += pageHeight - margin;
            }
            footerFrame.setObjects(toPageComponents(pendingFooterComponents));
        }

        // The queues are emptied so the next frame layout starts without entries.
        pendingHeaderComponents.clear();
        pendingFooterComponents.clear();

        // When the section starts on this page after the page's first column start, the text above
        // belongs to earlier sections and pageTopOffset is its height.
        if (scratchProperties.getFirstSection() > currentPage.getColumnStart(0))
        {
            pageTopOffset = columnOffset(currentPage, scratchProperties.getFirstSection(),
                currentPage.findColumnIndex(scratchProperties.getFirstSection()));
        }
        else
        {
            pageTopOffset = 0;
        }
        floatingLayer.setPageSize(pageWidth, pageHeight);
        objectsOnPage.clear();
        // Floats stored for the page: those anchored before the paragraph start go back on the
        // floating layer, while an anchor at or after it moves pos back to the earliest such
        // anchor so layout restarts there and places it again.
        ArrayList<PositionedObject> floats = currentPage.getBackFloats();

        if (headerFrame != null && headerFrame.getObjects() != null)
        {
            ArrayList<PositionedObject> frameFloats = headerFrame.getObjects();
            if (frameFloats != null)
            {
                for (PositionedObject anchor : frameFloats)
                {
                    drawAnchor(anchor);
                }
            }
        }
        if (footerFrame != null && footerFrame.getObjects() != null)
        {
            ArrayList<PositionedObject> frameFloats = footerFrame.getObjects();
            if (frameFloats != null)
            {
                for (PositionedObject anchor : frameFloats)
                {
                    drawAnchor(anchor);
                }
            }
        }

        if (floats != null)
        {
            paragraphProps.update(_wordDocument, _document, pos);
            int st = paragraphProps.getStartIndex();
            for (int i2 = 0, size = floats.size(); i2 < size; ++i2)
            {
                PositionedObject anchor = floats.get(i2);
                if (anchor._textPos < st)
                {
                    drawAnchor(anchor);
                }
                else
                {
                    pos = anchor._textPos < pos ? anchor._textPos : pos;
                }
            }
        }
        // A value below the pos passed in makes createBox call this method again with it.
        return pos;
    }

    /**
     * Lays out the group of rows of a top-level table that contains startPos, cell by cell, moving
     * the main cursor over columns and pages through rowState; returns the start and length of the
     * text laid out.
     */
    private LayoutResult layoutTableRow(int startPos)
    {
        tableCache.clear();
        indentX = 0;

        NodeIterator tableIt = view._documentBox.cursorAt(startPos);
        TableLayout table = (TableLayout)tableIt.peek();

        int w = table.width();
        int h = table.height();

        int offs = tableIt.getOffset();
        // The table iterator and then the row iterator are pushed on boxStack, which layoutCell
        // hands to the paragraph layouter; createBox empties the stack after the call.
        boxStack.add(tableIt);

        ElementProperties tp = _document.getTableProperties(table.length() + offs - 1, 1,
            ElementPropertiesType.tableProperties);

        TableLayout.PositionIterator pit = (TableLayout.PositionIterator)table.cursorAt(startPos - offs);
        IntRef firstRowIndex = new IntRef();
        IntRef lastRowIndex = new IntRef();
        // computeBounds gives the first and last cell index of the rows that have to be laid out
        // together with the cell at startPos.
        table.computeBounds(pit, firstRowIndex, lastRowIndex);
        TableLayout.PositionIterator rowit = table.createPosition(firstRowIndex._value);
        boxStack.add(rowit);
        rowit.peek();
        int firstOffset = rowit.getOffset();

        // The row's start and furthest cursor begin at the current page and column.
        rowState.pageStart = rowState.firstPage._value = _pageIdx;
        rowState.columnStart = rowState.firstColumn._value = pageColumnIndex;

        if (DebugFlags.enabled)
        {
        }

        int startRow = -1;
        int startRowForRow = table.getRowOfPosition(table.createPosition(firstRowIndex._value));
        int endRowForRow = table.getRowOfPosition(table.createPosition(lastRowIndex._value));

        // Earlier heights of the group's rows, at least their minimum heights, compared with the
        // new heights at each row end to decide whether layout became dirty.
        int topCell[] = new int[endRowForRow - startRowForRow + 1];
        for (int i2 = startRowForRow; i2 <= endRowForRow; i2++)
        {
            topCell[i2 - startRowForRow] = Math.max(table.rowMinHeights[i2], table.getRowHeight(i2));
        }

        // Column widths are computed only when layout begins at the table's start.
        if (startPos <= offs)
        {
            layoutTable(table, 1, offs, columnWidthRaw,
                (WidthProperty)tp.getProperty(1002),
                (WidthProperty)tp.getProperty(1000));
        }

        int[] startLimit = new int[endRowForRow - startRowForRow + 1];
        int[] endLimit = new int[endRowForRow - startRowForRow + 1];
        float[] cellRatio = new float[endRowForRow - startRowForRow + 2];

        // measure the rows of this part of the table
        TableLayout.PositionIterator it = table.createPosition(firstRowIndex._value);
        it.peek();
        // Bounds and ratios of every row in the group are measured before any cell is laid out,
        // because computeCellHeight reads them.
        while (it.hasNext() && it.nextIndex() <= lastRowIndex._value)
        {
            updateColumnBounds(table, it, offs, 1, startRowForRow, startLimit, endLimit, cellRatio);
        }

        // The end cursor begins at the current position; cells push it forward with
        // updateIfGreater.
        rowState.endPage._value = _pageIdx;
        rowState.endColumn._value = pageColumnIndex;
        rowState.endHeight = availableHeight;
        rowState.endOffset = currentHeight;

        rowState.lastCell = null;

        // When the group does not start at row 0, the tallest cell of the previous row becomes
        // lastCell so onVisibilityChanged can grow it.
        if (startRowForRow != 0)
        {
            for (int i = 0; i < table.rows[startRowForRow - 1].length; i++)
            {
                TableCell newCell = table.getCell(table.rows[startRowForRow - 1][i]);
                if (rowState.lastCell == null || newCell.height() > rowState.lastCell.height())
                {
                    rowState.lastCell = newCell;
                }
            }
        }

        rowState.lastRow = null;

        SparseArray<CellState> spanCells = new SparseArray<CellState>();
        int rowLength = 0;
        while (rowit.hasNext() && rowit.nextIndex() <= lastRowIndex._value)
        {
            rowContinued = false;
            // Every cell of a row starts at the row's top.
            startY = currentHeight + pageTopOffset;
            offsetY = currentHeight + pageTopOffset;

            int ci = rowit.nextIndex();

            TableCell cell = (TableCell)rowit.peek();

            if (table.isFirstOfRow(rowit))
            {
                startRow = table.getRowOfPosition(rowit);
            }

            rowState.startPage._value = _pageIdx;
            rowState.startColumn._value = pageColumnIndex;

            rowState.rowSpanA = 0;
            rowState.rowSpanB = 0;

            int cposition = offs + rowit.getOffset();

            cell.setWidth((int)(converter.tenthsToPixels(table.cellCache[ci]) + 0.999));

            boolean spanStart = cell.hasCellSpan() && cell.getCellStart() == ci;
            boolean spanEnd = cell.hasCellSpan() && cell.getCellEnd() == ci;
            boolean spanMiddle = cell.hasCellSpan() && !spanStart && !spanEnd;

            // Same reuse rule as in layoutTableBox: a reused cell only moves a copy of the cursor
            // over its height.
            if (!doesNotFit(cposition, cell.length()) && !this.dirty
                && _document.getTableEnd(cposition) - cposition >= cell.length()
                && !spanStart && !spanEnd
                || spanMiddle)
            {
                // the cell is already laid out and fits; only move the cursor
                if (DebugFlags.enabled)
                {
                }
                IntRef ref3 = new IntRef(availableHeight);
                IntRef ref4 = new IntRef(currentHeight);
                advanceCursor(cell.height(), rowState.startPage, rowState.startColumn, ref3, ref4);

                updateIfGreater(rowState.firstPage, rowState.firstColumn,
                    rowState.startPage._value, rowState.startColumn._value);

                if (updateIfGreater(rowState.endPage, rowState.endColumn,
                    rowState.startPage._value, rowState.startColumn._value))
                {
                    rowState.endOffset = ref4._value;
                    rowState.endHeight = ref3._value;
                }
                else if (rowState.endPage._value == rowState.startPage._value
                    && rowState.endColumn._value == rowState.startColumn._value)
                {
                    rowState.endOffset = Math.max(rowState.endOffset, ref4._value);
                }
            }
            else
            {
                // A row's ratios are read at its own index and at the next.
                computeCellHeight(table, cell, rowit, cposition, 1,
                    startLimit[startRow - startRowForRow],
                    endLimit[startRow - startRowForRow],
                    cellRatio[startRow - startRowForRow],
                    cellRatio[startRow - startRowForRow + 1]);
                // At a span's start the cursor is saved for the span's end cell, which lays out
                // the content.
                if (spanStart)
                {
                    saveRowState(spanCells, cell, cposition, ci, startRow, _pageIdx,
                        pageColumnIndex, availableHeight, currentHeight, rowState);
                }
                else
                {
                    int layoutRow = startRow - 1;
                    IntRef ref1 = new IntRef(availableHeight);
                    IntRef ref2 = new IntRef(currentHeight);
                    CellState cellState;
                    TableCell targetCell;

                    // At the span's end the saved start cell is laid out from the saved cursor,
                    // taking the end cell's bottom padding and margin.
                    if (spanEnd)
                    {
                        cellState = spanCells.get(cell.getCellStart());
                        cellState.cellBox.setBottomPadding(cell.getBottomPadding());
                        cellState.cellBox.setBottomMargin(cell.getBottomMargin());
                        targetCell = cellState.cellBox;
                        cposition = cellState.cellPosition;
                        rowState.startPage._value = cellState.startPage;
                        rowState.startColumn._value = cellState.startColumn;
                        ref1._value = cellState.startLimit;
                        ref2._value = cellState.startUsed;
                        startY = cellState.savedStartY;
                        offsetY = cellState.savedOffsetY;
                        rowState.lastCell = cellState.lastCell;
                        layoutRow = cellState.row - 1;
                    }
                    else
                    {
                        targetCell = cell;
                        cell = null;
                        cellState = null;
                    }
                    layoutCell(table, offs, targetCell, cposition, 1, ref1,
                        ref2, rowState, 0, 0, 0, 0, startRow);
                    if (cell == null)
                    {
                        cell = targetCell;
                    }

                    // The row is restarted from its first cell continuationOffset pixels lower;
                    // the main cursor is moved there because rowState is reset from it for every
                    // cell.
                    if (rowContinued)
                    {
                        // the row has to be laid out again from its first cell
                        if (cellState != null)
                        {
                            currentHeight = cellState.startUsed + continuationOffset;
                            _pageIdx = cellState.startPage;
                            pageColumnIndex = cellState.startColumn;
                        }
                        else
                        {
                            currentHeight += continuationOffset;
                        }
                        continuationOffset = 0;

                        table.computeRowHeight(layoutRow);
                        rowit = table.createPosition(table.getFirstCellIndex(layoutRow + 1));
                        continue;
                    }
                    startY = currentHeight + pageTopOffset;
                    offsetY = currentHeight + pageTopOffset;
                    // An overflow during column balancing ends the row with an empty result, and
                    // createBox restarts the section.
                    if (overflowFlag)
                    {
                        return new LayoutResult(0, 0);
                    }
                    rowit.adjustHeight(-1, 0);
                    if (DebugFlags.enabled)
                    {
                    }
                }
            }

            indentX += cell.width() - cell.getLeftPadding();

            // At the row's end the main cursor moves to the furthest end any cell reached, and
            // pagesAdded grows by the pages the row crossed.
            if (table.isLastOfRow(startRow, rowit))
            {
                rowState.lastCell = rowState.lastRow;
                rowState.lastRow = null;
                assert startRow != -1 && topCell[startRow - startRowForRow] != -1;

                table.computeRowHeight(startRow);
                int computedHeight = table.getRowHeight(startRow);
                boolean wasDirty = this.dirty;
                this.dirty = topCell[startRow - startRowForRow] != computedHeight | wasDirty;

                indentX = 0;

                firstPageRef = rowState.firstPage._value;
                firstColumnRef = rowState.firstColumn._value;

                pagesAdded += rowState.endPage._value - _pageIdx;

                _pageIdx = rowState.endPage._value;
                pageColumnIndex = rowState.endColumn._value;
                availableHeight = rowState.endHeight;
                currentHeight = rowState.endOffset;
                currentPage = _pages.getSection(_pageIdx);
                columnIndex = ColumnUtils.countHiddenColumns(
                    _pages.getSection(_pageIdx), pageColumnIndex, scratchProperties);
                assert availableHeight > 0;
            }

            // The sum of cell lengths is the length of text reported as laid out.
            rowLength = cell.length() + rowLength;
            rowit.nextCell();
        }

        // The change in table size is passed up through the document iterator.
        tableIt.adjustHeight(table.width() - w, table.height() - h);
        indentX = 0;
        return new LayoutResult(firstOffset + offs, rowLength);
    }

    /**
     * Moves on to the next column or page when the current one is full.
     */
    private void handleColumnOverflow(int pos)
    {
        // With columns left the next one opens, except while balancing: if the current column
        // starts at pos nothing fitted and overflowFlag is set, and past the section's end nothing
        // moves.
        if (columnIndex < scratchProperties.getColumnCount() - 1)
        {
            if (retryFlag)
            {
                if (currentPage.getColumnStart(pageColumnIndex) == pos)
                {
                    overflowFlag = true;
                    return;
                }
                if (pos > scratchProperties.getLastSection())
                {
                    return;
                }
            }
            advanceColumn(pos);
            columnIndex++;
        }
        else if (retryFlag)
        {
            overflowFlag = true;
        }
        else
        {
            // Otherwise columns after the current one are removed, then trailing columns that
            // start at pos, and a new page starts at pos.
            currentPage.resizeColumns(pageColumnIndex);
            int spaceIndex;
            for (spaceIndex = currentPage.getColumnCount() - 1; spaceIndex > 0
                && spaceIndex < currentPage.getColumnCount()
                && currentPage.getColumnStart(spaceIndex) == pos; spaceIndex--)
            {
            }
            if (spaceIndex > 0)
                currentPage.resizeColumns(spaceIndex);
            startNewPage(pos);
        }
    }

    /**
     * Writes the start of the next column at pos and moves into it empty; callers advance
     * columnIndex themselves.
     */
    private void advanceColumn(int pos)
    {
        updateColumn(currentPage, pageColumnIndex, pos, view);
        pageColumnIndex++;
        currentHeight = 0;
    }

    /**
     * Everything stored for the current page from pos on is removed, then the next page is created
     * or reused and the cursor is placed at its top with the whole contentHeight available.
     */
    private void startNewPage(int pos)
    {
        currentPage.removeFloatsInRange(pos, _documentLengthInTree);
        currentPage.clearRange(pos, _documentLengthInTree);
        _pages.removeObjectsInSpan(pos, _documentLengthInTree);

        appendPage(_pageIdx, pos, _pages, view);
        _pageIdx++;
        currentPage = _pages.getSection(_pageIdx);
        columnIndex = 0;
        pageColumnIndex = 0;
        availableHeight = contentHeight;
        pageTopOffset = 0;
        pagesAdded++;
        currentHeight = 0;
    }

    /**
     * Loads the section at pos into scratchProperties and, when a section precedes it, that one
     * into sectionProps.
     */
    private void updateSectionAt(int pos)
    {
        scratchProperties.update(_wordDocument, _document, pos);
        if (scratchProperties.getFirstSection() > 0)
        {
            sectionProps.update(_wordDocument, _document, scratchProperties.getFirstSection() - 1);
        }
    }

    /**
     * Returns the header frame for a reference, laying it out once and caching it in _pages; a
     * negative reference means no header.
     */
    private PageFrame getHeaderBlock(int headerPos)
    {
        PageFrame headerFrame;
        if (headerPos < 0)
        {
            headerFrame = null;
        }
        else
        {
            headerFrame = _pages.getHeaderRegion(headerPos);
            if (headerFrame == null)
            {
                ElementRangeSink headerDoc = _wordDocument.getHeaders().getSubDocument(headerPos);
                // layoutMode 1 makes applyPosition queue the header's floats instead of placing
                // them on the page.
                layoutMode = 1;
                headerFrame = createHeaderFooter(headerDoc);
                layoutMode = 0;
                _pages.setHeaderRegion(headerPos, headerFrame);
            }
        }
        return headerFrame;
    }

    /**
     * Same as getHeaderBlock for footers, with layoutMode 2 during layout.
     */
    private PageFrame getFooterBlock(int footerPos)
    {
        PageFrame footerFrame;
        if (footerPos < 0)
        {
            footerFrame = null;
        }
        else
        {
            footerFrame = _pages.getFooterRegion(footerPos);
            if (footerFrame == null)
            {
                ElementRangeSink footerDoc = _wordDocument.getFooters().getSubDocument(footerPos);
                layoutMode = 2;
                footerFrame = createHeaderFooter(footerDoc);
                layoutMode = 0;
                _pages.setFooterRegion(footerPos, footerFrame);
            }
        }
        return footerFrame;
    }

    /*
     * Enlarges the last paragraph of the tallest cell of the previous row so
     * that the current row starts lower, and requests a relayout of the row.
     */
    @Override
    public boolean onVisibilityChanged(int visibleHeight, boolean partiallyVisible)
    {
        // Acts only with a positive height and a tallest cell from the previous row; the result
        // says whether anything changed.
        boolean changed;
        if (visibleHeight > 0 && rowState.lastCell != null)
        {
            rowContinued = partiallyVisible;
            continuationOffset = visibleHeight;
            TableCell lastCell = rowState.lastCell;
            // The cell's last box grows by visibleHeight and its iterator passes the change
            // upward; rowContinued, taken from partiallyVisible, makes the table code restart the
            // row.
            NodeIterator it = lastCell.cursorAtOffset(lastCell.length() - 1);
            LayoutNode node = it.next();
            ((SimpleLayoutNode)node).setHeight(node.height() + visibleHeight);
            ((SimpleLayoutNode)node).setCachedOffset(0);
            it.adjustHeight(0, visibleHeight);
            it.previous();
            it.next();
            changed = true;
        }
        else
        {
            changed = false;
        }
        return changed;
    }

    /**
     * Returns free horizontal spans at a line position through visibleStartEnd, and a span count
     * or -1. In header or footer layout the whole headerFooterWidth is free: -1 if the single
     * occupied span already has that width, otherwise the width is written and 1 returned.
     */
    @Override
    public int computeWidth(int x, int y, int pageOffset, int lock, int[] visibleStartEnd,
                            int occupied, int max)
    {
        int spanInfo;
        if (layoutMode != 0)
        {
            if (occupied == 1 && visibleStartEnd[0] == headerFooterWidth)
            {
                spanInfo = -1;
            }
            else
            {
                visibleStartEnd[0] = headerFooterWidth;
                spanInfo = 1;
            }
        }
        else
        {
            // Column-local x and y become page pixels by adding column offset, indent and left
            // margin, and offsetY and top margin.
            int columnX = (int)converter.tenthsToPixels(scratchProperties.getColumnOffsets()[columnIndex]) + x + indentX;
            int columnY = y + offsetY;
            int pageX = (int)converter.tenthsToPixels(marginLeft) + columnX;
            int pageY = (int)(columnY + converter.tenthsToPixels(marginTop));
            spanInfo = floatingLayer.getVisibleSpans(pageX, pageY, lock, pageOffset,
                visibleStartEnd, occupied, max);
            // With at least two spans and the first starting at 0, hitOffset keeps where that
            // first span ends, for applyPosition.
            if ((spanInfo != -1 ? spanInfo : occupied) >= 2 && visibleStartEnd[0] == 0)
            {
                hitOffset = visibleStartEnd[1];
            }
            else
            {
                hitOffset = 0;
            }
        }
        return spanInfo;
    }

    /**
     * Finds how far down from y the column stays free of floats; returns the span count of the
     * first row that is not, or -1.
     */
    @Override
    public int computeHeight(int x, int y, int pageOffset, int[] dst, IntRef remainder)
    {
        int columnX = (int)converter.tenthsToPixels(scratchProperties.getColumnOffsets()[columnIndex]) + x + indentX;
        int columnY = y + offsetY;
        int pageX = (int)converter.tenthsToPixels(marginLeft) + columnX;
        int pageY = (int)(columnY + converter.tenthsToPixels(marginTop));

        int spanCount = -1;
        remainder._value = -1;

        if (pageY < pageTopOffset + availableHeight)
        {
            int step = floatingLayer.getTileSize();
            // Scans down in tile-sized steps while each row is fully free (one span from 0 to
            // column width less indent) and still above the available height.
            do
            {
                spanCount = floatingLayer.getVisibleSpans(pageX, pageY, columnWidth - indentX,
                    pageOffset, dst, 0, 0);
                pageY += step;
            }
            while (dst[0] == 0 && dst[1] == columnWidth - indentX
                && pageY < pageTopOffset + availableHeight);
            // If every row scanned was free the result is -1; otherwise remainder is the
            // column-local y of the last row checked, e.g. y 0 and tile 10 with the third row
            // blocked give 20.
            if (dst[0] == 0 && dst[1] == columnWidth - indentX)
            {
                spanCount = -1;
                remainder._value = -1;
            }
            else
            {
                remainder._value = pageY - step - offsetY - (int)converter.tenthsToPixels(marginTop);
            }
        }
        if (spanCount >= 2 && dst[0] == 0)
        {
            hitOffset = dst[1];
        }
        else
        {
            hitOffset = 0;
        }

        return spanCount;
    }

    /*
     * Lays out the document from the given positions on, page by page, until
     * the layout is stable again or the requested pages are done.
     */
    @Override
    public LayoutResult createBox(int start1, int start2, int end, int extent, int length,
                                  boolean fullRefresh, boolean dirty)
    {
        // Layouter and paragraph state are cleared and the paragraph at start2 is read.
        lineLayout.clear();
        paragraphProps.clear();
        paragraphProps.update(_wordDocument, _document, start2);
        requestCheck();

        // Layout begins at the paragraph start. If adjustBreakPosition moves start2, start2 follows;
        // otherwise the caller's start1 is used.
        int pos = adjustBreakPosition(start2, paragraphProps.getStartIndex(),
            viewRef.get().getDocumentBox(), 0);
        if (start2 != pos)
        {
            start2 = pos;
        }
        else
        {
            pos = start1;
        }
        // The caller's dirty flag starts the pass; layout results add to it.
        this.dirty = dirty;
        _documentLengthInTree = length;
        this.endPosition = end;
        startPosition = pos;

        if (!resetLayoutState())
        {
            return new LayoutResult(pos, 0);
        }
        this.fullRefresh = fullRefresh;
        if (DebugFlags.enabled)
        {
        }
        stopFlag = false;
        firstColumnRef = 0;
        firstPageRef = 0;

        // Layout starts at the position layoutParagraphRange returns; if floats moved it back, the
        // page is set up again there.
        int paraPos = layoutParagraphRange(pos);
        if (paraPos < pos)
        {
            layoutParagraphRange(paraPos);
            start2 = paraPos;
        }
        else
        {
            paraPos = pos;
        }

        boolean firstPass = true;
        int endCurrent = -1;
        int beginPos = Integer.MAX_VALUE;
        boolean allSectionsLaidOut = false;
        // Each pass lays out one paragraph, or the part of it that fits the column, or one group
        // of table rows, then moves the cursor on.
        do
        {
            updateSectionAt(paraPos);
            // At a section start a column or page break is applied, and the extra spacing is set
            // from the section's second cached value divided by 4096, not below 0, when the first
            // cached value is 1, else to 0.
            if (paraPos == scratchProperties.getFirstSection())
            {
                if (paraPos != 0)
                {
                    applyColumnBreak(paraPos);
                }
                if (scratchProperties.getFirstCachedValue() == 1)
                {
                    converter.getTextPaintStore().setExtraSpacing((int)converter.scaleTwice(
                        Math.max(scratchProperties.getSecondCachedValue() / 4096.0F, 0.0F)));
                }
                else
                {
                    converter.getTextPaintStore().setExtraSpacing(0);
                }
            }
            // Width of this column of the section, in tenths and in rounded-up pixels.
            columnWidthRaw = scratchProperties.getColumnWidths()[columnIndex];
            columnWidth = (int)(converter.tenthsToPixels(columnWidthRaw) + 0.999);
            // While balancing, availableHeight keeps the trial height.
            if (!retryFlag)
            {
                availableHeight = contentHeight - pageTopOffset;
            }
            assert availableHeight > 0;

            if (_document.getTableLevel(paraPos) > 0)
            {
                if (DebugFlags.enabled)
                {
                }
                LayoutResult rowResult = layoutTableRow(paraPos);
                boxStack.clear();
                // The reported range grows to include the rows just laid out.
                beginPos = Math.min(beginPos, rowResult.getStart());
                paraPos = Math.max(endCurrent, rowResult.getEnd());

                // Rows reaching endPosition: a clean first pass stops; a dirty one runs on to the
                // document end with full refresh.
                if (rowResult.getEnd() >= this.endPosition)
                {
                    if (!this.dirty && firstPass && !retryFlag)
                    {
                        stopFlag = true;
                    }
                    if (!stopFlag && this.dirty)
                    {
                        this.fullRefresh = true;
                        this.endPosition = _documentLengthInTree;
                    }
                }
                endCurrent = paraPos;
            }
            else
            {
                // paraPos moves back to the paragraph's start.
                paragraphProps.update(_wordDocument, _document, paraPos);
                paraPos = paragraphProps.getStartIndex();
                // keepLines drives the restart and move rules below; it is false at position 0.
                boolean keepLines = ((BooleanProperty)paragraphProps.getResolvedProperty(223)).getValue()
                    & paraPos > 0;
                // When property 224 is set on the paragraph where this pass started and the column
                // already holds text, a new page starts first.
                if (((BooleanProperty)paragraphProps.getResolvedProperty(224)).getValue()
                    && paraPos == start2 && currentHeight != 0)
                {
                    if (DebugFlags.enabled)
                    {
                    }
                    startNewPage(paraPos);
                }

                offsetY = pageTopOffset + currentHeight;

                // startY is the y of the paragraph's first line: the current y at the start
                // position, otherwise derived once from the height of the column's text before the
                // paragraph.
                if (paraPos == start2)
                {
                    startY = offsetY;
                }
                else if (startY == -1)
                {
                    int columnStart = currentPage.getColumnStart(pageColumnIndex);
                    if (paraPos <= columnStart)
                    {
                        startY = pageTopOffset;
                    }
                    else
                    {
                        startY = view.getRangeHeight(columnStart, paraPos) + pageTopOffset;
                    }
                }

                // The layouter fills at most what is left of the column and reports endOfLayout,
                // usedHeight, endOfParagraph, dirty and pendingBreak.
                lineLayout.layoutParagraph(view, paraPos, start2, this.endPosition, columnWidth,
                    converter, availableHeight - currentHeight, this.fullRefresh,
                    scratchProperties, startY + offsetY == 0);

                allSectionsLaidOut = lineLayout.endOfParagraph;
                this.dirty |= lineLayout.dirty;
                // Layout stops early when the first pass placed something, changed nothing and
                // reached endPosition without endOfParagraph.
                if (!this.dirty && firstPass && lineLayout.endOfLayout >= this.endPosition
                    && !retryFlag && lineLayout.usedHeight != 0 && !lineLayout.endOfParagraph)
                {
                    stopFlag = true;
                }
                // A dirty keep-lines paragraph at the top of its column restarts layout one column
                // earlier, or at the previous page's first column, with endPosition extended to
                // the paragraph's end; keepLinesParagraph blocks repeating this until layout
                // passes that end.
                if (keepLines && lineLayout.dirty && keepLinesParagraph == 0
                    && currentPage.getColumnStart(pageColumnIndex) == paraPos)
                {
                    // restart the layout one column earlier
                    if (this.endPosition <= lineLayout.endOfLayout)
                    {
                        this.fullRefresh = true;
                    }
                    keepLinesParagraph = paragraphProps.getEndIndex();
                    endCurrent = 0;
                    if (pageColumnIndex > 0)
                    {
                        endCurrent = currentPage.getColumnStart(pageColumnIndex - 1);
                    }
                    else if (_pageIdx > 0)
                    {
                        endCurrent = _pages.getSection(_pageIdx - 1).getColumnStart(0);
                    }
                    this.endPosition = Math.max(this.endPosition, paragraphProps.getEndIndex());
                    layoutParagraphRange(endCurrent);
                    start2 = endCurrent;
                    paraPos = endCurrent;
                    continue;
                }
                if (lineLayout.endOfLayout == keepLinesParagraph + 1)
                {
                    keepLinesParagraph = 0;
                }

                // beginPos and endCurrent track the range reported to the caller.
                beginPos = Math.min(beginPos, lineLayout.currentPosition);
                endCurrent = Math.max(endCurrent, lineLayout.endOfLayout);

                // Once layout passes endPosition, the rest of the document is laid out with full
                // refresh.
                if (this.endPosition <= endCurrent)
                {
                    this.fullRefresh = true;
                    this.endPosition = _documentLengthInTree;
                }
                // This break character fills the section's remaining columns and starts a new page
                // unless the text is done; the other one marks the column as full, so the check
                // below moves on to the next column.
                if (lineLayout.pendingBreak == '\ue000')
                {
                    if (DebugFlags.enabled)
                    {
                    }
                    fillColumnsToEnd();
                    if (endCurrent < _documentLengthInTree)
                    {
                        startNewPage(endCurrent);
                        lineLayout.usedHeight = 0;
                    }
                }
                else if (lineLayout.pendingBreak == '\ue001')
                {
                    if (DebugFlags.enabled)
                    {
                    }
                    currentHeight = availableHeight;
                }
                else if (lineLayout.endOfParagraph)
                {
                    int targetPage = _pages.findSectionIndex(paraPos);

                    if (keepLines && !retryFlag && targetPage >= _pageIdx
                        && currentPage.getColumnStart(pageColumnIndex) != paraPos)
                    {
                        logLayout("Paragraph with KeepLines moved: page-" + _pageIdx + " ps-" + paraPos);
                        boolean affected = currentPage.removeFloatsInRange(paraPos, _documentLengthInTree);
                        currentPage.clearRange(paraPos, _documentLengthInTree);
                        _pages.removeObjectsInSpan(paraPos, _documentLengthInTree);

                        handleColumnOverflow(paraPos);

                        lineLayout.endOfParagraph = false;
                        if (affected)
                        {
                            start2 = paraPos;
                            endCurrent = paraPos;
                            continue;
                        }
                    }
                }
                // The column's used height grows; a full column, or endOfParagraph, moves to the
                // next column or page unless the last character was reached.
                currentHeight += lineLayout.usedHeight;
                if ((currentHeight >= availableHeight || lineLayout.endOfParagraph)
                    && endCurrent <= _document.getLength() - 1)
                {
                    handleColumnOverflow(endCurrent);
                    startY = pageTopOffset;
                }
                paraPos = endCurrent;
                start2 = endCurrent;
            }

            // A trial height that overflowed restarts the section from its start on this page with
            // a larger trial.
            if (overflowFlag)
            {
                endCurrent = Math.max(scratchProperties.getFirstSection(), currentPage.getColumnStart(0));
                searchColumnBreak(endCurrent, true);
                start2 = endCurrent;
                paraPos = endCurrent;
            }
            // At a section's end: notes are placed after the document's last section, then the
            // next section's start type decides how this section's columns are closed.
            if (endCurrent == scratchProperties.getLastSection() + 1)
            {
                if (endCurrent == _documentLengthInTree)
                {
                    layoutFootnoteOverflow();
                }

                SectionPropertiesCache dr = new SectionPropertiesCache();
                dr.update(_wordDocument, _document, endCurrent);
                int breakType = dr.getSectionStartType();
                int firstSection = scratchProperties.getFirstSection();
                int lastSection = scratchProperties.getLastSection();
                if (DebugFlags.enabled)
                {
                }
                // Objects or notes of this section on the page force type 0, which fills the
                // remaining columns without balancing.
                int pageStart = Math.max(firstSection, currentPage.getColumnStart(0));
                if (_pages.countObjectsInRange(pageStart, lastSection, false) > 0
                    || currentPage.hasRowObjectInRange(pageStart, lastSection))
                {
                    breakType = 0;
                }
                // Only types 1 and 2 can balance; types 0, 3 and 4 fill the remaining columns.
                if (breakType != 0 && breakType != 3 && breakType != 4)
                {
                    if (breakType == 2 || breakType == 1)
                    {
                        // unchanged means changeTracker holds the same used height for this
                        // section.
                        boolean unchanged = _pages.changeTracker.matches(
                            scratchProperties.getFirstSection(), currentHeight);
                        // After the page-break character nothing is done here.
                        boolean followsPageBreak = endCurrent - 2 > 0
                            && _document.getText(endCurrent - 2, 1).charAt(0) == '\ue000';
                        if (!followsPageBreak)
                        {
                            // A multi-column section is balanced when something changed or a
                            // balancing run is under way; otherwise its remaining columns are
                            // filled.
                            if (scratchProperties.getColumnCount() > 1
                                && (this.dirty || !unchanged || retryFlag))
                            {
                                // balance the columns of the section
                                if (!retryFlag)
                                {
                                    // A new search spans from pageTopOffset to twice the available
                                    // height below it.
                                    searchIterations = 0;
                                    searchLow = pageTopOffset;
                                    searchHigh = searchLow + availableHeight * 2;
                                }

                                boolean force = shouldBalanceColumns(endCurrent);
                                // The section's entry records the page it ended on when last
                                // balanced; if more pages were added since, they are dropped and
                                // the section is laid out again from that page.
                                PositionEntry lastUpdate = _pages.changeTracker.findEntry(
                                    scratchProperties.getFirstSection());
                                if (!retryFlag && force && lastUpdate != null
                                    && lastUpdate.extent < _pageIdx)
                                {
                                    // drop the pages laid out since the section's last balancing
                                    pagesAdded -= Math.abs(_pageIdx - lastUpdate.extent);
                                    _pageIdx = lastUpdate.extent;
                                    currentPage = _pages.getSection(_pageIdx);
                                    _pages.truncateSections(lastUpdate.extent);
                                    _pages.changeTracker.removeAt(scratchProperties.getFirstSection());
                                    start2 = Math.max(scratchProperties.getFirstSection(),
                                        currentPage.getColumnStart(0));
                                    pageColumnIndex = currentPage.findColumnIndex(start2);
                                    columnIndex = ColumnUtils.countHiddenColumns(currentPage,
                                        pageColumnIndex, scratchProperties);
                                    currentHeight = 0;
                                    pageTopOffset = columnOffset(currentPage, start2, pageColumnIndex);
                                    paraPos = start2;
                                    endCurrent = start2;
                                    continue;
                                }
                                // If balancing goes on, the section is rerun from its start on
                                // this page with a lower trial height; otherwise the columns are
                                // filled and the section's height and page recorded.
                                retryFlag = force;
                                if (retryFlag)
                                {
                                    endCurrent = Math.max(scratchProperties.getFirstSection(),
                                        currentPage.getColumnStart(0));
                                    searchColumnBreak(endCurrent, false);
                                    start2 = endCurrent;
                                    paraPos = endCurrent;
                                }
                                else
                                {
                                    fillColumnsToEnd();
                                    _pages.changeTracker.setEntry(scratchProperties.getFirstSection(),
                                        currentHeight, _pageIdx);
                                    if (DebugFlags.enabled)
                                    {
                                    }
                                }
                            }
                            else
                            {
                                fillColumnsToEnd();
                            }
                        }
                    }
                }
                else
                {
                    fillColumnsToEnd();
                }
            }
            firstPass = false;
        }
        // The loop ends when stopped or at the document's end; reaching maxPages ends it too,
        // unless the last paragraph ended with endOfParagraph set or a balancing run is under way.
        while (!stopFlag && endCurrent < _documentLengthInTree
            && (pagesAdded < maxPages || allSectionsLaidOut || retryFlag));

        // At the document's end, pages and columns after the later of the cursor and the furthest
        // table cell are removed.
        if (endCurrent == _documentLengthInTree)
        {
            // drop the rest
            IntRef cpX = new IntRef(_pageIdx);
            IntRef cpY = new IntRef(pageColumnIndex);
            updateIfGreater(cpX, cpY, firstPageRef, firstColumnRef);
            if (DebugFlags.enabled)
            {
            }
            _pages.getSection(cpX._value).resizeColumns(cpY._value);
            _pages.truncateSections(cpX._value);
        }
        else if (this.dirty)
        {
            if (_pageIdx + 1 < _pages.getSectionCount()
                && _pages.getSection(_pageIdx + 1).startPos <= endCurrent)
            {
                _pages.truncateSections(_pageIdx);
            }

            if (pageColumnIndex + 1 < currentPage.getColumnCount()
                && currentPage.getColumnStart(pageColumnIndex + 1) <= endCurrent)
            {
                currentPage.resizeColumns(pageColumnIndex);
            }
        }
        if (DebugFlags.enabled)
        {
        }
        // The layout context drops its page view.
        clearLayoutContext();
        return new LayoutResult(beginPos, endCurrent - beginPos);
    }

    /**
     * Places a floating object anchored in the text that is being laid out.
     */
    @Override
    public void applyPosition(int x, int y, int wrapType, int graphicIndex, boolean matchedWithRunningText)
    {
        // Flags are reset and the origin records layoutMode, telling main text, header and footer
        // apart.
        DrawingLayout drawing = _wordDocument.getGraphic(graphicIndex);
        drawing.setUpwardChar(false);
        drawing.setOriginArea(layoutMode);
        assert drawing != null;
        // Graphics of wrap type 0 are not placed.
        if (drawing.getWrapType() != 0)
        {
            if (layoutMode != 0)
            {
                // headers and footers: placed once the frame is positioned
                int objY = layoutContext.wrapCount;
                ArrayList<GraphicPlacement> comp;
                // Header floats get the header offset added; footer floats are shifted later in
                // layoutParagraphRange.
                if (layoutMode == 1)
                {
                    comp = pendingHeaderComponents;
                    objY += (int)converter.tenthsToPixels(scratchProperties.getHeaderOffset());
                }
                else
                {
                    comp = pendingFooterComponents;
                }
                // Queued with column offset 0, width headerFooterWidth and the line position, for
                // toPageComponents.
                comp.add(new GraphicPlacement(drawing, graphicIndex, wrapType, objY, objY, 0,
                    headerFooterWidth, 0, x, y));
            }
            else
            {
                Rect position = new Rect();
                // The object placer gets y values in page pixels, the column start moved right by
                // hitOffset with the width reduced by it, and the cell indent.
                objectPlacer.setSpacing(startY + (int)converter.tenthsToPixels(marginTop),
                    offsetY + (int)converter.tenthsToPixels(marginTop),
                    (int)converter.tenthsToPixels(scratchProperties.getColumnOffsets()[columnIndex]) + hitOffset,
                    (int)converter.tenthsToPixels(scratchProperties.getColumnWidths()[columnIndex]) - hitOffset,
                    indentX);

                objectPlacer.layoutObject(x, y, drawing, position);
                int absoluteTop = (int)converter.tenthsToPixels(marginTop) + offsetY + y;
                int absoluteLeft = (int)converter.tenthsToPixels(marginLeft)
                    + (int)converter.tenthsToPixels(scratchProperties.getColumnOffsets()[columnIndex]) + x;
                // setUpwardChar is set when the placed position lies above, or level with and left
                // of, the anchor's line point, for graphics not of wrap type 3, unless the anchor
                // is at the very top of the page content and matches running text.
                if (drawing.getWrapType() != 3
                    && (position.top < absoluteTop
                        || position.top == absoluteTop && position.left < absoluteLeft)
                    && (startY + offsetY > 0 || !matchedWithRunningText))
                {
                    drawing.setUpwardChar(true);
                }

                int objZIndex = drawing.getZOrder();

                PositionedObject anchor = new PositionedObject(graphicIndex, position.top, position.left, wrapType, objZIndex);

                // isBehindDoc graphics go to addFrontFloat, others to addBackFloat.
                if (drawing.isBehindDoc())
                {
                    currentPage.addFrontFloat(anchor);
                }
                else
                {
                    currentPage.addBackFloat(anchor);
                }
                // Only graphics not of wrap type 3 join the floating layer that computeWidth and
                // computeHeight query.
                if (drawing.getWrapType() != 3)
                {
                    floatingLayer.addFloatingObject(drawing, position.left, position.top);
                }
            }
        }
    }

    /**
     * Saves the cursor, y values and previous tallest cell at the start of a row span, keyed by
     * the start cell index, which the span's end cell finds again through getCellStart.
     */
    public void saveRowState(SparseArray<CellState> spanCells, TableCell cell, int position,
                             int ci, int row, int startPage, int startColumn, int limit,
                             int usedHeight, LayoutState state)
    {
        CellState cellState = new CellState();
        cellState.cellBox = cell;
        cellState.cellPosition = position;
        cellState.startPage = startPage;
        cellState.startColumn = startColumn;
        cellState.startLimit = limit;
        cellState.startUsed = usedHeight;
        cellState.savedStartY = startY;
        cellState.savedOffsetY = offsetY;
        cellState.lastCell = state.lastCell;
        cellState.row = row;
        spanCells.put(ci, cellState);
    }

    /**
     * The converter and the object placer's converter are changed together so both measure alike.
     */
    public void setRenderContext(RenderContext context)
    {
        this.converter = context;
        objectPlacer.setConverter(this.converter);
    }

    /*
     * Places the notes of the document after the end of the text.
     */
    protected void layoutFootnoteOverflow()
    {
        // Notes already in the current column, plus 150 tenths when there are any, are added
        // before the notes placed here.
        currentPage.getColumnStart(pageColumnIndex);
        currentPage.getColumnWidth(pageColumnIndex);
        int footnoteHeight = ColumnGrid.sumHeights(currentPage.getRowObjects(pageColumnIndex));
        currentHeight = (footnoteHeight != 0 ? (int)(footnoteHeight + converter.tenthsToPixels(150))
            : footnoteHeight) + currentHeight;
        int pages = _pages.getSectionCount();
        // Page row objects of every page are cleared before placement.
        for (int i1 = 0; i1 < pages; i1++)
        {
            _pages.getSection(i1).clearPageRowObjects();
        }

        // Each note is laid out, then placed in the current column when it fits, otherwise in a
        // new column or on a new page.
        for (TextEntry p : _pages.getAnchoredObjects())
        {
            layoutNoteBlock(p, columnWidth);
            int nob = p.getHeight();
            if (availableHeight - currentHeight > nob)
            {
                // The first note of a column also takes 150 tenths.
                if (currentPage.getPageRowObjects(pageColumnIndex) == null
                    || currentPage.getPageRowObjects(pageColumnIndex).size() == 0)
                {
                    nob = (int)(nob + converter.tenthsToPixels(150));
                }
                currentPage.addInlineObject(p, pageColumnIndex);
                currentHeight += nob;
                continue;
            }
            if (columnIndex < scratchProperties.getColumnCount() - 1)
            {
                // A column with start -1 holds only notes.
                currentPage.appendColumn(-1, -1);
                pageColumnIndex++;
                columnIndex++;
                currentHeight = 0;
                currentPage.addInlineObject(p, pageColumnIndex);
            }
            else
            {
                // A page without text gets -1 as start and firstWidth.
                currentHeight = 0;
                columnIndex = 0;
                pageColumnIndex = 0;
                currentPage = new ColumnGrid();
                _pages.addSection(currentPage);
                _pageIdx++;
                currentPage.startPos = -1;
                currentPage.firstWidth = -1;
                currentPage.addInlineObject(p, pageColumnIndex);
            }
            // After a move the note plus 150 tenths is counted, and a note taller than
            // availableHeight is cut to it.
            nob = (int)(nob + converter.tenthsToPixels(150));
            if (availableHeight < nob)
            {
                p.setHeight(availableHeight);
            }
            currentHeight += nob;
        }
    }

    @Override
    public boolean isReady()
    {
        return false;
    }

    /**
     * Returns layoutMode: 0 for main text, 1 while a header and 2 while a footer is laid out.
     */
    @Override
    public int getPageCount()
    {
        return layoutMode;
    }

    @Override
    public void relayout()
    {
    }

    @Override
    public boolean canLayout()
    {
        return true;
    }

    /**
     * Records a note met during layout and returns the height it adds to the column; endnotes are
     * only recorded and add 0.
     */
    @Override
    public int insertText(int id, int pos, String text, boolean isEndnote)
    {
        int addedHeight;
        if (isEndnote)
        {
            logLayout("Insert endnote id:" + id + " pos:" + pos + " p:" + _pageIdx
                + " c:" + pageColumnIndex);
            TextEntry note = _pages.getObject(id, isEndnote);
            if (note == null)
            {
                note = new TextEntry(true);
            }

            note.setId(id);
            note.setPosition(pos);
            note.setText(text);
            _pages.addObject(note);
            addedHeight = 0;
        }
        else
        {
            logLayout("Insert footnote id:" + id + " pos:" + pos + " p:" + _pageIdx
                + " c:" + pageColumnIndex);
            TextEntry note = _pages.getObject(id, isEndnote);
            if (note == null)
            {
                note = new TextEntry(false);
            }

            // A footnote is laid out at columnWidth and cut to 80% of availableHeight: 900 with
            // availableHeight 1000 becomes 800.
            int oldHeight = note.getHeight();
            note.setId(id);
            layoutNoteBlock(note, columnWidth);

            // limit a footnote to 80%
            note.setHeight((int)Math.min(note.getHeight(), 0.8 * availableHeight));
            note.setPosition(pos);
            note.setLength(columnWidth);
            note.setText(text);
            // The first note of a column adds 150 tenths on top of its height.
            boolean needHead = false;
            if (currentPage.getRowObjects(pageColumnIndex) == null
                || currentPage.getRowObjects(pageColumnIndex).size() == 0)
            {
                needHead = true;
            }
            // Read before the note is added, to tell a note new on this page from one already
            // there.
            boolean onPage = currentPage.hasRowObjectWithId(id);
            currentPage.addInlineObject(note, pageColumnIndex);
            float oldCurrent = currentHeight;
            float noteHeight = note.getHeight();
            currentHeight = (int)((needHead ? converter.tenthsToPixels(150) : 0.0F) + noteHeight + oldCurrent);
            _pages.addObject(note);
            // The added height is returned for notes after startPosition, and for a note at
            // startPosition only if it is new on the page or its height changed; otherwise 0.
            if (pos >= startPosition && (pos != startPosition
                || !onPage
                || oldHeight != note.getHeight()))
            {
                float newHeight = note.getHeight();
                addedHeight = (int)((needHead ? converter.tenthsToPixels(150) : 0.0F) + newHeight);
            }
            else
            {
                addedHeight = 0;
            }
        }
        return addedHeight;
    }

    /**
     * The floating layer is created here, so this has to run before createBox; noteProps starts at
     * position 0.
     */
    @Override
    public void attachView(DocumentBoxMaster box)
    {
        super.attachView(box);
        floatingLayer = new PageTileRenderer((RenderContext)converter, _wordDocument);
        noteProps.update(_wordDocument, _document, 0);
    }

    /**
     * Builds and records the number text of a note: the count of notes before pos plus 1,
     * formatted with the note definition's number format.
     */
    @Override
    public String getText(int id, int pos, boolean isEndnote)
    {
        String noteString;
        if (!isEndnote)
        {
            noteProps.updateSection(pos);
            NoteDefinitionProperty fmt = (NoteDefinitionProperty)noteProps.getProperty(315);
            int noteNum;
            // Restart type 1 counts from the section start, 2 from the page's first column start,
            // any other value from the document start; endnotes count from the document start.
            switch (fmt.getRestartType())
            {
                case 1:
                    noteNum = _pages.countObjectsInRange(noteProps.getFirstSection(), pos, false);
                    break;
                case 2:
                    noteNum = _pages.countObjectsInRange(currentPage.getColumnStart(0), pos, false);
                    break;
                default:
                    noteNum = _pages.countObjectsInRange(0, pos, false);
                    break;
            }
            noteNum++;
            noteString = ListNumberFormatter.formatNumber(noteNum, fmt.getNumberFormat());
        }
        else
        {
            noteProps.updateSection(pos);
            NoteDefinitionProperty fmt = (NoteDefinitionProperty)noteProps.getProperty(316);
            noteString = ListNumberFormatter.formatNumber(
                _pages.countObjectsInRange(0, pos, true) + 1, fmt.getNumberFormat());
        }

        TextEntry note = new TextEntry(isEndnote);
        note.setId(id);
        note.setPosition(pos);
        note.setText(noteString);
        _pages.addObject(note);

        return noteString;
    }

    /**
     * Converts queued header or footer placements into positioned objects, placing each with the
     * geometry stored in the entry.
     */
    public ArrayList<PositionedObject> toPageComponents(ArrayList<GraphicPlacement> arr)
    {
        ArrayList<PositionedObject> anchors = new ArrayList<PositionedObject>();
        int size = arr.size();
        for (int i = 0; i < size; i++)
        {
            GraphicPlacement entry = arr.get(i);
            Rect position = new Rect();
            objectPlacer.setSpacing(entry.startY, entry.offsetY,
                entry.columnOffset, entry.columnWidth, entry.indentX);
            objectPlacer.layoutObject(entry.x, entry.y, entry.graphic, position);

            anchors.add(new PositionedObject(entry.objectId, position.top, position.left,
                entry.wrapType, entry.graphic.getZOrder()));
        }
        return anchors;
    }

    /**
     * Layout context of a cell that spans several rows, saved at the row in
     * which the span starts.
     */
    class CellState
    {
        /**
         * Cell whose content is laid out at the span's end, and its text position.
         */
        TableCell cellBox;
        int cellPosition;
        /**
         * Cursor at the span's start: page, column, limit and used height in the column.
         */
        int startPage;
        int startColumn;
        int startLimit;
        int startUsed;
        /**
         * y values restored when the span's end is reached.
         */
        int savedStartY;
        int savedOffsetY;
        /**
         * Tallest cell of the row before the span, restored for onVisibilityChanged.
         */
        TableCell lastCell;
        /**
         * Row of the span's start; a restart uses the row before it.
         */
        int row;
    }

    /**
     * Pages and columns reached while laying out a table row.
     */
    class LayoutState
    {
        /**
         * lastCell is the tallest cell of the previous row, which onVisibilityChanged grows;
         * lastRow is the tallest cell of the current row so far.
         */
        TableCell lastCell;
        public int pageStart;
        public int columnStart;
        TableCell lastRow;
        /**
         * Reset for each cell in layoutTableRow.
         */
        public int rowSpanA;
        public int rowSpanB;
        /**
         * startPage and startColumn are the current cell's cursor; firstPage and firstColumn the
         * furthest column a paragraph reached; the end fields the furthest end of any cell, with
         * endHeight the limit and endOffset the used height there.
         */
        public IntRef startPage = new IntRef();
        public IntRef startColumn = new IntRef();
        public IntRef firstPage = new IntRef();
        public IntRef firstColumn = new IntRef();
        public IntRef endPage = new IntRef();
        public IntRef endColumn = new IntRef();
        public int endHeight = 0;
        public int endOffset = 0;
    }
}
