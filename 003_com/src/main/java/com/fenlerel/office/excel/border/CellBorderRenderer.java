/*
 * Paints one spreadsheet cell's background fill and its border lines onto an Android Canvas,
 * reading the fill and edge settings from style objects through static accessors on al. Before
 * each cell is painted, update must be called: it stores the cell and styles, clears the cached
 * fill Paint and the edge flags, and, for a merged cell, redirects the fill styles to the cell at
 * (aXz(), aWD()) of its region. getFillColor then builds and caches a solid or tiled Paint and
 * fills the cell rectangle. draw strokes the edges, recording which ones exist in flags so that
 * later passes skip absent edges until the next update.
 */
package com.fenlerel.office.excel.border;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.fenlerel.office.excel.tableView.CellRenderer;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.b;
import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.aa;
import org.apache.poi.hssf.usermodel.af;
import org.apache.poi.hssf.usermodel.aj;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.f;
import org.apache.poi.hssf.usermodel.g;

public class CellBorderRenderer implements CellRenderer
{
	protected f cell;
	/**
	 * cellStyle and prevStyle keep the topStyle and leftStyle passed to update, before any
	 * merged-region redirect, so border drawing uses the cell's own styles while the fill may use
	 * the redirected ones.
	 */
	protected g topStyle, leftStyle, bottomStyle, cellStyle, prevStyle;
	protected Paint fillPaint;
	/**
	 * Set only in update, and only when cell is non-null, so every path that reads it with a
	 * non-null value can also dereference cell.
	 */
	protected b mergedRegion = null;
	protected aa workbook;
	
	// Bit 31 is set once the borders have been drawn; the low bits record which borders were found.
	protected int flags = 0;

	/**
	 * Called only at the end of a non-merged drawBorders pass that got past the style checks;
	 * until then every shouldDraw* test returns true.
	 */
	protected void markDrawn()
	{
		flags |= 0x80000000;
	}
	
	/**
	 * Each shouldDraw* test returns true before the first completed pass, so that pass checks all
	 * five edges; after it, an edge is retried only if its bit was set. Bits: 1 top, 2 bottom, 4
	 * left, 8 right, 0x10 diagonal.
	 */
	protected boolean shouldDrawBottom()
	{
		return (flags & 0x80000000) == 0 || (flags & 2) != 0;
	}
	
	protected boolean shouldDrawDiagonal()
	{
		return (flags & 0x80000000) == 0 || (flags & 0x0010) != 0;
	}
	
	/**
	 * Returns false only after a completed pass that found no edge at all, which lets drawBorders
	 * skip every style lookup on later passes.
	 */
	protected boolean hasAnyFlag()
	{
		return (flags & 0x80000000) == 0 || (flags & 0x7fffffff) != 0;
	}
	
	protected boolean shouldDrawLeft()
	{
		return (flags & 0x80000000) == 0 || (flags & 0x0004) != 0;
	}

	protected boolean shouldDrawRight()
	{
		return (flags & 0x80000000) == 0 || (flags & 0x0008) != 0;
	}
	
	protected boolean shouldDrawTop()
	{
		return (flags & 0x80000000) == 0 || (flags & 0x0001) != 0;
	}
	
