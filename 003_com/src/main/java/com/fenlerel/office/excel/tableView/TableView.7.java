package com.fenlerel.office.excel.tableView;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.GestureDetector;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.drawing.DrawingObject;
import com.fenlerel.office.excel.drawing.ImageCell;
import com.fenlerel.office.excel.shapes.ShapeEvents;
import com.fenlerel.office.excel.drawing.SheetObjectView;
import com.fenlerel.office.ui.ScaleGestureHelper;
import com.fenlerel.office.ui.ScrollView;
import com.fenlerel.office.util.IntRef;
import java.io.IOException;
import java.text.DateFormat;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.an;

public class TableView extends ScrollView implements GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener, ShapeEvents.ShapeSelectionListener, ShapeEvents.ShapeClickListener,
        ScaleGestureHelper.ScaleListener, an.a {

    protected ExcelViewer _activity;
    protected Selection _selection;
    protected SelectionPaints cellPaintStyle;
    protected UnitConverter columnModel;
    private ViewCallback listener;
    public int _fr_scrollX = 0;
    public int _fr_scrollY = 0;
    protected SheetModel sheetModel = new BasicSheetModel();
    float columnUnit = -1.0F;
    private boolean isSearching = false;
    private int activeRow = -1;
    private int activeColumn = -1;
    private boolean isContextMenuPending = false;
    private boolean autoScroll = true;
    protected SelectionCache cache = new SelectionCache(20);
    private int contextMenuType = 0;
    private int menuX = -1;
    private int menuY = -1;
    private CellEditor cellEditor = null;
    private CellBounds cellBounds = new CellBounds();
    public ClipboardRange clipboardRange = null;
    boolean isDrawEnabled = true;
    protected int[] columnOffsets = null;
    protected int[] columnPositions = null;
    protected an _workBook = null;
    protected boolean dragActive = false;

    /**
     * Events are forwarded only while a listener is set. Otherwise they are dropped.
     */
    public interface ViewCallback {
        void onColumnChanged(int columns);
        void onRowChanged(int rows);
        void onScrollChanged(int sx, int sy);
        void onShapeChanged(org.apache.poi.hssf.usermodel.h chart);
        void onTextChanged(String text);
        void onError(Throwable e);
        void onEditStarted();
        void onEditEnded();
        void onColumnRemoved(int labelNum);
        DateFormat getDateFormat();
    }

    public interface TextCallback {
       void onTextChanged(String text);
    }
    
    public interface StatusListener {
        void onMessage(String message, String details);
        void onBusyChanged(boolean busy);
        void onTitleChanged(String name);
    }

    public class Flags {
        public boolean first = false;
        public boolean colsChanged = false;
    }

    /**
     * Pixel bounds read by the selection drawing. right and bottom are where the last cell starts,
     * and columnWidth and rowHeight reach its far edge: ex = right + columnWidth, ey = bottom +
     * rowHeight.
     */
    protected static class CellBounds {
        protected int top;
        protected int bottom;
        protected int left;
        protected int right;
        protected int columnWidth;
        protected int rowHeight;
    }

    /**
     * Looks for the next cell that matches search and stores the hit in search._row and
     * search._col. If nothing matches or the search stops early, matchCount is set to 0. Editing
     * mode is turned on and stays on.
     */
    public void findNext(CellData search) {
        int startRow = search._row;
        int startCol = search._col;
        // -1 means there is no previous hit, so the search starts at the selection's top-left
        // cell.
        if (startRow == -1) {
            startRow = _selection.top;
        }
        if (startCol == -1) {
            startCol = _selection.left;
        }
        int fromRow;
        int toRow;
        int fromCol;
        int toCol;
        if (search.formatter == null) {
            search.formatter = new HSSFDataFormatter();
        }
        // A merge range limits the search to that range, clipped to the sheet's last row and
        // column.
        if (search.mergeStartRow != -1) {
            fromRow = search.mergeStartRow;
            fromCol = search.mergeStartCol;
            toRow = search.mergeEndRow;
            toCol = search.mergeEndCol;
            int lastCol = sheetModel.getLastColumn();
            int lastRow = sheetModel.getLastRow();
            if (lastCol < toCol) {
                toCol = lastCol;
            }
            if (lastRow < toRow) {
                toRow = lastRow;
            }
        } else {
            toCol = sheetModel.getLastColumn();
            toRow = sheetModel.getLastRow();
            fromCol = 0;
            fromRow = 0;
        }
        setEditing(true);
        isSearching = true;
        // Search from the start cell to the end of the range, then wrap around to its beginning.
        for (int row = startRow; row <= toRow; row++) {
            for (int col = (startRow == row) ? startCol : 0; col <= toCol; col++) {
                // The search stops as soon as isRenderPending() is false, and the result is the
                // same as no match.
                if (!isRenderPending()) {
                    isSearching = false;
                    search.matchCount = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        // The wrap pass ends at the start cell and includes it.
        for (int row = fromRow; row <= startRow; row++) {
            int lastCol = (row == startRow) ? startCol : toCol;
            for (int col = fromCol; col <= lastCol; col++) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.matchCount = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        isSearching = false;
        search.matchCount = 0;
    }

    public void reloadLayout(boolean finished, boolean session) throws IOException {
        // updateRange runs between beginUpdate and endUpdate, with prepareLayout before it and
        // finishLayout after it. Offsets and the cache are rebuilt only after endUpdate.
        sheetModel.beginUpdate();
        prepareLayout();
        // When session is true, the selection's top and bottom and the last row are used, and
        // column offsets are refreshed afterwards. Otherwise left, right and the last column are
        // used, and row offsets are refreshed.
        int startPos = session ? _selection.top : _selection.left;
        int endPos = session ? _selection.bottom : _selection.right;
        int latestPos = session ? sheetModel.getLastRow() : sheetModel.getLastColumn();
        // The range always covers at least the first 256 rows or columns.
        if (latestPos < 256)
            latestPos = 256;
        // For example, with a last row of 40 and a selection bottom of 300, latestPos becomes 256
        // and endPos is cut to 256.
        if (endPos > latestPos)
            endPos = latestPos;
        sheetModel.updateRange(startPos, endPos, finished, session);
        finishLayout();
        sheetModel.endUpdate();
        if (session)
            updateColumnOffsets();
        else
            updateRowOffsets();
        clearCacheAndRedraw();
    }

    /**
     * All four bounds are inclusive, and a null rect gives false.
     */
    public boolean isInSelection(IntRect rect) {
        return rect != null && rect.top <= activeRow && rect.bottom >= activeRow && rect.left <= activeColumn
                && rect.right >= activeColumn;
    }

    int contentWidth;

    /**
     * The header gutter is sized to the digit count of maxPosition: below 100 it fits 2
     * characters, below 10000 it fits 4, and otherwise 5, with 5 pixels of padding. With a 7-pixel
     * character and maxPosition 500 this is 21 + 5 = 26. contentWidth keeps the value without the
     * padding.
     */
    protected int getScrollMargin(int maxPosition) {
        if (maxPosition < 100) {
            contentWidth = (int) getDefaultCharWidth() * 2;
        } else if (maxPosition < 1000) {
            contentWidth = (int) getDefaultCharWidth() * 3;
        } else if (maxPosition < 10000) {
            contentWidth = (int) getDefaultCharWidth() * 4;
        } else {
            contentWidth = (int) getDefaultCharWidth() * 5;
        }
        return contentWidth + 5;
    }

    @Override
    public void onColumnChanged(int columns) {
        if (listener != null)
            listener.onColumnChanged(columns);
    }

    @Override
    public void onColumnRemoved(int labelNum) {
        if (listener != null)
            listener.onColumnRemoved(labelNum);
    }

    public void applyCellStyle(int colorCode) {
        try {
            org.apache.poi.hssf.usermodel.g format = _workBook.bmm();
            byte[] rgb = org.apache.poi.hssf.b.i.FY(colorCode);
            org.apache.poi.hssf.b.i color = _workBook.bmt().a(rgb[0], rgb[1], rgb[2]);
            // If the first palette call returns null, the second call supplies the color.
            if (color == null) {
                color = _workBook.bmt().b(rgb[0], rgb[1], rgb[2]);
            }
            format.ds((short) 1);
            format.du(color.bcU());
            format.dt(color.bcU());
            format.hs(true);
            applyFormatting(format, null);
        } catch (Throwable e) {
        }
    }

    /**
     * Maps a pixel x to the index that holds it, and stores a pixel edge in xOut when xOut is
     * non-null. With frozen panes, any x at or before the frozen boundary gives the frozen count,
     * and xOut gets that boundary.
     */
    protected int findColumnIndex(int x, IntRef xOut) {
        int result = 0;
        if (sheetModel.hasFrozenPanes()) {
            result = sheetModel.getFrozenColumnCount();
            int shift = 0;
            if (columnPositions == null) {
                for (int i = 0; i < result; i++) {
                    shift += getRowExtent(i);
                }
            } else
                shift = getColumnOffset(result);
            if (shift >= x) {
                if (xOut != null)
                    xOut._value = shift;
            } else {
                // In this branch xOut gets the running sum after the loop, which is the far edge
                // of the index found.
                if (columnPositions == null) {
                    while (shift < x) {
                        shift += getRowExtent(result);
                        result++;
                    }

                    if (xOut != null)
                        xOut._value = shift;
                    if (result != 0)
                        result--;
                } else
                    result = findPositionIndex(x, xOut);
            }
        } else {
            // Extents are summed from 0 while pos keeps the start of the last index entered. With
            // extents 50, 50 and x = 70, the loop ends with result 2 and pos 50, and the decrement
            // gives index 1 with xOut 50. An x of 0 or less gives index 0 and xOut 0.
            if (columnPositions == null) {
                int pos = 0;
                int shift = 0;
                while (shift < x) {
                    pos = shift;
                    shift += getRowExtent(result);
                    result++;
                }

                if (xOut != null)
                    xOut._value = pos;
                if (result != 0)
                    result--;
            } else
                result = findPositionIndex(x, xOut);
        }
        return result;
    }

    /**
     * Copy-range outlines take priority over the editor and over the normal selection.
     */
    protected void drawSelection(Canvas c, Paint paint, IntRect rect) {
        if (!isDrawEnabled)
            return;

        if (clipboardRange != null) {
            drawCopyRange(c, paint, rect);
            return;
        }

        if (cellEditor != null)
            drawEditor(c, paint, rect);
        else if (autoScroll || !_selection.isSingleCell()) {
            // The cache is deactivated before the intersection test, so a selection outside rect
            // leaves no old bounds active.
            cache.setActive(false);
            if (!intersectsSelection(rect, _selection))
                return;
            int top = cellBounds.top;
            int bottom = cellBounds.bottom;
            int rowHeight = cellBounds.rowHeight;
            int left = cellBounds.left;
            int right = cellBounds.right;
            int width = cellBounds.columnWidth;
            // Empty areas are skipped. The fill extends one pixel past the border on the right and
            // bottom, so the border lies inside it.
            if ((top < bottom + rowHeight) && (left < right + width)) {
                cellPaintStyle.applySelectionFill(paint);
                int sx = left - 1;
                int sy = top - 1;
                int ex = right + width;
                int ey = bottom + rowHeight;
                cache.setActive(true);
                cache.setSelectionBounds(sx, sy, ex, ey);
                c.drawRect(sx, sy, ex + 1, ey + 1, paint);
                if (dragActive) {
                    // The stroke width is restored after drawing, so the caller's paint keeps its
                    // width.
                    float swidth = paint.getStrokeWidth();
                    cellPaintStyle.applyDragBorder(paint);
                    paint.setStrokeWidth(3);
                    c.drawRect(sx, sy, ex, ey, paint);
                    paint.setStrokeWidth(swidth);
                } else {
                    cellPaintStyle.applySelectionBorder(paint);
                    c.drawRect(sx, sy, ex, ey, paint);
                    // The context menu is anchored at the top center of the selection. These
                    // values are not updated while dragging.
                    menuX = (sx + ex) / 2;
                    menuY = sy;
                }
            }
        }
    }

    /**
     * Mirrors findNext, moving backwards, with the same hit, abort and no-match results.
     */
    public void findPrevious(CellData search) {
        int startRow = search._row;
        int startCol = search._col;
        if (startRow == -1) {
            startRow = _selection.top;
        }
        if (startCol == -1) {
            startCol = _selection.left;
        }
        int fromRow;
        int fromCol;
        int toRow;
        int toCol;
        if (search.formatter == null) {
            search.formatter = new HSSFDataFormatter();
        }
        // Only the column end is clipped to the sheet here. The row end stays as given by the
        // range.
        if (search.mergeStartRow != -1) {
            toRow = search.mergeEndRow;
            fromCol = search.mergeStartCol;
            fromRow = search.mergeStartRow;
            toCol = search.mergeEndCol;
            int lastCol = sheetModel.getLastColumn();
            if (lastCol < toCol) {
                toCol = lastCol;
            }
        } else {
            toCol = sheetModel.getLastColumn();
            toRow = sheetModel.getLastRow();
            fromRow = 0;
            fromCol = 0;
        }
        setEditing(true);
        isSearching = true;
        // Search backwards from the start cell to the beginning of the range, then wrap around to its end.
        for (int row = startRow; row >= fromRow; row--) {
            for (int col = (startRow == row) ? startCol : toCol; col >= fromCol; col--) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.matchCount = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        for (int row = toRow; row >= startRow; row--) {
            int firstCol = row == startRow ? startCol : fromCol;
            for (int col = toCol; col >= firstCol; col--) {
                if (!isRenderPending()) {
                    isSearching = false;
                    search.matchCount = 0;
                    return;
                }
                org.apache.poi.hssf.usermodel.f cell = sheetModel.getCell(row, col);
                if (cell != null) {
                    if (matchesCell(cell, search)) {
                        search._row = row;
                        search._col = col;
                        isSearching = false;
                        return;
                    }
                }
            }
        }
        isSearching = false;
        search.matchCount = 0;
    }

    @Override
    public void onTextChanged(String text) {
        if (listener != null)
            listener.onTextChanged(text);
    }

    /**
     * Draws the paste target with a half-transparent fill (alpha 0x80) and a border that is 3
     * pixels wide while dragging and 1 pixel otherwise. Stroke width is restored afterwards.
     */
    protected void drawCopyRange(Canvas c, Paint paint, IntRect rect) {
        if (clipboardRange == null)
            return;
        cache.setActive(false);
        if (intersectsSelection(rect, clipboardRange.targetSelection)) {
            int top = cellBounds.top;
            int bottom = cellBounds.bottom;
            int rowHeight = cellBounds.rowHeight;
            int left = cellBounds.left;
            int right = cellBounds.right;
            int width = cellBounds.columnWidth;
            if ((top < bottom + rowHeight) && (left < right + width)) {
                int sx = left - 1;
                int sy = top - 1;
                int ex = right + width;
                int ey = bottom + rowHeight;
                paint.setFlags(0);
                paint.setShader(null);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0x80dfffcc);
                cache.setActive(true);
                cache.setSelectionBounds(sx, sy, ex, ey);
                c.drawRect(sx, sy, ex + 1, ey + 1, paint);
                float swidth = paint.getStrokeWidth();
                if (dragActive)
                    paint.setStrokeWidth(3);
                else
                    paint.setStrokeWidth(1);

                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(0xff6de81b);
                c.drawRect(sx, sy, ex, ey, paint);
                paint.setShader(null);
                paint.setStrokeWidth(swidth);
            }
            // The source outline is drawn only when rect also meets the target range, because this
            // check is nested inside that one.
            if (intersectsSelection(rect, clipboardRange.sourceSelection)) {
                int sourceTop = cellBounds.top;
                int sourceBottom = cellBounds.bottom;
                int sourceRowHeight = cellBounds.rowHeight;
                int sourceLeft = cellBounds.left;
                int sourceRight = cellBounds.right;
                int sourceWidth = cellBounds.columnWidth;
                if ((sourceTop < sourceBottom + sourceRowHeight) && (sourceLeft < sourceRight + sourceWidth)) {
                    int sx = sourceLeft - 1;
                    int sy = sourceTop - 1;
                    int ex = sourceRight + sourceWidth;
                    int ey = sourceBottom + sourceRowHeight;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(0x00000000);
                    c.drawRect(sx, sy, ex + 1, ey + 1, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setColor(0xee000000);
                    float swidth = paint.getStrokeWidth();
                    paint.setStrokeWidth(3);
                    c.drawRect(sx, sy, ex, ey, paint);
                    paint.setStrokeWidth(swidth);
                }
            }
        }
    }

    @Override
    public void onShapeSelected(DrawingObject shape) {
        // Images set menu type 1 and sheet objects set type 2. Any other shape leaves the pending
        // state unchanged. showContextMenu is posted through runOnUiThread so it runs on the UI
        // thread, and any Throwable is only printed.
        try {
            if (shape == null || _activity == null)
                return;

            if (shape instanceof ImageCell) {
                contextMenuType = 1;
                isContextMenuPending = true;
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContextMenu();
                    }
                });
            } else if (shape instanceof SheetObjectView) {
                contextMenuType = 2;
                isContextMenuPending = true;
                _activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showContextMenu();
                    }
                });
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Row indexes are 0-based, but labels start at 1.
     */
    protected String getRowLabel(int row) {
        return Integer.toString(row + 1);
    }

    public int getColumnWidthChars(int col) {
        return columnModel.heightToPixels(sheetModel.getRowHeight(col, true));
    }

    /**
     * Widths are stored in 1/256 of a character, and adding 128 rounds to the nearest pixel. A
     * width of 2560 with a 7-pixel character gives (17920 + 128) / 256 = 70.5, truncated to 70.
     */
    public int getColumnWidthPixels(int col) {
        return (int) ((sheetModel.getColumnWidth(col, true)
                * getDefaultCharWidth() + 128.0f) / 256.0f);
    }

    /**
     * Without a converter this uses 914400 EMU per inch and 144 pixels per inch, so 6350 EMU is
     * one pixel. The cast truncates, so 6349 gives 0.
     */
    public int emuToPixels(int emu) {
        return columnModel == null ? (int) (emu * 144 / 914400.0f)
                : columnModel.emuToPixels(emu);
    }

    public int pixelsToEmu(int px) {
        return columnModel == null ? (int) (914400.0f * px / 144.0f)
                : columnModel.pixelsToEmu(px);
    }

    /**
     * The inner size leaves out the one-pixel grid line that the extent includes.
     */
    public int getColumnInnerWidth(int col) {
        if (columnOffsets == null)
            return columnModel.heightToPixels(sheetModel.getRowHeight(col, true));
        if (col < 0)
            return 0;
        if (col >= (columnOffsets.length - 2))
            return columnModel.heightToPixels(sheetModel.getRowHeight(col, true));
        return columnOffsets[col + 1] - columnOffsets[col] - 1;
    }

    public int getColumnExtent(int col) {
        if (columnOffsets == null) {
            int w = sheetModel.getRowHeight(col, true);
            if (w > 0)
                return columnModel.heightToPixels(w) + 1;
            else
                return 0;
        } else {
            if (col < 0)
                return 0;
            if (col >= (columnOffsets.length - 2)) {
                int w = sheetModel.getRowHeight(col, true);
                if (w > 0)
                    return columnModel.heightToPixels(w) + 1;
                else
                    return 0;
            }
            return columnOffsets[col + 1] - columnOffsets[col];
        }
    }

    /**
     * A columnUnit below 0 falls back to the default character width. Indexes in the last two
     * table slots and beyond are computed from the model instead of the table.
     */
    public int getRowInnerHeight(int row) {
        if (columnPositions == null) {
            return (int) (((columnUnit < 0 ? getDefaultCharWidth() : columnUnit)
                    * sheetModel.getColumnWidth(row, true) + 128) / 256.0f);
        }
        if (row < 0)
            return 0;
        if (row >= (columnPositions.length - 2))
            return (int) (((columnUnit < 0 ? getDefaultCharWidth()
                    : columnUnit) * sheetModel.getColumnWidth(row, true) + 128) / 256.0f);
        return columnPositions[row + 1] - columnPositions[row] - 1;
    }

    /**
     * A nonzero size gets one extra pixel for the grid line. Zero-sized entries stay 0 and take no
     * space.
     */
    public int getRowExtent(int row) {
        int result = 0;
        if (columnPositions == null) {
            result = (int) (((columnUnit < 0 ? getDefaultCharWidth()
                    : columnUnit) * sheetModel.getColumnWidth(row, true) + 128) / 256.0f);
            if (result > 0)
                result += 1;
        } else {
            if (row < 0)
                return 0;
            if (row < (columnPositions.length - 2)) {
                result = columnPositions[row + 1] - columnPositions[row];
            } else {
                result = (int) (((columnUnit < 0 ? getDefaultCharWidth()
                        : columnUnit) * sheetModel.getColumnWidth(row, true) + 128) / 256.0f);
                if (result > 0)
                    return result + 1;
            }
        }
        return result;
    }

    /**
     * Indexes before the frozen count ignore _scrollX and move only with _fr_scrollX. The margin
     * is sized for the bottom visible row number, plus 2 pixels.
     */
    public int getColumnScrollPosition(int col) {
        int offset = getColumnOffset(col);
        int frozen = -1;
        if (sheetModel.hasFrozenPanes())
            frozen = sheetModel.getFrozenColumnCount();
        int sx = _scrollX + _fr_scrollX;
        int sy = _scrollY + _fr_scrollY;
        Rect src = new Rect(sx, sy, sx + getWidth(), sy + getHeight());
        int margin = getScrollMargin(getBottomRow(src));
        int start;
        if (frozen > col) {
            start = margin + 2 - _fr_scrollX;
            return start + offset;
        }
        start = margin - _scrollX - _fr_scrollX + 2;
        return start + offset;
    }

    public int getColumnLeft(int col) {
        int offset = getColumnOffset(col);
        int sx = _scrollX + _fr_scrollX;
        int sy = _scrollY + _fr_scrollY;
        Rect src = new Rect(sx, sy, sx + getWidth(), sy + getHeight());
        int margin = getScrollMargin(getBottomRow(src));
        int start = margin - _fr_scrollX + 2;
        return start + offset;
    }

    public int getRowScrollPosition(int row) {
        int offset = getRowOffset(row);
        int frozen = -1;
        if (sheetModel.hasFrozenPanes())
            frozen = sheetModel.getFrozenRowCount();
        int h = getRowHeight();
        // Frozen rows ignore _scrollY. Every row starts below getRowHeight() plus 2 pixels.
        if (frozen > row) {
            return offset + h + 2 - _fr_scrollY;
        }
        return offset + h + 2 - _scrollY - _fr_scrollY;
    }

    public int getRowTopOffset(int row) {
        int offset = getRowOffset(row);
        return offset + (getRowHeight() + 2 - _fr_scrollY);
    }

    /**
     * Returns where the given index starts, taken from the cumulative columnOffsets table.
     * 0x7fffffff is returned unchanged, so it is never summed and cannot overflow.
     */
    public int getRowOffset(int row) {
        if (row == 0x7fffffff)
            return 0x7fffffff;
        int result = 0x7fffffff;
        if (columnOffsets == null) {
            result = 0;
            for (int i = 0; i < row; i++) {
                result += getColumnExtent(i);
            }
        } else {
            if (row < 0)
                return 0;
            if (row < columnOffsets.length) {
                result = columnOffsets[row];
            } else {
                // Past the table the offset is extrapolated: the last entry plus its own extent,
                // then getFrozenWidth() + 1 for each further index. With a table of length 5 and
                // row 7 this gives columnOffsets[4] + getColumnExtent(4) + 2 * (getFrozenWidth() +
                // 1).
                int cnt = columnOffsets.length - 1;
                result = columnOffsets[cnt] + getColumnExtent(cnt);
                cnt++;
                if (row == cnt)
                    return result;
                result += (row - cnt) * (getFrozenWidth() + 1);
            }
        }
        return result;
    }

    public int getColumnOffset(int col) {
        if (col == 0x7fffffff)
            return 0x7fffffff;
        int result = 0x7fffffff;
        if (columnPositions == null) {
            result = 0;
            for (int i = 0; i < col; i++) {
                result += getRowExtent(i);
            }
        } else {
            if (col < 0)
                return 0;
            if (col < columnPositions.length) {
                result = columnPositions[col];
            } else {
                // Same extrapolation using getScaledDefaultWidth() + 1 per index. With a table of
                // length 3 and col 3 the result is columnPositions[2] + getRowExtent(2), with no
                // default-width term.
                int cnt = columnPositions.length - 1;
                result = columnPositions[cnt] + getRowExtent(cnt);
                cnt++;
                if (col == cnt)
                    return result;
                result += (col - cnt) * (getScaledDefaultWidth() + 1);
            }
        }
        return result;
    }

    /**
     * With frozen panes, an x inside the frozen part returns the frozen count, which is the first
     * scrollable index.
     */
    public int getColumnIndexAt(int x) {
        int result = 0;
        if (sheetModel.hasFrozenPanes()) {
            result = sheetModel.getFrozenRowCount();
            int shift = 0;
            if (columnOffsets == null) {
                for (int i = 0; i < result; i++) {
                    shift += getColumnExtent(i);
                }
            } else
                shift = getRowOffset(result);
            if (shift >= x)
                return result;
            if (columnOffsets == null) {
                while (shift < x) {
                    shift += getColumnExtent(result);
                    result++;
                }

                if (result != 0)
                    result--;
            } else
                result = getRowIndexForOffset(x);
        } else {
            if (columnOffsets == null) {
                int pos = 0;
                while (pos < x) {
                    pos += getColumnExtent(result);
                    result++;
                }

                if (result != 0)
                    result--;
            } else
                result = getRowIndexForOffset(x);
        }
        return result;
    }

    /**
     * Frozen rows are tested with only _fr_scrollY applied. A y past them also gets _scrollY and
     * is resolved over all rows.
     */
    protected int getRowIndexAt(int y) {
        if (sheetModel.hasFrozenPanes()) {
            int sy = y + _fr_scrollY;
            int frozen = sheetModel.getFrozenRowCount();
            int pos = 0;
            for (int i = 0; i < frozen; i++) {
                pos += getColumnExtent(i);
                if (pos >= sy)
                    return i;
            }

            return getColumnIndexAt(_scrollY + sy);
        }
        return getColumnIndexAt(_scrollY + _fr_scrollY + y);
    }
}
