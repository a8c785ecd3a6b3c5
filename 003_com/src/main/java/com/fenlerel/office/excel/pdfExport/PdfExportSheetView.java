/*
 * Builds the renderer objects that draw each cell of a sheet onto a PDF canvas, and turns the base
 * model's editing operations into no-ops. getCell and getCellInRow look up the row and cell. A
 * cell that has a record goes to createCellFromRecord, which returns a TextCell for string,
 * numeric, boolean and error values (formulas by their cached result type) and a PdfBorderRenderer
 * for blanks. Positions without a record go to createCellFromRow, which falls back to the row
 * style, then the column style. Renderers for the first 256 columns are built lazily into
 * smallCellCache and dropped by clearCache. Every renderer gets the canvas from setCanvas as its
 * drawer when it is created, so setCanvas has to come before any lookup.
 */
package com.fenlerel.office.excel.pdfExport;

import com.fenlerel.office.excel.ExcelViewer;
import com.fenlerel.office.excel.border.SheetCellModel;
import com.fenlerel.office.excel.commands.ExcelUndoCommand;
import com.fenlerel.office.excel.drawing.ShapeSelector;
import com.fenlerel.office.excel.tableView.CellRenderer;
import com.fenlerel.office.excel.tableView.ColumnModel;
import com.fenlerel.office.excel.tableView.RenderOptions;
import com.fenlerel.office.excel.tableView.Selection;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.record.formula.eval.j;
import org.apache.poi.hssf.usermodel.HSSFDataFormatter;
import org.apache.poi.hssf.usermodel.a_2;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.c;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;
import org.apache.poi.hssf.usermodel.r;

public class PdfExportSheetView extends SheetCellModel
{
	/**
	 * Stays null until setCanvas is called; each renderer receives whatever value this holds at
	 * the moment it is created, so renderers made earlier keep a null drawer, and TextCell then
	 * draws nothing.
	 */
	protected PdfCanvas canvas = null;
	
	public PdfExportSheetView(ExcelViewer application, aj sheet)
	{
		super(application, sheet);		
	}
	
