/*
 * Answers every query from fixed values and ignores every edit. The row and column size methods
 * all read the same two constants, whatever index or hidden flag is passed, and no row or column
 * is reported hidden or frozen, so layout math built on it stays uniform across the grid. Every
 * getter of a sheet object returns null, so a caller must handle null before using one. No
 * override declares IOException, so calls made through this class never throw it.
 */
package com.fenlerel.office.excel.tableView;

import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.drawing.ShapeSelector;

import java.text.DateFormat;

import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.w;

/**
 * The sheet of a table view that has no workbook yet: an empty grid of 65536 rows and 256
 * columns at the default sizes. It has no cells, and edits have nothing to change.
 */
public class SheetAccessImpl implements SheetAccess
{
	/** Default row height in twips (12.75 points). */
	private static final int DEFAULT_ROW_HEIGHT = 255;

	/** Default column width in 1/256 of a character (8 characters). */
	private static final int DEFAULT_COLUMN_WIDTH = 8 * 256;

	/**
	 * Returns true on every call; under the interface's contract, this means the grid lines are
	 * shown.
	 */
	@Override
	public boolean isEmpty() { return true; }

	/**
	 * Gives the same 256 as getColumnCount, so the columns the cells reach span the full width.
	 */
	@Override
	public int getOutlineLevelCount() { return 256; }

	@Override
	public int getColumnCount() { return 256; }

	@Override
	public int getRowCount() { return 65536; }

	@Override
	public int getDefaultRowHeight() { return DEFAULT_ROW_HEIGHT; }

	@Override
	public void invalidateStyles() {}

	@Override
	public int getDefaultColumnWidth() { return DEFAULT_COLUMN_WIDTH; }

	@Override
	public w getAutoFilter() { return null; }

	@Override
	public void freezePanes(int row, int col) {}

	/**
	 * Returns null for every position, as getRow and getCell also do, because no cell exists to
	 * render.
	 */
	@Override
	public CellRenderer getCellInRow(af row, int rowIdx, int col, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit) { return null; }

	@Override
	public CharSequence getTextInSelection(Selection selection, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit) { return ""; }

	@Override
	public void setCellText(int row, int col, String text, DateFormat dateFormat) {}

	@Override
	public void execute(ExcelUndoCommand command) {}

	@Override
	public void deleteRows(Selection selection) {}

	@Override
	public void paste(Selection selection, an clipWorkbook, int row, int col) {}

	@Override
	public void pasteText(CharSequence clip, int row, int col, DateFormat dateFormat) {}

	@Override
	public void setCellFormat(a_2 cellAttr, org.apache.poi.hssf.b.b range) {}

	@Override
	public void copySelection(an clipBoard, Selection selection) {}

	@Override
	public void applyStyle(g newStyle, org.apache.poi.hssf.b.b range, org.apache.poi.hssf.usermodel.c fontMatch) {}

	@Override
	public void mergeOrSplitCells(g newStyle, boolean merge, org.apache.poi.hssf.b.b range) {}

	@Override
	public void resizeRowColumn(boolean resizeRow, int rowColNo, int size) {}

	/**
	 * Every cell counts as blank whatever row object is passed, including null, matching
	 * isBlankAt.
	 */
	@Override
	public boolean isBlank(af row, int col) { return true; }

	@Override
	public void setColumnWidth(int col, int size) {}

	@Override
	public void setRowHeight(int row, int size) {}

	@Override
	public void deleteComment(int row, int col) {}

	@Override
	public boolean isBlankAt(int row, int col) { return true; }

	@Override
	public f getCell(int row, int col) { return null; }

	@Override
	public void hideRowsOrColumns(int startRowColIdx, int endRowColIdx, boolean hide, boolean isRow) {}

	@Override
	public void deleteColumns(Selection selection) {}

	@Override
	public void deleteRange(Selection selection) {}

	@Override
	public void editComment(String text, int row, int col) {}

	@Override
	public void freezeColumns(int selectedCol) {}

	@Override
	public void freezeRows(int selectedRow) {}

	@Override
	public void insertRow(int row) {}

	@Override
	public void insertColumn(int col) {}

	/**
	 * considerHidden is ignored; this is consistent because isRowHidden is always false, so every
	 * row is 255 twips.
	 */
	@Override
	public int getRowHeight(int row, boolean considerHidden) { return DEFAULT_ROW_HEIGHT; }

	@Override
	public g getColumnStyle(int col) { return null; }

	@Override
	public af getRow(int row) { return null; }

	@Override
	public boolean isRowHidden(int row) { return false; }

	@Override
	public boolean isColumnHidden(int col) { return false; }

	/**
	 * useHidden is ignored. Since isColumnHidden is always false, the 0 for a hidden column never
	 * occurs, and every index gives 8 * 256 = 2048.
	 */
	@Override
	public int getSize(int index, boolean useHidden) { return DEFAULT_COLUMN_WIDTH; }

	/**
	 * The batch methods keep no state, so begin, end and cancel can be called in any order or
	 * count.
	 */
	@Override
	public void beginBatch() {}

	@Override
	public void endBatch() {}

	@Override
	public void endBatchAsync() {}

	@Override
	public void cancelBatch() {}

	@Override
	public aj getSheet() { return null; }

	@Override
	public ShapeSelector getDataModel() { return null; }

	@Override
	public void clearCache() {}

	/**
	 * Both frozen counts are 0, agreeing with hasFrozenPanes returning false.
	 */
	@Override
	public int getFrozenWidth() { return 0; }

	@Override
	public int getFrozenHeight() { return 0; }

	@Override
	public boolean hasFrozenPanes() { return false; }

	@Override
	public void unfreezePanes() {}
}
