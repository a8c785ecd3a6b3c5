/*
 * Paints a gridSize-by-gridSize picture of a table style onto a Canvas: a fill, border strips and
 * a short mark line in each cell. The constructor scales every drawing size through
 * CanvasRenderer.scaleDistance and derives the total picture size from those scaled values. draw
 * rebuilds borderGrid, a flag table with one entry per cell, when the two keys read from the style
 * change. It then resolves each cell's borders through TablePropertyResolver once per TableStyle
 * and keeps them in cellCache. setOffset changes an input to both steps, so it drops both caches.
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
import com.fenlerel.office.word.documentModel.properties.TablePropertyResolver;
import com.fenlerel.office.word.documentModel.styles.TableStyle;
import com.fenlerel.office.word.view.render.CanvasRenderer;

import java.util.HashMap;

public class TableBorderRenderer 
{
	/**
	 * These sizes start as unscaled units, and the constructor replaces them with scaled pixel
	 * values; gridSize is the number of cells per side and is never scaled.
	 */
	private int padding = 3;
	private int gridSize = 5;
	private int cellWidth = 11;
	private int cellHeight = 8;
	private int markX = 4;
	private int markY = 5;
	private int markWidth = 6;
	private int markHeight = 1;
	private int thinLineWidth = 1;
	private int thickLineWidth = 2;
	/**
	 * offset is passed to the flag lookups and to initTable; it changes only through setOffset,
	 * which also invalidates everything derived from it.
	 */
	private int offset;
	private int totalWidth = 0, totalHeight = 0;

	private Paint paint = new Paint();
	private TablePropertyResolver spanProperties = new TablePropertyResolver();
	/**
	 * Each entry is the OR of a horizontal flag for its row and a vertical flag for its column;
	 * draw passes it to initTable for the cell itself and for each of its four neighbours.
	 */
	private int[][] borderGrid;
	/**
	 * -1 marks the flag grid as not yet built, so the first draw always fills it.
	 */
	private int cachedWidthKey = -1, cachedHeightKey = -1;

	private DocumentModel document = null;
	/**
	 * Holds the borders and colours resolved for each TableStyle, so initTable runs only on the
	 * first draw of a style after a cache clear.
	 */
	private HashMap<TableStyle, CellBorders> cellCache = new HashMap<TableStyle, TableBorderRenderer.CellBorders>();

	private CanvasRenderer dpConverter;
	
	public TableBorderRenderer(Context context, DocumentModel document)
	{
		this.document = document;
		dpConverter = new CanvasRenderer(context, null, null); 

		padding = (int)dpConverter.scaleDistance(padding);
		cellWidth = (int)dpConverter.scaleDistance(cellWidth);
		cellHeight = (int)dpConverter.scaleDistance(cellHeight);
		markX = (int)dpConverter.scaleDistance(markX);
		markY = (int)dpConverter.scaleDistance(markY);
		markWidth = (int)dpConverter.scaleDistance(markWidth);
		markHeight = (int)dpConverter.scaleDistance(markHeight);
		thinLineWidth = (int)dpConverter.scaleDistance(thinLineWidth);
		thickLineWidth = (int)dpConverter.scaleDistance(thickLineWidth);
		// With a scaleDistance that returned its argument unchanged, this is 5*11 + 2 + 2*3 = 63;
		// the extra thick line width leaves room for the right and bottom edge strips.
		totalWidth = gridSize*cellWidth + thickLineWidth + 2 * padding;
		totalHeight = gridSize*cellHeight + thickLineWidth + 2 * padding;

		borderGrid = new int[gridSize][gridSize];
	}

	class CellBorders
	{
		class CellBorder 
		{	
			BorderProperty topBorder, bottomBorder, leftBorder, rightBorder;
			int fillColor, markColor;
		}
		
		CellBorder[][] cells = new CellBorder[gridSize][gridSize];
		
		public CellBorders()
		{			
			for (int i = 0; i < cells.length; i++)
				for (int j = 0; j < cells[i].length; j++)
					cells[i][j] = new CellBorder();
		}
		
		public void setCell(int x, int y, BorderProperty top, BorderProperty bottom,
			BorderProperty left, BorderProperty right, int fillColor, int markColor)
		{
			// Out-of-range coordinates trip the assertion when assertions are enabled, and
			// otherwise the call is ignored without changing any cell.
			if (x < 0 || x >= gridSize || y < 0 || y >= gridSize)
			{
				assert(false);
				return;
			}
				
			CellBorder cell = cells[x][y];
			cell.topBorder = top;
			cell.bottomBorder = bottom;
			cell.leftBorder = left;
			cell.rightBorder = right;
			cell.fillColor = fillColor;
			cell.markColor = markColor;
		}
	}
	
	public void draw(Canvas canvas, TableStyleList.TableStyleItem si)
	{
		int newWidthKey = TablePropertyResolver.getTableSpacing(si.tableStyle);
		int newHeightKey = TablePropertyResolver.getTablePadding(si.tableStyle);
		
		// The grid is rebuilt when either key differs from the one it was built for, or after
		// setOffset reset both to -1.
		if (cachedWidthKey == -1 || cachedWidthKey != newWidthKey ||
			cachedHeightKey == -1 || cachedHeightKey != newHeightKey)
		{
			cachedWidthKey = newWidthKey;
			cachedHeightKey = newHeightKey;

			for (int i = 0; i < borderGrid.length; i++)
			{
				for (int j = 0; j < borderGrid[i].length; j++)
				{
					// Cleared before the two ORs, so flags from an earlier key pair do not carry
					// over.
					borderGrid[i][j] = 0;
					//  row flags
					borderGrid[i][j] |= TablePropertyResolver.getHorizontalBorderFlag(i, i == borderGrid.length-1, newWidthKey, offset);
					//  column flags
					borderGrid[i][j] |= TablePropertyResolver.getVerticalBorderFlag(j, j == borderGrid[i].length-1, newHeightKey, offset);
				}
			}
		}

		
		paint.setColor(Color.WHITE);
		canvas.drawPaint(paint);
		
		int y = padding;
		int x = padding;
		BorderProperty bp;

		// On a cache miss, an empty CellBorders is stored right away and filled inside the loop
		// below, within this same draw.
		CellBorders cellBorders = cellCache.get(si.tableStyle);
		boolean bFoundCached = cellBorders != null;
		if (!bFoundCached)
		{
			cellBorders = new CellBorders();
			cellCache.put(si.tableStyle, cellBorders);
		}
		
		for (int i = 0; i < borderGrid.length; i++)
		{
			for (int j = 0; j < borderGrid[i].length; j++)
			{
				int borderFlags = 0;
				
				// Neighbours outside the grid stay 0. For example, cell (0,0) gets flags
				// 0x800|0x200 = 0xA00, with 0 passed for its top and left neighbours.
				int topNeighbour = 0, bottomNeighbour = 0, leftNeighbour = 0, rightNeighbour = 0;
				// top + bottom
				if (i == 0)
					borderFlags |= 0x800; // first row
				else 
					topNeighbour = borderGrid[i - 1][j];

				if (i == borderGrid.length - 1)
					borderFlags |= 0x400; // last row
				else 
					bottomNeighbour = borderGrid[i + 1][j];
				// left + right					
				if (j == 0)
					borderFlags |= 0x200; // first column
				else 
					leftNeighbour = borderGrid[i][j - 1];

				
				if (j == borderGrid[i].length - 1)
					borderFlags |= 0x100; // last column
				else 
					rightNeighbour = borderGrid[i][j+1];
				
				
				if (!bFoundCached)
				{
					// The neighbours are passed in the order bottom, top, right, left; the
					// argument order is what matters here, not the variable names.
					spanProperties.initTable(document, borderFlags, borderGrid[i][j], 
						si.tableStyle, bottomNeighbour, topNeighbour, rightNeighbour,  
						leftNeighbour, si.fromDocument, offset);
	
					ColorProperty cp = (ColorProperty) spanProperties.getTableStyleProperty(SpanProperties.fontColor);
					// A missing or automatic font colour falls back to black for the mark line.
					int markColor = cp == null || cp.isAutocolor() ? Color.BLACK : cp.getColor();
					cellBorders.setCell(i, j,
						spanProperties.getBorder(510),
						spanProperties.getBorder(508),
						spanProperties.getBorder(511),
						spanProperties.getBorder(509),
						spanProperties.getDefaultBorderColor(),
						markColor);
				}
					
				CellBorders.CellBorder cb = cellBorders.cells[i][j];
				
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(cb.fillColor);
				canvas.drawRect(x, y, x + cellWidth, y + cellHeight, paint);
					
				// left edge of the cell
				int width = thinLineWidth;

				// For every strip, styles 0 and 1 draw nothing, style 2 uses the thick width only
				// when getBorderWidth exceeds 1.0 (so 1.5 gives thickLineWidth), and any other
				// style is always thick. The value in topBorder is painted as a vertical strip
				// starting at x.
				bp = cb.topBorder;
				int borderStyle = bp.getBorderStyle();
				if (borderStyle != 0 && borderStyle != 1)
				{											
					if (borderStyle == 2)
					{
						width = TablePropertyResolver.getBorderWidth(bp) > 1.0F ? thickLineWidth : thinLineWidth;
					}
					else
						width = thickLineWidth;
					
					paint.setColor(TablePropertyResolver.getBorderColor(bp));
					canvas.drawRect(x, y, x + width, y + cellHeight, paint);
				}

				// top edge of the cell
				width = thinLineWidth;
				
				// The value in bottomBorder is painted as a horizontal strip along y, across the
				// whole cell width.
				bp = cb.bottomBorder;
				borderStyle = bp.getBorderStyle();
				if (borderStyle != 0 && borderStyle != 1)						
				{										
					if (borderStyle == 2)
					{
						width = TablePropertyResolver.getBorderWidth(bp) > 1.0F ? thickLineWidth : thinLineWidth;
					}
					else
						width = thickLineWidth;

					paint.setColor(TablePropertyResolver.getBorderColor(bp));
					canvas.drawRect(x, y, x + cellWidth, y + width, paint);
				}

				// bottom edge of the last row
				if ((borderFlags & 0x400) > 0)
				{
					// Only the last row gets a strip below the cell, taken from rightBorder and
					// drawn starting at y + cellHeight.
					width = thinLineWidth;
					
					bp = cb.rightBorder;
					borderStyle = bp.getBorderStyle();
					if (borderStyle != 0 && borderStyle != 1)						
					{						
						if (borderStyle == 2)
						{
							width = TablePropertyResolver.getBorderWidth(bp) > 1.0F ? thickLineWidth : thinLineWidth;
						}
						else
							width = thickLineWidth;

						paint.setColor(TablePropertyResolver.getBorderColor(bp));
						canvas.drawRect(x, y + cellHeight, x + cellWidth, y + cellHeight + width, paint);
					}
				}
					
				// right edge of the last column
				if ((borderFlags & 0x100) > 0)
				{
					width = thinLineWidth;
					
					bp = cb.leftBorder;
					borderStyle = bp.getBorderStyle();
					if (borderStyle != 0 && borderStyle != 1)
					{						
						if (borderStyle == 2)
						{
							width = TablePropertyResolver.getBorderWidth(bp) > 1.0F ? thickLineWidth : thinLineWidth;
						}
						else
							width = thickLineWidth;

						paint.setColor(TablePropertyResolver.getBorderColor(bp));

						// In the bottom-right cell the right strip is lengthened by the bottom
						// strip's width, so the outer corner is filled.
						if ((borderFlags & 0x400) > 0)
						{
							bp = cb.rightBorder;
							
							borderStyle = bp.getBorderStyle();
							// Stays thin when the bottom style is 0 or 1, so the corner is still
							// lengthened by thinLineWidth.
							int lastyHeight = thinLineWidth;
							if (borderStyle != 0 && borderStyle != 1)						
							{									
								if (borderStyle == 2)
								{
									lastyHeight = TablePropertyResolver.getBorderWidth(bp) > 1.0F ? thickLineWidth : thinLineWidth;
								}
								else
									lastyHeight = thickLineWidth;
							}
							canvas.drawRect(x + cellWidth, y, x + cellWidth + width, y + cellHeight + lastyHeight, paint);
						}
						else
							canvas.drawRect(x + cellWidth, y, x + cellWidth + width, y + cellHeight, paint);
					}
				}

				// The mark line is painted after the borders, so it stays visible over any strip
				// it overlaps.
				paint.setColor(cb.markColor);
				canvas.drawRect(x + markX, y + markY, x + markX + markWidth, y + markY + markHeight, paint);
								
				x += cellWidth;
			}
			
			// i walks rows down the y axis and j walks columns across x, so x returns to the left
			// padding after each row.
			x = padding;
			y += cellHeight;
		}
	}
	
	public void setOffset(int offset)
	{
		this.offset = offset;
		// The offset feeds both initTable and the flag lookups, so the resolved borders and the
		// flag grid are both invalidated here.
		clearCache();
		cachedWidthKey = -1;
		cachedHeightKey = -1;
	}
	
	public int getTotalWidth()
	{
		return totalWidth;
	}
	
	public int getTotalHeight()
	{
		return totalHeight;
	}
	
	public void clearCache()
	{
		// Clears only the per-style borders and leaves the flag grid keys as they are.
		cellCache.clear();
	}
}
