/*
 * Renders one spreadsheet sheet into a sequence of PDF pages through a PdfCanvas. A sheet is
 * attached with setActiveSheet2, which wraps it in a PdfSheetView, hooks up its shapes and resets
 * scrolling to the origin. drawPages then walks the sheet in horizontal strips and cuts each strip
 * into page tiles by moving the inherited scroll offsets. For every tile holding cells or shapes
 * it opens a page, draws gridlines, cell contents, overflowing text, shapes and the sheet title,
 * then closes the page. The drawing helpers share drawClipRect, the current tile in page
 * coordinates, and put the canvas clip back to it after narrowing it.
 */
package com.fenlerel.office.excel.pdf;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;

import com.fenlerel.office.excel.shapes.SheetShape;
import com.fenlerel.office.excel.tableView.CellBounds;
import com.fenlerel.office.excel.tableView.CellContent;
import com.fenlerel.office.excel.tableView.TableView;
import com.fenlerel.office.excel.tableView.TableViewHost;

import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;
import org.apache.poi.hssf.usermodel.j;
import org.apache.poi.hssf.usermodel.k;

/**
 * Table view whose page drawing goes to pdfDrawer; pdfDrawer must be set before a sheet is
 * attached and before drawPages runs, since both use it.
 */
public class PdfTableView extends TableView {

    /**
     * Target canvas for every page; it is also handed to each PdfSheetView created in
     * setActiveSheet2, so its value is taken at attach time.
     */
    protected PdfCanvas pdfDrawer = null;

