/*
 * Paints cell fills, borders and data bars for a sheet rendered to PDF, sending every shape to the
 * PdfCanvas in pdfDrawer rather than to the Canvas passed to each method. The cell, row and column
 * styles, merged region, cell and workbook it reads are inherited fields filled by update.
 * drawCellBorders hands off to drawBorders, which passes merged cells on to drawMergedBorders;
 * drawBackground and drawDataBar draw fills. Text is never drawn here, so these painters serve
 * cells whose output is only fill and lines. A drawer must be set with setPdfDrawer before
 * drawing, or the border and fill methods return without drawing.
 */
package com.fenlerel.office.excel.pdf;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenlerel.office.excel.border.BorderPainter;
import com.fenlerel.office.excel.border.CellBorderPainter;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.ao;
import org.apache.poi.hssf.usermodel.k;

/**
 * Extends the screen painter so PdfSheetView can return it wherever a CellContent is expected,
 * with all output redirected to pdfDrawer.
 */
public class ChartElement extends CellBorderPainter
{
	/**
	 * Target of all drawing in this class. While it is null, drawCellBorders, drawBackground,
	 * drawBorders and drawMergedBorders draw nothing.
	 */
	protected PdfCanvas pdfDrawer = null;

	public ChartElement()
	{
		super();
	}

	/**
	 * Copies the inherited state and keeps the same PdfCanvas reference, so both painters draw to
	 * one target.
	 */
	public ChartElement( ChartElement source )
	{
		super( source );
		pdfDrawer = source.pdfDrawer;
	}

	/**
	 * PdfSheetView calls this on each new painter before update, so the painter is bound to a
	 * drawer before it is asked to draw.
	 */
	public void setPdfDrawer( PdfCanvas drawer )
	{
		pdfDrawer = drawer;
	}

	// drawing cell borders
	@Override
	public void drawCellBorders( Canvas canvas, final Paint paint, Rect cellRect, TableView view )
	{
		// Borders are drawn only with a drawer and at least one of the cell, row or column styles;
		// a cell with none of them gets no lines at all.
		if( (pdfDrawer != null) && ((cellStyle != null) || (rowStyle != null) || (columnStyle != null)) ) {
			drawBorders( canvas, paint, cellRect, view );
		}
	}

	// drawing cell filling, returns the fill color
	@Override
	public int drawBackground( Canvas canvas, Paint paint, Rect rect )
	{
		// Returns 0 and draws nothing without a drawer, or when the cell has no style of any kind
		// and is not merged.
		if( pdfDrawer == null )
			return 0;
		else if( (cellStyle == null) && (rowStyle == null) && (columnStyle == null) && (mergedRegion == null) )
			return 0;
		// fmt starts as the cell style and moves on to the row or column style when ao.D gives
		// zero for the one before. A merged region lets the search go on even when every ao.D
		// result is zero, so merged cells still reach the fill step. Example: a cell style with a
		// zero ao.D and a row style with a nonzero ao.D leave fmt as the row style.
		k fmt = cellStyle;
		short pattern = (cellStyle != null) ? ao.D( cellStyle ) : 0;
		if ((pattern == 0) && (rowStyle != null)) {
			pattern = ao.D( rowStyle );
			// A row style with a zero ao.D ends the call with 0 unless the cell is merged; in that
			// case fmt becomes the row style and the column style is still checked below.
			if( (pattern == 0) && (mergedRegion == null) )
				return 0;
			else
				fmt = rowStyle;
		}
		// Zero here means neither the cell nor the row style gave a nonzero ao.D. A column style
		// then takes over when present, even with a zero result if the cell is merged.
		if( pattern == 0 ) {
			if (columnStyle != null) {
				if (ao.D( columnStyle ) == 0 && (mergedRegion == null))
					return 0;
				else
					fmt = columnStyle;
			} else if( mergedRegion == null )
				return 0;
		}
		// fillPaint is created only while it is null; once set, it is reused and fmt is not read
		// again.
		if( fillPaint == null )
			createFillPaint( fmt );

		int fillColor = fillPaint.getColor();
		if( mergedRegion == null ) {
			// Grows the rectangle by one pixel on every side so adjacent fills overlap. Example:
			// rect (10,20)-(50,40) is filled as (9,19)-(51,41).
			pdfDrawer.drawRect( rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, fillPaint );
		} else if( cell == null ) {
			// A merged region without a cell draws nothing and reports 0 as its fill color.
			fillColor = 0;
		} else {
			int top = rect.top;
			int left = rect.left;
			int right = rect.right;
			int bottom = rect.bottom;

			int r0 = cell.getRowIndex();
			int c0 = cell.getColumnIndex();
			// Each edge grows by one pixel only when the cell's row or column differs from the
			// matching mergedRegion bound, so pieces inside a region overlap their neighbours
			// while edges on a bound stay put. Example: with r0 equal to both bDa() and bDb() and
			// c0 equal to neither bCd() nor bCe(), rect (10,20)-(50,40) becomes (9,20)-(51,40).
			if( r0 != mergedRegion.bDa() )
				top--;
			if( c0 != mergedRegion.bCd() )
				left--;
			if( c0 != mergedRegion.bCe() )
				right++;
			if( r0 != mergedRegion.bDb() )
				bottom++;

			pdfDrawer.drawRect( left, top, right, bottom, fillPaint );
		}
		return fillColor;
	}

