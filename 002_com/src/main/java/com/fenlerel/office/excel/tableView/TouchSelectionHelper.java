package com.fenlerel.office.excel.tableView;

import android.graphics.Rect;

/** Helper for dragging / editing of selection for touch interface
 *
 */
public class TouchSelectionHelper {
    /** Sizes of the handle zones of the selection in dp, converted to pixels in updateEdgeSizes */
    private static int handleOuterDp = 25;
    private static int handleInnerDp = 15;
    private static float minHeightRatio = 0.4f;


    /* Depth of the handle zone inside the selection edges, in pixels. */

    protected int innerEdgeX = 10;
    /* Tolerance outside the selection edges, in pixels. */
    protected int outerMargin = 10;


    /** Selection rect when dragging started */
    protected Rect dragStartRect = new Rect();
    /** Current selection rect */
    protected Rect selectionRect = new Rect();

    protected boolean draggingLeft  = false;


    protected boolean draggingRight = false;
    protected boolean draggingTop   = false;
    protected boolean draggingBottom = false;


    protected boolean enabled = true;

    /** X point acting as anchor in touch dragging */
    protected int anchorX = -1;
    protected int anchorY = -1;

    protected boolean touchActive = false;

    protected int minWidth = 20;
    /**
     * Derived at field setup from the default width, so 20 * 0.4 gives 8. The cast truncates.
     */
    protected int minHeight = (int) (minWidth  * minHeightRatio);



    /**
     * minHeight is recomputed here because the field initializer used the default width. For
     * example, 50 gives 20.
     */
    public TouchSelectionHelper(int minWidth) {
        this.minWidth = minWidth;
        this.minHeight = (int) (this.minWidth * minHeightRatio);
    }

