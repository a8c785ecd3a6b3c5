/*
 * Renders Excel sheets to PDF pages by running the table view's drawing logic off-screen against a
 * PdfCanvas. showSheet wraps the chosen sheet in a PdfExportSheetView bound to the current canvas
 * and resets scrolling and selection. exportTiles then walks the sheet in page-sized tiles, moving
 * _scrollX and _scrollY so the inherited position helpers yield each tile's rows and columns. For
 * every tile with content, it draws gridlines when enabled, a per-cell fill pass, cell contents
 * with text overflow and merged regions, shapes and an optional footer text, then finishes the
 * page. setCanvas must come before showSheet, since the sheet view takes the canvas at that
 * moment.
 */
package com.fenlerel.office.excel.pdfExport;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.fenlerel.office.excel.tableView.CellRenderer;
import com.fenlerel.office.excel.tableView.IntRect;
import com.fenlerel.office.excel.tableView.SheetAccess;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;

public class PdfTableView extends TableView
{

	/// input attributes when exporting
	protected PdfCanvas canvas = null;

	/// state attributes
	protected Rect textClip = new Rect();
	/**
	 * Scratch rectangles and paint, reused by every drawText call.
	 */
	protected Rect textBounds = new Rect();
	protected TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Off by default; drawGridLines additionally requires an absent or empty sheet model before it
	 * draws anything.
	 */
	protected boolean gridlinesEnabled = false;
	protected boolean textEnabled = true;
	
	public PdfTableView(Context context)
	{
		super(context);
	}

	public PdfTableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
    /**
     * No header row or column in export: both offsets are 0, so the fixed and fixedX values read
     * in the draw methods are 0.
     */
    @Override
    protected int getRowHeight() { return 0;}
    @Override
    protected int getScrollMargin(int lastRow) { return 0;}
	
    /**
     * Rebinds the view to a new sheet model; the workbook is unhooked and rehooked via a() only
     * when it changes. _workBook must be assigned before initialize, which reads _workBook.bmz().
     * Any failure in shapes setup leaves _shapesManager null, so exportTiles and drawShapes skip
     * shapes.
     */
    private void setSheetView(SheetAccess sheetView, an workbook)
    {
        sheetModel = sheetView;
        
        _shapesManager = null;
        if (_workBook != workbook)
        {
            if (_workBook != null) _workBook.a(null);
            
            _workBook = workbook;
            
            if (_workBook != null) _workBook.a(this);
        }
        
        if (sheetView != null)
        {
        	_shapesManager = sheetView.getDataModel();
            try
            {
                if (_shapesManager != null)
                {
                    _shapesManager.initialize(_activity, this, _workBook.bmz());
                    _shapesManager.clearSelection();
                    
                    _shapesManager.attachAllToSheet(_workBook, getActiveSheetIndex());
                }
            }
            catch (Throwable e) {_shapesManager = null;}
        }
        
        // Metrics, selection and all four scroll offsets are reset so exportTiles starts at the
        // sheet's top-left; row and column offsets are recomputed afterwards.
        resetMetrics();
        _selection.selectCell(0, 0);
        _scrollX = 0;
        _scrollY = 0;
        _fr_scrollX = 0;
        _fr_scrollY = 0;
        updateColumnOffsets();
        updateRowOffsets();
    }

	/**
	 * Only rows are inspected: the range is non-empty if any row top..bottom exists in the model,
	 * or, with no rows, if the shapes manager holds any shape anywhere on the sheet. Example: rows
	 * 40..60 absent and 2 shapes give not empty, so the page is still produced.
	 */
	private boolean isEmptyRange(IntRect range)
	{
		boolean emptyRows = true; 
		int row = range.top;
		int rowBottom = range.bottom;
		while (row <= rowBottom)
		{
		    af rw = sheetModel.getRow(row++);
		    if (rw != null)
		    {
		    	emptyRows = false;
		        break;
		    }
		}
		
		boolean emptyShapes = true; 
		if (emptyRows && _shapesManager != null && _shapesManager.getShapeCount() > 0)
		{
			emptyShapes = false;			
		}
		
		return emptyRows && emptyShapes;
	}

