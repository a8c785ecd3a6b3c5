package com.fenlerel.office.excel.tableView;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.view.GestureDetector;
import com.fenlerel.office.AppResources;
import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.shapes.ShapeChangeListener;
import com.fenlerel.office.excel.shapes.ShapeSelectionListener;
import com.fenlerel.office.ui.BaseSheetView;
import com.fenlerel.office.ui.ListenerHolder;
import com.fenlerel.office.util.IntHolder;
import java.text.Format;
import java.util.TimerTask;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.ab;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.at;

public class TableView extends BaseSheetView
                       implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
                                  ShapeSelectionListener,
                                  ShapeChangeListener,
                                  ListenerHolder.Listener,
                                  at.a
{
    protected ExcelViewer _excelViewer;
    protected Selection _selection;
    private boolean autoFilterEnabled;
    public int _fr_scrollX=0;
    public int _fr_scrollY=0;
    protected TableViewHost sheetModel=new EmptyTableSheet();
    int headingRowHeight=-1;
    float cachedCharWidth=-1.0f;
    /**
     * Despite the names, lastRowSel, firstRow, lastColSel and firstCol cache the horizontal and
     * vertical scroll limits.
     */
    int lastRowSel=-1, lastColSel=-1; //-1 - this is not valid
    int firstRow=0;
    int firstCol=0;

    private int dragDelta=0;
    /**
     * -2 means no lookup has been made yet. -1 means the last lookup found no border.
     */
    private int dragStartCol=-2;

    /**
     * The default listener does nothing, so callers never need a null check.
     */
    TableListener listener = new TableListener()
    {
        @Override
        public void onStateChanged(boolean state)
        {
        }

        @Override
        public void onSelectionChanged(String cellText, String cellPosition)
        {
        }

        @Override
        public void onTextChanged(String text)
        {
        }
    };
    private CellEditor cellEditor = null;
    public AuxSelection auxSelection = null;
    protected int zoomPercent = 75;
    protected int[] rowOffsets = null;
    protected int[] colOffsets = null;
    protected at _workBook = null;

    /**
     * When scheduled on a java.util.Timer, run executes on the timer's thread, not the UI thread.
     */
    protected class RefreshTask extends TimerTask
    {
        @Override
        public void run()
        {
            onScrollTimer();
        }
    }

    protected static class RowMetrics
    {
        protected int rowHeight;

        protected int bottom, colSpan, colStart, colEnd, firstCol;
    };

    public interface TableListener
    {
        void onSelectionChanged(String cellText, String cellPosition);

        void onStateChanged(boolean state);

        void onTextChanged(String text);
    }

    public interface TextListener
    {
        void onText(String text);
    }

    protected static class CellLocation
    {
        protected int _sheetIndex = 0;
        protected int _row = 0;
        protected int _col = 0;
        protected boolean valid = false;
    }

    /**
     * Finds the column border nearest to view x and stores the column left of it in dragStartCol,
     * with dragDelta as the signed pixel distance from that border. dragStartCol stays -1 when no
     * border is found.
     */
    protected void setColumnToResizeByXScrollAware(int x)
    {
        dragStartCol = -1;
        if (sheetModel.isSheetProtected())
        {
            // Each pinned column border is tested within half a column width on either side. The
            // method stops with no resize as soon as the pointer lies left of a border that did
            // not match.
            int pos = x + _fr_scrollX;

            int newScrX = 0;
            int end = sheetModel.getScrollX();
            for (int col = 0; col < end; col++)
            {
                int oldW = getColumnPixelWidth(col);
                int newW = getColumnPixelWidth(col + 1);
                if (pos > newScrX)
                {
                    if (pos - newScrX < newW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                else
                {
                    if (newScrX - pos < oldW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                newScrX += oldW;
                if (pos > newScrX)
                {
                    if (pos - newScrX < newW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                else
                {
                    if (newScrX - pos < oldW / 2)
                    {
                        dragDelta = pos - newScrX;
                        dragStartCol = col;
                        return;
                    }
                }
                if (newScrX >= pos)
                    return;
            }

            // Past the pinned columns, fall back to the ordinary hit test on the scrolled
            // position.
            int trueX = _scrollX + pos;

            IntHolder sc_s=new IntHolder();
            int col = columnAtPixel(trueX, sc_s);
            int scr_X = sc_s._value;
            if (trueX > scr_X)
            {
                int w = getColumnPixelWidth(col);
                if (trueX - scr_X < w / 2)
                {
                    dragDelta = trueX - scr_X;
                    dragStartCol = col - 1;
                }
                else
                {
                    dragDelta = trueX - scr_X - w;
                    dragStartCol = col;
                }
            }
        }
        else
        {
            // Example: a column starts at 300 and is 80 wide. trueX 310 lies in its left half, so
            // dragStartCol is the previous column and dragDelta is 10. trueX 370 gives this column
            // and dragDelta -10.
            int trueX = _scrollX + _fr_scrollX+x;
            IntHolder sc_s=new IntHolder();
            int col = columnAtPixel(trueX, sc_s);
            int scr_X = sc_s._value;
            if (trueX > scr_X)
            {
                int w = getColumnPixelWidth(col);
                if (trueX - scr_X < w / 2)
                {
                    dragDelta = trueX - scr_X;
                    dragStartCol = col - 1;
                }
                else
                {
                    dragDelta = trueX - scr_X - w;
                    dragStartCol = col;
                }
            }
        }
    }

    public int rowAtPosition(int y, IntHolder res)
    {
        int scroll = 0;
        // y arrives in EMU and is hit-tested in pixels.
        int ypos  = TableView.this.emuToPixels(y);
        int row;
        if (rowOffsets == null)
        {
            row = 0;
            // A y exactly on a row border gives the row above it, and y = 0 gives row 0.
            while (scroll < ypos)
            {
                scroll += getRowPixelHeight(row);
                row ++;
            }
            if (row > 0)
                row--;
        }
        else
        {
            row = rowAtPixel(ypos);
            if (res != null)
                scroll = getRowTop(row);
        }
        if (res != null)
            res._value = TableView.this.pixelsToEmu(ypos - scroll);
        return row;
    }

    public int columnAtPosition(int x, IntHolder res)
    {
        int scroll = 0;
        int xpos  = TableView.this.emuToPixels(x);
        int col;
        if (colOffsets == null)
        {
            col = 0;
            while (scroll < xpos)
            {
                scroll += getColumnPixelWidth(col);
                col ++;
            }

            if (col > 0)
                col--;
        }
        else
        {
            col = colAtPixel(xpos);
            if (res != null)
                scroll = getColumnLeft(col);
        }
        if (res != null)
            res._value = TableView.this.pixelsToEmu(xpos - scroll);
        return col;
    }

    public int columnIndexForPixel(int xpixel)
    {
        int col=0;
        if (!sheetModel.isSheetProtected())
        {
            if (colOffsets == null)
            {
                int scroll = 0;
                while (scroll<xpixel)
                {
                    scroll+=getColumnPixelWidth(col);
                    col++;
                }

                if (col!=0)
                    col--;
            }
            else
            {
                col = colAtPixel(xpixel);
            }
        }
        else
        {
            int pinnedCol=sheetModel.getScrollX();
            int startX=0;
            int x = 0;
            if (colOffsets == null)
            {
                for (; x< pinnedCol; x++)
                    startX+=getColumnPixelWidth(x);
            }
            else
            {
                startX = getColumnLeft(pinnedCol);
            }

            // Pixels at or left of the pinned columns' right edge map to the first unpinned
            // column. Example: two pinned columns of 64 px put startX at 128, so xpixel 100 gives
            // column 2.
            if (startX < xpixel)
            {
                if (colOffsets == null)
                {
                    // continue after the pinned columns
                    col = x;
                    while (startX<xpixel)
                    {
                        startX+=getColumnPixelWidth(col);
                        col++;
                    }

                    if (col!=0)
                        col--;
                }
                else
                {
                    col = colAtPixel(xpixel);
                }
            }
            else
                col=pinnedCol;
        }
        return col;
    }

    public int columnIndexForPixelNoOffset(int xpixel)
    {
        int col=0;
        if (colOffsets == null)
        {
            int scroll = 0;
            while (scroll<xpixel)
            {
                scroll+=getColumnPixelWidth(col);
                col++;
            }

            if (col!=0)
                col--;
        }
        else
        {
            col = colAtPixel(xpixel);
        }
        return col;
    }

    protected int columnAtPixel(int xpixel, IntHolder res)
    {
        int col=0;
        if (!sheetModel.isSheetProtected())
        {
            if (colOffsets == null)
            {
                int scroll = 0;
                int colStart = 0;
                while (scroll<xpixel)
                {
                    colStart = scroll;
                    scroll+=getColumnPixelWidth(col);
                    col++;
                }

                // res receives the left edge of the returned column.
                if (res!=null)
                    res._value = colStart;

                if (col!=0)
                    col--;
            }
            else
            {
                col = colIndexAt(xpixel, res);
            }
        }
        else
        {
            int pinnedCol=sheetModel.getScrollX();
            int startX=0;
            int x = 0;
            if (colOffsets == null)
            {
                for (; x< pinnedCol; x++)
                    startX+=getColumnPixelWidth(x);
            }
            else
            {
                startX = getColumnLeft(pinnedCol);
            }

            // At or left of the pinned edge, res receives that edge and the first unpinned column
            // is returned.
            if (startX >= xpixel)
            {
                if (res!=null)
                    res._value = startX;
                col=pinnedCol;
            }
            else
            {
                if (colOffsets==null)
                {
                    // continue after the pinned columns
                    col = x;
                    while (startX<xpixel)
                    {
                        startX+=getColumnPixelWidth(col);
                        col++;
                    }

                    if (res!=null)
                        res._value = startX;

                    if (col!=0)
                        col--;
                }
                else
                {
                    col = colIndexAt(xpixel, res);
                }
            }
        }
        return col;
    }

    protected int topRowOfRect(Rect visibleRect)
    {
        return getRowAtPixel(visibleRect.top);
    }

    protected int topRowOfRectLower(Rect visibleRect)
    {
        return getRowAtOffset(visibleRect.top);
    }

    protected int bottomRowOfRect(Rect visibleRect)
    {
        return getRowAtPixel(visibleRect.bottom);
    }

    protected int bottomRowOfRectLower(Rect visibleRect)
    {
        return getRowAtOffset(visibleRect.bottom);
    }

    protected int leftColumnOfRect(Rect visibleRect)
    {
        return columnIndexForPixel(visibleRect.left);
    }

    protected int rightColumnOfRect(Rect visibleRect)
    {
        return columnIndexForPixel(visibleRect.right);
    }

    protected int leftColumnOfRectNoOffset(Rect visibleRect)
    {
        return columnIndexForPixelNoOffset(visibleRect.left);
    }

    protected int rightColumnOfRectNoOffset(Rect visibleRect)
    {
        return columnIndexForPixelNoOffset(visibleRect.right);
    }

    /**
     * Both results are cached. lastRowSel holds the start of the range grown by
     * computeHorizontalScrollRange, and firstRow holds the maximum. They are recomputed only while
     * lastRowSel is -1 or firstRow is negative.
     */
    public int getMaxScrollX()
    {
        if ( lastRowSel == -1 || firstRow < 0)
        {
            int count = sheetModel.getFirstVisibleRow();
            int res = 0;
            for (int i = 0; i < count; i++)
                 res += getColumnPixelWidth(i);
            if (res < getWidth())
                lastRowSel = 0;
            else
                lastRowSel = (res - (getWidth() << 1) / 3);

            // Columns after the counted ones are assumed to have the default width plus one pixel.
            // Example: count 10, res 650, default width 64, view 800 give 650 + 246 * 65 - 800 =
            // 15840.
            firstRow = res + (255 - (count - 1)) * (getDefaultColWidthInPixels() + 1) - getWidth();
        }
        return firstRow;
    }

    public int getMaxScrollY()
    {
        if ( lastColSel == -1 )
        {
            int count = sheetModel.getLastVisibleRow();
            int res = 0;
            for (int i = 0; i < count; i++)
                 res += getRowPixelHeight(i);
            if (res < getHeight())
                lastColSel = 0;
            else
                lastColSel = (res - (getHeight() << 1) / 3);

            // Same scheme as getMaxScrollX, with rows up to 65535 at the default height plus one
            // pixel.
            firstCol = res + (65535 - (count - 1)) * (getDefaultRowHeightInPixels() + 1) - getHeight();
        }
        return firstCol;
    }

    @Override
    protected int computeHorizontalScrollRange()
    {
        // The range grows only 200 px beyond the furthest of the cached start and the current
        // scroll, never beyond the maximum. Scrolling keeps extending it.
        return Math.min(getMaxScrollX(), Math.max(lastRowSel, _scrollX) + getWidth() + 200);
    }

    @Override
    protected int computeVerticalScrollRange()
    {
        return Math.min(getMaxScrollY(), Math.max(lastColSel, _scrollY) + getHeight() + 200);
    }

    protected boolean scrollToCell(int selRow, int selCol)
    {
        boolean redraw = false;

        int rowTop = getRowTop(selRow) - _fr_scrollY;
        int colLeft = getColumnLeft(selCol) - _fr_scrollX;

        int rowHeight = getRowHeightNoGap(selRow);
        int colWidth = getColumnWidthNoGap(selCol);

        int scrX=0;
        int scrY=0;
        if (sheetModel.isSheetProtected())
        {
            int pinnedCol=sheetModel.getScrollX();
            int pinnedRow=sheetModel.getScrollY();

            // On a protected sheet, a cell at or past the pinned column must not be left under the
            // pinned area. The left limit moves right by the pinned width.
            if (selCol >= pinnedCol)
                scrX = getColumnLeft(pinnedCol) - _fr_scrollX;

            if (selRow>=pinnedRow)
                scrY = getRowTop(pinnedRow) - _fr_scrollY;
        }

        // Vertical adjust
        if (rowTop + rowHeight > _scrollY + getHeight() - getLastHeadingRowHeight() - 3)
        {
            _scrollY = rowTop + rowHeight - getHeight() + getLastHeadingRowHeight() + 3;
            redraw = true;
        }
        if (rowTop < _scrollY + scrY)
        {
            _scrollY = rowTop - scrY;
            redraw = true;
        }

        // Horizontal adjust
        if (colLeft + colWidth > _scrollX + getWidth() - getLastHeadingColumnWidth() - 3)
        {
            _scrollX = colLeft + colWidth - getWidth() + getLastHeadingColumnWidth() + 3;
            redraw = true;
        }
        if (colLeft < _scrollX + scrX)
        {
            _scrollX = colLeft - scrX;
            redraw = true;
        }

        if ( redraw )
        {
            updateScrollBars();
            invalidate();
        }

        return redraw;
    }

    /**
     * Scrolls view if necessary so that selection is visible
     */

    public boolean scrollSelectionIntoView(int height, int width)
    {
        if (sheetModel == null)
            return false;

        Selection sel = getActiveTouchSelection();

        boolean redraw = false;

        int rowTop = getRowTop(sel.top) - _fr_scrollY;
        int colLeft = getColumnLeft(sel.left) - _fr_scrollX;
        int rowBottom = getRowTop(sel.bottom) - _fr_scrollY;
        int colRight = getColumnLeft(sel.right) - _fr_scrollX;

        int rowHeight = getRowHeightNoGap(sel.bottom);
        int colWidth = getColumnWidthNoGap(sel.right);

        int scrX = 0;
        int scrY = 0;
        if (sheetModel.isSheetProtected())
        {
            int pinnedCol=sheetModel.getScrollX();
            int pinnedRow=sheetModel.getScrollY();

            if (sel.right >= pinnedCol)
                scrX = getColumnLeft(pinnedCol) - _fr_scrollX;

            if (sel.bottom>=pinnedRow)
                scrY = getRowTop(pinnedRow) - _fr_scrollY;
        }

        // Vertical adjust
        if (rowBottom + rowHeight > _scrollY + height - getHeadingRowHeightInPixels() - 3)
        {
            _scrollY = rowBottom + rowHeight - height + getHeadingRowHeightInPixels() + 3;
            redraw = true;
        }
        if (rowTop < _scrollY + scrY)
        {
            _scrollY = rowTop - scrY;
            redraw = true;
        }

        // Horizontal adjust
        if (colRight + colWidth > _scrollX + width - getLastHeadingColumnWidth() - 3)
        {
            _scrollX = colRight + colWidth - width + getLastHeadingColumnWidth() + 3;
            redraw = true;
        }
        if (colLeft < _scrollX + scrX)
        {
            _scrollX = colLeft - scrX;
            redraw = true;
        }

        // The active cell is fitted last so it stays visible even when the whole selection does
        // not fit.
        redraw |= scrollToCell(sel.selRow, sel.selCol);

        if (redraw)
        {
            updateScrollBars();
            invalidate();
        }

        return redraw;
    }

    /**
     * Returns text position of selection cell, e.g. "B12"
     */

    public String getCurrentCellPosition()
    {
        int selCol=_selection.selCol;
        int selRow=_selection.selRow;

        org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(selRow, selCol);
        if (cell !=null && cell.bOC()!=null)
        {
            selRow=cell.bOC().bDa();
            selCol=cell.bOC().bCd();
        }
        // Negative indices are clamped to 0. The row number is 1-based, so row 11 gives a "12"
        // suffix.
        if (selCol<0)
            selCol=0;
        if (selRow<0)
            selRow=0;
        String colName=getColumnName(selCol);
        return "" + colName + (selRow+1);
    }

    /**
     * Returns the text of the selected cell
     */

    public String getSelectedCellText(boolean formatted)
    {
        return getCellText(_selection.selRow, _selection.selCol, false, formatted, true);
    }

    public String getCellText(int row, int col, boolean omitMerged, boolean formatted, boolean number)
    {
        org.apache.poi.hssf.usermodel.j cell=sheetModel.getCellAt(row, col);
        if (cell==null)
            return "";
        else
        {
            // use the cell that this one refers to
            if (cell.bOC()!=null)
            {
                row=cell.bOC().bDa();
                col=cell.bOC().bCd();
                cell=sheetModel.getCellAt(row, col);
                if (cell==null)
                    return "";
            }
            return formatCellValue(cell, omitMerged, formatted, number);
        }
    }

    /**
     * Returns the sum and the average of the numeric cells in the selection,
     * or null if there are fewer than two of them
     */

    public String getSelectionSummary()
    {        
        if (_selection == null)
            return null;

        // If it's a single cell, don't show the status.

        if (_selection.isSingleCell())
            return null;

        if (sheetModel == null)
            return null;

        // Iterate over selection only if it's not too large

        int top=_selection.top;
        int bottom=_selection.bottom;
        int left=_selection.left;
        int right=_selection.right;
        if (_selection.spansAllRows())
        {
            top=0;
            bottom=sheetModel.getLastVisibleRow();
        }
        if (_selection.spansAllColumns())
        {
            left=0;
            // A selection spanning all columns uses the count from getFirstVisibleRow, the same
            // count getMaxScrollX treats as the column count.
            right=sheetModel.getFirstVisibleRow();
        }

        // Example: rows 0 to 9 by columns 0 to 99 is 1000 cells and is summed. One more column
        // makes 1010 cells, and no summary is shown.
        int selLength = (bottom+1 - top) * (right - left + 1);

        if (selLength > 1000)
            return null;

        // Count and sum numerical values

        int count = 0;
        double sum = 0;
        String resultText = null;

        for (int row = top; row <= bottom; row++)
            for (int col = left; col <= right; col++)
        {
            try
            {
                org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(row, col);
                if (cell != null)
                {
                    //ignore other cells of merged region
                    boolean ignore = false;
                    // Cells covered by a merged region are skipped unless they are the cell bOC()
                    // points to, so each region is counted once.
                    if (cell.bOC()!=null)
                    {
                        int row1 = cell.bOC().bDa();
                        int col1 = cell.bOC().bCd();
                        if (row != row1 || col != col1)
                            ignore = true;
                    }

                    if (!ignore)
                    {
                        int type = cell.bOE();
                        // formula: use the type of its cached result
                        if (type == 2)
                            type = cell.bOW();

                        // numeric
                        if (type == 0)
                        {
                            sum += cell.bOK();
                            count ++;
                        }
                    }
                }
            }
            catch (Throwable t)
            {
                // resultText is still null here, so any failure while reading cells yields no
                // summary.
                return resultText;
            }
        }

        if (_excelViewer == null)
            return null;

        // Format output

        if (count <= 1)
            return null;

        Format format;
        // Sum and average each choose their own formatter, so they can differ in format.
        format = HSSFDataFormatter.ai(sum) ? HSSFDataFormatter.fzN : HSSFDataFormatter.fzP;
        resultText = _excelViewer.getText(AppResources.StringIds.sum) + "=";
        resultText += format.format(new Double(sum));
        resultText += "   ";
        resultText += _excelViewer.getText(AppResources.StringIds.Average) + "=";
        double avg = sum / count;
        format = HSSFDataFormatter.ai(avg) ? HSSFDataFormatter.fzN : HSSFDataFormatter.fzP;
        resultText += format.format(new Double(avg));

        return resultText;
    }

    public String formatCellValue(org.apache.poi.hssf.usermodel.j cell, boolean omitMerged, boolean formatted, boolean number)
    {
        if (cell==null)
            return "";
        try
        {
            String text="";
            int type=cell.bOE();
            // With omitMerged set, a formula cell is formatted by its cached result type instead
            // of as "=" plus formula text.
            if ((type == 2) && (omitMerged))
                type = cell.bOW();
            switch (type)
            {
                case 3: // blank
                    text="";
                    break;

                case 0: // numeric
                    HSSFDataFormatter formatter=new HSSFDataFormatter();
                    if (HSSFDataFormatter.a(cell, _workBook.bSH().byd()))
                        text=formatter.l(cell);
                    else
                        if (HSSFDataFormatter.b(cell, _workBook.bSH().byd()))
                            text=formatter.k(cell);
                        else
                            if (number)
                            {
                                if (formatted)
                                    text = formatter.o(cell);
                                else
                                    text=formatter.n(cell);
                            }
                            else
                                text=formatter.m(cell);

                    break;

                case 1: // string
                    text=cell.bON().toString();
                    break;

                case 2: // formula
                    if (formatted)
                        text="="+cell.bOJ();
                    else
                        text="="+cell.bOH();
                    break;

                case 4: // boolean
                    text = cell.bOP() ? "true" : "false";
                    break;

                case 5: // error
                    text = org.apache.poi.hssf.record.formula.eval.j.getText(cell.bOQ());
                    break;
                default:
                    // Unknown cell types, and any exception while formatting, give an empty
                    // string, never null.
                    return "";
            }
            return text;
        }
        catch (Throwable t)
        {
        }

        return "";
    }

    public float getCellAutoWidth(TextPaint paint, ViewContext viewContext, int row, int col, boolean omitMerged)
    {
        if (paint==null)
        {
            return 0;
        }

        if (sheetModel==null)
            return 0;

        org.apache.poi.hssf.usermodel.j cell = sheetModel.getCellAt(row, col);
        if (cell==null)
            return 0;

        String value=formatCellValue(cell, omitMerged, false, false);
        if (value==null)
            return 0;

        // Style lookup order: the cell's own style, then the style of the object
        // getMergedRegion(row) returns, then the style for the column.
        org.apache.poi.hssf.usermodel.k style = cell.bOR();
        if (style==null)
        {
            ai rowObj = sheetModel.getMergedRegion(row);
            if (rowObj!=null)
                style=rowObj.bRN();

            if (style==null)
                style=sheetModel.getCellStyleAt(col);
        }

        if (style!=null && _workBook!=null)
        {
            ab font = ao.a(style, _workBook);
            // A bRe() value of 700 selects a bold typeface, and bRb() adds italic.
            paint.setTypeface(
                    (700 == font.bRe()) ?
                            (font.bRb() ? Typeface.create(font.BD(), Typeface.BOLD_ITALIC) :
                                Typeface.create(font.BD(), Typeface.BOLD)
                            )
                            :
                            (font.bRb() ? Typeface.create(font.BD(), Typeface.ITALIC) :
                                Typeface.create(font.BD(), Typeface.NORMAL)
                            )
            );
            paint.setTextSize(viewContext.dipToPixels(font.bRa()));
        }
        else
        {
            paint.setTypeface(Typeface.DEFAULT);
            // With no style or no workbook, measures with the default typeface at 12 px.
            paint.setTextSize(12.0f);
        }



        int length = value.length();
        Rect bounds = new Rect();

        if (length > 0)
        {
            paint.getTextBounds(value, 0, length, bounds);
        }
        else
            return 0;

        // A negative cachedCharWidth means the cache is empty. resetCachedSizes sets it back to
        // -1.
        float charWidth = cachedCharWidth;
        if (charWidth < 0)
            charWidth = getDefaultCharWidthInPixels();

        float textWidth = bounds.width();
        // Example: indent level 2 with a 7 px char width adds 2 * 3 * 7 = 42 px.
        if (style != null && style.bNL())  // indentation counts as three characters per level
            textWidth += style.bNK()*3.0f*charWidth;

        // Result is in 1/256ths of a character width, plus half a character of padding. Example:
        // text 70 px and char width 7 give (70 + 3.5) / 7 * 256 = 2688.
        float rc = (textWidth + charWidth/2.0f) / charWidth * 256.0f;
        return rc;
    }

    public boolean onSelectionGesture(int row, int col)
    {
        selectCell(row, col);

        // scrollSelectionIntoView already invalidates when it scrolls, so this call covers only
        // the no-scroll case.
        if (!scrollSelectionIntoView(getHeight(), getWidth()))
            invalidate();

        boolean eventProcessed=true;
        // While a cell editor or an aux selection is active, the listener is not told about
        // selection changes.
        if (cellEditor==null && auxSelection==null)
        {
            listener.onSelectionChanged(getSelectedCellText(true), getCurrentCellPosition());
            notifyActiveCellText();
        }

        return eventProcessed;
    }

    public boolean isValidCell(int row, int col)
    {
        // Valid rows are 0 to 65534 and valid columns 0 to 254.
        return sheetModel!=null && row>=0 && col>=0 && col<255 && row<65535;
    }

    protected boolean moveSelectionBy(int colDelta, int rowDelta, boolean extend, boolean col)
    {
        // The extend flag inverts autoFilterEnabled only while the selection moves and scrolls. It
        // is inverted back afterwards.
        if (extend)
            autoFilterEnabled = !autoFilterEnabled;

        Selection sel=getActiveTouchSelection();

        int row=sel.selRow;
        int column=sel.selCol;

        row=nextVisibleIndex(row, rowDelta, true);
        column=nextVisibleIndex(column, colDelta, false);
        selectCell(row, column);

        if (!scrollSelectionIntoView(getHeight(), getWidth()))
            invalidate();

        if (extend)
            autoFilterEnabled = !autoFilterEnabled;

        if (col)
            notifyActiveCellText();

        String s = getSelectionSummary();
        _excelViewer.setSelectionSummary(s);
        _excelViewer.onSelectionMoved();

        return true;
    }

    // Moves delta visible rows or columns away from start, skipping hidden ones
    private int nextVisibleIndex(int start, int delta, boolean row)
    {
        int count=0;
        int pos=start;

        int maxIndex = (row) ? 0xffff : 0xff;
        if (delta>0)
        {
            int index;
            // Rows are searched up to 0xffff and columns up to 0xff. If fewer than delta visible
            // indices exist, the last visible one found is returned, or start if there are none.
            for (index=start+1; index<=maxIndex; index++)
            {
                if (( row && !sheetModel.isRowHidden(index)) || (!row && !sheetModel.isColumnHidden(index)))
                {
                    count++;
                    // Example: start 3, delta 2, row 4 hidden. Rows 5 and 6 are counted, and 6 is
                    // returned.
                    pos=index;
                }

                if (count==delta)
                    break;
            }

            if (index>maxIndex)
                return pos;
            else
                return index;
        }
        else if (delta<0)
        {
            int index;
            for (index=start-1; index>=0; index--)
            {
                if (( row && !sheetModel.isRowHidden(index)) || (!row && !sheetModel.isColumnHidden(index)))
                {
                    count--;
                    pos=index;
                }

                if (count==delta)
                    break;
            }

            if (index>=0)
                return index;
            else
                return pos;
        }

        return start;
    }

    public void resetCachedSizes()
    {
        cachedCharWidth = -1;
        headingRowHeight=-1;
        // Setting these to -1 forces getMaxScrollX and getMaxScrollY to recompute on their next
        // call.
        lastRowSel = -1;
        lastColSel = -1;
    }

    protected void resetAllSizes()
    {
        resetCachedSizes();
        sheetModel.refreshView();
    }

    public void resetZoom()
    {
        setZoom(75);
    }

    public void zoomIn()
    {
        try
        {
            // Rounds up to the next multiple of ten. 75 gives 80, 80 gives 90, capped at 150.
            int zoom = ((zoomPercent + 10) / 10) * 10;
            if (zoom > 150)
                zoom = 150;
            setZoom(zoom);
        }
        catch (Throwable t)
        {
        }
    }

    public void zoomOut()
    {
        try
        {
            // Rounds down to the next lower multiple of ten. 75 gives 70 and 80 gives 70. 30 gives
            // 20, which is clamped to 25, so 25 is the floor.
            int zoom = ((zoomPercent - 10 + 10 - 1) / 10) * 10;
            if (zoom < 25)
                zoom = 25;
            setZoom(zoom);
        }
        catch (Throwable t)
        {
        }
    }

}
