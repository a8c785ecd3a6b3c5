/*
 * Implements TableViewHost with fixed answers and no state. Object lookups such as the sheet,
 * filter manager, dialog host, cell style, cell, merged region and cell drawable return null. Size
 * and position queries return constants. Every command method is an empty body that ignores its
 * arguments. Because getSheet returns null, PagePrintHelper's page-break methods return before
 * creating any page lists when given this host.
 */
package com.fenlerel.office.excel.tableView;

import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.shapes.ShapeController;

import java.text.DateFormat;

import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public class EmptyTableSheet implements TableViewHost
{
    @Override
    public am getSheet() {
        return null;
    }
    @Override
    public aa getFilterManager() {
        return null;
    }
    /**
     * The visible range is fixed at rows 256 through 65536, starting at column 0, whatever the
     * scroll position, which is itself always 0.
     */
    @Override
    public int getFirstVisibleRow()
    { return 256; }
    /**
     * PagePrintHelper.computeColumnScale sums getRowSize from 0 up to getLastVisibleRow plus one,
     * so with this host and scale mode 1 or 3 it runs 65537 iterations over the constant 150.
     */
    @Override
    public int getLastVisibleRow()
    { return 65536; }
    @Override
    public int getFirstVisibleColumn()
    { return 0; }
    @Override
    public int getScrollX() { return 0; }
    @Override
    public int getScrollY() { return 0; }
    @Override
    public ShapeController getDialogHost() { return null; }
    /**
     * Every cell is reported as selected and the host as always editing, while protection and
     * hidden rows or columns are always reported as false.
     */
    @Override
    public boolean isSelected(int row, int col)
    { return true; }
    /**
     * Every column reports 500 and every row 150 whether or not zoom is requested;
     * getDefaultRowHeight returns the same 150.
     */
    @Override
    public int getColumnSize(int col, boolean zoom)
    { return 500; }
    @Override
    public int getRowSize(int row, boolean zoom)
    { return 150; }
    @Override
    public org.apache.poi.hssf.usermodel.k getCellStyleAt(int cellRef)
    { return null; }
    @Override
    public boolean isEditing()
    { return true; }
    @Override
    public boolean isSheetProtected() { return false; }
    @Override
    public CharSequence describeSelection(Selection sel,
        CellPainter boldPainter, ScreenMetrics unitConverter, float maxWidth) {

        return "";
    }
    @Override
    public CellDrawable createCellDrawable(
            ai merge,
            int row, int col,
            CellPainter painter,
            ScreenMetrics converter,
            float mergeWidth)
        { return null; }

    /**
     * A zoom level of 500 is returned even though resetZoom does nothing, so it can never change.
     */
    @Override
    public int getZoomLevel()
    { return 500; }

    @Override
    public int getDefaultRowHeight()
    { return 150; }

    @Override
    public void selectRange(
        int right, int bottom, boolean useRef, boolean fullSheet)
    {}
    @Override
    public void setSelection(Selection sel) {}
    @Override
    public void extendSelectionTo(int row, int col) {}
    @Override
    public void shrinkSelectionTo(int row, int col) {}
    @Override
    public void moveSelectionBy(int rowDelta, int colDelta) {}
    @Override
    public void applyCellFlag(org.apache.poi.hssf.usermodel.k cell, boolean on, org.apache.poi.hssf.b.b range) {}
    @Override
    public void applyCellValue(org.apache.poi.hssf.usermodel.k cell, org.apache.poi.hssf.b.b range, org.apache.poi.hssf.usermodel.g stylefilter) {}
    @Override
    public void applyCellStyle(org.apache.poi.hssf.usermodel.b flags, org.apache.poi.hssf.b.b range) {}
	@Override
	public void applyStyleToSelection(at book, Selection range) {}
	@Override
	public void applyRangeFormat(Selection range, at book, int x1, int x2, am ss) {}
    @Override
    public void scrollBy(int x, int y) {}
    @Override
    public void scrollToLeft() {}
    @Override
    public void scrollToRight() {}
    @Override
    public void scrollToTop() {}
    @Override
    public void scrollToBottom() {}
    @Override
    public void resetZoom() {}
    @Override
    public void invalidateSelection() {}
    @Override
    public org.apache.poi.hssf.usermodel.j getCellAt(int row, int col)
    { return null; }
    @Override
    public void clearSelectionArea(Selection selection) {}
    @Override
    public void setGridVisible(boolean show, int hsplit, int vsplit) {}
    /**
     * Answers true for any region and cell reference, including a null region, while
     * getMergedRegion never supplies a region.
     */
    @Override
    public boolean isMergedAt(ai merge, int cellRef)
    	{return true;}
    @Override
    public ai getMergedRegion(int row)
    	{return null;}
    @Override
    public void refreshView() {}
    /**
     * The command is discarded, so nothing pushed through this host can be undone.
     */
    @Override
    public void pushUndoCommand (ExcelUndoCommand cmd) {}
    @Override
    public void hideRow (int row) {}
    @Override
    public void showRow (int row) {}
    @Override
    public boolean isRowHidden (int row) {return false;}
    @Override
    public void hideColumn (int column) {}
    @Override
    public void showColumn (int column) {}
    @Override
    public boolean isColumnHidden(int col) {return false;}
    @Override
    public void setActiveSelection(Selection selection) {}
    @Override
    public void showFormattedText(CharSequence text, int x1, int x2, DateFormat dateFormat) {}
    @Override
    public void showCellText(String text, int numericAlign, int verticalAlign) {}
    @Override
    public void showDateCell(int rowIndex, int colIndex, String format, DateFormat dateFormat) {}
}