	protected int drawRow(int row, Paint paint, IntRect range, int fixed, int fixedX, int rowTop, Rect clip, Rect rcText, int rows_right)
	{
		// h from getColumnExtent(row) serves as this row's pixel height; a height of 0 draws
		// nothing and returns rowTop unchanged.
		int h = getColumnExtent(row);
		if (h != 0)
        {
            clip.top = rowTop;
            clip.bottom = rowTop + h - 1;
            
            // The text rectangle reaches two pixels above and one below the row.
            rcText.top = rowTop - 1 - 1;
            rcText.bottom = rowTop + h + 1;

            int col = range.left;
            int x = getColumnOffset(col) - _scrollX + fixedX + 2;
            rcText.left = x;
            rcText.right = rows_right;
            
            af rw = sheetModel.getRow(row);
            
            // On the selected row, prevCursorColumn and lastDrawnRow record its top and height; if
            // the selected cell's bic() has differing aXz and aXA, the height becomes the sum over
            // aXz..aXA, e.g. heights 20, 20 and 30 give 70.
            if (_selection.top == row)
            {
                prevCursorColumn = clip.top;
                lastDrawnRow = h;

                f cell = sheetModel.getCell(_selection.top, _selection.left);

                if (cell != null && cell.bic() != null) 
                {                                                
                    int top = cell.bic().aXz();
                    int bot = cell.bic().aXA();

                    needsRedraw = true;

                    if (top != bot)
                    {
                        lastDrawnRow = 0;
                        
                        for (int i = top; i <= bot; i++) 
                            lastDrawnRow += getColumnExtent(i);
                    } 
                }
            }

            while (col <= range.right)
            {
            	// REPLACE resets the clip for each column, so the previous column's clip does not
            	// carry over.
            	canvas.clipRect(rcText, Region.Op.REPLACE);

            	int w;
                
                w = getRowExtent(col);
                
                clip.left = x;
                clip.right = x + w - 1;
                
                CellRenderer cr = null;
                // col++ fetches the renderer for the current column and advances in one step; w
                // was read before, so it is still this column's width.
                cr = sheetModel.getCellInRow(rw, row, col++, cellPaintStyle, columnModel, getDefaultCharWidth());
            
                if (cr != null) 
                	cr.getFillColor(null, paint, clip);

                x += w;
                // The next text rectangle starts one pixel left of the new x, overlapping the
                // shared border.
                rcText.left = x - 1;
            }

            rowTop += h;
        }
		return rowTop;
	}

	@Override
	public void showSheet(final int sheetIndex, an workbook)
	{
		commitPending(false);
		
		aj sheet = workbook.FP(sheetIndex);
		
		// The sheet view receives the canvas held at this moment.
		PdfExportSheetView sheetView = new PdfExportSheetView(_activity, sheet);
		
		sheetView.setCanvas(canvas);

		setSheetView(sheetView, workbook);
	}

