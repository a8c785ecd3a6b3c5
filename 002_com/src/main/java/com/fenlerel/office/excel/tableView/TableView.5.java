package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Shader;
import android.view.GestureDetector;
import com.fenlerel.office.excel.shapes.ShapeController;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import java.util.TimerTask;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ShapeController.ShapeSelectionListener, ShapeController.ShapeChangeListener, ListenerHolder.Listener, at.a {

    protected Selection _selection;
    protected ScreenMetrics renderer;
    protected CellPainter cellRenderer;
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected TableViewHost sheetModel = new EmptyTableSheet();
    protected Paint backgroundPaint = null;
    private int activeRow = -1;
    private int activeCol = -1;
    protected int activeCellX = 0;
    protected int activeCellY = 0;
    protected int activeCellHeight = 0;
    protected int activeCellWidth = 0;
    protected boolean headingsVisible = false;
    private int activeCellColor = 0;
    private CellPosition activeCell = null;
    private SelectionStore cellEditor = null;
    protected Rect clipBounds2 = new Rect();

    private final int[] greenGradientColors = {0xffffffff, 0x00bfbfbf};
    private final int[] highlightColors = {0xfffdeacb, 0x00fef9f0};

    /**
     * When scheduled on a java.util.Timer, run() is called on the timer's thread, so
     * onScrollTimer() must not assume the UI thread.
     */
    protected class RefreshTask extends TimerTask {

        @Override
        public void run() {
            onScrollTimer();
        }
    }

    protected static class RowMetrics {

        protected int firstCol;
        protected int colSpan;
        protected int colStart;
        protected int colEnd;
        protected int bottom;
        protected int rowHeight;

    }

    public static interface StatusListener {

        public void onSelectionChanged(String selected, String formula);

        public void onEditModeChanged(boolean isEnable);

        public void onNameChanged(String selected);
    }

    public static interface TextListener {

        public void onNameSelected(String nameRefText);
    }

    protected static class CellPosition {

        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;

        protected boolean active = false;
    }

    /**
     * Draws an autofilter arrow at the right edge of each filter column on the row from fm.bDa(),
     * clipped to the visible area; it returns without drawing when the sheet has no filter
     * manager.
     */
    protected void drawFilterButtons(Canvas canvas, Paint paint, CellBounds visible) {
        aa fm = sheetModel.getFilterManager();
        if (fm == null)
            return;

        try {
            boolean hasFilters = true;
            int leftMin = fm.bQI();
            int leftMax = fm.bLe();
            int top = fm.bDa();
            boolean sheetIsProtected = sheetModel.isSheetProtected();
            int scrollX = 0;
            int scrollY = 0;
            // The visible bounds are used as rows leftEdge..topEdge and columns
            // rightEdge..bottomEdge, as in drawRows; with no frozen panes the filter row must be
            // inside the visible rows and the column range must overlap the visible columns.
            if (!sheetIsProtected) {
                {
                    if (visible.leftEdge > top ||
                            top > visible.topEdge || leftMin > visible.bottomEdge || leftMax < visible.rightEdge)
                        hasFilters = false;
                    else {
                        // Narrow the filter columns to the visible ones so the loop below draws
                        // only buttons on screen.
                        if (leftMin < visible.rightEdge)
                            leftMin = visible.rightEdge;
                        if (leftMax > visible.bottomEdge)
                            leftMax = visible.bottomEdge;
                    }
                }
            } else {
                // When isSheetProtected() is true, getScrollY()/getScrollX() give the first
                // unfrozen row and column; rows and columns below them stay fixed and ignore
                // _scrollY/_scrollX.
                scrollY = sheetModel.getScrollY();
                scrollX = sheetModel.getScrollX();
                // A frozen filter row is always on screen vertically, and frozen filter columns
                // are not narrowed, because they do not scroll.
                if ((top > scrollY && visible.leftEdge > top) || leftMin > visible.bottomEdge || top > visible.topEdge ||
                        (leftMin > scrollX && leftMax < visible.rightEdge))
                    hasFilters = false;
                else {
                    if (leftMin > scrollX && leftMin < visible.rightEdge)
                        leftMin = visible.rightEdge;
                    if (leftMax > scrollX && leftMax > visible.bottomEdge)
                        leftMax = visible.bottomEdge;
                }
            }

            if (hasFilters) {
                int headingHeight = getHeadingRowHeightInPixels();
                int headingLeft = computeHeadingWidth(visible.topEdge);

                int rowTop;
                int frFilterTop = 0, frFilterLeft = 0;

                if (sheetIsProtected)
                {
                    // A frozen row is placed without _scrollY; a scrolled row also subtracts
                    // _scrollY, e.g. rowTop 200, _scrollY 150, heading 20 gives 200 - 150 + 20 + 2
                    // = 72.
                    if (top < scrollY)
                        rowTop = getRowTop(top) + headingHeight + 2 - _fr_scrollY;
                    else
                        rowTop = getRowTop(top) - _scrollY - _fr_scrollY + headingHeight + 2;

                    // frFilterTop and frFilterLeft are the screen edges where the scrolled area
                    // starts; they stay 0 when nothing is frozen.
                    frFilterTop = getRowTop(scrollY) + headingHeight + 2 - _fr_scrollY;
                    frFilterLeft = getColumnLeft(scrollX) + headingLeft + 2 - _fr_scrollX;
                } else
                    rowTop = getRowTop(top) - _scrollY - _fr_scrollY + headingHeight + 2;

                Rect button = new Rect();
                Rect clip = new Rect();
                int dy = getRowHeightNoGap(top);
                button.top = rowTop;
                button.bottom = rowTop + dy;

                clip.top = rowTop - 1;
                clip.bottom = rowTop + dy + 1;

                // Skip the buttons when a scrolled filter row lies entirely under the frozen rows.
                if (top < scrollY || clip.bottom >= frFilterTop) {
                    // Cut a scrolled filter row at the frozen edge so its buttons do not paint
                    // over frozen rows.
                    if (top >= scrollY && clip.top < frFilterTop)
                        clip.top = frFilterTop;

                    boolean startWithUnfrozen = false;
                    int colWidth;
                    int width = getWidth();
                    int buttonLeft;
                    // Frozen filter columns come first at fixed positions; the scrolled ones are
                    // handled when the loop reaches scrollX.
                    if (scrollX > leftMin) {
                        startWithUnfrozen = true;
                        buttonLeft = getColumnLeft(leftMin) + headingLeft + 2 - _fr_scrollX;
                    } else
                        buttonLeft = getColumnLeft(leftMin) - _scrollX + headingLeft + 2 - _fr_scrollX;

                    clip.left = buttonLeft;
                    clip.right = width;

                    for (int col = leftMin; col <= leftMax; col++) {
                        // At the first unfrozen column, jump to the first visible column and
                        // recompute the x position with scrolling applied.
                        if (startWithUnfrozen && col >= scrollX) {
                            startWithUnfrozen = false;
                            if (col < visible.rightEdge) {
                                col = visible.rightEdge;
                                if (col > leftMax) // no need to go further
                                    break;
                            }

                            buttonLeft = getColumnLeft(col) - _scrollX - _fr_scrollX + headingLeft + 2;
                            colWidth = getColumnPixelWidth(col);

                            // Step past columns that end left of the frozen edge; they are hidden
                            // behind the frozen columns.
                            while (buttonLeft + colWidth < frFilterLeft && col <= visible.bottomEdge) {
                                buttonLeft += colWidth;
                                ++col;
                                colWidth = getColumnPixelWidth(col);

                            }
                            if (col > visible.bottomEdge || col > leftMax)
                                break;

                            clip.left = buttonLeft;
                            if (frFilterLeft > clip.left)
                                clip.left = frFilterLeft;
                        } else {
                            colWidth = getColumnPixelWidth(col);
                            if (sheetIsProtected && col >= scrollX && frFilterLeft > clip.left) {
                                clip.left = frFilterLeft;
                            }
                        }

                        button.left = buttonLeft;
                        button.right = buttonLeft + colWidth;
                        // A button that lies fully left of the clip is hidden and is not drawn.
                        if (clip.left < button.right) {
                            canvas.clipRect(clip, Region.Op.REPLACE);
                            drawFilterArrow(canvas, paint, button, fm.La(col));
                        }

                        // The next button is clipped from the right edge of this one.
                        clip.left = buttonLeft + colWidth;

                        buttonLeft += colWidth;
                    }
                    // Restore the full clip so later drawing is not limited to the last button.
                    canvas.clipRect(clipBounds2, Region.Op.REPLACE);
                }

            }

        } catch (Throwable th) {
        }
    }

    /**
     * Lazily creates backgroundPaint and gives it a radial gradient with radius mWidth / 2 centred
     * on (posx, posy); inverse selects the highlight colors.
     */
    private void setRadialGradient(float mWidth, float posx, float posy, boolean inverse) {
        if (backgroundPaint == null) {
            backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }
        Shader rs;
        if (!inverse) {

            // With null positions the colors are spread evenly from centre to radius, and CLAMP
            // repeats the edge color beyond it.
            rs = new RadialGradient(
                    posx,// x
                    posy,// y
                    (mWidth / 2.0f),                  // radius
                    greenGradientColors, // color array
                    null,                      // positions of each color
                    Shader.TileMode.CLAMP);

        } else {
            rs = new RadialGradient(
                    posx,// x
                    posy,// y
                    (mWidth / 2.0f),                  // radius
                    highlightColors, // color array
                    null,                      // positions of each color
                    Shader.TileMode.CLAMP);
        }

        backgroundPaint.setShader(rs);
        backgroundPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws the round button and a down-pointing triangle in the bottom-right corner of button;
     * nothing is drawn if computeFilterButtonSize() returns zero or less.
     */
    private void drawFilterArrow(Canvas canvas, Paint paint, Rect button, boolean inverse) {
        int height = button.height();
        int mAutofilterButtonRealSize = computeFilterButtonSize(height);
        float posx, posy;

        if (mAutofilterButtonRealSize <= 0) {
            return;
        }

        // The 2 leaves a gap above the cell's bottom line; e.g. size 12 and bottom 50 give y = 36.
        int realY = button.bottom - mAutofilterButtonRealSize - 2; // 2 point
        // up - down line
        // divider

        final int x = button.right;
        final int y = realY;

        // With size 12 and right 100 the circle centre is (94, 42) with radius 6.
        posx = x - (mAutofilterButtonRealSize / 2);
        posy = y + (mAutofilterButtonRealSize / 2);

        // draw circle
        setRadialGradient(mAutofilterButtonRealSize, posx, posy, inverse);

        canvas.drawCircle(posx,
                posy,
                (mAutofilterButtonRealSize / 2),
                backgroundPaint);
        // draw arrow
        Path mArrow = new Path();
        mArrow.reset();
        // For size 12, right 100 and y 36 the triangle runs (97, 40) to (91, 40) to (94, 44) and
        // back.
        mArrow.moveTo(x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3));
        mArrow.lineTo((mAutofilterButtonRealSize / 4) + (x - mAutofilterButtonRealSize), y + (mAutofilterButtonRealSize / 3));
        mArrow.lineTo(x - (mAutofilterButtonRealSize / 2), y + mAutofilterButtonRealSize - (mAutofilterButtonRealSize / 3));
        mArrow.lineTo(x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3));

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        if (inverse) {
            paint.setColor(-67858);
        } else {
            paint.setColor(-1);
        }
        canvas.drawPath(mArrow, paint);

        // The outline is stroked over the filled triangle with the same three points.
        paint.setStyle(Paint.Style.STROKE);
        if (inverse) {
            paint.setColor(-5013145);
        } else {
            paint.setColor(-1435669139);
        }
        canvas.drawLine(x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3), (mAutofilterButtonRealSize / 4) + (x - mAutofilterButtonRealSize), y + (mAutofilterButtonRealSize / 3), paint);
        canvas.drawLine((mAutofilterButtonRealSize / 4) + (x - mAutofilterButtonRealSize), y + (mAutofilterButtonRealSize / 3), x - (mAutofilterButtonRealSize / 2), y + mAutofilterButtonRealSize - (mAutofilterButtonRealSize / 3), paint);
        canvas.drawLine(x - (mAutofilterButtonRealSize / 2), y + mAutofilterButtonRealSize - (mAutofilterButtonRealSize / 3), x - (mAutofilterButtonRealSize / 4), y + (mAutofilterButtonRealSize / 3), paint);


    }

    /**
     * Draws the frame around the active cell, clamped to one row or column beyond the visible
     * bounds so the frame edges fall just off screen; it returns without drawing when cellEditor
     * is null.
     */
    protected void drawSelectionFrame(Canvas canvas, Paint paint, CellBounds visible) {
        if (cellEditor == null)
            return;

        // While a function is being edited on another sheet, the frame belongs to the sheet in
        // activeCell and is not drawn here.
        if (isFunctionEditActive() && getActiveSheetIdx() != activeCell._sheetIndex)
            return;

        boolean sheetIsProtected = sheetModel.isSheetProtected();
        int scrollX = 0;
        int scrollY = 0;
        if (sheetIsProtected) {
            scrollY = sheetModel.getScrollY();
            scrollX = sheetModel.getScrollX();
        }

        int rrow = activeRow;
        // Only scrolled rows and columns are clamped; frozen ones are always on screen.
        if (!sheetIsProtected || rrow >= scrollY) {
            if (rrow < visible.leftEdge - 1) rrow = visible.leftEdge - 1;
        }

        int rcol = activeCol;
        if (!sheetIsProtected || rcol >= scrollX)
            if (rcol < visible.rightEdge - 1)
                rcol = visible.rightEdge - 1;

        int brow = rrow;
        int bcol = rcol;

        if (brow > visible.topEdge + 1)
            brow = visible.topEdge + 1;

        if (bcol > visible.bottomEdge + 1)
            bcol = visible.bottomEdge + 1;

        // Draw when the active cell is visible, or when it sits in a frozen row or column that is
        // on screen even though the cell is outside the scrolled bounds.
        if (containsCell(visible) ||
                (sheetIsProtected && activeCol < scrollX && (visible.leftEdge <= activeRow && activeRow <= visible.topEdge || activeRow < scrollY)) ||
                (activeRow < scrollY && (visible.rightEdge <= activeCol && activeCol <= visible.bottomEdge || activeCol < scrollX))) {

            int headingHeight = getHeadingRowHeightInPixels();
            int headingWidth = computeHeadingWidth(visible.topEdge);

            int cellX, cellY, cellX2, cellY2;

            int rowDY = getRowHeightNoGap(activeRow);
            int colDX = getColumnPixelWidth(activeCol);

            if (sheetIsProtected) {
                // columns
                if (activeCol < scrollX)
                    cellX = getColumnLeft(rcol) + headingWidth + 2 - _fr_scrollX;
                else
                    cellX = getColumnLeft(rcol) - _scrollX - _fr_scrollX + headingWidth + 2;
                int frozenX1 = getColumnLeft(scrollX) + headingWidth + 2 - _fr_scrollX;

                if (activeCol < scrollX) {
                    cellX2 = getColumnLeft(bcol) + headingWidth + 2 - _fr_scrollX;
                } else {
                    cellX2 = getColumnLeft(bcol) - _scrollX - _fr_scrollX + headingWidth + 2;
                    // When the frame starts left of the frozen edge, its width is cut to the part
                    // right of that edge, and to 0 if none is left.
                    if (cellX2 < frozenX1 && activeCol < scrollX) {
                        colDX = cellX2 + colDX - frozenX1;
                        if (colDX < 0) {
                            colDX = 0;
                            cellX2 = frozenX1;
                        } else
                            cellX2 = frozenX1;
                    }
                }
                // A scrolled cell that ends left of the frozen edge is fully hidden, so its width
                // becomes 0.
                if (activeCol >= scrollX && frozenX1 > cellX2 + colDX) {
                    colDX = 0;
                }

                // Keep the frame of a scrolled cell from starting inside the frozen columns.
                if (activeCol >= scrollX && frozenX1 > cellX)
                    cellX = frozenX1;

                // rows

                int frozenY1 = getRowTop(scrollY) + headingHeight + 2 - _fr_scrollY;

                if (activeRow < scrollY)
                    cellY = getRowTop(rrow) + headingHeight + 2 - _fr_scrollY;
                else
                    cellY = getRowTop(rrow) - _scrollY + headingHeight + 2 - _fr_scrollY;


                if (activeRow < scrollY)
                    cellY2 = getRowTop(brow) + headingHeight + 2 - _fr_scrollY;
                else {
                    cellY2 = getRowTop(brow) - _scrollY + headingHeight + 2 - _fr_scrollY;

                    // Same trimming as for columns: the height is cut at the frozen row edge, and
                    // to 0 if nothing remains.
                    if (cellY2 < frozenY1 && activeRow < scrollY) {

                        rowDY = cellY2 + rowDY - frozenY1;

                        if (rowDY < 0) {
                            rowDY = 0;
                            cellY2 = frozenY1;

                        } else
                            cellY2 = frozenY1;

                    }
                }
                if (activeRow >= scrollY && frozenY1 > cellY2 + rowDY)
                    rowDY = 0;

                if (activeRow >= scrollY && frozenY1 > cellY)
                    cellY = frozenY1;

            } else {
                // no frozen panes
                cellX = getColumnLeft(rcol) - _scrollX - _fr_scrollX + headingWidth + 2;

                cellY = getRowTop(rrow) - _scrollY - _fr_scrollY + headingHeight + 2;
                cellX2 = getColumnLeft(bcol) - _scrollX - _fr_scrollX + headingWidth + 2;
                cellY2 = getRowTop(brow) - _scrollY - _fr_scrollY + headingHeight + 2;
            }

            // An empty frame, e.g. one fully behind frozen panes, is not drawn.
            if (cellY >= cellY2 + rowDY || cellX >= cellX2 + colDX)
                return;

            cellRenderer.setCommentPaint(paint);

            // The first rectangle is one pixel larger on each side; the thick frame is drawn over
            // it.
            canvas.drawRect(
                    cellX - 1,
                    cellY - 1,
                    cellX2 + colDX + 1,
                    cellY2 + rowDY + 1, paint);
            cellRenderer.setFrozenPaint(paint);
            // The stroke width is restored after the thick frame so the shared paint is unchanged
            // for later drawing.
            float strokeWidth = paint.getStrokeWidth();
            paint.setStrokeWidth(4);
            canvas.drawRect(
                    cellX - 1,
                    cellY - 1,
                    cellX2 + colDX,
                    cellY2 + rowDY, paint);
            paint.setStrokeWidth(strokeWidth);
        }
    }


    /**
     * Draws frozen rows first, then visible scrolled rows, each through drawRow, and restores the
     * full clip at the end.
     */
    protected void drawRows(Canvas canvas, Paint paint, CellBounds visible) {
        int rowY;
        int rowDY = 0;
        int frOffsetY = 0;

        int headingHeight = getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(visible.topEdge);
        Rect frCellRect = new Rect();
        Rect clip = new Rect();
        int width = getWidth();

        frCellRect.left = 1;
        frCellRect.right = headingWidth + 1;
        // if there is freeze in vertical direction
        int startRow = 0;
        boolean sheetIsProtected = sheetModel.isSheetProtected();
        // calculate rowY for first row

        if (sheetIsProtected) {
            startRow = sheetModel.getScrollY();
            rowY = getRowTop(0) + headingHeight + 2 - _fr_scrollY;

            // Frozen rows of zero height are skipped; rows ending above the top of the view only
            // advance rowY.
            for (int row = 0; row < startRow; ++row) {
                rowDY = getRowPixelHeight(row);
                if (rowDY != 0) {
                    if (rowDY + rowY >= 0)
                        rowY = drawRow(row, canvas, paint, visible, headingHeight, headingWidth, rowY, frCellRect,
                                clip, width, 0);
                    else
                        rowY += rowDY;
                }
            }
            // frOffsetY is the bottom of the frozen rows; scrolled rows are clipped below it.
            frOffsetY = rowY;
        }

        if (visible.leftEdge >= startRow)
            startRow = visible.leftEdge;
        rowY = getRowTop(startRow) - _scrollY - _fr_scrollY + headingHeight + 2;

        for (int r = startRow; r <= visible.topEdge; ++r) {
            rowY = drawRow(r, canvas, paint, visible, headingHeight, headingWidth, rowY, frCellRect, clip, width, frOffsetY);
        }

        canvas.clipRect(clipBounds2, Region.Op.REPLACE);

    }

    /**
     * Draws row r and returns the y of the next row; a zero-height row returns rowY unchanged. It
     * also records the active cell's position and size when r is the selected row.
     */
    protected int drawRow(int r, Canvas canvas, Paint paint,
                          CellBounds visible, int headingHeight, int headingWidth,
                          int rowY, Rect frCellRect, Rect clip, int width, int frOffsetY) {
        int rowDY = getRowPixelHeight(r);
        if (rowDY != 0) {
            frCellRect.top = rowY;
            frCellRect.bottom = rowY + rowDY - 1;

            // The clip starts two pixels above the row so the top border is included.
            clip.top = rowY - 1 - 1;
            clip.bottom = rowY + rowDY + 1;
            // A row that ends above frOffsetY is hidden under frozen rows and is only skipped
            // over.
            if (clip.bottom < frOffsetY) {
                rowY += rowDY;
                return rowY;
            }
            if (clip.top < frOffsetY)
                clip.top = frOffsetY;


            CellDrawable content;
            // scrollX stays -1 without frozen panes, and with 0 frozen columns startWithUnfrozen
            // is also cleared, so drawing starts at the first visible column.
            int scrollX = -1;
            boolean startWithUnfrozen = true;

            if (sheetModel.isSheetProtected()) {
                scrollX = sheetModel.getScrollX();
            }

            int cellX;

            int dx;
            int c = visible.rightEdge;

            // frozen columns are drawn first, starting with column 0
            if (scrollX > 0) {
                cellX = getColumnLeft(0) + headingWidth + 2 - _fr_scrollX;
                c = 0;
            } else {
                startWithUnfrozen = false;
                cellX = getColumnLeft(c) - _scrollX + headingWidth + 2 - _fr_scrollX;
            }


            clip.left = cellX;
            clip.right = width;

            ai row = sheetModel.getMergedRegion(r);

            org.apache.poi.hssf.usermodel.j cell = null;
            if (_selection.top == r) {
                activeCellY = frCellRect.top;
                activeCellHeight = rowDY;
                cell = sheetModel.getCellAt(_selection.top, _selection.left);
                if (cell != null && cell.bOC() != null) {
                    int topA = cell.bOC().bDa();
                    int bottomA = cell.bOC().bDb();
                    headingsVisible = true;
                    // the selected cell may span several merged rows
                    if (topA != bottomA) {
                        activeCellHeight = 0;
                        // Merged rows add up, e.g. rows of 20, 20 and 30 pixels give
                        // activeCellHeight 70.
                        for (; topA <= bottomA; ++topA)
                            activeCellHeight += getRowPixelHeight(topA);
                    }
                }
            }
            // first column covered by the cell drawn in the current iteration
            int firstCol = c;

            while (c <= visible.bottomEdge) {
                // After the frozen columns, jump to the first visible column; columns hidden
                // behind the frozen ones are skipped but still record the active cell.
                if (startWithUnfrozen && c >= scrollX) {
                    startWithUnfrozen = false;
                    if (c < visible.rightEdge)
                        c = visible.rightEdge;

                    int frozenRight = clip.left;
                    cellX = getColumnLeft(c) - _scrollX - _fr_scrollX + headingWidth + 2;
                    dx = getColumnPixelWidth(c);

                    while (cellX + dx < frozenRight && c <= visible.bottomEdge) {
                        if (_selection.top == r && _selection.left == c) {
                            activeCellX = cellX;
                            activeCellWidth = dx;
                            if (headingsVisible && cell != null && cell.bOC() != null) {
                                int leftA = cell.bOC().bCd();
                                int rightA = cell.bOC().bCe();
                                if (leftA != rightA) {
                                    activeCellWidth = 0;
                                    for (; leftA <= rightA; ++leftA)
                                        activeCellWidth += getColumnPixelWidth(leftA);
                                }
                            }

                        }
                        cellX += dx;
                        ++c;
                        dx = getColumnPixelWidth(c);
                    }
                    if (c > visible.bottomEdge)
                        break;

                    // The clip for scrolled cells never starts left of the frozen edge.
                    clip.left = cellX;
                    if (frozenRight > clip.left)
                        clip.left = frozenRight;
                }
                canvas.clipRect(clip, Region.Op.REPLACE);

                dx = getColumnPixelWidth(c);


                frCellRect.left = cellX;
                // right is inclusive, hence the -1.
                frCellRect.right = cellX + dx - 1;

                content = sheetModel.createCellDrawable(row, r, c, cellRenderer, renderer, getDefaultCharWidthInPixels());
                int drawnWidth = 0;
                if (content != null) {
                    drawnWidth = content.measureWidth(canvas, paint, frCellRect);
                }

                if (_selection.top == r) {
                    // firstCol keeps its value across the jump above, so this range also covers
                    // the skipped columns.
                    if (firstCol <= _selection.left &&
                            c >= _selection.left)
                        activeCellColor = drawnWidth;
                    if (_selection.left == c) {
                        activeCellX = cellX;
                        activeCellWidth = dx;
                        if (headingsVisible && cell != null && cell.bOC() != null) {

                            int left = cell.bOC().bCd();
                            int right = cell.bOC().bCe();
                            // the selected cell may span several merged columns
                            if (left != right) {
                                activeCellWidth = 0;
                                for (; left <= right; ++left)
                                    activeCellWidth += getColumnPixelWidth(left);
                            }
                        }
                    }
                }

                // The next cell's clip begins on this cell's last pixel column.
                clip.left = cellX + dx - 1;

                cellX += dx;
                ++c;
                firstCol = c;
            }
            rowY += rowDY;
            return rowY;
        }
        return rowY;
    }


    /**
     * Like drawRows, but rows go through drawFilterRow, which is told whether the row is the
     * filter row from fm.bDa(); frOffsetX is the x where scrolled columns start.
     */
    protected void drawRowsWithFilter(Canvas canvas, Paint paint, CellBounds visible) {
        int rowY;
        int rowDY = 0;
        int frOffsetY = 0;
        int frOffsetX = 0;

        int headingHeight = getHeadingRowHeightInPixels();
        int headingWidth = computeHeadingWidth(visible.topEdge);

        int width = getWidth();
        Rect frCellRect = new Rect();
        Rect clip = new Rect();

        // if there is freeze in vertical direction
        int startRow = 0;
        boolean sheetIsProtected = sheetModel.isSheetProtected();
        // calculate rowY for first row
        boolean isFilterRow = false;
        int filterRow;

        aa fm = sheetModel.getFilterManager();
        if (fm != null) {
            filterRow = fm.bDa();
        } else {
            // -1 matches no row, so no row is marked as the filter row.
            filterRow = -1;
        }
        if (sheetIsProtected) {
            startRow = sheetModel.getScrollY();
            frOffsetX = getColumnLeft(sheetModel.getScrollX()) - _fr_scrollX
                    + headingWidth + 2;

            rowY = getRowTop(0) + headingHeight + 2 - _fr_scrollY;

            for (int row = 0; row < startRow; ++row) {
                if (fm != null)
                    isFilterRow = row == filterRow;

                rowDY = getRowPixelHeight(row);
                if (rowDY != 0) {
                    if (rowDY + rowY >= 0)
                        rowY = drawFilterRow(row, canvas, paint, visible, width, headingHeight, headingWidth, frCellRect,
                                clip, rowY, 0, frOffsetX, isFilterRow);
                    else
                        rowY += rowDY;
                }
            }
            frOffsetY = rowY;
        }

        if (visible.leftEdge >= startRow)
            startRow = visible.leftEdge;

        // start with the top row of the region that covers the first visible cell
        org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(startRow, visible.rightEdge);
        if (cell != null && cell.bOC() != null) {
            // Starting at the region's top row lets a merged cell that begins above the view be
            // drawn from its real top; rowY for that row may be negative.
            startRow = cell.bOC().bDa();
        }

        rowY = getRowTop(startRow) - _scrollY - _fr_scrollY
                + headingHeight + 2;

        for (int r = startRow; r <= visible.topEdge; ++r) {
            if (fm != null)
                isFilterRow = r == filterRow;
            rowY = drawFilterRow(r, canvas, paint, visible, width, headingHeight, headingWidth, frCellRect, clip, rowY,
                    frOffsetY, frOffsetX, isFilterRow);

        }

        canvas.clipRect(clipBounds2, Region.Op.REPLACE);
    }

}