    /**
     * Scratch rectangles reused by every drawText call: the clip band for the title and the
     * measured text bounds.
     */
    protected Rect textClipRect = new Rect();
    protected Rect textBounds = new Rect();
    protected TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);

    /**
     * Gridlines stay off unless setGridDrawn(true) is called; the sheet title is on by default.
     */
    protected boolean gridDrawn = false;
    protected boolean sheetNameDrawn = true;

    public PdfTableView(Context context) {
        super(context);
    }
    
    public void setPdfDrawer(PdfCanvas pdfDrawer) {
        this.pdfDrawer = pdfDrawer;
    }

    /**
     * Switches to the sheet at the given index: pending sort or merge work is finished first, then
     * the sheet is wrapped in a PdfSheetView that shares the current pdfDrawer and is attached
     * with scroll and selection reset.
     */
    @Override
    public void setActiveSheet2(final int newOrHiddenIndex,
                                at workbook) {
        // finish merge&sort
        finishSortMerge(false);

        am sheetModel = workbook.LB(newOrHiddenIndex);
        PdfSheetView sheetModel2 = new PdfSheetView(_excelViewer, sheetModel);
        sheetModel2.setPdfDrawer(pdfDrawer);
        attachSheet(sheetModel2, workbook);
    }

    /**
     * Makes newModel the drawn sheet; the workbook listener is moved only when the book object
     * changes. Shapes are set up, loaded and bound to the active sheet index, and any Throwable
     * there drops the shapes manager, so the sheet is exported without shapes. Afterwards cached
     * sizes are reset, cell (0, 0) is selected, all four scroll offsets go to zero and row and
     * column offsets are rebuilt; drawPages relies on this because its first tile starts at the
     * scroll origin.
     */
    private void attachSheet(TableViewHost newModel,
                             at newWorkbook) {
        sheetModel = newModel;
        _shapesManager = null;
        if (_workBook != newWorkbook) {
            if (_workBook != null)
                _workBook.a((at.a) null); // remove listener from previous book
            _workBook = newWorkbook;
            if (_workBook != null)
                _workBook.a(this); // put listener to current book
        }
        if (sheetModel != null) {
            _shapesManager = sheetModel.getShapesManager();
            try {
                if (_shapesManager != null) {
                    _shapesManager.setup(_excelViewer.viewerConfig, this, _workBook.bSS());
                    _shapesManager.loadShapes();
                    _shapesManager.bindSheet(_workBook, getActiveSheetIdx());
                }
            } catch (Throwable err) {
                _shapesManager = null;
            }
        }
        resetCachedSizes();
        selectCell(0, 0);
        _scrollX = _scrollY = _fr_scrollX = _fr_scrollY = 0;
        rebuildRowOffsets();
        rebuildColOffsets();
    }

    /**
     * Reports whether a tile has nothing to print. A row in the range blocks it when row.gy
     * returns true for leftCol..rightCol; a shape blocks it when its row and column span overlaps
     * the range, ends included. For example a shape on columns 3..5 overlaps a range on columns
     * 5..9 because 5 >= 5 and 3 <= 9. Missing rows and null shapes are ignored.
     */
    private boolean isRangeFree(CellBounds cb) {
        final int topRow = cb.topRow;
        final int bottomRow = cb.bottomRow;
        final int leftCol = cb.leftCol;
        final int rightCol = cb.rightCol;
        // check every line
        for (int rownum = topRow; rownum <= bottomRow; ++rownum) {
            ai row = sheetModel.getRow(rownum);
            if (row != null && row.gy(leftCol, rightCol))
                return false;
        }

        // check shapes
        if (_shapesManager != null) {
            int shapesCount = _shapesManager.getShapeCount();
            if (shapesCount > 0) {
                for (int shIdx = 0; shIdx < shapesCount; ++shIdx) {
                    SheetShape shape = _shapesManager.getShape(shIdx);
                    if (shape != null) {
                        final int leftShapePos = shape.getLeftColumn();
                        final int rightShapePos = shape.getRightColumn();
                        final int topShapePos = shape.getTopRow();
                        final int bottomShapePos = shape.getBottomRow();
                        if (rightShapePos >= leftCol
                                && leftShapePos <= rightCol
                                && bottomShapePos >= topRow
                                && topShapePos <= bottomRow)
                            return false;
                    }
                }
            }
        }

        return true;
    }
    
    /**
     * True when index lies inside any non-null range, both ends inclusive, or when ranges is null.
     * With ranges {2..4}, index 4 matches and index 5 does not; an empty array, or one holding
     * only nulls, matches nothing.
     */
    private boolean isInRanges(PageRange[] ranges, int index){
        if(ranges != null){
            for(PageRange range : ranges){
                if(range != null){
                    if(range.getStart() > index || range.getEnd() < index){
                        continue;
                    }
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Splits the sheet into page tiles and draws each non-empty one as a PDF page. Only tiles with
     * content count toward pagesIndex, the zero-based number tested against ranges, so pages left
     * out by ranges still use up numbers. rowsBefore and rowsAll place this sheet's progress
     * inside a longer export.
     */
    public void drawPages(Context context,
                          int pageWidth,
                          int pageHeight,
                          float scale,
                          PdfExportTask task,
                          long rowsBefore,
                          long rowsAll,
                          int pageMargin,
                          String sheetTitle,
                          PageRange[] ranges) {
        
        Paint paint = new Paint();
        // clear selected cell region
        if (sheetModel != null)
            sheetModel.clearSelection();
        // Moves the active-cell geometry off the page with a negative size; drawRow sets it again
        // when it reaches the selected row.
        activeCellX = -10000;
        activeCellY = -10000;
        activeCellHeight = -1;
        activeCellWidth = -1;

        // init limits
        int numRows = sheetModel.getMaxRow();
        // Extends the limits so shapes lying beyond the last used row or column still get pages.
        int numCols = sheetModel.getMaxColumn();
        if (_shapesManager != null) {
            int shapeRows = _shapesManager.getMaxShapeRow();
            int shapeCols = _shapesManager.getMaxShapeColumn();
            if (numRows < shapeRows)
                numRows = shapeRows;
            if (numCols < shapeCols)
                numCols = shapeCols;
        }

        int rowIdx = 0;
        Rect tmpRect = new Rect();
        int lastBottomRow = 0;
        int prevBottomRow = 0;
        int stripBottom = 0;
        int _pageWidth = pageWidth - (2 * pageMargin);
        int _pageHeight = pageHeight - (2 * pageMargin);
        int pagesIndex = 0;
        while (rowIdx < numRows) {
            int colIdx = 0;
            // Amount _scrollY advances after this strip; it shrinks only when the strip's first
            // tile drops a partly visible bottom row.
            int prevHeight = pageHeight - (2 * pageMargin);
            // the bottom edge is computed once for the first page of each strip
            boolean stripStarted = false;
            while (colIdx < numCols) {
                int prevWidth = pageWidth - (2 * pageMargin);
                // The tile's top-left in sheet pixels comes from the scroll offsets, which this
                // loop advances instead of tracking positions separately.
                int xBeforeMax = _scrollX + _fr_scrollX;
                int yBeforeMax = _scrollY + _fr_scrollY;
                
                //use page size of paper
                tmpRect.set(xBeforeMax, yBeforeMax, xBeforeMax + getWidth(),
                        yBeforeMax + getHeight());
                
                // compute edges
                int topRow = topRowOfRect(tmpRect);
                int bottomRow = bottomRowOfRect(tmpRect);
                int leftCol = leftColumnOfRect(tmpRect);
                int rightCol = rightColumnOfRect(tmpRect);

                // check right edge to be partial column
                final int rightColWidth = getColumnScreenEnd(rightCol + 1);
                // When the screen end reported for rightCol + 1 lies past the tile edge and more
                // than one column fits, the last column is dropped so it starts the next tile
                // whole, and the tile and prevWidth shrink to match. With a single column the
                // partial column is kept, so a very wide column is still printed, clipped.
                if (rightColWidth > tmpRect.right && leftCol < rightCol) {
                    --rightCol;
                    tmpRect.right = getColumnScreenEnd(rightCol + 1);
                    prevWidth = tmpRect.right - xBeforeMax;
                }

                // check bottom edge to be partial row
                if (!stripStarted) {
                    final int bottomRowHeight = getRowScreenEnd(bottomRow + 1);
                    // The same trim for the bottom row, done only for the strip's first tile;
                    // stripBottom and lastBottomRow then carry the strip's extent to its other
                    // tiles.
                    if (bottomRowHeight > tmpRect.bottom && topRow < bottomRow) {
                        --bottomRow;
                        tmpRect.bottom = getRowScreenEnd(bottomRow + 1);
                        prevHeight = tmpRect.bottom - yBeforeMax;
                    }
                    stripBottom = tmpRect.bottom;
                    stripStarted = true;
                    lastBottomRow = bottomRow;
                } else {
                    // Later tiles reuse the first tile's bottom edge and row, so every page in a
                    // strip covers the same rows.
                    tmpRect.bottom = stripBottom;
                    bottomRow = prevBottomRow;
                    lastBottomRow = prevBottomRow;
                }

                // create cell bounds
                CellBounds cb = new CellBounds(topRow, lastBottomRow, leftCol, rightCol);

                // Shifts the tile into page coordinates with its top-left at 0,0 before it becomes
                // drawClipRect and the page clip.
                tmpRect.offset(-xBeforeMax, -yBeforeMax);
                // store draw limits
                drawClipRect.set(tmpRect);
                pdfDrawer.clipRect(tmpRect, Region.Op.REPLACE);
                
                // draw part
                if (!isRangeFree(cb)) {
                    boolean draw = true;
                    // Non-empty tiles excluded by ranges are skipped but still counted.
                    if(ranges != null){
                        draw = isInRanges(ranges, pagesIndex);
                    }
                    if(draw){
                        pdfDrawer.startPage(pageWidth, pageHeight, scale, context);
                        drawGridLines(paint, cb);
                        drawCellRows(paint, cb);
                        drawOverflowCells(paint, cb);
                        if (_shapesManager != null) {
                            // The exporting flag is cleared and the shape cache and resources
                            // released whether drawShapes returns or throws; a throw leaves the
                            // page without its remaining shapes.
                            _shapesManager.setExporting(true);
                            try {
                                drawShapes(paint, cb);
                                _shapesManager.setExporting(false);
                                _shapesManager.clearCache();
                                _shapesManager.releaseResources();
    
                            } catch (Throwable err) {
                                _shapesManager.setExporting(false);
                                _shapesManager.clearCache();
                                _shapesManager.releaseResources();
                            }
                        }
                        //draw sheet title
                        if(sheetNameDrawn){
                            // The title goes into a band pageMargin high starting at the tile's
                            // bottom edge and as wide as the page.
                            drawText(sheetTitle, 0, tmpRect.height(), pageMargin, pageWidth, scale);
                        }
                        
                        pdfDrawer.finishPage();
                    }
                    pagesIndex++;
                }
                
                // advance X
                colIdx = cb.rightCol;
                rowIdx = cb.bottomRow;
                _scrollX += prevWidth - 1;
                prevBottomRow = bottomRow;
            }
            // Moves down one strip and back to the first column.
            _scrollY += prevHeight - 1;
            _scrollX = 0;
            
            //advance rows
            long rows = lastBottomRow;
            // Progress in percent across the whole export, computed in long: rowsBefore 200,
            // lastBottomRow 50 and rowsAll 1000 give 25. It is reported only while rows remain,
            // and rowsAll must be nonzero whenever a task is given.
            if(rows < numRows && task != null)
                task.updateProgress((int) ((rows + rowsBefore) * 100L / rowsAll));
        }
    }

    /**
     * Draws gridlines only when enabled here and, for a loaded sheet, shown by the sheet. A
     * horizontal line goes at the top of topRow and after each row of non-zero height, so hidden
     * rows add no line; vertical lines go at the left of leftCol and after every column,
     * zero-width ones included. For example a row top of 300 with _scrollY 299 puts y at 3 and the
     * first line at 2; a 20-pixel row puts the next at 22. Lines run to the view's right and
     * bottom edges and are cut by the page clip.
     */
    protected void drawGridLines(Paint p, CellBounds cb) {
        if (!gridDrawn)
            return;
        if (sheetModel != null && !sheetModel.isGridlinesShown())
            return;
        final int headRowHeight = getHeadingRowHeightInPixels();
        final int headWidth = computeHeadingWidth(cb.bottomRow);
        final int right = getWidth();
        final int bottom = getHeight();

        int y = headRowHeight + getRowTop(cb.topRow) - _scrollY + 2;
        int x = headWidth + 2;
        pdfDrawer.drawLine(x, y - 1, right, y - 1, p);
        for (int r = cb.topRow; r <= cb.bottomRow; ++r) {
            int rowPix = getRowPixelHeight(r);
            if (rowPix == 0)
                continue;
            y += rowPix;
            cellRenderer.setupGridPaint(p);
            if (y >= 0)
                pdfDrawer.drawLine(x, y - 1, right, y - 1, p);
        }

        y = headRowHeight + 2;
        x = headWidth + getColumnLeft(cb.leftCol) - _scrollX + 2;
        pdfDrawer.drawLine(x - 1, y, x - 1, bottom, p);
        for (int c = cb.leftCol; c <= cb.rightCol; ++c) {
            int colPix = getColumnPixelWidth(c);
            x += colPix;
            cellRenderer.setupGridPaint(p);
            if (x >= 0)
                pdfDrawer.drawLine(x - 1, y, x - 1, bottom, p);
        }
    }

    /**
     * Draws every cell of the tile row by row; drawRow returns the next row's top, so hidden rows
     * take no space. drawRow narrows the clip per cell, so it is put back to the tile afterwards.
     */
    protected void drawCellRows(Paint p, CellBounds cb) {
        int headRowHeight = getHeadingRowHeightInPixels();
        int leftHead = computeHeadingWidth(cb.bottomRow);
        Rect cellRect = new Rect();
        Rect rightGap = new Rect();
        int right = getWidth();

        cellRect.left = 1;
        cellRect.right = leftHead + 1;
        int top = getRowTop(cb.topRow) - _scrollY + headRowHeight + 2;
        for (int r = cb.topRow; r <= cb.bottomRow; ++r) {
            top = drawRow(r, p, cb, headRowHeight, leftHead, top, cellRect, rightGap,
                    right);
        }
        pdfDrawer.clipRect(drawClipRect, Region.Op.REPLACE);
    }

    /**
     * Draws one row's cells from leftCol to rightCol and returns top plus the row height, or top
     * unchanged for a zero-height row. Each cell is clipped from the previous cell's right edge to
     * the view's right edge, widened two pixels above and below, so content may run right but not
     * left. When r is the selected row it also records the active cell's top and height.
     */
    protected int drawRow(int r,
                          Paint p,
                          CellBounds cb,
                          int headRowHeight,
                          int leftHead,
                          int top,
                          Rect cellRect,
                          Rect rightGap,
                          int right) {
        int rowPix = getRowPixelHeight(r);
        if (rowPix == 0)
            return top;

        cellRect.top = top;
        cellRect.bottom = top + rowPix - 1;
        rightGap.top = cellRect.top - 1 - 1;
        rightGap.bottom = cellRect.bottom + 1 + 1;
        int left = leftHead + getColumnLeft(cb.leftCol) - _scrollX + 2;
        rightGap.left = left;

        rightGap.right = right;
        ai phRow = sheetModel.getRow(r);
        if (_selection.top == r) {
            activeCellY = cellRect.top;
            activeCellHeight = rowPix;
            j activeCell = sheetModel.getCell(_selection.top,
                    _selection.left);
            if (activeCell != null && activeCell.bOC() != null) {
                int activeMergeTopRow = activeCell.bOC().bDa();
                int activeMergeBottomRow = activeCell.bOC().bDb();
                // activeCellMerged is set for any merged active cell, even a single-row one; only
                // multi-row merges change the height, to the sum of their row heights.
                activeCellMerged = true;
                if (activeMergeTopRow != activeMergeBottomRow) {
                    activeCellHeight = 0;
                    for (int tmpr = activeMergeTopRow; tmpr <= activeMergeBottomRow; ++tmpr)
                        activeCellHeight += getRowPixelHeight(tmpr);
                }
            }
        }
        for (int c = cb.leftCol; c <= cb.rightCol; ++c) {
            pdfDrawer.clipRect(rightGap, Region.Op.REPLACE);

            // cell
            int colPix = getColumnPixelWidth(c);

            cellRect.left = left;
            cellRect.right = cellRect.left + colPix - 1;
            CellContent cell = sheetModel.getCellContent(phRow, r, c, cellRenderer,
                    renderer, getDefaultCharWidthInPixels());
            if (cell != null) {
                cell.draw(null, p, cellRect);
            }

            // right gap
            rightGap.left = cellRect.right;
            left += colPix;// for next iteration
        }
        top += rowPix;// for next iteration
        return top;
    }

    /**
     * Second pass that draws text reaching into neighbouring empty cells. Unlike drawCellRows, the
     * starting top also subtracts _fr_scrollY, and when rows start at a merged region's top row
     * above the tile the first top is negative.
     */
    protected void drawOverflowCells(Paint p, CellBounds cb) {
        int headRowHeight = getHeadingRowHeightInPixels();
        int leftHead = computeHeadingWidth(cb.bottomRow);
        int right = getWidth();
        Rect cellRect = new Rect();
        Rect rightGap = new Rect();

        int startY = cb.topRow;

        // start iterating rows from the top row of a merged region at the
        // first column, so cells of rows above are not missed
        j lastCell = sheetModel.getCell(startY, cb.leftCol);
        if (lastCell != null && lastCell.bOC() != null)
            startY = lastCell.bOC().bDa();
        int top = getRowTop(startY) - _scrollY - _fr_scrollY + headRowHeight + 2;
        for (int r = startY; r <= cb.bottomRow; ++r) {
            top = drawCellOverflow(r, p, cb, right, headRowHeight, leftHead, cellRect,
                    rightGap, top);
        }
        pdfDrawer.clipRect(drawClipRect, Region.Op.REPLACE);
    }

    /**
     * Draws one row's overflow and returns the next row's top. It first moves left from leftCol,
     * or from the merge's bCd column on the merge's top row, to find a cell whose text may reach
     * into the tile. Each non-empty cell is then drawn clipped to itself plus the run of empty
     * cells after it, so its text spills across them; the empty cells are drawn too. Last, a cell
     * just past the run whose style gives ao.n value 3 is drawn clipped from the tile's left
     * content edge to its own right edge.
     */
    protected int drawCellOverflow(int r,
                                   Paint p,
                                   CellBounds cb,
                                   int right,
                                   int headRowHeight,
                                   int leftHead,
                                   Rect cellRect,
                                   Rect rightGap,
                                   int top) {
        int rowPix = getRowPixelHeight(r);
        if (rowPix == 0)
            return top;

        cellRect.top = top;
        cellRect.bottom = top + rowPix - 1;
        rightGap.top = cellRect.top - 1;
        rightGap.bottom = cellRect.bottom + 1;
        int startCol = cb.leftCol;
        j c = sheetModel.getCell(r, startCol);
        int firstCol = c != null && c.bOC() != null && r == c.bOC().bDa() ? c.bOC().bCd() : startCol;
        // Example: with leftCol 10, columns 7 to 10 empty and column 6 filled, startCol ends at 6;
        // the walk also stops at column 0 or after 50 steps.
        startCol = firstCol;
        // step left over empty cells, at most 50
        for (int cnt = 0; startCol > 0 && sheetModel.isEmptyCell(r, startCol)
                && cnt < 50; --startCol, ++cnt)
            ;

        // left gap
        int left = leftHead + getColumnLeft(startCol) - _scrollX + 2;
        rightGap.left = left;
        boolean next = true;
        ai phRow = sheetModel.getRow(r);

        // Each pass handles one starting or non-empty column and the empty columns after it up to
        // rightCol. next is taken before the body, so a pass that starts past rightCol still runs
        // once and then ends the loop.
        while (next) {
            // cell
            int curColPix = getColumnPixelWidth(startCol);
            next = startCol <= cb.rightCol;

            rightGap.right = right;
            pdfDrawer.clipRect(rightGap, Region.Op.REPLACE);
            pdfDrawer.clipRect(drawClipRect, Region.Op.INTERSECT);
            int cx = startCol + 1;
            int nextLeft = left + curColPix;
            for (; cx <= cb.rightCol
                    && sheetModel.isEmptyCellInRow(phRow, cx); ++cx) {
                // Empty columns left of the tile are skipped by jumping cx to leftCol and
                // recomputing nextLeft from there.
                if (cx < cb.leftCol) {
                    cx = cb.leftCol;
                    nextLeft = getColumnLeft(cx) - _scrollX - _fr_scrollX + leftHead + 2;
                }
                cellRect.left = nextLeft;
                cellRect.right = nextLeft + getColumnWidthNoGap(cx);
                if (cellRect.right >= 0 || cellRect.left < right) {
                    CellContent cell = sheetModel.getCellContent(phRow, r, cx,
                            cellRenderer, renderer,
                            getDefaultCharWidthInPixels());
                    if (cell != null)
                        cell.draw(null, p, cellRect, this);
                }
                nextLeft = cellRect.right + 1;
            }

            // draw cell & advance space
            cellRect.left = left;
            cellRect.right = left + curColPix - 1;
            // The clip for startCol's content ends where the empty run ends, so its text spills
            // across those columns but not into the next filled cell; rightGap.left already holds
            // the previous cell's right edge.
            rightGap.right = nextLeft;

            if (rightGap.right >= rightGap.left) {
                CellContent cell = sheetModel.getCellContent(phRow, r, startCol,
                        cellRenderer, renderer, getDefaultCharWidthInPixels());
                if (cell != null) {
                    pdfDrawer.clipRect(rightGap, Region.Op.REPLACE);
                    pdfDrawer.clipRect(drawClipRect, Region.Op.INTERSECT);
                    cell.draw(null, p, cellRect, this);
                }
            }
            rightGap.left = left + curColPix - 1;

            // for next iteration
            left = nextLeft;
            // cx is the first non-empty column after the run, or rightCol + 1.
            startCol = cx;
        }

        // the next non-empty cell, depending on its style, may spill to the left
        int maxCn = sheetModel.getMaxColumn();
        // Looks at most 40 columns to the right, capped at the sheet's last column.
        if (maxCn > startCol + 40)
            maxCn = startCol + 40;
        while (startCol <= maxCn && sheetModel.isEmptyCellInRow(phRow, startCol))
            ++startCol;
        if (startCol <= maxCn) {
            j cell = sheetModel.getCell(r, startCol);
            if (cell != null) {
                k styl = cell.bOR();
                boolean needed = (styl != null && ao
                        .n(styl) == 3);
                if (needed) {
                    cellRect.left = getColumnLeft(startCol) - _scrollX
                            - _fr_scrollX + leftHead + 2;
                    cellRect.right = cellRect.left
                            + getColumnWidthNoGap(startCol);
                    rightGap.right = cellRect.right;
                    // The clip runs from the tile's left content edge to the cell's right edge, so
                    // only the part that reaches leftward into the tile is drawn.
                    rightGap.left = drawClipRect.left + leftHead + 2;
                    CellContent mst = sheetModel.getCellContent(phRow, r, startCol,
                            cellRenderer, renderer,
                            getDefaultCharWidthInPixels());
                    if (mst != null && rightGap.right >= rightGap.left) {
                        pdfDrawer.clipRect(rightGap, Region.Op.REPLACE);
                        pdfDrawer.clipRect(drawClipRect, Region.Op.INTERSECT);
                        mst.draw(null, p, cellRect, this);
                    }
                }
            }
        }
        top += rowPix;// for next iteration
        return top;
    }

    /**
     * Draws shapes clipped to the tile less the heading area, which is zero here; save and
     * restoreToCount keep the clip change from reaching later drawing. The offsets passed map
     * sheet pixels to page pixels using the current scroll.
     */
    protected void drawShapes(Paint painter, CellBounds cb) {
        if (_shapesManager != null) {
            // prepare clip rect
            prepareShapes();
            final int headRowHeight = getHeadingRowHeightInPixels();
            final int headWidth = computeHeadingWidth(cb.bottomRow);
            shapesClipRect.set(drawClipRect);
            shapesClipRect.left += headWidth + 2;
            shapesClipRect.top += headRowHeight + 2;
            int sc = pdfDrawer.save();
            pdfDrawer.clipRect(shapesClipRect, Region.Op.REPLACE);

            // paint shapes
            _shapesManager.draw(pdfDrawer, this, cb, headWidth + 1 - _scrollX
                    - _fr_scrollX, headRowHeight + 1 - _scrollY - _fr_scrollY);
            pdfDrawer.restoreToCount(sc);
        }
    }

    @Override
    protected void initGestureDetector(Context context) {
        // No gesture detector is created for this view.
        gestureDetector = null;
    }

    /**
     * Draws text from x, clipped to the band y..y + h and w wide, with the baseline near the
     * band's vertical middle. The size is 14 points converted by renderer and multiplied by scale,
     * in a fixed colour. Example: y 500, h 40, text bounds height 14 and descent 3 put the
     * baseline at 500 - 3 + 27 = 524, the halving done in int. Any Throwable is swallowed, so a
     * failed title leaves the rest of the page intact.
     */
    protected void drawText(String text, int x, int y, int h, int w, float scale) {
        if (text != null) {
            try {
                float ts = renderer.pointsToPixels(14) * scale;
                textPaint.setTextSize(ts);
                textPaint.setColor(0xff898989);
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                
                int sc = pdfDrawer.save();
                textClipRect.set(x, y, x + w, y + h);
                pdfDrawer.clipRect(textClipRect, Region.Op.REPLACE);
                
                float descent = textPaint.getFontMetrics().descent;
                pdfDrawer.drawText(text, x, y - descent + (textBounds.height() + h) / 2, textPaint);
                pdfDrawer.restoreToCount(sc);
            } catch (Throwable err) {
            }
        }
    }

    @Override
    protected int getHeadingRowHeightInPixels() {
        // Pages have no heading row, so every top offset that adds the heading height adds zero.
        return 0;
    }

    @Override
    protected int computeHeadingWidth(int bottomRow) {
        // No heading column either; the bottomRow argument is ignored.
        return 0;
    }

    public void setGridDrawn(boolean gridDrawn) {
        // Takes effect on the next drawPages call.
        this.gridDrawn = gridDrawn;
    }

    public void setSheetNameDrawn(boolean pagesNumbersDrawn) {
        // Turns the sheet title band under each printed tile on or off.
        this.sheetNameDrawn = pagesNumbersDrawn;
    }

}
