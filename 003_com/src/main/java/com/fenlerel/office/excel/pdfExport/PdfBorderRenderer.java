/*
 * Renders cell fills and borders for PDF export, drawing through a PdfCanvas instead of the
 * Android Canvas that each method receives. Nothing is drawn until setDrawer supplies a drawer.
 * getFillColor takes a style from topStyle, leftStyle or bottomStyle, in that order, fills the
 * clip rectangle and returns the paint color or 0. draw calls drawBorders only when a neighbouring
 * style exists. drawBorders sends cells in a merged region to drawMergedBorders, which draws only
 * the edges on that region's outer boundary.
 */
package com.fenlerel.office.excel.pdfExport;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.fenlerel.office.excel.border.CellBorderRenderer;
import com.fenlerel.office.excel.tableView.TableView;

import org.apache.poi.hssf.b.i;
import org.apache.poi.hssf.usermodel.al;
import org.apache.poi.hssf.usermodel.g;

public class PdfBorderRenderer extends CellBorderRenderer
{
	/**
	 * Output target for every drawing call below; while it is null, all methods return without
	 * drawing.
	 */
	protected PdfCanvas		drawer = null;

	@Override
	public int getFillColor(Canvas canvas, Paint paint, Rect clipRect)
	{
		// The result is 0 when no fill is drawn, otherwise the color of fillPaint.
		int nRet = 0;
		if (drawer == null)
			nRet = 0;
		else if (topStyle == null && leftStyle == null && bottomStyle == null && mergedRegion == null)
			nRet = 0;
		else
		{
			// fillStyle follows whichever style gave a nonzero al.C value, so initFillPaint builds
			// the paint from that style.
			g fillStyle = topStyle;

			short fillPattern = topStyle != null ? al.C(topStyle) : 0;
			if (fillPattern == 0 && leftStyle != null)
			{
				fillPattern = al.C(leftStyle);
				fillStyle = leftStyle;

				// Zero from the left style ends the fill unless there is a merged region, so
				// merged cells continue even when every value is zero.
				if (fillPattern == 0 && mergedRegion == null)
					return 0;
			}
			if (fillPattern == 0)
			{
				if (bottomStyle == null)
				{
					if (mergedRegion == null)
						return 0;
				}
				else
				{
					fillPattern = al.C(bottomStyle);
					fillStyle = bottomStyle;

					if (fillPattern == 0 && mergedRegion == null)
						return 0;
				}
			}
			// The paint is built only while null, so a paint created by an earlier call is kept
			// whatever style is chosen here.
			if (fillPaint == null)
				initFillPaint(fillStyle);

			nRet = fillPaint.getColor();
			// An unmerged cell is filled one pixel past each side, e.g. clip 10,20,50,40 becomes
			// 9,19,51,41, which covers the grid lines around it.
			if (mergedRegion == null)
				drawer.drawRect(clipRect.left - 1, clipRect.top - 1, clipRect.right + 1, clipRect.bottom + 1, fillPaint);
			else if (cell == null)
				nRet = 0;
			else
			{
				// Inside a merged region each edge grows by one pixel only where the cell is not
				// on that side of the region, so seams between the merged cells are painted over.
				int nTop = clipRect.top;
				int nLeft = clipRect.left;
				int nRight = clipRect.right;
				int nBottom = clipRect.bottom;

				// Row and column of the current cell, compared below with the region's bounds from
				// aXz, aWD, aWE and aXA.
				int nRow = cell.bie();
				int nColumn = cell.bif();

				if (nRow != mergedRegion.aXz())
					nTop--;

				if (nColumn != mergedRegion.aWD())
					nLeft--;

				if (nColumn != mergedRegion.aWE())
					nRight++;

				if (nRow != mergedRegion.aXA())
					nBottom++;

				drawer.drawRect(nLeft, nTop, nRight, nBottom, fillPaint);
			}
		}
		
		return nRet;
	}

	/**
	 * The Canvas argument is ignored; the line goes to the PDF drawer, and pnt's color is
	 * overwritten, which changes the caller's paint.
	 */
	@Override
	protected final void drawBorderLine(Canvas canvas, Paint pnt, int nStartX, int nStartY, int nStopX, int nStopY, int nColor, short nBorderStyle)
	{
		// A border value of 0 means no line for that edge.
		if (drawer != null && nBorderStyle != 0)
		{
			pnt.setColor(nColor);
			drawer.drawLine(nStartX, nStartY, nStopX, nStopY, pnt);
		}
	}
	