	public void exportTiles(Context context, final int tileWidth, final int tileHeight, PdfExportTask task, long progress_current, long progress_total, int fixedX, String text)
	{
		Paint paint = new Paint();
		
		if (sheetModel != null)
        {
			sheetModel.invalidateStyles();
        }
    	// Cursor-tracking fields are reset to out-of-range sentinels before drawing begins.
    	prevCursorRow 		= -10000;
    	prevCursorColumn	= -10000;
		
        lastDrawnRow		= -1;
        lastDrawnCol		= -1;

        int rowCount = sheetModel.getRowCount();
        int columnCount = sheetModel.getOutlineLevelCount();
		
		// Row and column counts grow to cover floating shapes, so shapes past the last data row or
		// column still get tiles; e.g. 30 data rows and a shape reaching row 45 give rowCount 45.
		if (_shapesManager != null)
		{
			int nFloatingRows = _shapesManager.getMaxBottomCell();
			int nFloatingCols = _shapesManager.getMaxRightCell();

			if (rowCount < nFloatingRows)
				rowCount = nFloatingRows;
			if (columnCount < nFloatingCols)
				columnCount = nFloatingCols;
		}
		
		int previousBottom = 0;
		int bandBottom = 0;
		
		Rect rcCanvas = new Rect();

		int visibleWidth = tileWidth - (fixedX<<1);
		int visibleHeight = tileHeight - (fixedX<<1);
		
		// The outer loop walks row bands and the inner loop walks tiles left to right; i and j
		// advance from the last drawn range, not by one.
		for (int i = 0; i < rowCount;)
		{
			// Content height of a page: the tile size less a fixedX margin on each side (fixedX<<1
			// is twice fixedX).
			int visibleHeight2 = tileHeight - (fixedX<<1);
			boolean bandStarted = false;
			
			for (int j = 0; j < columnCount;)
			{
				int visibleWidth2 = tileWidth - (fixedX<<1);
	
				int _scrollX1 = _scrollX + _fr_scrollX;
				int _scrollY1 = _scrollY + _fr_scrollY;
				
				// The tile rectangle in sheet pixels is the view's getWidth() by getHeight() at
				// the current scroll, frozen offsets included.
				rcCanvas.set(_scrollX1, _scrollY1, _scrollX1 + getWidth(), _scrollY1 + getHeight());
				
				int top = getTopRow(rcCanvas);
				int bottom = getBottomRow(rcCanvas);
				int left = getLeftColumn(rcCanvas);
				int right = getColumnAt(rcCanvas);
		
				// A partly visible last column is dropped (while right > left), and the tile's
				// right edge is pulled back to that column's left boundary, so the tile advances
				// by the narrower width.
				if (getColumnLeft(right + 1) > rcCanvas.right && right > left)
				{
					--right;
					int rightNew = getColumnLeft(right + 1);
					visibleWidth2 = rightNew - _scrollX1;
					rcCanvas.right = rightNew;
				}
	
				// all tiles of a row band use the rows of the band's first tile
				if (!bandStarted)
				{
					// Same trimming for a partly visible last row, done only on the band's first
					// tile; its bottom edge is kept for the rest of the band.
					if (getRowTopOffset(bottom + 1) > rcCanvas.bottom && bottom > top)
					{
						--bottom;
						int bottomNew = getRowTopOffset(bottom + 1);
						visibleHeight2 = bottomNew - _scrollY1;
						rcCanvas.bottom = bottomNew;
					}
					bandBottom = rcCanvas.bottom;
					bandStarted = true;
				}
				else
				{
					rcCanvas.bottom = bandBottom;
					// Later tiles copy the first tile's bottom edge and row, so all pages in a
					// band hold the same rows.
					bottom = previousBottom;
				}
	
				// This view reads the range by its field names (rows top..bottom, columns
				// left..right); IntRect's constructor takes left, top, right, bottom.
				IntRect range = new IntRect(left, top, right, bottom);
				
				// Shifts the tile to origin coordinates for drawing on the page.
				rcCanvas.offset(-_scrollX1, -_scrollY1);
				// clip bounds of the current tile, used when drawing cells and shapes
				clipBounds.set(rcCanvas);
				canvas.clipRect(rcCanvas, Region.Op.REPLACE);
				
				// Empty tiles produce no page; setPageSize and finish bracket the drawing of each
				// non-empty tile.
				if (!isEmptyRange(range))
				{
					canvas.setPageSize(tileWidth, tileHeight, context);
					drawGridLines(paint, range);
					drawRows(paint, range);
					drawCells(paint, range);
					if (_shapesManager != null)
					{
						// Shapes are enabled only for this tile; whether drawing succeeds or
						// throws, they are disabled again, their cache is cleared and loading is
						// cancelled, so each tile begins in the same state.
						_shapesManager.setEnabled(true);
						try
						{
							drawShapes(paint, range);
							_shapesManager.setEnabled(false);
							_shapesManager.clearCache();
							_shapesManager.cancelShapeLoading();
						}
						catch (Throwable e)
						{
							_shapesManager.setEnabled(false);
							_shapesManager.clearCache();
							_shapesManager.cancelShapeLoading();
						}
					}
					
					if (textEnabled)
					{
						// The footer text sits at y equal to the tile content height, in the
						// fixedX-high band below it.
						drawText(text, 0, rcCanvas.height(), fixedX, tileWidth);
					}
					
					canvas.finish();
				}

				// The next tile starts from this tile's right column and the band's bottom row;
				// the loops end once these reach columnCount and rowCount.
				j = range.right;
				i = range.bottom;

				// Scrolling by width minus 1 makes adjacent tiles share one pixel column; bands do
				// the same vertically.
				_scrollX += visibleWidth2 - 1;
				previousBottom = bottom;
			}
			
			_scrollX = 0;
			_scrollY += visibleHeight2 - 1;
			
			// Progress is computed in long arithmetic as (i + progress_current) * 100 /
			// progress_total, e.g. i 50, current 150 and total 400 give 50.
			if (i < rowCount) task.reportProgress((int) (((long)i + progress_current) * 100L / progress_total));
		}
	}

