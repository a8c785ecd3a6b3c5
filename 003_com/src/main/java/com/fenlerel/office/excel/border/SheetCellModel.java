/*
 * Adapts one sheet object to the SheetAccess interface used by the table view. It answers size,
 * visibility and frozen-pane queries by delegating to _sheet, builds CellRenderer objects for cell
 * positions, and turns each edit into a command object. getCell and getCellInRow look in cellMap
 * first, then build a renderer with createCellFromRecord or createCellFromRow, and store any
 * non-null result. Column styles are memoized in styleCache and turned into the smallCellCache
 * renderers on first need; only clearCache empties cellMap. Edits pass through execute or
 * executeCommands, which either submit a command to getWorkbook().c at once or collect it between
 * beginBatch and endBatch, endBatchAsync or cancelBatch.
 */
package com.fenlerel.office.excel.border;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.clipboard.CellCopier;
import com.fenlerel.office.excel.commands.CompositeCommand;
import com.fenlerel.office.excel.commands.DeleteColumnsCommand;
import com.fenlerel.office.excel.commands.DeleteComment;
import com.fenlerel.office.excel.commands.DeleteRangeCommand;
import com.fenlerel.office.excel.commands.DeleteRowsCommand;
import com.fenlerel.office.excel.commands.EditComment;
import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.commands.FormatCellsCommand;
import com.fenlerel.office.excel.commands.FreezeCommand;
import com.fenlerel.office.excel.commands.HideRowColumnCommand;
import com.fenlerel.office.excel.commands.InsertColumnCommand;
import com.fenlerel.office.excel.commands.InsertRowCommand;
import com.fenlerel.office.excel.commands.MergeSplitCellsCommand;
import com.fenlerel.office.excel.commands.PasteCommand;
import com.fenlerel.office.excel.commands.ResizeRowColCommand;
import com.fenlerel.office.excel.commands.SetTextInCellCommand;
import com.fenlerel.office.excel.commands.ShowHideBaseCommand;
import com.fenlerel.office.excel.commands.UnhideRowColumnCommand;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.tableView.CellRenderer;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.RenderOptions;
import com.fenlerel.office.excel.tableView.Selection;
import com.fenlerel.office.excel.tableView.SheetAccess;
import com.fenlerel.office.excel.ui.FunctionCategoryDialog;

import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.ae;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.r;
import org.apache.poi.hssf.usermodel.w;

public class SheetCellModel implements SheetAccess
{
	/**
	 * Every query and command in this class goes through this sheet; isEmpty is the only method
	 * that checks it for null.
	 */
	protected aj         _sheet;
	/**
	 * Passed into each command and used for error display and menu refresh; pasteText, endBatch
	 * and endBatchAsync check it for null before use.
	 */
	protected ExcelViewer       _activity;

	/**
	 * Renderers for columns 0 to 255 built from column style alone by buildCellCache; a null slot
	 * means that column has no style. createCellFromRow hands these shared instances out directly,
	 * so one renderer can sit in cellMap under many keys.
	 */
	protected CellRenderer[]    smallCellCache      = new CellRenderer[256];
	/**
	 * True once buildCellCache has run since construction or the last clearCache.
	 */
	protected boolean           cacheFilled         = false;

	/**
	 * Formats numeric cell values in createCellFromRecord.
	 */
	protected HSSFDataFormatter dataFormatter;

	/**
	 * Starts at -1 so that the first getOutlineLevelCount call computes the value.
	 */
	protected int               lastEditColumn      = -1;

	/**
	 * Column styles for columns 0 to 299, filled lazily by getColumnStyle; a null slot means the
	 * column has not been looked up yet.
	 */
	protected StyleCacheEntry[] styleCache          = new StyleCacheEntry[300];

	/**
	 * Wraps a style so that a looked-up column with no style (an entry holding null) can be told
	 * apart from a column not looked up yet (a null slot), and FL is not called again for it.
	 */
	protected static class StyleCacheEntry
	{
		protected g style = null;
		protected StyleCacheEntry() {}
		protected StyleCacheEntry(g style) {this.style = style;}
	}

    /**
     * A Hashtable rejects null keys and values, which is why getCell and getCellInRow store only
     * non-null renderers.
     */
    protected Map<CellKey, CellRenderer> cellMap;
    /**
     * Reused only as the probe for cellMap.get to avoid an allocation per lookup. It is never
     * stored, because a key changed after insertion would no longer be found; every put uses a new
     * CellKey.
     */
    protected CellKey           lookupKey           = new CellKey(0, 0);
	/**
	 * Non-null only while a batch is open; execute and executeCommands check it to decide between
	 * collecting and submitting.
	 */
	protected CompositeCommand  batchCommand        = null;

	/**
	 * Any Throwable from blR is swallowed, so construction completes even if that call fails.
	 */
	public SheetCellModel(ExcelViewer activity, aj sheet)
	{
		_sheet = sheet;
		_activity = activity;
		dataFormatter = new HSSFDataFormatter();
		cellMap = new Hashtable<CellKey, CellRenderer>();
		try
		{
			_sheet.blR();
		}
		catch (Throwable ignored)
		{
		}
	}