	@Override
	public void draw(Canvas canvas, Paint paint, Rect clipRect, TableView table)
	{
		if( drawer != null )
		{
			// With no neighbouring style there are no borders to draw, so drawBorders is skipped.
			if (topStyle != null || leftStyle != null || bottomStyle != null)
				drawBorders(canvas, paint, clipRect, table );
		}
	}
	
	/**
	 * Must be called before drawing; passing null turns every method back into a no-op.
	 */
	public void setDrawer(PdfCanvas drawer)
	{
		this.drawer = drawer;
	}

	@Override
	protected void drawBorders(Canvas canvas, Paint paint, Rect rect, TableView table)
	{
		if (drawer != null)
		{
			if (mergedRegion != null)
			{
				drawMergedBorders(canvas, paint, rect, table);
				// Returning here keeps the unmerged edge logic below from also drawing on a merged
				// cell.
				return;
			}

			// Colors are read from this style: cellStyle, else prevStyle, else bottomStyle. Each
			// edge's border value has its own fallback order below.
			g top = cellStyle;
			short orientation;

			if( top == null )
	    		top = prevStyle;

			if( top == null )
				top = bottomStyle;

			if (top != null)
			{
				// The top edge's border value comes from al.t of cellStyle, or of prevStyle when
				// that is zero; the line sits at rect.top-1.
				orientation = cellStyle != null ? al.t(cellStyle) : 0;

				if (orientation == 0 && prevStyle != null)
					orientation = al.t(prevStyle);

				if (orientation != 0)
				{
					int color = i.a(workbook.dE(al.x(top)));

					// A value of 6 draws two parallel lines two pixels apart (top+1 and top-1);
					// any other nonzero value draws one line.
					if( orientation == 6 )
					{
						drawBorderLine(canvas, paint, rect.left-1, rect.top+1, rect.right, rect.top+1, color, orientation );
						drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.right, rect.top-1, color, orientation );
					}
					else
						drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.right, rect.top-1, color, orientation );
				}

				// The bottom edge works the same way with al.u and al.y; a 6 gives lines at
				// bottom-2 and bottom.
				orientation = cellStyle != null ? al.u(cellStyle) : 0;

				if (orientation == 0 && prevStyle != null)
					orientation = al.u(prevStyle);

				if (orientation != 0)
				{
					int color = i.a(workbook.dE(al.y(top)));

					if( orientation == 6 )
					{
						drawBorderLine(canvas, paint, rect.left-1, rect.bottom-2, rect.right, rect.bottom-2, color, orientation );
						drawBorderLine(canvas, paint, rect.left-1, rect.bottom, rect.right, rect.bottom, color, orientation );
					}
					else
						drawBorderLine(canvas, paint, rect.left-1, rect.bottom, rect.right, rect.bottom, color, orientation );
				}

				orientation = cellStyle != null ? al.r(cellStyle) : 0;

				if (orientation == 0 && prevStyle != null)
					orientation = al.r(prevStyle);

				// Unlike the top and bottom edges, the left and right edges also fall back to
				// bottomStyle.
				if (orientation == 0 && bottomStyle != null)
					orientation = al.r(bottomStyle);

				if (orientation != 0)
				{
					int color = i.a(workbook.dE(al.v(top)));

					if( orientation == 6 )
					{
						drawBorderLine(canvas, paint, rect.left+1, rect.top-1, rect.left+1, rect.bottom, color, orientation );
						drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.left-1, rect.bottom, color, orientation );
					}
					else
						drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.left-1, rect.bottom, color, orientation );
				}

				orientation = cellStyle != null ? al.s(cellStyle) : 0;

				if (orientation == 0 && prevStyle != null)
					orientation = al.s(prevStyle);

				if (orientation == 0 && bottomStyle != null)
					orientation = al.s(bottomStyle);

				if( orientation != 0 )
				{
					int color = i.a(workbook.dE(al.w(top)));

					if( orientation == 6 )
					{
						// Right edge lines reach rect.bottom+1, while left edge lines stop at
						// rect.bottom.
						drawBorderLine(canvas, paint, rect.right-2, rect.top-1, rect.right-2, rect.bottom+1, color, orientation );
						drawBorderLine(canvas, paint, rect.right, rect.top-1, rect.right, rect.bottom+1, color, orientation );
					}
					else
						drawBorderLine(canvas, paint, rect.right, rect.top-1, rect.right, rect.bottom+1, color, orientation );
				}

				short diagonal = cellStyle != null ? al.z(cellStyle) : 0;

				if( diagonal == 0 && prevStyle != null )
					diagonal = al.z(prevStyle);

				if( diagonal == 0 && bottomStyle != null )
					diagonal = al.z(bottomStyle);

				if( diagonal != 0 )
				{
					int color = i.a(workbook.dE(al.A(top)));

					// Bit 1 of this value draws top-left to bottom-right, bit 2 draws top-right to
					// bottom-left; with both set an X is drawn, each line running one pixel past
					// the rect.
					short dorientation = al.B(top);

					if( (dorientation & 1) != 0 )
						drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.right+1, rect.bottom+1, color, diagonal);

					if( (dorientation & 2) != 0 )
						drawBorderLine(canvas, paint, rect.right+1, rect.top-1, rect.left-1, rect.bottom+1, color, diagonal);
				}
			}
		}
	}
	
	@Override
	protected void drawMergedBorders(Canvas canvas, Paint paint, Rect rect, TableView table)
	{
		if (drawer != null)
		{
			// Here bottomStyle is never consulted, neither for the color style nor as a fallback
			// for any edge.
			g top = cellStyle;
			short orientation;

			if( top == null )
	    		top = prevStyle;

			if (top != null)
			{
				// cell must be set, since its row and column are read without a check.
				int nRow = cell.bie();
				int nColumn = cell.bif();

				// Each edge is drawn only when the cell lies on that boundary, e.g. with aXz() 3
				// and aXA() 5 a cell in row 4 gets no top or bottom line.
				if( mergedRegion.aXz() == nRow )
				{
					orientation = cellStyle != null ? al.t(cellStyle) : 0;

					if (orientation == 0 && prevStyle != null)
						orientation = al.t(prevStyle);

					if (orientation != 0)
					{
						int color = i.a(workbook.dE(al.x(top)));

						if( orientation == 6 )
						{
							drawBorderLine(canvas, paint, rect.left-1, rect.top+1, rect.right, rect.top+1, color, orientation );
							drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.right, rect.top-1, color, orientation );
						}
						else
							drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.right, rect.top-1, color, orientation );
					}					
				}

				if( mergedRegion.aXA() == nRow )
				{
					orientation = cellStyle != null ? al.u(cellStyle) : 0;

					if (orientation == 0 && prevStyle != null)
						orientation = al.u(prevStyle);

					if (orientation != 0)
					{
						int color = i.a(workbook.dE(al.y(top)));

						if( orientation == 6 )
						{
							drawBorderLine(canvas, paint, rect.left-1, rect.bottom-2, rect.right, rect.bottom-2, color, orientation );
							drawBorderLine(canvas, paint, rect.left-1, rect.bottom, rect.right, rect.bottom, color, orientation );
						}
						else
							drawBorderLine(canvas, paint, rect.left-1, rect.bottom, rect.right, rect.bottom, color, orientation );
					}					
				}

				if( mergedRegion.aWD() == nColumn )
				{
					orientation = cellStyle != null ? al.r(cellStyle) : 0;

					if (orientation == 0 && prevStyle != null)
						orientation = al.r(prevStyle);

					if (orientation != 0)
					{
						int color = i.a(workbook.dE(al.v(top)));

						if( orientation == 6 )
						{
							drawBorderLine(canvas, paint, rect.left+1, rect.top-1, rect.left+1, rect.bottom, color, orientation );
							drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.left-1, rect.bottom, color, orientation );
						}
						else
							drawBorderLine(canvas, paint, rect.left-1, rect.top-1, rect.left-1, rect.bottom, color, orientation );
					}
				}

				if( mergedRegion.aWE() == nColumn )
				{
					orientation = cellStyle != null ? al.s(cellStyle) : 0;

					if (orientation == 0 && prevStyle != null)
						orientation = al.s(prevStyle);

					if( orientation != 0 )
					{
						int color = i.a(workbook.dE(al.w(top)));

						if( orientation == 6 )
						{
							drawBorderLine(canvas, paint, rect.right-2, rect.top-1, rect.right-2, rect.bottom+1, color, orientation );
							drawBorderLine(canvas, paint, rect.right, rect.top-1, rect.right, rect.bottom+1, color, orientation );
						}
						else
							drawBorderLine(canvas, paint, rect.right, rect.top-1, rect.right, rect.bottom+1, color, orientation );
					}
				}
			}
		}
	}
}