	protected void drawGridLines(Paint paint, IntRect range)
	{
		if (gridlinesEnabled)
	    {
            // Draws only for an absent or empty model: a line at the top edge, then one below each
            // visible row, and likewise vertical lines per column; each later line is skipped when
            // its position is negative.
            if (sheetModel == null || sheetModel.isEmpty())
            {
            	int fixed = getRowHeight();
            	int fixedX = getScrollMargin(range.bottom);
            	int w = getWidth();
            	int h = getHeight();

            	int row = range.top;
            	int y = getRowOffset(row) - _scrollY + fixed + 2;
            	canvas.drawLine(fixedX + 2, y - 1, w, y - 1, paint);
                while (row <= range.bottom)
                {
                	int h1 = getColumnExtent(row);
                    if (h1 != 0)
                    {
                        y += h1;
                        cellPaintStyle.applyGridLineStyle(paint);
                        if (y >= 0) 
                        	canvas.drawLine(fixedX + 2, y - 1, w, y - 1, paint);
                    }
                	row++;
                }

            	int col = range.left;
            	int x = getColumnOffset(col) - _scrollX + fixedX + 2;
                canvas.drawLine(x - 1, fixed + 2, x - 1, h, paint);
                while (col <= range.right)
                {
                    x += getRowExtent(col);
                    cellPaintStyle.applyGridLineStyle(paint);
                    if (x >= 0) 
                    	canvas.drawLine(x - 1, fixed + 2, x - 1, h, paint);
                    ++col;
                }
            }
	    }
	}

	protected void drawText(String text, int x, int y, int fixedX, int w)
	{
		if (text != null)
		{
			try
			{
				// Font size 14 is passed through columnModel.scaleSize; the colour is a fixed
				// opaque grey.
				float s = columnModel.scaleSize(14);
				textPaint.setTextSize(s);
			    textPaint.setColor(0xFF898989);
				textPaint.getTextBounds(text, 0, text.length(), textBounds);
				int n = canvas.save();
				
				// Clips to the band from y to y + fixedX across the tile width, so the text cannot
				// spill onto cells.
				textClip.set(x, y, x + w, y + fixedX);
				canvas.clipRect(textClip, Region.Op.REPLACE);
				
				float k = textPaint.getFontMetrics().descent;
				// The baseline centres the text bounds in the band as y - descent + (boundsHeight
				// + fixedX)/2 with integer division; e.g. fixedX 40, bounds height 14 and descent
				// 4 give y + 23.
				canvas.drawText(text, x, y - k + (textBounds.height() + fixedX) / 2, textPaint);
				
				// Restoring by count returns the clip to its state before the save.
				canvas.restoreToCount(n);
			}
			catch (Throwable e)
			{}
		}
	}

	public void setGridlinesEnabled(boolean enabled) 
	{
		gridlinesEnabled = enabled;
	}

	public void setTextEnabled(boolean enabled) 
	{
		textEnabled = enabled;
	}

	@Override
	protected void initGestures(Context context) 
	{
        // The export view handles no touch input.
        gestureDetector = null;
	}
	