	/**
	 * Takes the text from the renderer that getCell returns for (row, col), so it matches what the
	 * view draws, and that renderer is also cached in cellMap. A null renderer or null text
	 * appends nothing, leaving an empty field between tabs.
	 */
	private void appendCellText(StringBuilder sb, f cell, int row, int col, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit)
	{
		CellRenderer cell1 = getCell(row, col, mergedCellsOptions, colModel, indentUnit);
		if (cell1 != null)
		{
			CharSequence text = cell1.getText();
			if (text != null)
			{
				sb.append(text);
			}
		}
	}

	/**
	 * A zero or negative count appends nothing.
	 */
	private void appendTabs(StringBuilder sb, int count)
	{
		for (int i = 0; i < count; i++)
		{
			sb.append('\t');
		}
	}

	private void appendNewlines(StringBuilder sb, int count)
	{
		for (int i = 0; i < count; i++)
		{
			sb.append('\n');
		}
	}

	/**
	 * Only styleCache is cleared; renderers in smallCellCache and cellMap built from the old
	 * styles stay until clearCache.
	 */
	public void clearStyleCache()
	{
		Arrays.fill(styleCache, null);
	}

	@Override
	public boolean isEmpty()
	{
		// A null sheet counts as empty.
		return _sheet == null ? true : _sheet.aRY();
	}

	@Override
	public int getOutlineLevelCount()
	{
		// lastEditColumn serves as the cache here, and -1 means not computed yet. The result is
		// the highest bly() over rows getFirstRowNum() to getLastRowNum() plus one: levels 0, 2 and 1 give 3, and a
		// sheet with no rows gives 1. setCellText, paste and pasteText also adjust this field.
		if (lastEditColumn < 0)
		{
			int lastColumn = 0;
			aj _sheet2 = _sheet;
			// Rows for which FJ returns null are skipped and do not affect the maximum.
			for (int i = _sheet2.getFirstRowNum(); i <= _sheet2.getLastRowNum(); i++)
			{
				af row = _sheet2.FJ(i);
				if (row != null)
				{
					short level = row.bly();
					if (lastColumn < level)
					{
						lastColumn = level;
					}
				}
			}
			lastEditColumn = lastColumn + 1;
		}
		return lastEditColumn;
	}

	@Override
	public int getColumnCount()
	{
		return _sheet.Dq();
	}

	@Override
	public int getRowCount()
	{
		// getLastRowNum() is the last row index that getOutlineLevelCount scans inclusively, so the count is
		// one more.
		return _sheet.getLastRowNum() + 1;
	}

	@Override
	public int getDefaultRowHeight()
	{
		return _sheet.aSw();
	}

	@Override
	public void invalidateStyles()
	{
		// Drops only the memoized column styles; cached renderers are left in place.
		clearStyleCache();
	}

	@Override
	public int getDefaultColumnWidth()
	{
		return _sheet.aSv();
	}

	@Override
	public w getAutoFilter()
	{
		return _sheet.Dv();
	}

	@Override
	public void freezePanes(int x, int y) throws IOException
	{
		// x goes into the same argument slot that freezeRows fills with the row and y into the
		// slot freezeColumns fills with the column.
		FreezeCommand cmd = new FreezeCommand();
		cmd.applyFreeze(_activity, _sheet.getWorkbook(), _sheet, true, x, y);
		execute(cmd);
	}