    /**
     * Keeps minHeight at minWidth * 0.4, truncated. For example, 25 gives 10.
     */
    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
        this.minHeight = (int) (this.minWidth  * minHeightRatio);
    }

    /** Controls the state of dragging of the selection
     * @param active
     */
    public void setTouchActive(boolean active) {
        touchActive = active;
    }


    public void setSelectionRect(int left, int top, int right, int bottom) {
        selectionRect.set(left, top, right, bottom);
    }


    public boolean isDragging() {
        return draggingLeft || draggingRight || draggingTop || draggingBottom;
    }


    /** Update size of the margins for the drag area. Those are not negative, thus they never
     * reduce the touchable area.
     * @param sm
     */
    public void updateEdgeSizes(ScreenMetrics sm) {
        // The 10 px defaults are restored first, so null metrics reset the zones instead of
        // keeping earlier values.
        innerEdgeX = 10;
        outerMargin = 10;

        if (sm != null) {
            // dpiToPixels scales by densityDpi / 160. At 320 dpi, 25 becomes 50 px.
            innerEdgeX = sm.dpiToPixels(handleInnerDp);
            outerMargin = sm.dpiToPixels(handleOuterDp);
        }
    }



    /** Tests if location falls to the area of a handle for the start of the dragging of the
     * selection. When such is found, the drag operation started
     * @param x
     * @param y
     * @return
     */
    public boolean beginTouchDrag(int x, int y, TableView tableView) {
        // No drag starts unless the helper is enabled and touch dragging is active.
        if (!enabled || !touchActive || tableView == null)
            return false;

        // -1 marks "no anchor". It stays that way when no handle is hit.
        anchorX = -1;
        anchorY = -1;


        Selection s = tableView.getActiveTouchSelection();
        if (s != null) {

            boolean wholeColumns = s.spansAllColumns();
            boolean wholeRows = s.spansAllRows();
            boolean wholeSheet = wholeRows && wholeColumns;
            // A selection spanning every row and column has no edge that can be dragged.
            if (wholeSheet)
                return false;
		/*
		 * When drag started close to the outer border of the selection, extend
		 * the touch area so that it still captures starts of drag.
		 */
            if (
                    (x >= selectionRect.left - outerMargin) &&
                            (x <= selectionRect.right + outerMargin) &&
                            (y >= selectionRect.top - outerMargin) &&
                            (y <= selectionRect.bottom + outerMargin) ) {


                /*
                 * Left edge, optionally combined with the top or bottom corner
                 */
                if (!wholeColumns && (x < selectionRect.left + innerEdgeX) ) {

                    // Tests run in the order left, top, right, bottom, so the left edge wins at
                    // the top-left corner. The anchor is the opposite cell index, which stays
                    // fixed while the dragged edge follows the touch.
                    draggingLeft = true;
                    anchorX = s.right;

                    // Top left corner
                    if (!wholeRows && (y < selectionRect.top + innerEdgeX)) {
                        draggingTop = true;
                        anchorY = s.bottom;
                    }

                    // Bottom left corner
                    else if (!wholeRows && (y > selectionRect.bottom - innerEdgeX)) {
                        draggingBottom = true;
                        anchorY = s.top;
                    }

                    // Records the screen rectangle as it was when the drag began.
                    dragStartRect.set(selectionRect);
                    return true;

                }

                // Top edge, optionally with the top right corner
                else if (!wholeRows && (y < selectionRect.top + innerEdgeX)) {
                    // The top-left corner was already taken by the left branch, so only the
                    // top-right corner is added here.
                    draggingTop = true;
                    anchorY = s.bottom;

                    if (!wholeColumns && (x > selectionRect.right - innerEdgeX) ) {
                        anchorX = s.left;
                        draggingRight = true;
                    }

                    dragStartRect.set(selectionRect);
                    return true;
                }

                // Right edge, optionally with the bottom right corner
                else if (!wholeColumns && (x > selectionRect.right - innerEdgeX )) {
                    draggingRight = true;
                    anchorX = s.left;

                    if (!wholeRows && (y > selectionRect.bottom - innerEdgeX )) {
                        draggingBottom = true;
                        anchorY = s.top;
                    }

                    dragStartRect.set(selectionRect);
                    return true;
                }

                // Bottom edge
                else if (!wholeRows && (y > selectionRect.bottom - innerEdgeX) ) {
                    draggingBottom = true;
                    anchorY = s.top;

                    dragStartRect.set(selectionRect);
                    return true;
                }

            }
        }

        return false;

    }


    /**
     * All four flags are set with the top-left cell as anchor. updateDragSelection then keeps that
     * cell fixed and moves the opposite corner to the touched cell.
     */
    public boolean beginWholeDrag(TableView tableView) {
        if (!enabled || !touchActive || tableView == null)
            return false;

        anchorX = -1;
        anchorY = -1;

        Selection s = tableView.getActiveTouchSelection();
        if (s != null) {

            draggingLeft = true;
            draggingRight = true;
            draggingTop = true;
            draggingBottom = true;

            anchorX = s.left;
            anchorY = s.top;


            dragStartRect.set(selectionRect);
            return true;
        }

        return false;
    }

    /** During dragging the selection, results of move are applied to the selection
     * @param x
     * @param y
     * @return
     */
    public boolean moveDrag(int x, int y, TableView tableView) {
        // Moves are not consumed unless a drag is in progress.
        if (!isDragging())
            return false;


        // With no view the move is still reported as handled, but nothing changes.
        if (tableView != null)
            updateDragSelection(x, y, tableView);


        return true;
    }


    public boolean endDrag(int x, int y, TableView tableView, boolean update) {
        if (isDragging()) {
            // With update false the drag ends without applying the final position.
            if (tableView != null && update)
                updateDragSelection(x, y, tableView);

            draggingLeft = false;
            draggingRight = false;
            draggingTop = false;
            draggingBottom = false;

            anchorX = -1;
            anchorY = -1;
            return true;
        }

        return false;
    }



    /** Changes the current selection according to current dragging settings
     * @param x
     * @param y
     */
    protected void updateDragSelection(int x, int y, TableView tableView) {

        // The heading widths are subtracted so that screen points map into the cell area.
        int column = tableView.getColumnAtScreenX(
                x - tableView.getLastHeadingColumnWidth());
        int row = tableView.getRowAtScreenY(
                y - tableView.getLastHeadingRowHeight());

        // Expects an active touch selection whenever a drag is in progress, because it is
        // dereferenced without a check.
        Selection s = tableView.getActiveTouchSelection();

        int startRow = s.top;
        int endRow = s.bottom;
        int startColumn = s.left;
        int endColumn = s.right;


        // When only a side edge is dragged and the touch leaves the row span, a vertical flag is
        // switched on with the opposite row as anchor. For example, with rows 5..8 and the touch
        // at row 3, draggingTop is set and anchorY becomes 8.
        if (draggingRight || draggingLeft) {
            startColumn = anchorX;

            if (!draggingTop && !draggingBottom) {
                // Adjust the start row and end row
                if (row < startRow) {
                    draggingTop = true;
                    anchorY = endRow;
                    startRow = row;
                    endColumn = column;
                } else if (row > endRow) {
                    draggingBottom = true;
                    anchorY = startRow;
                    endRow = row;
                    endColumn = column;
                } else {
                    endColumn = column;
                }
            } else  {
                endColumn = column;
            }
        }



        // Start values become the anchor and end values the touched cell. Start can therefore
        // exceed end, for example rows 8..3.
        if (draggingTop || draggingBottom) {
            startRow = anchorY;

            if (!draggingLeft && !draggingRight) {
                // Adjust the start column and end column
                if (column < startColumn) {
                    draggingLeft = true;
                    anchorX = endColumn;
                    startColumn = column;
                    endRow = row;
                } else if (column > endColumn) {
                    draggingRight = true;
                    anchorX = startColumn;
                    endColumn = column;
                    endRow = row;
                } else {
                    endRow = row;
                }

            } else {
                endRow = row;
            }
        }

        // The last two arguments pass the touched cell itself.
        tableView.selectRange(startRow, startColumn, endRow, endColumn, row, column);
    }


    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Test whether position falls to the area, which handles touch of the selection
     * @param xCoord
     * @param yCoord
     * @return
     */
    public boolean isPointInHandleArea(int xCoord, int yCoord) {
        if (selectionRect == null)
            return false;

        int w = selectionRect.width();
        int h = selectionRect.height();

        // A selection smaller than minWidth by minHeight gets a centered hit box of at least that
        // size. For example, width 6 with minWidth 20 accepts x within cx ± 10, edges included.
        if (w < minWidth || h < minHeight) {

            int cy = (selectionRect.top + selectionRect.bottom) / 2;
            int cx = (selectionRect.left + selectionRect.right) / 2;

            int mw = (w < minWidth ? minWidth / 2 : w / 2);
            int mh = (h  < minHeight ? minHeight / 2 : h / 2);

            boolean inside = true;
            if (xCoord < cx - mw || xCoord > cx + mw)
                inside = false;
            else if (yCoord < cy - mh || yCoord > cy + mh)
                inside = false;

            return inside;
        }


        // Rect.contains excludes the right and bottom edges and rejects an empty rectangle.
        return selectionRect.contains(xCoord, yCoord);
    }
}