    /**
     * Draws one row's cell contents within a tile, letting text overflow into neighbouring blank
     * cells, and returns the next row's top.
     */
    protected int drawMergedRow(final int row, Paint paint, IntRect range, int rows_right, int fixed, int fixedX, Rect clip, Rect rcText, int rowTop)
    {
        int h = getColumnExtent(row);
        int w = 0;        //column size

        if (h != 0)
        {
            clip.top = rowTop;
            clip.bottom = rowTop + h - 1;
            rcText.top = rowTop - 1;
            rcText.bottom = rowTop + h;

            int col = range.left;

            // start at the first column of a merged region that begins in this row
            f cell = sheetModel.getCell(row, range.left);
            
            if (cell != null && cell.bic() != null && row == cell.bic().aXz()) 
                col = cell.bic().aWD(); 
            
            //get the 1st col that will display the cell
            int trace = 0;
            
            // Walks left over blank cells, at most 50 steps and not past column 0, so a cell whose
            // text spills into the tile from the left is drawn too; e.g. left 10, columns 7 to 9
            // blank and 6 not blank start at 6.
            while (col > 0)
            {
            	if(!sheetModel.isBlankAt(row, col) || trace >= 50) {//check if the column is empty
            		break;
            	}
    			
            	++trace;
                col--;
            }

            int x = getColumnOffset(col) - _scrollX + fixedX + 2;
            rcText.left = x;
            
            boolean draw_row = true;
            
            af rw = sheetModel.getRow(row);

            while (draw_row)
            {            	
            	w = getRowExtent(col);
                // draw_row is set before the body runs, so the body runs once more for the first
                // column past range.right; clipBounds limits what that pass draws.
                draw_row = (col <= range.right);                
                
                rcText.right = rows_right;
                canvas.clipRect(rcText, Region.Op.REPLACE);
                // Draws in this method are clipped to the text rectangle and then intersected with
                // the tile bounds.
                canvas.clipRect(clipBounds, Region.Op.INTERSECT);

                // draw the blank cells that follow this one
                int ncol = col + 1;
                int px = x + w;
                
                // Blank cells after col are drawn one by one as px advances past them; the run
                // stops at the first non-blank cell or at range.right.
                while (ncol <= range.right && sheetModel.isBlank(rw, ncol)) 
                {
                	// When the walk started left of the tile, the blank run jumps to range.left
                	// and px is recomputed there.
                	if (ncol < range.left)
                	{
                		ncol = range.left;
                        px = getColumnOffset(ncol) - _scrollX - _fr_scrollX + fixedX + 2;
                	}
                	
                    clip.left = px;
                    clip.right = px + getColumnInnerWidth(ncol);

                	if (clip.right < 0 && clip.left >= rows_right)//don't draw totally invisible cells
                	{
                		px = clip.right + 1;
                		ncol++;
                		continue;
                	}
                	
                    CellRenderer cl = sheetModel.getCellInRow(rw, row, ncol, cellPaintStyle, columnModel, getDefaultCharWidth());
    	            if (cl != null)
    	            {
    	            	cl.draw(null, paint, clip, this);
    	            }

                    px = clip.right + 1;
                    ncol++;
                }

                // draw the cell content, clipped up to the end of the following blank cells
                clip.left = x;
                clip.right = x + w - 1;
                // The content of col is clipped from its left edge to px, so its text can run over
                // the blank cells just drawn.
                rcText.right = px; //curent column right

                if (rcText.right >= rcText.left) 
                {
                    CellRenderer cl = sheetModel.getCellInRow(rw, row, col, cellPaintStyle, columnModel, getDefaultCharWidth());
                    
	                if (cl != null) 
	                {
                        canvas.clipRect(rcText, Region.Op.REPLACE);
                        canvas.clipRect(clipBounds, Region.Op.INTERSECT);                

		            	cl.draw(null, paint, clip, this);
	                }
                }            

                // The next pass starts at the column where the blank run stopped.
                rcText.left = x + w - 1;
                x = px;
                col = ncol;
            }
            
            // look for the next non-blank cell whose content may reach back into this area
       		int max_column = sheetModel.getOutlineLevelCount();
            // The search starts at the column where the passes ended and is also capped by
            // getOutlineLevelCount.
            if (max_column > col + 40) max_column = col + 40; //never look more than 40 columns ahead
             
            int last_col = col;
            
            while (last_col <= max_column && sheetModel.isBlank(rw, last_col)) last_col++;
            
            if (last_col <= max_column)
            {
                f cellM = sheetModel.getCell(row, last_col);
                
                if (cellM != null)
                {
                    g style = cellM.bis();
                    
                    // The cell is drawn only when al.m on its style yields 3, with its text
                    // rectangle opened from the tile's left margin to the cell's right edge.
                    if (style != null && al.m(style) == 3)
                    {
                        clip.left = getColumnOffset(last_col) - _scrollX - _fr_scrollX + fixedX + 2;
                        clip.right = clip.left + getColumnInnerWidth(last_col);
                        
                        rcText.right = clip.right;//curent column right
                        rcText.left = clipBounds.left + fixedX + 2;
                        
                        CellRenderer cl = sheetModel.getCellInRow(rw, row, last_col, cellPaintStyle, columnModel, getDefaultCharWidth());
		                if (cl != null && rcText.right >= rcText.left) 
		                {
		                    canvas.clipRect(rcText, Region.Op.REPLACE);
		                    canvas.clipRect(clipBounds, Region.Op.INTERSECT);

		                    cl.draw(null, paint, clip, this);
		                }
                    }
                }
            }

            rowTop += h;
        }

        return rowTop;
    }