	/**
	 * Unlike getCellInRow, this returns null without caching when FJ(row) yields nothing, so
	 * column styles are not shown for such rows, and it does not check hidden rows or columns. If
	 * a builder throws, the trace is printed and null is returned uncached, so the next call tries
	 * again.
	 */
	public CellRenderer getCell(int row, int col, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit)
    {
        lookupKey.column = col;
        lookupKey.row = row;
		CellRenderer cell = cellMap.get(lookupKey);
		if (cell == null)
        {
			af rowRecord = _sheet.FJ(row);

			if (rowRecord != null)
			{
				f cellRecord = rowRecord.FF(col);
				if (cellRecord != null)
                {
                    try
                    {
                        // The data format table from the workbook is passed as sheetLayout, which
                        // decides how numeric values are formatted.
                        cell = createCellFromRecord(cellRecord, mergedCellsOptions, colModel, _sheet.getWorkbook().bmp().getDataFormat(), indentUnit);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    try
                    {
                        cell = createCellFromRow(col, rowRecord, mergedCellsOptions, colModel);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
			}
            if (cell != null)
            {
                // A fresh key is stored because lookupKey is rewritten on every lookup.
                cellMap.put(new CellKey(row, col), cell);
            }
		}
		return cell;
	}

	/**
	 * Builds a renderer for a position with no cell of its own. A row style takes precedence over
	 * the column style. For example, column 3 in a row without style returns smallCellCache[3],
	 * while column 300 gets a new CellBorderRenderer from getColumnStyle(300), or null if that
	 * column has no style.
	 */
	protected CellRenderer createCellFromRow(int col, af row, RenderOptions mergedCellsOptions, ColumnModel colModel)
	{
        g rowStyle;

        if (row != null)
            rowStyle = row.blC();
        else
            rowStyle = null;

        CellRenderer cell;
        if (rowStyle == null)
        {
            // The small cache is built lazily on the first request that needs a column style.
            if (!cacheFilled)
            {
                buildCellCache();
            }
            // Columns at or above 256 fall outside smallCellCache and get a new renderer on every
            // uncached request.
            if (col >= 256)
            {
                g colStyle = getColumnStyle(col);
                if (colStyle == null)
                    cell = null;
                else
                {
                    cell = new CellBorderRenderer();
                    ((CellBorderRenderer)cell).update(null, null, null, colStyle, _sheet.getWorkbook().bmt(), _sheet);
                }
            }
            else
            {
                cell = smallCellCache[col];
            }
        }
        else
        {
            cell = new CellBorderRenderer();
            ((CellBorderRenderer)cell).update(null, null, rowStyle, null, _sheet.getWorkbook().bmt(), _sheet);
        }

		return cell;
	}

    /**
     * Uses the row the caller already has instead of looking it up. Nothing is built, and null is
     * returned uncached, when the row is non-null and bcz() is true, or when a cell record exists
     * but gg(col) is true. A null row falls back to the row and column style path, unlike getCell.
     */
    @Override
    public CellRenderer getCellInRow(af row, int rowIdx, int col, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit)
    {
        // check the cell cache
        lookupKey.column = col;
        lookupKey.row = rowIdx;
        CellRenderer cell = cellMap.get(lookupKey);

        if (cell == null)
        {
            if (row != null && !row.bcz())
            {
                f cellRecord = row.FF(col);
                if (cellRecord != null && !_sheet.gg(col))
                {
                    try
                    {
                        cell = createCellFromRecord(cellRecord, mergedCellsOptions, colModel, _sheet.getWorkbook().bmp().getDataFormat(), indentUnit);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                else if (cellRecord == null)
                {
                    try
                    {
                        cell = createCellFromRow(col, row, mergedCellsOptions, colModel);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
            else if (row == null)
            {
                try
                {
                    cell = createCellFromRow(col, row, mergedCellsOptions, colModel);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            if (cell != null)
            {
                cellMap.put(new CellKey(rowIdx, col), cell);
            }
        }
        return cell;
    }

	/**
	 * Picks a renderer by cell type. Types 0, 1, 4 and 5 get a CellTextRenderer with text, and
	 * type 3 gets a CellBorderRenderer or null. Any other type returns null. The row is looked up
	 * again through FJ(bie()) to obtain its style.
	 */
	protected CellRenderer createCellFromRecord(f cell, RenderOptions mergedCellsOptions, ColumnModel colModel, r sheetLayout, float indentUnit)
	{
		CellRenderer ret = null;

        int rowIdx = cell.bie();
		af row = _sheet.FJ(rowIdx);

		g cellStyle = cell.bis();

        g rowStyle;

        if (row != null)
            rowStyle = row.blC();
        else
            rowStyle = null;

		int cellType = cell.big();

		// formula cells (type 2) are shown by the type of their cached result
		if (cellType == 2)
			cellType = cell.bix();

		switch(cellType)
		{
			case 0: // numeric
			{
				// When HSSFDataFormatter.a accepts the cell, dataFormatter.c produces the text.
				// Otherwise a value whose magnitude is at least 1e11 with biz() true is formatted
				// by eHq, and anything else by dataFormatter.d. For example, 123456789012 with
				// biz() true goes through eHq, while 5 goes through d.
				String stringValue;
				if (HSSFDataFormatter.a(cell, sheetLayout))
				{
					stringValue = dataFormatter.c(cell);
				}
				else
				{
					double value = cell.bil();
					stringValue = Math.abs(value) >= 1e11
							&& cell.biz()  ? HSSFDataFormatter.eHq.format(value)
							: dataFormatter.d(cell);
				}

				// Each text case runs setIndentUnit, then update, then setText. update always
				// receives a null column style, so column styles reach only blank cells.
				ret = new CellTextRenderer();
				((CellTextRenderer) ret).setIndentUnit(indentUnit);
				((CellTextRenderer) ret).update(cell, cellStyle, rowStyle, null, _sheet.getWorkbook().bmt(), _sheet);
				((CellTextRenderer) ret).setText(stringValue, _sheet.getWorkbook(), colModel);
			}
			break;
			case 1: // string
			{
				ae textValue =   cell.bio();
				ret = new CellTextRenderer();
				((CellTextRenderer) ret).setIndentUnit(indentUnit);
				((CellTextRenderer) ret).update(cell, cellStyle, rowStyle, null, _sheet.getWorkbook().bmt(), _sheet);
				((CellTextRenderer) ret).setText(textValue, _sheet.getWorkbook(), colModel);
			}
			break;
			case 3: // blank
				{
					if (cellStyle == null && rowStyle == null)
					{
						// no own or row style: fall back to the column style
						g colStyle = getColumnStyle(cell.bif());
						if (colStyle != null)
						{
							ret = new CellBorderRenderer();
							((CellBorderRenderer)ret).update(cell, cellStyle, rowStyle, colStyle, _sheet.getWorkbook().bmt(), _sheet);
						}
					}
					else
					{
						ret = new CellBorderRenderer();
						((CellBorderRenderer)ret).update(cell, cellStyle, rowStyle, null, _sheet.getWorkbook().bmt(), _sheet);
					}
				}
				break;
			case 4: // boolean
			{
				// The boolean value is shown as the literal TRUE or FALSE.
				ret = new CellTextRenderer();
				((CellTextRenderer) ret).setIndentUnit(indentUnit);
				((CellTextRenderer) ret).update(cell, cellStyle, rowStyle, null, _sheet.getWorkbook().bmt(), _sheet);
				((CellTextRenderer) ret).setText(cell.biq() ? "TRUE" : "FALSE", _sheet.getWorkbook(), colModel);
			}
			break;
			case 5: // error
			{
				// The error code from bir() is turned into display text by the static j.getText.
				ret = new CellTextRenderer();
				((CellTextRenderer) ret).setIndentUnit(indentUnit);
				((CellTextRenderer) ret).update(cell, cellStyle, rowStyle, null, _sheet.getWorkbook().bmt(), _sheet);
				((CellTextRenderer) ret).setText(org.apache.poi.hssf.record.formula.eval.j.getText(cell.bir()), _sheet.getWorkbook(), colModel);
			}
			break;

		}

		return ret;
	}

	/**
	 * Builds tab- and newline-separated text for the selection. It walks every row and cell the
	 * sheet iterates and skips those outside the bounds. For example, with top 2 and left 1, cells
	 * at row 2 columns 1 and 3 give "A\t\tB", and a following cell at row 4 column 1 adds "\n\nC".
	 * Only cells the iterator returns produce text.
	 */
	@Override
	public CharSequence getTextInSelection(Selection selection, RenderOptions mergedCellsOptions, ColumnModel colModel, float indentUnit)
	{
		StringBuilder sb = new StringBuilder();

		int topRow = selection.top;
		int bottomRow = selection.bottom;
		int startCol = selection.left;
		int endCol = selection.right;
		// Starting at topRow means a first row at the top adds no newline, while a first row at
		// top + 2 adds two.
		int lastRowIdx = topRow;
		int lastColIdx = startCol;
		Iterator<af> rowIterator = _sheet.iterator();

		while (rowIterator.hasNext()) {
			int rowIdx;

			af row = rowIterator.next();
			rowIdx = row.blw();
			if(rowIdx > bottomRow)
				continue;
			if(rowIdx < topRow)
				continue;
			appendNewlines(sb, rowIdx - lastRowIdx);
			lastRowIdx = rowIdx;
			Iterator<f> cellIterator = row.blE();
			// Reset for each row so that tab counts are measured from selection.left.
			lastColIdx = startCol;

            while (cellIterator.hasNext())
			{
				f cell = cellIterator.next();
				int colIdx = cell.bif();
				if (colIdx > endCol)
				{
					continue;
				}
				if (colIdx < startCol)
				{
					continue;
				}
				appendTabs(sb, colIdx - lastColIdx);
				lastColIdx = colIdx;
				appendCellText(sb, cell, rowIdx, colIdx, mergedCellsOptions, colModel, indentUnit);
            }
        }

		// A trailing newline is always appended, so a selection with no cells still yields "\n".
		appendNewlines(sb, 1);
		return sb;
	}

	/**
	 * Builds the text command first, then may pair it with a number-format change. The format path
	 * is taken when there is no cell record, when bis().biD() is false, or when biz() is true. The
	 * format comes from the f.a detector if it accepts the text. Otherwise it comes from
	 * getDateFormat for a formula cell. An empty format string means the text command runs alone.
	 */
	@Override
	public void setCellText(int row, int col, String text, DateFormat dateFormat) throws IOException
	{
        // Moves the cached value only once it has been computed and is above zero. For example, 3
        // with col 5 becomes 6.
        if (lastEditColumn > 0 && lastEditColumn <= col)
        {
            lastEditColumn = col + 1;
        }
		SetTextInCellCommand cmd = new SetTextInCellCommand();
		cmd.setText(_activity, _sheet, row, col, text, dateFormat);

        af rec = _sheet.FJ(row);
		f cellRec = rec.FF(col);
        if (cellRec == null || !cellRec.bis().biD() || cellRec.biz())
        {
            // check if this will require formatting
            String formatText = "";
            // This runs even when cellRec is null, so new cells can receive a format as well.
            f.a detector = new f.a(dateFormat, text);
            if (detector.isValid())
            {
                formatText = detector.b(dateFormat);
            }
            else
            {
                // check if the cell is a formula (type 2)
                if(cellRec != null && cellRec.big() == 2)
                    formatText = FunctionCategoryDialog.getDateFormat(cellRec.bij());
            }

            if (formatText.length() > 0)
            {
                // create a single command that does both formatting and data insertion

                // data insertion
                ArrayList<ExcelUndoCommand> commands = new ArrayList<ExcelUndoCommand>(2);
                commands.add(cmd);

                // formatting
                short dataFormat = _sheet.getWorkbook().bmp().getDataFormat().mT(formatText);
                g style = _sheet.getWorkbook().bmn();
                style.dl(dataFormat);
                style.hn(true);

                FormatCellsCommand formatCellsCommand = new FormatCellsCommand();
                // The range is the single cell; the argument order is first row, last row, first
                // column, last column, as deleteRows and deleteColumns also show.
                formatCellsCommand.applyStyle(style, _sheet, new org.apache.poi.hssf.b.b(row, row, col, col), null);
                commands.add(formatCellsCommand);

                // The text and format commands are passed to executeCommands together, so they are
                // submitted as one composite, or both join an open batch.
                executeCommands(commands);
            }
            else
            {
                execute(cmd);
            }
        }
		else
		{
			execute(cmd);
		}
	}

	@Override
	public void execute(ExcelUndoCommand command) throws IOException
	{
		// While a batch is open, commands are only collected. They reach getWorkbook().c when endBatch or
		// endBatchAsync runs, and cancelBatch drops them.
		if (batchCommand != null)
			batchCommand.add(command);
		else
			_sheet.getWorkbook().c(command);
	}

	@Override
	public void deleteRows(Selection selection) throws IOException
	{
		// A selection of all rows produces no command.
		if (selection.isAllRows())
			return;

		DeleteRowsCommand deleteCmd = new DeleteRowsCommand();
		// The range covers columns 0 to 4095 of the selected rows.
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(selection.top, selection.bottom, 0, 4095);
		deleteCmd.captureSelection(_activity, _sheet, range);
		execute(deleteCmd);
	}

	/**
	 * A null selection does nothing. The selection size sets how many rows and columns are pasted
	 * at (row, col). For example, left 2, right 4, top 0 and bottom 1 give 3 columns and 2 rows.
	 * With a cached column count of 4 and right 7, the count becomes 8.
	 */
	@Override
	public void paste(Selection selection, an clipWorkbook, int row, int col) throws IOException
	{
		if (selection != null)
		{
			PasteCommand pasteCommand = new PasteCommand();
			if (selection.isAllColumns())
			{
				// the column count is computed again on next request
				lastEditColumn = -1;
			}
			else if (lastEditColumn >= 0 && lastEditColumn < selection.right)
			{
				lastEditColumn = selection.right + 1;
			}
			int columns = selection.right - selection.left + 1;
			int rows = selection.bottom - selection.top + 1;
			pasteCommand.paste(_activity, clipWorkbook, _sheet, row, col, rows, columns);
			execute(pasteCommand);
		}
	}

	/**
	 * Splits clip on tabs and newlines and writes each piece as its own command through execute. A
	 * tab moves one column right; a newline moves one row down and back to col. For example,
	 * "a\tb\nc" at (5, 2) puts a at (5, 2), b at (5, 3) and c at (6, 2). Empty pieces are skipped
	 * but still advance the position.
	 */
	@Override
	public void pasteText(CharSequence clip, int row, int col, DateFormat dateFormat)
	{
        // Unlike setCellText, a cached value equal to col is left alone. For example, 3 with col 5
        // becomes 6, but 5 with col 5 stays 5.
        if (lastEditColumn >= 0 && lastEditColumn < col)
        {
            lastEditColumn = col + 1;
        }
        if (clip != null)
        {
        	int length;
			try
            {
                length = clip.length();
                if (length <= 0)
                    return;
                int currentRow = row;
                int currentCol = col;
                int currentRowOffset = 0;
                int currentColOffset = 0;
                int pos = 0;
                for (int i = 0; i < length; i++)
                {
                    char curChar = clip.charAt(i);
                    if (curChar == '\t')
                    {
                        if (pos < i)
                        {
                            // A failure on one piece is swallowed so the remaining pieces are
                            // still written; only errors outside these inner blocks reach
                            // showError.
                            try
                            {
                                CharSequence substr = clip.subSequence(pos, i);
                                SetTextInCellCommand cmd = new SetTextInCellCommand();
                                cmd.setText(_activity, _sheet, currentRow + currentRowOffset,
                                        currentCol + currentColOffset,
                                        substr.toString(),
                                        dateFormat);
                                execute(cmd);
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                        pos = i + 1;
                        currentColOffset++;
                    }
                    else if (curChar == '\n')
                    {
                        if (pos < i)
                        {
                            try
                            {
                                CharSequence substr = clip.subSequence(pos, i);
                                SetTextInCellCommand cmd = new SetTextInCellCommand();
                                cmd.setText(_activity, _sheet, currentRow + currentRowOffset,
                                        currentCol + currentColOffset,
                                        substr.toString(),
                                        dateFormat);
                                execute(cmd);
                            }
                            catch (Throwable ignored)
                            {
                            }
                        }
                        pos = i + 1;
                        currentRowOffset++;
                        currentColOffset = 0;
                    }
                }

                // No tab or newline was found, so the whole clip goes into the single target cell.
                if (currentRowOffset == 0 && currentColOffset == 0)
                {
                    SetTextInCellCommand cmd = new SetTextInCellCommand();
                    cmd.setText(_activity, _sheet, currentRow, currentCol, clip.toString(), dateFormat);
                    execute(cmd);
                    return;
                }
                // A clip ending in a tab or newline leaves nothing after the last separator.
                if (pos >= length)
                    return;
                try
                {
                    CharSequence substr = clip.subSequence(pos, length);
                    SetTextInCellCommand cmd = new SetTextInCellCommand();
                    cmd.setText(_activity, _sheet, currentRow + currentRowOffset,
                                currentCol + currentColOffset,
                                substr.toString(),
                                dateFormat);
                    execute(cmd);
                }
                catch (Throwable ignored)
                {
                }
			}
            catch (Throwable thr)
            {
                if (_activity != null)
                {
                    _activity.showError(thr);
                }
            }
        }
	}

	@Override
	public void setCellFormat(a_2 cellAttr, org.apache.poi.hssf.b.b range) throws IOException
	{
		FormatCellsCommand cmd = new FormatCellsCommand();
		// Unlike applyStyle, this goes through applyBorderedStyle with a_2 attributes instead of a
		// ready style.
		cmd.applyBorderedStyle(cellAttr, _sheet, range);
		execute(cmd);
	}

	@Override
	public void copySelection(an clipBoard, Selection selection)
	{
		// Copying writes straight into clipBoard and creates no command, so it never joins a
		// batch.
		CellCopier cellCopier = new CellCopier();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right);
		cellCopier.copyCellsToSheet(_sheet, clipBoard, range);
	}

	@Override
	public void applyStyle(g newStyle, org.apache.poi.hssf.b.b range, org.apache.poi.hssf.usermodel.c fontMatch) throws IOException
	{
		FormatCellsCommand cmd = new FormatCellsCommand();
		cmd.applyStyle(newStyle, _sheet, range, fontMatch);
		execute(cmd);
	}

	/**
	 * The format command comes first in the list and the merge or split command second, and both
	 * are submitted together through executeCommands.
	 */
	@Override
	public void mergeOrSplitCells(g newStyle, boolean merge, org.apache.poi.hssf.b.b range) throws IOException
	{
		FormatCellsCommand formatCellsCommand = new FormatCellsCommand();
		formatCellsCommand.applyStyle(newStyle, _sheet, range, null);

		MergeSplitCellsCommand merger = new MergeSplitCellsCommand();
		merger.mergeOrSplit(_activity, _sheet.getWorkbook(), _sheet, merge, range);

		ArrayList<ExcelUndoCommand> commands = new ArrayList<ExcelUndoCommand>(2);
		commands.add(formatCellsCommand);
		commands.add(merger);
		executeCommands(commands);
	}

	@Override
	public void resizeRowColumn(boolean resizeRow, int rowColNo, int size) throws IOException
	{
		ResizeRowColCommand cmd = new ResizeRowColCommand();
		cmd.initialize( _sheet.getWorkbook(), _sheet, resizeRow, rowColNo, size );
		execute(cmd);
	}

	/**
	 * True for a null row, a missing cell or a type 3 cell; any other type, including formulas,
	 * counts as non-blank.
	 */
	@Override
	public boolean isBlank(af row, int col)
	{
		boolean result = true;
		if (row != null)
		{
			f cellRecord = row.FF(col);
			if (cellRecord != null)
			{
				// 3 is the blank cell type
				if (cellRecord.big() != 3)
					result = false;
			}
		}
		return result;
	}

    /**
     * Written directly to the sheet, bypassing execute, so neither this nor setRowHeight creates a
     * command or joins a batch.
     */
    @Override
    public void setColumnWidth(int col, int size)
    {
        _sheet.t(col, size, true);
    }

    @Override
    public void setRowHeight(int row, int size)
    {
        // When the row is missing, FG is called for it and FJ is asked again before the height is
        // set.
        af rec = _sheet.FJ(row);
        if (rec == null)
        {
            _sheet.FG(row);
            rec = _sheet.FJ(row);
        }
        // The narrowing cast keeps only the low 16 bits, so 40000 becomes -25536.
        rec.cA((short)size);
    }

	@Override
	public void deleteComment(int row, int col) throws IOException
	{
		DeleteComment comm = new DeleteComment();
		comm.deleteComment(_activity, _sheet.getWorkbook(), _sheet, row, col);
		execute(comm);
	}

	/**
	 * Same rule as isBlank, but the row is looked up here.
	 */
	@Override
	public boolean isBlankAt(int row, int col)
	{
		boolean result = true;
		af rowRecord = _sheet.FJ(row);
		if (rowRecord != null)
		{
			f cellRecord = rowRecord.FF(col);
			if (cellRecord != null)
			{
				// 3 is the blank cell type
				if (cellRecord.big() != 3)
					result = false;
			}
		}
		return result;
	}

	/**
	 * Returns the cell record itself without building or caching a renderer; null when the row or
	 * cell is missing.
	 */
	@Override
	public f getCell(int row, int col)
	{
		af rowRecord = _sheet.FJ(row);
		if (rowRecord != null)
		{
			f cellRecord = rowRecord.FF(col);
			if (cellRecord != null)
			{
				return cellRecord;
			}
		}
		return null;
	}

	@Override
	public void hideRowsOrColumns(int startRowColIdx, int endRowColIdx, boolean hide, boolean isRow) throws IOException
	{
		ShowHideBaseCommand cmd;
		// The hide flag only picks the command class; both share the apply call.
		if(hide)
			cmd = new HideRowColumnCommand();
		else
			cmd = new UnhideRowColumnCommand();
		cmd.apply(_activity, _sheet, startRowColIdx, endRowColIdx, isRow);
		execute(cmd);
	}

	@Override
	public void deleteColumns(Selection selection) throws IOException
	{
		// A selection of all columns produces no command.
		if (selection.isAllColumns())
			return;

		DeleteColumnsCommand deleteCmd = new DeleteColumnsCommand();
		// The range covers rows 0 to 65535 of the selected columns.
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(0, 65535, selection.left, selection.right);
		deleteCmd.captureSelection(_activity, _sheet, range);
		execute(deleteCmd);
	}

	@Override
	public void deleteRange(Selection selection) throws IOException
	{
		DeleteRangeCommand comm = new DeleteRangeCommand();
		org.apache.poi.hssf.b.b range = new org.apache.poi.hssf.b.b(selection.top, selection.bottom, selection.left, selection.right);
		comm.captureSelection(_activity, _sheet, range);
		execute(comm);
	}

	@Override
	public void editComment(String text, int row, int col) throws IOException {
		EditComment comm = new EditComment();
		comm.editComment(_activity, _sheet.getWorkbook(), _sheet, row, col, text);
		execute(comm);
	}

	@Override
	public void freezeColumns(int selectedCol) throws IOException
	{
		FreezeCommand freezeCommand = new FreezeCommand();
		// The column goes in the last position and the row position is 0; freezeRows does the
		// reverse.
		freezeCommand.applyFreeze(_activity, _sheet.getWorkbook(), _sheet, true, 0, selectedCol);
		execute(freezeCommand);
	}

	@Override
	public void freezeRows(int selectedRow) throws IOException
	{
		FreezeCommand freezeCommand = new FreezeCommand();
		freezeCommand.applyFreeze(_activity, _sheet.getWorkbook(), _sheet, true, selectedRow, 0);
		execute(freezeCommand);
	}

	@Override
	public void insertRow(int row) throws IOException
	{
		InsertRowCommand cmd = new InsertRowCommand();
		cmd.insertRow(_activity, _sheet, row);
		execute(cmd);
	}

	@Override
	public void insertColumn(int col) throws IOException
	{
		InsertColumnCommand cmd = new InsertColumnCommand();
		cmd.insertColumn(_activity, _sheet, col);
		execute(cmd);
	}

	@Override
	public int getRowHeight(int row, boolean considerHidden) {

		af r = _sheet.FJ(row);
		// A missing row reports the sheet default from aSw. A row with bcz() true reports 0 only
		// when considerHidden is set. Otherwise bcv() is returned as an int.
		return (r != null)? (considerHidden && r.bcz()? 0 : (int)r.bcv()): (int)_sheet.aSw();
	}

	/**
	 * Inside a batch the commands are added one by one to batchCommand without an inner composite.
	 * Outside a batch they are wrapped in a new CompositeCommand and submitted at once, even when
	 * the list is empty. Unlike endBatch, no menu refresh follows.
	 */
	protected void executeCommands(ArrayList<ExcelUndoCommand> commands) throws IOException
	{
		boolean needExecute = false;
		CompositeCommand cmd = batchCommand;
		if (cmd == null)
		{
			cmd = new CompositeCommand();
			needExecute = true;
		}
		for (ExcelUndoCommand command : commands)
		{
			cmd.add(command);
		}

		if (needExecute)
		{
			_sheet.getWorkbook().c(cmd);
		}
	}

	/**
	 * Columns at or above 300 call FL on every request; below that the result, including null, is
	 * memoized. col must not be negative, or the array access throws.
	 */
	@Override
	public g getColumnStyle(int col)
	{
		g style;
		if (col >= 300)
		{
			style = _sheet.FL(col);
		}
		else
		{
			StyleCacheEntry entry = styleCache[col];
			if (entry == null)
			{
				style = _sheet.FL(col);
				entry = new StyleCacheEntry(style);
				styleCache[col] = entry;
			}
			else
			{
				style = entry.style;
			}
		}
		return style;
	}

	@Override
	public af getRow(int row) {
		return _sheet.FJ(row);
	}

	@Override
	public boolean isRowHidden(int row) {
		return _sheet.gf(row);
	}

	@Override
	public boolean isColumnHidden(int col) {
		return _sheet.gg(col);
	}

	@Override
	public int getSize(int index, boolean rows) {
		return _sheet.h(index, rows);
	}

	@Override
	public void beginBatch()
	{
		batchCommand = new CompositeCommand();
	}

	/**
	 * Needs a preceding beginBatch; otherwise batchCommand is null when it is handed to c. The
	 * menu refresh runs after the field is reset.
	 */
	@Override
	public void endBatch() throws IOException
	{
		_sheet.getWorkbook().c(batchCommand);
		batchCommand = null;
		if (_activity != null)
		{
			_activity.refreshMenuAsync();
		}
	}

	/**
	 * The batch is submitted on the calling thread; only the menu refresh is posted to the UI
	 * thread, and anything it throws is swallowed.
	 */
	@Override
	public void endBatchAsync() throws IOException
	{
		_sheet.getWorkbook().c(batchCommand);
		batchCommand = null;
		if (_activity != null)
		{
			_activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						_activity.refreshMenuAsync();
					}
					catch (Throwable ignored)
					{
					}
				}
			});
		}
	}

	/**
	 * Does nothing when no batch is open; otherwise the collected commands are cleared and never
	 * submitted.
	 */
	@Override
	public void cancelBatch()
	{
		if (batchCommand != null)
		{
			batchCommand.clear();
			batchCommand = null;
		}
	}

	@Override
	public aj getSheet()
	{
		return _sheet;
	}

	/**
	 * Goes through getColumnStyle, so it also fills styleCache slots 0 to 255.
	 */
	protected void buildCellCache()
	{
		for(int i=0; i<256; i++)
		{
			g columnStyle = getColumnStyle(i);
			if(columnStyle == null)
				smallCellCache[i] = null;
			else
			{
				CellRenderer cell = new CellBorderRenderer();
				((CellBorderRenderer)cell).update(null, null, null, columnStyle, _sheet.getWorkbook().bmt(), _sheet);
				smallCellCache[i] = cell;
			}
		}
		cacheFilled = true;
	}

    @Override
    public ShapeSelector getDataModel()
    {
        return _sheet.AN();
    }

    /**
     * styleCache is left intact, so the next buildCellCache reuses the memoized styles unless
     * clearStyleCache is also called.
     */
    @Override
    public void clearCache()
    {
        cellMap.clear();
        Arrays.fill(smallCellCache, null);
        cacheFilled = false;
    }

	/**
	 * Returns 0 unless a pane exists and bnk() is true; then it returns bnf() plus aSE(). For
	 * example, 3 and 2 give 5. getFrozenHeight follows the same pattern with bng() and aSD().
	 */
	@Override
	public int getFrozenWidth()
    {
        org.apache.poi.hssf.b.j pane = _sheet.aSL();
        int result = 0;
		if (pane != null && pane.bnk())
		{
			short leftWidth = _sheet.aSE();
			result = pane.bnf() + leftWidth;
		}
        return result;
    }

    @Override
    public int getFrozenHeight()
    {
		org.apache.poi.hssf.b.j pane = _sheet.aSL();
        int result = 0;
		if (pane != null && pane.bnk())
		{
			short topHeight = _sheet.aSD();
			result = pane.bng() + topHeight;
		}
        return result;
    }

	@Override
	public boolean hasFrozenPanes()
	{
		org.apache.poi.hssf.b.j pane = _sheet.aSL();
		return pane != null && pane.bnk();
	}

	/**
	 * The current frozen height and width are passed with the false flag in the same slot order
	 * freezeRows and freezeColumns use.
	 */
	@Override
	public void unfreezePanes() throws IOException
	{
		int width = getFrozenWidth();
		int height = getFrozenHeight();

		FreezeCommand cmd = new FreezeCommand();
		cmd.applyFreeze(_activity, _sheet.getWorkbook(), _sheet, false, height, width);
		execute(cmd);
	}

    /**
     * A mutable key for cellMap. equals compares row and column, and hashCode computes row <<
     * (column + 8) because + binds before <<. For example, row 1 and column 2 give 1 << 10 = 1024.
     * Java uses only the low five bits of an int shift, so column 24 gives a shift of 0 and the
     * hash equals row.
     */
    public static class CellKey
    {
        public int row;
        public int column;

        public CellKey(int row, int column)
        {
            this.row = row;
            this.column = column;
        }

        @Override
        public boolean equals(Object obj)
        {
            return (obj != null && obj instanceof CellKey &&
                    (((CellKey) obj).row == row && ((CellKey) obj).column == column));
        }

        @Override
        public int hashCode()
        {
            return row << column + 8;
        }
    }
}
