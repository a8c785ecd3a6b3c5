/*
 * Declares the operations a table view needs from its host: scrolling and visible-range queries,
 * zoom, row and column sizing and hiding, merged-region lookups, cell drawing, and selection,
 * formatting, value and undo changes. It holds no state or code of its own, so each call's
 * behaviour and any required call order come from the implementing class.
 */
package com.fenlerel.office.excel.tableView;

import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.shapes.ShapeController;

import java.text.DateFormat;

import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.ai;
import org.apache.poi.hssf.usermodel.am;
import org.apache.poi.hssf.usermodel.at;

public interface TableViewHost {
    public void refreshView();
    public int  getScrollX();
    public int  getScrollY();
    public boolean isSheetProtected();

	public void scrollToTop();
	public void scrollToBottom();
    public void scrollToLeft();
    public void scrollToRight();
    public void invalidateSelection();
    public ShapeController getDialogHost();

    public boolean isEditing();

    public int getFirstVisibleRow();
    public int getFirstVisibleColumn();
    public int getLastVisibleRow();
    public int getLastVisibleColumn();
    public void resetZoom();
    public int getZoomLevel();
    
    public int getRowSize(int row, boolean ignoreFilter);
    public int getColumnSize(int column, boolean ignoreFilter);
    
    public boolean isRowHidden(int row);
    public boolean isColumnHidden(int column);
    
    public void hideRow(int row);
    public void showRow(int row);
    public void hideColumn(int column);
    public void showColumn(int column);
    
    /**
     * Returns the same k type that applyCellValue and applyCellFlag take as their cellStyleBase
     * argument, so a style fetched here can be passed straight back in.
     */
    public org.apache.poi.hssf.usermodel.k getCellStyleAt(int style);
    
    /**
     * The ai value is looked up by a row index and is the same type isMergedAt and
     * createCellDrawable take together with a column, so a caller can fetch it once per row and
     * then test or draw each column against it.
     */
    public ai getMergedRegion(int row);
    public boolean isMergedAt(ai row, int column);
    
    /**
     * Both drawing methods take the CellPainter, ScreenMetrics and float scale on every call, so
     * the caller supplies the drawing context each time rather than the host keeping one.
     */
    public CellContent createCellDrawable(ai row, int column, int merge, CellPainter cm,
    		ScreenMetrics sm, float scaleParam);

    public CharSequence describeSelection(Selection selection, CellPainter cm, ScreenMetrics sm,
            float scaleParam);
    public void showCellText(String text, int formatting, int horizontalAlignment);
    public void showDateCell(int row, int column, String s, DateFormat inputArgs);
    public void pushUndoCommand(ExcelUndoCommand command);
    public void setSelection(Selection s);
    public void applyRangeFormat(Selection sl, at wb, int formatting, int updateMode, am data);
    public void showFormattedText(CharSequence text, int formatting, int horizontalAlignment, DateFormat inputArgs);
    public void applyStyleToSelection(at wb, Selection selection);

    /**
     * These three take their target as org.apache.poi.hssf.b.b rather than as a Selection, unlike
     * the Selection-based formatting methods above.
     */
    public void applyCellStyle(org.apache.poi.hssf.usermodel.b properties, org.apache.poi.hssf.b.b selection);
    public void applyCellValue(org.apache.poi.hssf.usermodel.k cellStyleBase, org.apache.poi.hssf.b.b selection,
            org.apache.poi.hssf.usermodel.g filter);
    public void applyCellFlag(org.apache.poi.hssf.usermodel.k cellStyleBase, boolean value,
            org.apache.poi.hssf.b.b selection);

    public void setGridVisible(boolean gridVisible, int formatting, int horizontalAlignment);

    public boolean isCellInView(int row, int column);

    public aa getFilterManager();

    /**
     * Returns am, the same type applyRangeFormat takes as its last argument.
     */
    public am getSheet();
    public org.apache.poi.hssf.usermodel.j getCellAt(int row, int column);

    public void scrollBy(int dx, int dy);

    /**
     * Takes relative deltas like scrollBy, whereas extendSelectionTo and shrinkSelectionTo take
     * target coordinates.
     */
    public void moveSelectionBy(int dx, int dy);

    public void extendSelectionTo(int x, int y);
    public void shrinkSelectionTo(int x, int y);

    /** Changes the selection of the table.
     * @param x1
     * @param y1
     * @param extend
     * @param ensureOnScreen
     */
    public void selectRange(int x1, int y1, boolean extend, boolean ensureOnScreen);

    /** Replaces current selection.
     */
    public void setActiveSelection(Selection newSelection);

    /** Clears given area.
     * @param selection
     */
    public void clearSelectionArea(Selection selection);
}