	/**
	 * A cell record takes precedence over row and column styles. A missing row and a row without
	 * this cell both fall through to createCellFromRow. Any exception is printed and the method
	 * returns null, which is also the result when no style applies.
	 */
	@Override
	public CellRenderer getCell(int rowIndex, int colIndex, RenderOptions options,	ColumnModel colModel, float zoom)
	{
		af row = _sheet.FJ(rowIndex);
		if (row != null)
		{
			f cell = row.FF(colIndex);
			if (cell != null)
			{ 
				try {
					return createCellFromRecord(
							cell, options, colModel,
							_sheet.getWorkbook().bmp().getDataFormat(),zoom);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			else
			{
				try {
					return createCellFromRow(colIndex, row, options, colModel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			try {
				// The row is null here, so createCellFromRow skips the row style and can only use
				// the column style.
				return createCellFromRow(colIndex, row, options, colModel);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;
	}
	
	/**
	 * A row style always wins over a column style and is passed in the third slot of update, while
	 * a column style goes in the fourth. Columns 0 to 255 return the shared cached instance, so
	 * every styleless row in column 3 gets the same smallCellCache[3] object. Column 300 builds a
	 * fresh renderer on each call. The result is null when neither style exists.
	 */
	@Override
	protected CellRenderer createCellFromRow(int columnIndex,af row,RenderOptions options,
			ColumnModel colModel)
	{
		CellRenderer cell = null;
		g rowStyle = null;
		
		if(row != null)
			rowStyle = row.blC();
		
		if(rowStyle == null)
		{
			// The cache is filled on first use and then reused until clearCache resets the flag.
			if (!cacheFilled)
				buildCellCache();
			
			if(columnIndex < 256)
				cell = smallCellCache[columnIndex];
			else
			{
				g colStyle = getColumnStyle(columnIndex);
				if(colStyle == null)
					cell = null;
				else
				{
					PdfBorderRenderer sc = new PdfBorderRenderer();
					cell = sc;
					sc.setDrawer(canvas);
					sc.update(null, null, null, colStyle, _sheet.getWorkbook().bmt(),_sheet);
				}
			}
		}
		else
		{
			PdfBorderRenderer sc = new PdfBorderRenderer();
			cell = sc;
			sc.setDrawer(canvas);
			sc.update(null, null, rowStyle , null,  _sheet.getWorkbook().bmt(),_sheet);
		}
		
		return cell;
	}
	
	/**
	 * Unlike getCell, this returns null when row.bcz() is true, and also when the cell exists but
	 * _sheet.gg(colIndex) is true; only an absent record or absent row falls back to the style
	 * path.
	 */
	@Override
	public CellRenderer getCellInRow(af row, int rowIndex, int colIndex, RenderOptions options, ColumnModel colModel, float zoom)
	{
		CellRenderer cell = null;
		if (row != null && !row.bcz())
		{				
			f r = row.FF(colIndex);
			if (r != null && !_sheet.gg(colIndex))
			{
				try {
					cell = createCellFromRecord(
							r, options, colModel,
							_sheet.getWorkbook().bmp().getDataFormat(),zoom);
				} catch (Exception e) {
					e.printStackTrace();
				}				
			}
			else if(r == null)
			{
				try {
					cell = createCellFromRow(colIndex, row, options, colModel);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if(row == null)
		{
			try {
				cell = createCellFromRow(colIndex, row, options, colModel);
			} catch (Exception e) {
				e.printStackTrace();
			}		
		}
		return cell;	
	}
	
	/**
	 * The layout argument is used only by the HSSFDataFormatter.a test for numeric cells. The row
	 * is fetched again through cell.bie() to pick up its row style. Type codes outside 0, 1, 3, 4
	 * and 5, once formulas are resolved, leave the result null.
	 */
	@Override
	protected CellRenderer createCellFromRecord(f cell, RenderOptions options, ColumnModel colModel , r layout, float zoom)
	{	
		int rowIndex = cell.bie();
		g cellStyle = null;
		g rowStyle = null;

		af row = _sheet.FJ(rowIndex);

		cellStyle = cell.bis();
		if(row != null)
			rowStyle = row.blC();

		CellRenderer cellRenderer = null;
		
		// a formula cell is rendered by the type of its cached result
		int cellType = cell.big();
		if(cellType == 2)
		{
			cellType = cell.bix();
		}
		
		switch(cellType)
		{
			case 1: // string
			{
				TextCell sc = new TextCell();
				cellRenderer = sc;
				sc.setDrawer(canvas);
				sc.update(cell, cellStyle, rowStyle,
						null,  _sheet.getWorkbook().bmt(),_sheet);
				sc.setText(cell.bio().getString(),  _sheet.getWorkbook(),colModel);
			}
			break;

			case 0: // numeric
			{
				String res = null; 
				if(HSSFDataFormatter.a(cell, layout))
				{
					res = dataFormatter.c(cell);
				}
				else
				{
					double d = cell.bil();
					if ((Math.abs(d) >= 1e11) && cell.biz())
						res = HSSFDataFormatter.eHq.format(d);
					else
						res = dataFormatter.d(cell);					
				}
				
				TextCell sc = new TextCell();
				cellRenderer = sc;
				sc.setDrawer(canvas);
				sc.update(cell, cellStyle, rowStyle,
						null,  _sheet.getWorkbook().bmt(),_sheet);
				sc.setText(res,  _sheet.getWorkbook(),colModel);
			}
			break;

			case 4: // boolean
			{
				TextCell sc = new TextCell();
				cellRenderer = sc;
				sc.setDrawer(canvas);
				sc.update(cell, cellStyle, rowStyle,
						null,  _sheet.getWorkbook().bmt(),_sheet);
				// Booleans are shown as the fixed uppercase words, independent of the cell format.
				sc.setText(cell.biq() ? "TRUE" : "FALSE",  _sheet.getWorkbook(),colModel);
			}
			break;

			case 5: // error
			{
				TextCell sc = new TextCell();
				cellRenderer = sc;
				sc.setDrawer(canvas);
				sc.update(cell, cellStyle, rowStyle,
						null,  _sheet.getWorkbook().bmt(),_sheet);
					sc.setText( j.getText(cell.bir()),  _sheet.getWorkbook(),colModel);
			}
			break;
			
			case 3: // blank
			{
				// A blank with neither a cell nor a row style gets a renderer only when its column
				// has a style; otherwise the result stays null and nothing is drawn for it.
				if(cellStyle == null && rowStyle ==null)
				{
					g colStyle = getColumnStyle(cell.bif());
					if(colStyle != null)
					{
						PdfBorderRenderer sc = new PdfBorderRenderer();
						cellRenderer = sc;
						sc.setDrawer(canvas);
						sc.update(cell, cellStyle, rowStyle,
								colStyle,  _sheet.getWorkbook().bmt(),_sheet);
					}
				}
				else 
				{
					PdfBorderRenderer sc = new PdfBorderRenderer();
					cellRenderer = sc;
					sc.setDrawer(canvas);
					sc.update(cell, cellStyle, rowStyle,
							null,  _sheet.getWorkbook().bmt(),_sheet);
				}
			}
		}
		return cellRenderer;
		
	}

	/**
	 * This editing override, and every one below it down to mergeOrSplitCells, has an empty body
	 * or returns a fixed value, so calls on this view leave the sheet unchanged.
	 */
	@Override
	public void setCellText(int r, int c, String text, DateFormat fmt)
	{
		
		
	}
	@Override
	public void paste(Selection sel, an book, int pasteType, int pasteOperation)
	{
		
		
	}

	@Override
	public CharSequence getTextInSelection(Selection area, RenderOptions options, ColumnModel colModel, float zoom)
	{
		return "";
	}

	@Override
	public void pasteText(CharSequence text, int pasteType, int pasteOperation, DateFormat fmt)
	{
		
	}
	@Override
	public void setCellFormat(a_2 format, b selection)
	{
		
	}
	@Override
	public void execute(ExcelUndoCommand command)
	{
		
	}
	@Override
	public void deleteRows(Selection selectedRows)
	{
		
	}
	
	@Override
	protected void executeCommands(ArrayList<ExcelUndoCommand> commands)
	{
		
	}
	
	@Override
	public void resizeRowColumn(boolean isRow, int index, int newSize)
	{
		
	}
	@Override
	public void freezePanes(int col, int row)
	{
		
	}
	@Override
	public void freezeColumns(int col)
	{
		
	}
	@Override
	public void freezeRows(int row)
	{
		
	}
	/**
	 * Panes are reported as unfrozen with zero size, whatever the sheet's own settings.
	 */
	@Override
	public int getFrozenWidth()
	{
		return 0;
	}
	@Override
	public int getFrozenHeight()
	{
		return 0;
	}
	@Override
	public boolean hasFrozenPanes()
	{
		return false;
	}
	@Override
	public void unfreezePanes()
	{
		
	}

	@Override
	public void setColumnWidth(int column, int width)
	{
		
	}
	@Override
	public void setRowHeight(int row, int height)
	{
		
	}
	@Override
	public void insertRow(int index)
	{
		
	}
	@Override
	public void insertColumn(int index)
	{
		
	}
	@Override
	public void endBatch()
	{
		
	}

	@Override
	public void endBatchAsync()
	{
		
	}
	@Override
	public void cancelBatch()
	{
		
	}
	@Override
	public void beginBatch()
	{
		
	}
	@Override
	public void editComment(String text, int row, int col)
	{
		
	}
	@Override
	public void deleteComment(int row, int col)
	{
		
	}
		
	@Override
	public void deleteColumns(Selection selectedCols)
	{
			
	}

	@Override
	public void hideRowsOrColumns(int index, int size, boolean isRow, boolean hide)
	{
		
	}

	@Override
	public void deleteRange(Selection sel)
	{
		
	}

	@Override
	public void copySelection(an book, Selection sel)
	{
		return ;
	}

	@Override
	public void applyStyle(g style, b region, c fontMatchState)
	{
		return ;
	}

	@Override
	public void mergeOrSplitCells(g style, boolean merge, b region)
	{
		
	}

	@Override
	public aj getSheet()
	{
		return _sheet;
	}
	
	/**
	 * Renderers already in smallCellCache keep the drawer they were built with; clearCache is
	 * needed for the next build to use a new canvas.
	 */
	public void setCanvas(PdfCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	/**
	 * Every slot from 0 to 255 is written, either null or a new renderer, before the flag is set,
	 * so stale entries from an earlier canvas are overwritten.
	 */
	@Override
	protected void buildCellCache()
	{
		for (int i = 0; i < 256; i++)
		{
			g colStyle = getColumnStyle(i);
			if(colStyle == null)
				smallCellCache[i] = null;
			else
			{
				PdfBorderRenderer sc = new PdfBorderRenderer();
				smallCellCache[i] = sc;
				sc.setDrawer(canvas);
				sc.update(null,null,null,colStyle,_sheet.getWorkbook().bmt(),_sheet);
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
	 * Also empties the superclass's cellMap, so the next lookup rebuilds renderers against the
	 * current canvas and styles.
	 */
	@Override
	public void clearCache()
	{
		cellMap.clear();
		Arrays.fill(smallCellCache, null);
		cacheFilled = false;
	}
}
