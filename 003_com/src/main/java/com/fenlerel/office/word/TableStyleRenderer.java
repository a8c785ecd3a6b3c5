/*
 * Draws a small five-by-five table preview for one table style onto a canvas. For each cell it
 * asks a TableStylePropertyResolver for borders, fill and mark colour, given the cell's position,
 * its neighbours' border codes, the style and the current table flags, and caches the result per
 * style in a CellCache. The border codes depend only on the band sizes and the flags and are kept
 * in one shared array. setTableFlags and clearCache drop the cache, so the next drawStyle of each
 * style asks the resolver again.
 */
package com.fenlerel.office.word;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.fenlerel.office.word.documentModel.DocumentModel;
import com.fenlerel.office.word.documentModel.properties.BorderProperty;
import com.fenlerel.office.word.documentModel.properties.ColorProperty;
import com.fenlerel.office.word.documentModel.properties.SpanProperties;
import com.fenlerel.office.word.documentModel.properties.TableStylePropertyResolver;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.office.word.view.canvas.RenderContext;

import java.util.HashMap;

public class TableStyleRenderer
{
	/**
	 * Resolved look of every preview cell for one style, indexed [row][column]; it is sized from
	 * the outer gridSize, so it matches cellBorders.
	 */
	class CellCache
	{
		class CellStyle
		{
			BorderProperty topBorder;
			BorderProperty leftBorder;
			BorderProperty rightBorder;
			BorderProperty bottomBorder;
			int fillColor;
			int markColor;
		}
		CellStyle[][] cells;

		public CellCache()
		{
			cells = new CellStyle[gridSize][gridSize];
			for (int i = 0; i < cells.length; ++i)
				for (int j = 0; j < cells[i].length; ++j)
					cells[i][j] = new CellStyle();
		}

		public void setCell(int i, int j, BorderProperty topBorder, BorderProperty leftBorder, BorderProperty rightBorder, BorderProperty bottomBorder, int fillColor, int markColor)
		{
			// Out-of-range indices leave the cache untouched.
			if (i >= 0 && i < gridSize && j >= 0 && j < gridSize)
			{
				CellStyle cell = cells[i][j];
				cell.topBorder = topBorder;
				cell.leftBorder = leftBorder;
				cell.rightBorder = rightBorder;
				cell.bottomBorder = bottomBorder;
				cell.fillColor = fillColor;
				cell.markColor = markColor;
			}
			else
				assert(false);
		}
	}

	private RenderContext metrics;
	/**
	 * gridSize is a cell count and stays unscaled; cellBorders and every CellCache take their
	 * dimensions from it.
	 */
	private int padding = 3;
	private int gridSize = 5;
	private int cellWidth = 11;
	private int cellHeight = 8;
	private int markLeft = 4;
	private int markTop = 5;
	private int markWidth = 6;	
	private int markHeight = 1;
	private int borderThin = 1;
	private int borderThick = 2;	
	private int tableFlags;
	private int totalWidth = 0;
	private int totalHeight = 0;
	private Paint paint = new Paint();
	private TableStylePropertyResolver propertyResolver = new TableStylePropertyResolver();
	private DocumentModel wordDocument = null;
	/**
	 * Keyed by the TableStyle object, so items that share a style instance share cached cells.
	 */
	private HashMap<TableStyle, CellCache> cache = new HashMap<TableStyle, CellCache>();
	private int[][] cellBorders = new int[gridSize][gridSize];
	/**
	 * -1 means no border codes have been computed yet; setTableFlags sets both back to -1.
	 */
	private int lastRowBandSize = -1, lastColumnBandSize = -1;

