/*
 * Lays out and draws one chart panel: a bordered background, a bold wrapped title across the top,
 * a ChartAxis the panel owns, an optional label centred under the axis, an optional vertical label
 * at its left, and a legend area. setBounds must run before drawing, because it splits bounds into
 * the header, the label margins and the rectangles handed to the ChartAxis. refreshIfScrollChanged
 * reruns setBounds when the axis label rotation changes. drawOnCanvas and drawToPdf draw in the
 * same order, one through a CanvasPainter built on the canvas and one through a PdfCanvas passed
 * wherever a CanvasPainter is expected. All sizes come from bounds, and landscape or portrait is
 * chosen by comparing width with height.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;

public class CellPanel
{
	protected boolean compact = false;
	protected int backgroundColor = 0xFFFFFFFF;
	protected int labelColor = 0xFF000000;
	protected int titleColor = 0xFF000000;
	protected int lineColor = 0xFFFFFFFF;
	protected Rect bounds = new Rect(0, 0, 0, 0);
	protected Rect clipBounds = new Rect();
	protected ChartAxis scrollView;
	protected String title = null;
	protected String leftLabel;
	protected String rightLabel;
	/**
	 * Records whether the last layout made room for rotated axis labels, so refreshIfScrollChanged
	 * can tell when the layout is out of date.
	 */
	protected boolean scrollbarShown = false;
	
	public CellPanel(boolean isCompact)
	{
		compact = isCompact;
		scrollView = new ChartAxis(compact);
		scrollView.setRects(bounds, bounds);
		leftLabel = null;
		rightLabel = null;
	}
	
	/**
	 * Turns the absolute top-left into a delta from the current position, then moves both the
	 * panel and the axis by it so their relative layout is kept.
	 */
	public void setPosition(int x, int y)
	{
		x -= bounds.left;
		y -= bounds.top;
		bounds.offset(x, y);
		scrollView.offsetBounds(x, y);
	}
	
	public void drawOnCanvas(Canvas canvas, boolean reset)
	{
		int saveCount = canvas.save();
		
		// A Rect clip excludes its right and bottom edges, so it grows by one pixel there to keep
		// the border lines on bounds.right and bounds.bottom visible.
		clipBounds.set(bounds);
		clipBounds.bottom++;
		clipBounds.right++;
		// With reset, the panel area replaces any clip already on the canvas; otherwise it is
		// intersected with that clip.
		if (reset)
			canvas.clipRect(clipBounds, Region.Op.REPLACE);
		else
			canvas.clipRect(clipBounds, Region.Op.INTERSECT);
		
		CanvasPainter painter = new CanvasPainter(canvas);
		
		drawBackground(painter);
		
		painter.drawBorder(bounds, 0x92000000);
		
		drawTitle(painter);
		
		scrollView.drawAxis(canvas, reset);
		
		drawLeftLabel(painter);
		drawRightLabel(painter);
		drawScrollbar(painter);
		
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Draws scrolling indicator in case of PDF export.
	 *  
	 * @param painter Canvas painter used to draw on.
	 */
	public void drawScrollIndicator(PdfCanvas painter)
	{
		if (scrollView == null)
			return;
		Rect rc = new Rect();

		// This is the same legend rectangle drawScrollbar uses. In landscape it is a column to the
		// right of the axis and its side label, below the header. In portrait it is a strip along
		// the bottom as tall as getBottomMargin.
		if (bounds.width() > bounds.height())
		{
			rc.left = scrollView.getBounds().right + 2 + (int)getRightLabelSize();
			rc.right = bounds.right - 2;
			rc.top = (int)(bounds.top + getHeaderHeight());
			rc.bottom = bounds.bottom - 2;
		}
		else
		{
			rc.left = bounds.left + 2;
			rc.right = bounds.right - 4;
			rc.top = (int)(bounds.bottom - getBottomMargin());
			rc.bottom = bounds.bottom - 2;
		}
		
		scrollView.drawLegend(painter, rc, 1);
	}

	public void drawToPdf(PdfCanvas painter, boolean reset)
	{
		int saveCount = painter.save();
		
		clipBounds.set(bounds);
		clipBounds.bottom++;
		clipBounds.right++;
		if (reset)
			painter.clipRect(clipBounds, Region.Op.REPLACE);
		else
			painter.clipRect(clipBounds, Region.Op.INTERSECT);
		
		// The PdfCanvas goes to the CanvasPainter overloads, so each helper below serves both
		// screen and PDF output.
		drawBackground(painter);
		
		painter.drawBorder(bounds, 0x92000000);
		
		drawTitle(painter);
		
		scrollView.drawAxis(painter, reset);
		
		drawLeftLabel(painter);
		drawRightLabel(painter);
		drawScrollIndicator(painter);
		
		painter.restoreToCount(saveCount);
	}

	public void drawBackground(CanvasPainter painter)
	{
		painter.fillRect(bounds, backgroundColor);
	}
	
	public void drawTitle(CanvasPainter painter)
	{
		if (title != null)
		{
			Rect rect = new Rect();

			rect.left = bounds.left + 2;
			rect.right = bounds.right - 4;
			rect.top = bounds.top + 2;
			// Bottom starts 2 above top, so after the header height is added the rect is
			// getHeaderHeight() - 2 tall. For example, bounds of 600x300 give a 52 header and a 50
			// pixel rect.
			rect.bottom = rect.top - 2;
			rect.bottom += getHeaderHeight();
			
			painter.setBoldTypeface();
			// Text size is a fraction of the rect height. In the 600x300 example, a non-compact
			// landscape panel gets 50 * 3 / 8 = 18.75.
			if (compact)
			{
				if (bounds.width() > bounds.height())
					painter.setTextSize(rect.height() / 3.5f);
				else
					painter.setTextSize(rect.height() / 5.0f);
			}
			else
			{
				if (bounds.width() > bounds.height())
					painter.setTextSize(rect.height() * 3 / 8.0f);
				else
					painter.setTextSize(rect.height() / 4.0f);
			}

			rect.top += rect.height() / 7;
			// drawWrappedText fills a box behind each line with the pen color, so lineColor sets
			// that box and titleColor sets the text.
			painter.setPenColor(lineColor);
			painter.setTextColor(titleColor);
			// centred
			painter.drawWrappedText(title, rect, 1);
		}
	}

	public void drawLeftLabel(CanvasPainter painter)
	{
		if (leftLabel != null && scrollView != null)
		{
			float labelSize = getLeftLabelSize();
			
			painter.setBoldTypeface();
			painter.setTextSize(labelSize);
			painter.setTextColor(labelColor);
			float offset = painter.getDescent();
			float length = painter.measureTextWidth(leftLabel);
			float x = scrollView.getBounds().left + 
				(scrollView.getBounds().width()-length) / 2;
			// The baseline sits labelSize below the axis bottom, raised by the descent so
			// descenders end there. The measured width is centred across the axis.
			float y = scrollView.getBounds().bottom + labelSize - offset;
			painter.drawString(leftLabel, x, y);
		}
	}
	
	public void drawRightLabel(CanvasPainter painter)
	{
		if (rightLabel != null && scrollView != null)
		{
			float labelSize = getRightLabelSize();

			painter.setBoldTypeface();
			painter.setTextSize(labelSize);
			painter.setTextColor(labelColor);
			float offset = painter.getDescent();
			float length = painter.measureTextWidth(rightLabel);
			// Vertical text runs upward from y, so starting (height - length) / 2 above the axis
			// bottom centres it along the axis. x sits just left of the axis edge.
			float y = scrollView.getBounds().bottom - 
				(scrollView.getBounds().height()-length) / 2;
			float x = scrollView.getBounds().left - offset + 1;
			painter.drawVerticalText(rightLabel, x, y);
		}
	}
	
	public void setScrollOffsetX(int offset)
	{
		if (scrollView != null)
			scrollView.setOffset(offset);
	}

	public void setScrollOffsetY(int offset)
	{
		if (scrollView != null)
			scrollView.setPadding(offset);
	}
	
	public void drawScrollbar(CanvasPainter painter)
	{
		if (scrollView == null)
			return;
			
		Rect rc = new Rect();

		if (bounds.width() > bounds.height())
		{
			rc.left = scrollView.getBounds().right + 2 + (int)getRightLabelSize();
			rc.right = bounds.right - 2;
			rc.top = (int)(bounds.top + getHeaderHeight());
			rc.bottom = bounds.bottom - 2;
		}
		else
		{
			rc.left = bounds.left + 2;
			rc.right = bounds.right - 4;
			rc.top = (int)(bounds.bottom - getBottomMargin());
			rc.bottom = bounds.bottom - 2;
		}
		
		scrollView.drawLegend(painter.canvas, rc, 1);
	}
	
	public void setTitle(String chartTitle)
	{
		// A null title skips drawTitle, but an empty title is kept; the label setters below also
		// turn empty strings into null.
		title = null;
		if (chartTitle != null)
			title = chartTitle;
	}
	
	public void setLeftLabel(String label)
	{
		leftLabel = null;
		if (label != null && label.length() > 0)
			leftLabel = label;
	}
	
	public void setRightLabel(String label)
	{
		rightLabel = null;
		if (label != null && label.length() > 0)
			rightLabel = label;
	}
	
	public void setBounds(Rect rect)
	{
		scrollbarShown = false;
		
		bounds.set(rect);
		
		// For 600x300 at the origin, non-compact with both labels: the 52 header and 1 pixel
		// margin give top 52 and bottom 299. Landscape takes a third of the width for the legend,
		// so right becomes 400. Each label size is 300 / 25 = 12, so left becomes 12 and bottom
		// 287.
		Rect rcAll = new Rect(bounds);
		rcAll.top += getHeaderHeight();
		rcAll.bottom -= getBottomMargin();

		if (bounds.width() > bounds.height())
		{
			rcAll.right -= bounds.width() / 3;
			scrollView.largeText = true;
		}
		else
		{
			scrollView.largeText = false;
		}
		
		float leftLabelSize = getLeftLabelSize();
		rcAll.left += getRightLabelSize();
		rcAll.bottom -= leftLabelSize;
		Rect rcView = new Rect(rcAll);
		
		// Rotated axis labels need an extra row, so the inner view rect gives up one item height
		// and the flag is set.
		if (scrollView.isLabelRotated())
		{
			rcView.bottom -= scrollView.getItemHeight(rcAll);
			scrollbarShown = true;
		}
		
		scrollView.setRects(rcAll, rcView);
		scrollView.reset();
	}

	public int getMaxScrollX()
	{
		return scrollView == null ? 0 : scrollView.getMaxScrollX();
	}

	public int getMaxScrollY()
	{
		return scrollView == null ? 0 : scrollView.getMaxScrollY();
	}

	protected float getHeaderHeight()
	{
		// The integer division happens before adding 2, so a height of 100 gives 16 + 2 = 18.
		return bounds.height() / 6 + 2;
	}
	
	protected float getLeftLabelSize()
	{
		float labelSize = 0;

		if (leftLabel != null)
		{
			// The default is a 25th of the height and compact panels use a 35th. Portrait panels
			// measure from the width, their shorter side, instead.
			labelSize = bounds.height() / 25.0f;
			if (compact)
			{
				labelSize = bounds.height() / 35.0f;
				if (bounds.width() < bounds.height())
					labelSize = bounds.width() / 35.0f;
			}
			else
			{
				if (bounds.width() < bounds.height())
					labelSize = bounds.width() / 25.0f;
			}
		}
		
		return labelSize;
	}
	
	protected float getRightLabelSize()
	{
		float labelSize = 0;

		if (rightLabel != null)
		{
			labelSize = bounds.height() / 25.0f;
			if (compact)
			{
				labelSize = bounds.height() / 35.0f;
				if (bounds.width() < bounds.height())
					labelSize = bounds.width() / 35.0f;
			}
			else
			{
				if (bounds.width() < bounds.height())
					labelSize = bounds.width() / 25.0f;
			}
		}
		
		return labelSize;
	}
	
	protected float getBottomMargin()
	{
		// Landscape panels keep only a 1 pixel bottom margin because the legend sits to the right.
		// Portrait panels keep a sixth of the height for the legend at the bottom.
		return bounds.width() > bounds.height() ? 1 : bounds.height() / 6.0f;
	}

	public void refreshIfScrollChanged() 
	{
		// Lays out again only when the axis rotation state differs from the one the current layout
		// was built for.
		if (scrollbarShown != scrollView.isLabelRotated())
			setBounds(bounds);
	}
}