	protected void drawRows(Paint paint, IntRect range)
	{
		int fixed = getRowHeight();
		int fixedX = getScrollMargin(range.bottom);
	    Rect clip = new Rect();
	    Rect rcText = new Rect();
	    
	    // Cell passes may reach the view's full width; clip starts as the strip from 1 to fixedX +
	    // 1.
	    int rows_right = getWidth();
	    clip.left = 1;
	    clip.right = fixedX + 1;

	    int row = range.top;
	    int y = getRowOffset(row) - _scrollY + fixed + 2;
	   
        while (row <= range.bottom)
        {
        	y = drawRow(row, paint, range, fixed, fixedX, y, clip, rcText, rows_right);
        	row++;
        }
        
        // The clip returns to the tile bounds so later passes are not limited to the last cell's
        // rectangle.
        canvas.clipRect(clipBounds, Region.Op.REPLACE);
	}

	public void setCanvas(PdfCanvas canvas)
	{
		this.canvas = canvas;
	}
	
	protected void drawCells(Paint paint, IntRect range)
	{
		int fixed = getRowHeight();
		int fixedX = getScrollMargin(range.bottom);
	    int rows_right = getWidth();
	    Rect clip = new Rect();
	    Rect rcText = new Rect();

        int row = range.top;
		//merged cell: start from the first row of the merged region
        f cellM = sheetModel.getCell(row, range.left);
        
        // If the top-left cell has a bic() range, drawing starts at its aXz() row, so a region
        // beginning above the tile is still drawn and y is computed from that row.
        if (cellM != null && cellM.bic() != null) 
        {
            row = cellM.bic().aXz();            
        }
        
	    int y = getRowOffset(row) - _scrollY - _fr_scrollY + fixed + 2;
        while (row <= range.bottom)
        {
        	y = drawMergedRow(row, paint, range, rows_right, fixed, fixedX, clip, rcText, y);
            row++;//get next row
        }

        canvas.clipRect(clipBounds, Region.Op.REPLACE);
	}

	protected void drawShapes(Paint paint, IntRect range)
	{
		if (_shapesManager != null)
		{
			applyPendingShapeChanges();
			int fixed = getRowHeight();
			int fixedX = getScrollMargin(range.bottom);

			// get the drawing area
			shapeClipRect.set(clipBounds);
			// Shapes clip to the tile shrunk by the header offsets plus the 2-pixel inset.
			shapeClipRect.left += fixedX + 2;
			shapeClipRect.top += fixed + 2;

			int n = canvas.save();
			canvas.clipRect(shapeClipRect, Region.Op.REPLACE);
			
			// The shapes take the range the way the table view builds it: first row, last row,
			// first column, last column.
			IntRect cells = new IntRect(range.top, range.bottom, range.left, range.right);
			// These offsets turn sheet positions into page positions: header margin plus one, less
			// the normal and frozen scroll.
			_shapesManager.drawToPdf(canvas, this, cells, fixedX + 1 - _scrollX - _fr_scrollX, fixed + 1 - _scrollY - _fr_scrollY);
			// The clip returns to its state before the save.
			canvas.restoreToCount(n);
		}
	}
}