	/**
	 * All sizes above are given in density-independent pixels and are turned into pixels here,
	 * truncated to int. The totals are derived afterwards.
	 */
	public TableStyleRenderer(Context context, DocumentModel wordDocument)
	{
		this.wordDocument = wordDocument;

		metrics = new RenderContext(context, null, null);
		padding = (int) (metrics.getDensity() * padding);
		cellWidth = (int) (metrics.getDensity() * cellWidth);
		cellHeight = (int) (metrics.getDensity() * cellHeight);
		markLeft = (int) (metrics.getDensity() * markLeft);
		markTop = (int) (metrics.getDensity() * markTop);
		markWidth = (int) (metrics.getDensity() * markWidth);
		markHeight = (int) (metrics.getDensity() * markHeight);
		borderThin = (int) (metrics.getDensity() * borderThin);
		borderThick = (int) (metrics.getDensity() * borderThick);		

		// The total is the grid, plus one thick border, plus padding on both sides. For example,
		// with a density of 1.5 the cell is 16, the border 3 and the padding 4, so 5*16 +
		// 3 + 2*4 = 91.
		totalWidth = gridSize * cellWidth + borderThick + 2 * padding;
		// With a density of 1.5 the cell height is 12, so the height is 5*12 + 3 + 2*4 = 71.
		totalHeight = gridSize * cellHeight + borderThick + 2 * padding;		
	}

	public int getPreviewWidth()
	{
		return totalWidth;
	}

	public int getPreviewHeight()
	{
		return totalHeight;
	}