	/**
	 * Рисует линии границ.
	 * @param paint  Используется для установки цвета и ширины линии.
	 * @param rect   границы.
	 */
	@Override
	protected void drawBorders( Canvas canvas, final Paint paint, Rect rect, TableView view )
	{
		if( pdfDrawer == null )
			return;
		// Merged cells go to drawMergedBorders, which draws only edges lying on the region's
		// bounds and no diagonals.
		if( mergedRegion != null ) {
			drawMergedBorders( canvas, paint, rect, view ); // handling merged cells borders
		} else
		{
			// ts supplies every line color and the diagonal flags below, taken from the first
			// non-null of the default cell, default row and column styles. Line codes are looked
			// up separately, so a line can take its code from one style and its color from
			// another.
			k ts = defaultCellStyle;
			if( ts == null )
				ts = defaultRowStyle;
			if( ts == null )
				ts = columnStyle;
			if( ts != null ) {
				// top
				short color = defaultCellStyle != null ? ao.u( defaultCellStyle ) : 0;
				// Top and bottom codes fall back only from the default cell style to the default
				// row style; the column style is not consulted for them, unlike the left, right
				// and diagonal codes.
				if( (color == 0) && (defaultRowStyle != null) )
					color = ao.u( defaultRowStyle );
				// A zero code means no line. The double variant is two lines drawn with code 1 at
				// top-1 and top+1; any other code is drawn once at top-1.
				if( color != 0 ) {
					int lineColor = i.a( workbook.dI( ao.y( ts ) ) );
					if( color == 6 ) { // double line
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top + 1, rect.right, rect.top + 1, lineColor, (short)1 );
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.right, rect.top - 1, lineColor, (short)1 );
					} else {
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.right, rect.top - 1, lineColor, color );
					}
				}
				// bottom
				color = defaultCellStyle != null ? ao.v( defaultCellStyle ) : 0;
				if( (color == 0) && (defaultRowStyle != null) )
					color = ao.v( defaultRowStyle );
				// Bottom doubles sit at bottom-2 and bottom, and single lines at bottom.
				if( color != 0 ) {
					int lineColor = i.a( workbook.dI( ao.z( ts ) ) );
					if( color == 6 ) { // double line
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.bottom - 2, rect.right, rect.bottom - 2, lineColor, (short)1 );
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.bottom, rect.right, rect.bottom, lineColor, (short)1 );
					} else {
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.bottom, rect.right, rect.bottom, lineColor, color );
					}
				}
				// left
				color = defaultCellStyle != null ? ao.s( defaultCellStyle ) : 0;
				if( (color == 0) && (defaultRowStyle != null) )
					color = ao.s( defaultRowStyle );
				// Left and right codes also fall back to the column style, so a styled column's
				// vertical lines appear even in rows without their own style.
				if( (color == 0) && (columnStyle != null) )
					color = ao.s( columnStyle );
				// Left doubles sit at left-1 and left+1, and single lines at left-1.
				if( color != 0 ) {
					int lineColor = i.a( workbook.dI( ao.w( ts ) ) );
					if( color == 6 ) { // double line
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left + 1, rect.top - 1, rect.left + 1, rect.bottom, lineColor, (short)1 );
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.left - 1, rect.bottom, lineColor, (short)1 );
					} else {
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.left - 1, rect.bottom, lineColor, color );
					}
				}
				// right
				color = defaultCellStyle != null ? ao.t( defaultCellStyle ) : 0;
				if( (color == 0) && (defaultRowStyle != null) )
					color = ao.t( defaultRowStyle );
				if( (color == 0) && (columnStyle != null) )
					color = ao.t( columnStyle );
				// Right lines run to bottom+1, one pixel past the other sides, and doubles sit at
				// right-2 and right.
				if( color != 0 ) {
					int lineColor = i.a( workbook.dI( ao.x( ts ) ) );
					if( color == 6 ) { // double line 
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right - 2, rect.top - 1, rect.right - 2, rect.bottom + 1, lineColor, (short)1 );
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right, rect.top - 1, rect.right, rect.bottom + 1, lineColor, (short)1 );
					} else {
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right, rect.top - 1, rect.right, rect.bottom + 1, lineColor, color );
					}
				}
				// diagonal
				color = defaultCellStyle != null ? ao.A( defaultCellStyle ) : (short)0;
				if( (color == 0) && (defaultRowStyle != null) )
					color = ao.A( defaultRowStyle );
				if( (color == 0) && (columnStyle != null) )
					color = ao.A( columnStyle );
				// The bits of ao.C(ts) choose the diagonals: bit 1 draws top-left to bottom-right,
				// bit 2 draws top-right to bottom-left, and both together give a cross. Each runs
				// one pixel past the rect corners.
				if( color != 0 ) {
					int lineColor = i.a( workbook.dI( ao.B( ts ) ) );
					short style = ao.C( ts );
					if( (style & 1) != 0 )
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.right + 1, rect.bottom + 1, lineColor, color );
					if( (style & 2) != 0 )
						BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right + 1, rect.top - 1, rect.left - 1, rect.bottom + 1, lineColor, color );
				}
			}
		}
	}

	// drawing data bars
	@Override
	protected void drawDataBar( Canvas canvas, Rect rect, Paint paint )
	{
		// Any Throwable, for instance from a null cellStyle, leaves the bar undrawn and is
		// swallowed.
		try {
			if( cell != null ) {
				int cellType = cell.bOE();
				// Formula cells are judged by the type bOW returns, so only values of type 0 and
				// formula results of type 0 get a bar.
				if( (cellType == 2 ? cell.bOW() : cellType) == 0 ) {
					double minMax = cell.bOK();
					double percent = cellStyle.ae( minMax );
					int color = cellStyle.bNT();
					Rect r = cellStyle.bNU();
					if( r != null ) {
						// The bar is inset 2 px at left and top and 4 px at the bottom, and its
						// length scales the inner width by percent. Example: rect left 10, width
						// 104 and percent 0.5 give r.left 12 and r.right 12 + 0.5*100 = 62.
						r.left = rect.left + 2;
						r.top = rect.top + 2;
						r.bottom = rect.bottom - 4;
						r.right = (int)(percent * (rect.width() - 4) + r.left);

						// An empty or inverted bar is skipped, for example percent 0, or a cell 6
						// px high or less.
						if( r.left < r.right && r.top < r.bottom ) {
							paint.setColor( color );
							paint.setStyle( Paint.Style.FILL );
							pdfDrawer.drawRect( r, paint );
						}
					}
				}
			}
		}
		catch (Throwable e) {
			// do nothing
		}
	}

	// drawing merged cells borders
	@Override
	protected void drawMergedBorders( Canvas canvas, Paint paint, Rect rect, TableView view )
	{
		if( pdfDrawer != null ) {
			// Unlike drawBorders, ts never falls back to the column style, and no line code reads
			// it either. With no default cell or row style, nothing is drawn.
			k ts = defaultCellStyle;
			if( ts == null )
				ts = defaultRowStyle;
			if( ts != null ) {
				int r = cell.getRowIndex();
				int c = cell.getColumnIndex();
				// Each side is drawn only when this cell's row or column equals the matching
				// mergedRegion bound, so the region's outline is built from the cells along it and
				// inner cells add no lines. The offsets match those in drawBorders.
				if( mergedRegion.bDa() == r ) {
					// top
					short color = defaultCellStyle != null ? ao.u( defaultCellStyle ) : 0;
					if( (color == 0) && (defaultRowStyle != null) )
						color = ao.u( defaultRowStyle );
					if( color != 0 ) {
						int lineColor = i.a( workbook.dI( ao.y( ts ) ) );
						if( color == 6 ) { // double
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top + 1, rect.right, rect.top + 1, lineColor, (short)1 );
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.right, rect.top - 1, lineColor, (short)1 );
						} else {
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.right, rect.top - 1, lineColor, color );
						}
					}
				}
				if( mergedRegion.bDb() == r ) {
					// bottom
					short color = defaultCellStyle != null ? ao.v( defaultCellStyle ) : 0;
					if( (color == 0) && (defaultRowStyle != null) )
						color = ao.v( defaultRowStyle );
					if( color != 0 ) {
						int lineColor = i.a( workbook.dI( ao.z( ts ) ) );
						if( color == 6 ) { // double
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.bottom - 2, rect.right, rect.bottom - 2, lineColor, (short)1 );
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.bottom, rect.right, rect.bottom, lineColor, (short)1 );

						} else {
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.bottom, rect.right, rect.bottom, lineColor, color );
						}
					}
				}
				if( mergedRegion.bCd() == c ) {
					// left
					short color = defaultCellStyle != null ? ao.s( defaultCellStyle ) : 0;
					if( (color == 0) && (defaultRowStyle != null) )
						color = ao.s( defaultRowStyle );
					if( color != 0 ) {
						int lineColor = i.a( workbook.dI( ao.w( ts ) ) );
						if( color == 6 ) { // double
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left + 1, rect.top - 1, rect.left + 1, rect.bottom, lineColor, (short)1 );
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.left - 1, rect.bottom, lineColor, (short)1 );
						} else {
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.left - 1, rect.top - 1, rect.left - 1, rect.bottom, lineColor, color );
						}
					}
				}
				if( mergedRegion.bCe() == c ) {
					// right
					short color = defaultCellStyle != null ? ao.t( defaultCellStyle ) : 0;
					if( (color == 0) && (defaultRowStyle != null) )
						color = ao.t( defaultRowStyle );
					if( color != 0 ) {
						int lineColor = i.a( workbook.dI( ao.x( ts ) ) );
						if( color == 6 ) { // double
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right - 2, rect.top - 1, rect.right - 2, rect.bottom + 1, lineColor, (short)1 );
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right, rect.top - 1, rect.right, rect.bottom + 1, lineColor, (short)1 );
						} else {
							BorderPainter.getInstance().drawStyledLine( pdfDrawer, paint, rect.right, rect.top - 1, rect.right, rect.bottom + 1, lineColor, color );
						}
					}
				}
			}
		}
	}

	// drawing text
	@Override
	public int drawText( Canvas canvas, Paint paint, Rect rect )
	{
		// do nothing.
		return 0;
	}
}
