package com.fenlerel.office.excel.tableView;

import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.drawing.ShapeSelector;

import java.io.IOException;
import java.text.DateFormat;

import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.w;

/**
 * The sheet as the table view reads and edits it: sizes, cells, styles, frozen panes and the
 * commands that change it. Row heights are in twips, column widths in 1/256 of a character.
 */
public interface SheetAccess
{
	/** Whether the grid lines are shown. */
	public boolean isEmpty();

	/** The number of columns the cells of the sheet reach. */
	public int getOutlineLevelCount();

	public int getColumnCount();

	public int getRowCount();

	public int getDefaultRowHeight();

	public void invalidateStyles();

	public int getDefaultColumnWidth();

	public w getAutoFilter();

	public void freezePanes(int row, int col) throws IOException;

	public CellRenderer getCellInRow(af row, int rowIdx, int col, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit);

	public CharSequence getTextInSelection(Selection selection, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit);

	public void setCellText(int row, int col, String text, DateFormat dateFormat) throws IOException;

	public void execute(ExcelUndoCommand command) throws IOException;

	public void deleteRows(Selection selection) throws IOException;

	public void paste(Selection selection, an clipWorkbook, int row, int col) throws IOException;

	public void pasteText(CharSequence clip, int row, int col, DateFormat dateFormat);

	public void setCellFormat(a_2 cellAttr, org.apache.poi.hssf.b.b range) throws IOException;

	public void copySelection(an clipBoard, Selection selection);

	public void applyStyle(g newStyle, org.apache.poi.hssf.b.b range, org.apache.poi.hssf.usermodel.c fontMatch) throws IOException;

	public void mergeOrSplitCells(g newStyle, boolean merge, org.apache.poi.hssf.b.b range) throws IOException;

	public void resizeRowColumn(boolean resizeRow, int rowColNo, int size) throws IOException;

	public boolean isBlank(af row, int col);

	public void setColumnWidth(int col, int size);

	public void setRowHeight(int row, int size);

	public void deleteComment(int row, int col) throws IOException;

	public boolean isBlankAt(int row, int col);

	public f getCell(int row, int col);

	public void hideRowsOrColumns(int startRowColIdx, int endRowColIdx, boolean hide, boolean isRow) throws IOException;

	public void deleteColumns(Selection selection) throws IOException;

	public void deleteRange(Selection selection) throws IOException;

	public void editComment(String text, int row, int col) throws IOException;

	public void freezeColumns(int selectedCol) throws IOException;

	public void freezeRows(int selectedRow) throws IOException;

	public void insertRow(int row) throws IOException;

	public void insertColumn(int col) throws IOException;

	public int getRowHeight(int row, boolean considerHidden);

	public g getColumnStyle(int col);

	public af getRow(int row);

	public boolean isRowHidden(int row);

	public boolean isColumnHidden(int col);

	/** The width of a column in 1/256 of a character; 0 for a hidden one when useHidden is set. */
	public int getSize(int index, boolean useHidden);

	public void beginBatch();

	public void endBatch() throws IOException;

	public void endBatchAsync() throws IOException;

	public void cancelBatch();

	public aj getSheet();

	public ShapeSelector getDataModel();

	public void clearCache();

	/** The number of frozen columns. */
	public int getFrozenWidth();

	/** The number of frozen rows. */
	public int getFrozenHeight();

	public boolean hasFrozenPanes();

	public void unfreezePanes() throws IOException;
}