	@Override
	public int getFillColor(Canvas canvas, Paint paint, Rect r) 
	{
		int result;
		
		// Cells with no style and no merged region get no fill and report 0.
		if (topStyle == null && leftStyle == null && bottomStyle == null && mergedRegion == null)
			result = 0;
		else
		{
			short mask = 0;
			
			// The first style with a nonzero al.C value picks the fill, tried in the order
			// topStyle, leftStyle, bottomStyle; s stays topStyle when every value is zero.
			g s = topStyle;
			
			if (topStyle != null)
				mask |= al.C(topStyle);
			
			// Example: topStyle gives 0 and leftStyle gives 3, so s becomes leftStyle and
			// initFillPaint builds a tiled paint for pattern 3.
			if (mask == 0)
			{
				if (leftStyle != null)
				{
					mask = al.C(leftStyle);
					s = leftStyle;
					
					if (mask == 0 && mergedRegion == null)
						return 0;
				}
			}
			
			// Reaching here with a zero mask and no merged region returns 0 without drawing; a
			// null leftStyle does not return early, so bottomStyle is still tried.
			if (mask == 0)
			{
				if (bottomStyle != null)
				{
					mask = al.C(bottomStyle);
					s = bottomStyle;
					
					if (mask == 0 && mergedRegion == null)
						return 0;
				}
				else
				{
					if (mergedRegion == null)
						return 0;
				}
			}
			
			// Merged cells reach here even when every mask is zero. initFillPaint then yields
			// solid -1 (0xFFFFFFFF, opaque white), which paints over the grid lines inside the
			// region. fillPaint is built on the first call after each update and reused until the
			// next update clears it.
			if (fillPaint == null)
				initFillPaint(s);
						
			// Pattern fills never call setColor, so for them this value is whatever color the new
			// Paint starts with, not a tile color.
			result = fillPaint.getColor();
			
			// The rectangle is grown by one pixel on every side so the fill covers the grid lines
			// around the cell.
			if (mergedRegion == null)
				canvas.drawRect(r.left - 1, r.top - 1, r.right + 1, r.bottom + 1, fillPaint);
			else
			{
				if (cell == null)
				{
					result = 0; //not drawn
				}
				else
				{
					int top = r.top;
					int left = r.left;
					int right = r.right;
					int bottom = r.bottom;
					
					// Inside a merged region, a side grows by one pixel only where the cell is not
					// on the matching region bound. Example: a cell whose row is not aXz() and
					// whose column is not aWE() grows upward and rightward, overlapping its
					// neighbours across the interior lines.
					int irow = cell.bie();
					int icol = cell.bif();
					
					if (irow != mergedRegion.aXz())
						--top;
					
					if (icol != mergedRegion.aWD())
						--left;
					
					if (icol != mergedRegion.aWE())
						++right;
					
					if (irow != mergedRegion.aXA())
						++bottom;

					canvas.drawRect(left, top, right, bottom, fillPaint);
				}
			}
		}
		
		return result;
	}