	public void drawStyle(Canvas canvas, TableStyleDialog.TableStyleItem item)
	{
		int rowBandSize = TableStylePropertyResolver.getRowBandSize(item.style);
		int columnBandSize = TableStylePropertyResolver.getColumnBandSize(item.style);

		// The border codes depend only on the row and column band sizes and the flags. They are
		// recomputed only when a band size differs from the last call, and setTableFlags resets
		// lastRowBandSize and lastColumnBandSize to force this.
		if (!(lastRowBandSize != -1 && lastRowBandSize == rowBandSize && lastColumnBandSize != -1 && lastColumnBandSize == columnBandSize))
		{
			lastRowBandSize = rowBandSize;
			lastColumnBandSize = columnBandSize;
		
			for (int row = 0; row < cellBorders.length; ++row)
				for (int column = 0; column < cellBorders[row].length; ++column)
					cellBorders[row][column] =
						TableStylePropertyResolver.computeVerticalBorder(row, row == cellBorders.length - 1, rowBandSize, tableFlags) |
						TableStylePropertyResolver.computeHorizontalBorder(column, column == cellBorders[row].length - 1, columnBandSize, tableFlags);
		}

		// fill canvas
		paint.setColor(Color.WHITE);
		canvas.drawPaint(paint);

		int x, y;
		x = padding;
		y = padding;

		// update cache
		CellCache cache2 = cache.get(item.style); 
		// Cells are resolved only on the first draw of a style after the cache was last cleared;
		// later draws reuse the stored values.
		boolean isCached = true;
		if (cache2 == null)
		{
			cache2 = new CellCache();
			cache.put(item.style, cache2);
			isCached = false;			
		}

		for (int row = 0; row < cellBorders.length; ++row)
		{
			for (int column = 0; column < cellBorders[row].length; ++column)
			{
				int border = cellBorders[row][column];
				// Neighbour codes stay 0 on the table's outer edges, where a cell has no neighbour
				// on that side.
				int leftBorder = 0, rightBorder = 0, topBorder = 0, bottomBorder = 0;
				// position flags: 0x800 first row, 0x400 last row, 0x200 first column, 0x100 last column
				int npos = 0;
				if (row == 0)
					npos |= 0x800;
				else
					topBorder = cellBorders[row - 1][column];
				if (row == cellBorders.length - 1)
					npos |= 0x400;				
				else
					bottomBorder = cellBorders[row + 1][column];
				if (column == 0)
					npos |= 0x200;
				else
					leftBorder = cellBorders[row][column - 1];
				if (column == cellBorders[row].length - 1)
					npos |= 0x100;
				else
					rightBorder = cellBorders[row][column + 1];				

				if (!isCached)					
				{						
					// The neighbour codes are passed as bottom, top, right, left, in the order
					// setup takes them.
					propertyResolver.setup(wordDocument, npos, border, item.style, bottomBorder, topBorder, rightBorder, leftBorder, item.isDocumentStyle, tableFlags);
					ColorProperty colorProp = (ColorProperty) propertyResolver.getTableCachedProperty(SpanProperties.FONT_COLOR);
					// The mark takes the style's font colour unless it is absent or automatic, in
					// which case it is black.
					int markColor = Color.BLACK;
					if (colorProp != null && !colorProp.isAutoColor())
						markColor = colorProp.getColor();

					cache2.setCell(row, column, 
							propertyResolver.getBorderProperty(510),
							propertyResolver.getBorderProperty(508),
							propertyResolver.getBorderProperty(511),
							propertyResolver.getBorderProperty(509),
							propertyResolver.getCellBorderColor(),
							markColor);
				}

				CellCache.CellStyle cell = cache2.cells[row][column];
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(cell.fillColor);
				// Cells are placed by running offsets: with a density of 1.5 the cell width is 16
				// and the padding 4, so column 2 starts at x = 4 + 2*16 = 36.
				canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);

				// An edge is drawn only when its style code is neither 0 nor 1; code 2 with a
				// width of at most 1.0 uses the thin size, and every other drawn code uses the
				// thick size.
				int w = borderThin, topStyle = cell.topBorder.getBorderStyle();					
				if (topStyle != 1 && topStyle != 0)
				{
					if (topStyle != 2 ||
							TableStylePropertyResolver.getBorderWidth(cell.topBorder) > 1.0F)
						w = borderThick;
					paint.setColor(TableStylePropertyResolver.getBorderColor(cell.topBorder));						
					canvas.drawRect(x, y, x + w, y + cellHeight, paint);
				}

				w = borderThin;
				int leftStyle = cell.leftBorder.getBorderStyle();
				if (leftStyle != 1 && leftStyle != 0)
				{
					if (leftStyle != 2 ||
							TableStylePropertyResolver.getBorderWidth(cell.leftBorder) > 1.0F)
						w = borderThick;
					paint.setColor(TableStylePropertyResolver.getBorderColor(cell.leftBorder));						
					canvas.drawRect(x, y, x + cellWidth, y + w, paint);
				}

				// The outer bottom and right edges are drawn only for the last row and the last
				// column, where no further cell draws.
				if ((npos & 0x400) > 0)
				{
					w = borderThin;
					int bottomStyle = cell.bottomBorder.getBorderStyle();
					if (bottomStyle != 1 && bottomStyle != 0)
					{
						if (bottomStyle != 2 ||
								TableStylePropertyResolver.getBorderWidth(cell.bottomBorder) > 1.0F)
							w = borderThick;
						paint.setColor(TableStylePropertyResolver.getBorderColor(cell.bottomBorder));						
						canvas.drawRect(x, y + cellHeight, x + cellWidth, y + cellHeight + w, paint);
					}
				}

				if ((npos & 0x100) > 0)
				{
					w = borderThin;
					int rightStyle = cell.rightBorder.getBorderStyle();
					if (rightStyle != 1 && rightStyle != 0)
					{
						if (rightStyle != 2 ||
								TableStylePropertyResolver.getBorderWidth(cell.rightBorder) > 1.0F)
							w = borderThick;
						paint.setColor(TableStylePropertyResolver.getBorderColor(cell.rightBorder));										
						
						// In the bottom-right cell the right stroke is lengthened by the bottom
						// stroke's size, so the corner is filled.
						if ((npos & 0x400) > 0)
						{
							int bottomStyle = cell.bottomBorder.getBorderStyle();
							int siz = borderThin;
							if (bottomStyle != 1 && bottomStyle != 0)
							{
								if (bottomStyle != 2 ||
										TableStylePropertyResolver.getBorderWidth(cell.bottomBorder) > 1.0F)
									siz = borderThick;									

								canvas.drawRect(x + cellWidth, y, x + cellWidth + w, y + cellHeight + siz, paint);
							}
						}
						else
							canvas.drawRect(x + cellWidth, y, x + cellWidth + w, y + cellHeight, paint);
					}						
				}

				// mark on cell
				paint.setColor(cell.markColor);
				// A short bar at a fixed offset inside the cell, drawn in the cell's mark colour.
				canvas.drawRect(x + markLeft, y + markTop, x + markLeft + markWidth, y + markTop + markHeight, paint);

				x += cellWidth;
			}
			// Each row restarts at the left padding and moves down one cell height.
			x = padding;
			y += cellHeight;
		}
	}

	public void clearCache()
	{
		cache.clear();
	}

	public void setTableFlags(int flags)
	{
		tableFlags = flags;
		// Flags affect every resolved cell and every border code, so both the cache and the stored
		// band sizes are reset.
		clearCache();
		lastRowBandSize = lastColumnBandSize = -1;
	}
}