	// Builds the repeating tile for a pattern fill; returns null for unknown patterns.
	protected Bitmap createPatternBitmap(short patternStyle, int fgColor, int bgColor)
	{
		Bitmap bitmap = null;
		
		switch (patternStyle)
		{
			// Tiles are row-major, width by height. Example: case 5 is one pixel wide and four
			// tall (bg, bg, fg, fg), so REPEAT tiling gives horizontal bands two rows thick; case
			// 6 is the four-wide, one-tall counterpart. Patterns 0, 1 and any value above 18 fall
			// to default and return null.
			case 2:
				bitmap = Bitmap.createBitmap(new int [] { fgColor, bgColor, bgColor, fgColor }, 2, 2, Bitmap.Config.ARGB_8888);
				break;
				
			case 3:
				bitmap = Bitmap.createBitmap(
						new int [] { fgColor, fgColor, bgColor, fgColor,
									 bgColor, fgColor, fgColor, fgColor,
									 fgColor, fgColor, bgColor, fgColor,
									 bgColor, fgColor, fgColor, fgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
			
			case 4:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, bgColor, fgColor, bgColor,
									 fgColor, bgColor, bgColor, bgColor }, 4, 2, Bitmap.Config.ARGB_8888);
				break;
				
			case 5:
				bitmap = Bitmap.createBitmap(new int [] { bgColor, bgColor, fgColor, fgColor }, 1, 4, Bitmap.Config.ARGB_8888);
				break;
				
			case 6:
				bitmap = Bitmap.createBitmap(new int [] { fgColor, bgColor, bgColor, fgColor }, 4, 1, Bitmap.Config.ARGB_8888);
				break;
				
			case 7:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, fgColor, fgColor, bgColor,
									 bgColor, bgColor, fgColor, fgColor,
									 fgColor, bgColor, bgColor, fgColor,
									 fgColor, fgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
	
			case 8:
				bitmap = Bitmap.createBitmap(
						new int [] { fgColor, bgColor, bgColor, fgColor,
									 bgColor, bgColor, fgColor, fgColor,
									 bgColor, fgColor, fgColor, bgColor,
									 fgColor, fgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
	
			case 9:
				bitmap = Bitmap.createBitmap(
						new int [] { fgColor, fgColor, bgColor, bgColor,
									 bgColor, bgColor, fgColor, fgColor,
									 bgColor, bgColor, fgColor, fgColor,
									 fgColor, fgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
				
			case 10:
				bitmap = Bitmap.createBitmap(
						new int [] { fgColor, fgColor, fgColor, fgColor,
									 bgColor, bgColor, fgColor, fgColor,
									 fgColor, fgColor, fgColor, fgColor,
									 fgColor, fgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
				
			case 11:
				bitmap = Bitmap.createBitmap(new int [] { bgColor, fgColor, bgColor, bgColor }, 1, 4, Bitmap.Config.ARGB_8888);
				break;
				
			case 12:
				bitmap = Bitmap.createBitmap(new int [] { bgColor, bgColor, bgColor, fgColor }, 4, 1, Bitmap.Config.ARGB_8888);
				break;
	
			case 13:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, bgColor, fgColor, bgColor,
									 bgColor, bgColor, bgColor, fgColor,
									 fgColor, bgColor, bgColor, bgColor,
									 bgColor, fgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
				
			case 14:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, bgColor, bgColor, fgColor,
									 bgColor, bgColor, fgColor, bgColor,
									 bgColor, fgColor, bgColor, bgColor,
									 fgColor, bgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
			
			case 15:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, bgColor, bgColor, fgColor,
									 fgColor, fgColor, fgColor, fgColor,
									 bgColor, bgColor, bgColor, fgColor,
									 bgColor, bgColor, bgColor, fgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
	
			case 16:
				bitmap = Bitmap.createBitmap(
						new int [] { fgColor, bgColor, fgColor, bgColor,
									 bgColor, bgColor, bgColor, fgColor,
									 fgColor, bgColor, fgColor, bgColor,
									 bgColor, fgColor, bgColor, bgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
	
			case 17:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, bgColor, bgColor, bgColor,
									 bgColor, fgColor, bgColor, bgColor,
									 bgColor, bgColor, bgColor, bgColor,
									 bgColor, bgColor, bgColor, fgColor }, 4, 4, Bitmap.Config.ARGB_8888);
				break;
				
			case 18:
				bitmap = Bitmap.createBitmap(
						new int [] { bgColor, bgColor, bgColor, bgColor, bgColor, bgColor, bgColor, bgColor,
									 bgColor, bgColor, bgColor, fgColor, bgColor, bgColor, bgColor, bgColor,
									 bgColor, bgColor, bgColor, bgColor, bgColor, bgColor, bgColor, bgColor,
									 bgColor, bgColor, bgColor, bgColor, bgColor, bgColor, bgColor, fgColor }, 8, 4, Bitmap.Config.ARGB_8888);
				break;
				
			default:
				break;
		}
		
		return bitmap;
	}
	
	/**
	 * The style value only gates drawing: every nonzero style gives one plain line in the paint's
	 * current stroke settings. Callers draw style 6 as two lines. The shared paint is left with
	 * this color.
	 */
	protected void drawBorderLine(Canvas canvas, Paint paint, int left, int top, int right, int bottom, int color, short borderStyle)
	{
		if (borderStyle != 0)
		{
			paint.setColor(color);
			canvas.drawLine(left, top, right, bottom, paint);
		}
	}
	
	
	@Override
	public void draw(Canvas canvas, Paint paint, Rect r, TableView tableView) 
	{
		// Merged cells reach drawBorders only if one of these three is non-null, even though
		// drawMergedBorders reads cellStyle and prevStyle instead.
		if (topStyle != null || leftStyle != null || bottomStyle != null)
			drawBorders(canvas, paint, r, tableView);
	}

	@Override
	public CharSequence getText() 
	{
		// No text is rendered.
		return "";
	}
	
	public void update(f cell, g topStyle, g leftStyle, g bottomStyle, aa workbook, aj sheetData)
	{
		// Clearing flags and fillPaint makes the next draw re-check all edges and the next
		// getFillColor rebuild the paint from the new styles.
		this.flags = 0;
		this.fillPaint = null;
		
		this.cell = cell;
		this.topStyle = topStyle;
		this.leftStyle = leftStyle;
		this.workbook = workbook;

		this.prevStyle = this.leftStyle;
		this.cellStyle = this.topStyle;
		this.bottomStyle = bottomStyle;
		
		this.mergedRegion = null;
		
		if (cell != null)
		{
			this.mergedRegion = cell.bic();
			// When cell is non-null, sheetData must be non-null, because FL is called on it here
			// without a check; the result replaces the bottomStyle argument.
			this.bottomStyle = sheetData.FL(cell.bif());
		}
		
		if (mergedRegion != null && sheetData != null)
		{			
			int irow = this.cell.bie();
			int icol = this.cell.bif();
			
			// Only cells other than the one at (aXz(), aWD()) are redirected. Example: for a cell
			// at row aXz()+1, the fill styles come from row aXz(), the cell at (aXz(), aWD()) and
			// FL(aWD()).
			if (irow != mergedRegion.aXz() || icol != mergedRegion.aWD())
			{
				this.bottomStyle = sheetData.FL(mergedRegion.aWD());
				
				af row = sheetData.FJ(mergedRegion.aXz());
				
				if (row != null)
				{
					this.leftStyle = row.blC();
					
					f firstCell = row.FF(mergedRegion.aWD());
					
					// A missing row or cell leaves topStyle null, so getFillColor falls through to
					// leftStyle or bottomStyle.
					if (firstCell != null)
						this.topStyle = firstCell.bis();
					else
						this.topStyle = null;
				}
				else
				{
					this.leftStyle = null;
					this.topStyle = null;
				}
			}
		}		
	}
	
	/**
	 * Builds the cached fillPaint from one style. A null style keeps pattern 1 and gives solid -1
	 * (0xFFFFFFFF). Pattern 1 is a solid foreground converted with i.b. Other patterns convert the
	 * foreground with i.a and the background with i.b before tiling.
	 */
	protected void initFillPaint(g borderStyle)
	{
		Bitmap tileBitmap;
		int foreColor = -1;
		int backColor = -1;
		short pattern = 1;
		
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		
		if (borderStyle != null)
		{
			pattern = al.C(borderStyle);
			
			// A zero pattern is handled as if no style were given: the branch below then has
			// pattern 0, no tile, and paints solid -1.
			if (pattern == 0)
				borderStyle = null;
			else if (pattern == 1)
				foreColor = i.b(workbook.dE(al.E(borderStyle)));
			else
				foreColor = i.a(workbook.dE(al.E(borderStyle)));
		}
		
		if (pattern == 1)
		{
			fillPaint.setFlags(0);
			fillPaint.setShader(null);
			fillPaint.setColor(foreColor);
		}
		else
		{										
			if (borderStyle != null)
				backColor = i.b(workbook.dE(al.D(borderStyle)));
							
			// An unknown pattern value returns no tile, so the else branch paints the background
			// color alone.
			tileBitmap = createPatternBitmap(pattern, foreColor, backColor);
					
			if (tileBitmap != null)
			{
				Shader shader = new BitmapShader(tileBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
				fillPaint.setShader(shader);
			}
			else
			{
				// setFlags(0) clears any flags, such as anti-aliasing, so the solid fill has hard
				// edges.
				fillPaint.setFlags(0);
				fillPaint.setShader(null);
				fillPaint.setStyle(Paint.Style.FILL);
				fillPaint.setColor(backColor);
			}
		}
	}
	
	/**
	 * The set*Drawn methods change only their own low bit and leave bit 31 and the other edges
	 * alone.
	 */
	protected void setLeftDrawn(boolean value)
	{
		if (value)
			flags |= 0x0004;
		else
			flags &= ~0x0004;
	}
	
	protected void setRightDrawn(boolean value)
	{
		if (value)
			flags |= 0x0008;
		else
			flags &= ~0x0008;
	}
	
	protected void setTopDrawn(boolean value)
	{
		if (value)
			flags |= 0x0001;
		else
			flags &= ~0x0001;
	}

	protected void setBottomDrawn(boolean value)
	{
		if (value)
			flags |= 0x0002;
		else
			flags &= ~0x0002;
	}
	
	protected void setDiagonalDrawn(boolean value)
	{
		if (value)
			flags |= 0x0010;
		else
			flags &= ~0x0010;
	}
	
	protected void drawBorders(Canvas canvas, Paint paint, Rect r, TableView tableView)
	{
		// Merged cells never set flags or call markDrawn, so every pass over them looks up all
		// edges again.
		if (mergedRegion != null)
		{
			drawMergedBorders(canvas, paint, r, tableView);
			
			return;
		}
		else
		{
			// After an empty pass, only the 5x5 blue square is still drawn, and only when
			// cell.biv() is non-null.
			if (!hasAnyFlag())
			{				
				if (cell != null && cell.biv() != null)
				{
					paint.setColor(Color.BLUE);
					canvas.drawRect(r.right - 5, r.top, r.right, r.top + 5, paint);
				}
				
				return;
			}			
		}
		
		short	patternStyle;
		int	borderColor;
		
		// Edge colors always come from this first non-null style, while each edge's style value is
		// searched separately below, so color and style can come from different objects. If all
		// three are null, the pass ends without markDrawn.
		g currentCellExtendedStyle = cellStyle;
		
		if (currentCellExtendedStyle == null)
			currentCellExtendedStyle = prevStyle;
		if (currentCellExtendedStyle == null)
			currentCellExtendedStyle = bottomStyle;
		
		if (currentCellExtendedStyle == null)
			return;
				
		// Top and bottom fall back to prevStyle only; left, right and diagonal also try
		// bottomStyle.
		if (shouldDrawTop())
		{
			if (cellStyle != null)
				patternStyle = al.t(cellStyle);
			else
				patternStyle = 0;
			
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.t(prevStyle);
			
			if (patternStyle != 0)
			{
				// Lines start at r.left - 1 so that horizontal edges meet the left edge, which is
				// also drawn at r.left - 1.
				borderColor = i.a(workbook.dE(al.x(currentCellExtendedStyle)));
				
				// style 6 is a double line
				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.left - 1, r.top + 1, r.right, r.top + 1, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.right, r.top - 1, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.right, r.top - 1, borderColor, patternStyle);
				
				setTopDrawn(true);
			}
			else
				setTopDrawn(false);
		}
		
		// A double bottom line sits at r.bottom - 2 and r.bottom, inside the cell, while a double
		// top line sits at r.top - 1 and r.top + 1.
		if (shouldDrawBottom())
		{
			patternStyle = 0;
			
			if (cellStyle != null)
				patternStyle = al.u(cellStyle);
			
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.u(prevStyle);
			
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.y(currentCellExtendedStyle)));
				
				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.left - 1, r.bottom - 2, r.right, r.bottom - 2, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.left - 1, r.bottom, r.right, r.bottom, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.left - 1, r.bottom, r.right, r.bottom, borderColor, patternStyle);

				setBottomDrawn(true);
			}
			else
				setBottomDrawn(false);
		}
		
		// Vertical edges run from r.top - 1 to r.bottom on the left and to r.bottom + 1 on the
		// right, so they reach the corners of the horizontal edges.
		if (shouldDrawLeft())
		{
			patternStyle = 0;
			
			if (cellStyle != null)
				patternStyle = al.r(cellStyle);
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.r(prevStyle);
			if (patternStyle == 0 && bottomStyle != null)
				patternStyle = al.r(bottomStyle);
												
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.v(currentCellExtendedStyle)));

				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.left + 1, r.top - 1, r.left + 1, r.bottom, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.left - 1, r.bottom, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.left - 1, r.bottom, borderColor, patternStyle);

				setLeftDrawn(true);
			}
			else
				setLeftDrawn(false);
		}
		
		if (shouldDrawRight())
		{
			patternStyle = 0;

			if (cellStyle != null)
				patternStyle = al.s(cellStyle);
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.s(prevStyle);
			if (patternStyle == 0 && bottomStyle != null)
				patternStyle = al.s(bottomStyle);
												
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.w(currentCellExtendedStyle)));

				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.right - 2, r.top - 1, r.right - 2, r.bottom + 1, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.right, r.top - 1, r.right, r.bottom + 1, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.right, r.top - 1, r.right, r.bottom + 1, borderColor, patternStyle);

				setRightDrawn(true);
			}
			else
				setRightDrawn(false);
		}
					
		if (shouldDrawDiagonal())
		{
			patternStyle = 0;
			
			if (cellStyle != null)
				patternStyle = al.z(cellStyle);
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.z(prevStyle);
			if (patternStyle == 0 && bottomStyle != null)
				patternStyle = al.z(bottomStyle);

			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.A(currentCellExtendedStyle)));

				// This local short hides the field flags only inside this block; setDiagonalDrawn
				// still writes the field.
				short	flags = al.B(currentCellExtendedStyle);
											
				// Bit 0x1 draws the line from top-left to bottom-right and bit 0x2 the one from
				// top-right to bottom-left; both can be drawn together, each extended one pixel
				// past the cell.
				if ((flags & 0x1) != 0)
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.right + 1, r.bottom + 1, borderColor, patternStyle);
				if ((flags & 0x2) != 0)
					drawBorderLine(canvas, paint, r.right + 1, r.top - 1, r.left - 1, r.bottom + 1, borderColor, patternStyle);
				
				setDiagonalDrawn(true);
			}
			else
				setDiagonalDrawn(false);
		}
		
		// The marker is a 5x5 square in the top-right corner, drawn after the borders so it sits
		// on top of them.
		if (cell != null && cell.biv() != null)
		{
			paint.setColor(Color.BLUE);
			canvas.drawRect(r.right - 5, r.top, r.right, r.top + 5, paint);
		}
		
		// From here on, until the next update, only edges found in this pass are re-checked.
		markDrawn();
	}
	
	/**
	 * Draws only the edges of a merged cell that lie on the region's outer bounds, so borders
	 * inside the region are not drawn. Only cellStyle and prevStyle are read, and cell must be
	 * non-null, which holds whenever mergedRegion is set.
	 */
	protected void drawMergedBorders(Canvas canvas, Paint paint, Rect r, TableView tableView) 
	{
		short patternStyle;
		int	 borderColor;
		
		g currentCellExtendedStyle = cellStyle;
				
		if (currentCellExtendedStyle == null)
			currentCellExtendedStyle = prevStyle;
		
		// Unlike drawBorders, bottomStyle is not a fallback here.
		if (currentCellExtendedStyle == null)
			return;
		
		int row = cell.bie();
		int col = cell.bif();
		
		// Each edge test compares the cell's row or column with one region bound: aXz() for the
		// top, aXA() for the bottom, aWD() for the left and aWE() for the right. A cell on several
		// bounds draws several edges.
		if (mergedRegion.aXz() == row)
		{
			if (cellStyle != null)
				patternStyle = al.t(cellStyle);
			else
				patternStyle = 0;
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.t(prevStyle);
												
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.x(currentCellExtendedStyle)));
				
				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.left - 1, r.top + 1, r.right, r.top + 1, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.right, r.top - 1, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.right, r.top - 1, borderColor, patternStyle);
			}
		}
		
		if (mergedRegion.aXA() == row)
		{
			patternStyle = 0;
			
			if (cellStyle != null)
				patternStyle = al.u(cellStyle);						
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.u(prevStyle);
												
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.y(currentCellExtendedStyle)));

				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.left - 1, r.bottom - 2, r.right, r.bottom - 2, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.left - 1, r.bottom, r.right, r.bottom, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.left - 1, r.bottom, r.right, r.bottom, borderColor, patternStyle);
			}
		}
		
		if (mergedRegion.aWD() == col)
		{
			patternStyle = 0;
			
			if (cellStyle != null)
				patternStyle = al.r(cellStyle);
			
			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.r(prevStyle);
												
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.v(currentCellExtendedStyle)));
				
				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.left + 1, r.top - 1, r.left + 1, r.bottom, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.left - 1, r.bottom, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.left - 1, r.top - 1, r.left - 1, r.bottom, borderColor, patternStyle);
			}
		}
									
		if (mergedRegion.aWE() == col)
		{
			patternStyle = 0;
			
			if (cellStyle != null)
				patternStyle = al.s(cellStyle);

			if (patternStyle == 0 && prevStyle != null)
				patternStyle = al.s(prevStyle);
												
			if (patternStyle != 0)
			{
				borderColor = i.a(workbook.dE(al.w(currentCellExtendedStyle)));
				
				if (patternStyle == 6)
				{
					drawBorderLine(canvas, paint, r.right - 2, r.top - 1, r.right - 2, r.bottom + 1, borderColor, patternStyle);
					drawBorderLine(canvas, paint, r.right, r.top - 1, r.right, r.bottom + 1, borderColor, patternStyle);
				}
				else
					drawBorderLine(canvas, paint, r.right, r.top - 1, r.right, r.bottom + 1, borderColor, patternStyle);
			}
		}
		
		// The marker test reads the cell at (aXz(), aWD()) through tableView, but the square is
		// painted in the cell at row aXz(), column aWE(). That is the only merged cell that draws
		// it, whatever the current cell's own biv() value.
		if (row == mergedRegion.aXz() && col == mergedRegion.aWE())
		{
			f tempCell = tableView.getCell(mergedRegion.aXz(), mergedRegion.aWD());
			
			if (tempCell != null && tempCell.biv() != null)
			{
				paint.setColor(Color.BLUE);
				canvas.drawRect(r.right - 5, r.top, r.right, r.top + 5, paint);
			}
		}
	}
}
