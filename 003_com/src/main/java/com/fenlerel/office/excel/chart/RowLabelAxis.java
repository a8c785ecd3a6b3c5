package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import com.fenlerel.office.excel.pdfExport.PdfCanvas;

/**
 * An axis implementation that can be used in the cases where
 * an x axis shows labels (e.g. Group 1, Group 2, ...) instead of
 * values from a range rectangle. The legend lists one entry per
 * category of the first series.
 */
public class RowLabelAxis extends ChartAxis {
	
	/** ctor. */
	public RowLabelAxis(boolean vertical) {
		super(vertical);
	}
	
	/**
	 * No rotation is ever needed for this axis.
	 */
	@Override
	public boolean needsRotation(CanvasPainter painter) {
		return false;
	}
	
	/**
	 * isLabelRotated is a convenience function that is always false.
	 */
	@Override
	public boolean isLabelRotated() {
		return false;
	}
	
	/**
	 * Draws the legend: a colored box and a label for each category
	 * that has a point in the first series, arranged in columns.
	 * The alignment is 0 for left, 2 for centered, otherwise right.
	 */
	@Override
	public void drawLegend(Canvas canvas, Rect bounds, int alignment) {
		// Returning here happens before canvas.save(), so there is nothing to restore.
		if (series == null || series.size() <= 0) return;
		
		// the first series provides the colors of the categories
		DataSeries serie = series.get(0);
		if (serie == null) return;

		// Truncated quotient. Example: rangeMin 1, rangeMax 10 and step 1 give 9.
		int availableCategories = (int)((rangeMax - rangeMin) / step);

		// restore clip region after we are done
		int saveCount = canvas.save();
		Rect fillRect = null;

		canvas.clipRect(bounds, Region.Op.INTERSECT);

		// the painter maintains fonts, colors, etc.
		CanvasPainter painter = new CanvasPainter(canvas);

		float fontSize = getLegendFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		// The text height is used as the side of the colour box.
		float size = -painter.getAscent();
		
		// Example: size 12 and a widest label of 60 give an itemWidth of 96.
		float itemWidth = 3 * size + getMaxLabelWidth(painter, bounds);
		
		// determine number of columns
		float boxX = 0;
		float flat = 0;
		int cols = 1;
		// This is 0 when even one item is wider than the bounds, and then a single left-aligned
		// column is used.
		int columns = (int)(bounds.width() / itemWidth);
		flat = painter.getLineSpacing();
		// One fewer than the number of lines that fit. Example: height 100 and spacing 20 give 4.
		int rowHeight = (int)(bounds.height() / flat) - 1;
		if (columns == 0) {
			cols = 1;
			boxX = bounds.left + size / 2;
		} else {
			int pos = rowHeight;
			// A column is added only while more fit and the rows so far cannot hold all
			// categories. Example: rowHeight 4, 9 categories and 5 possible columns give cols 3.
			for (cols = 1; cols < columns && pos < availableCategories; ++cols) {
				pos += rowHeight;
			}

			if (alignment == 0)
				boxX = bounds.left + size / 2.0f;
			else if (alignment == 2)
				boxX = bounds.left + (bounds.width() - cols * itemWidth) / 2.0f;
			else
				boxX = bounds.left + (bounds.width() - cols * itemWidth);
			// Keeps centred or right-aligned legends from starting left of the bounds when cols *
			// itemWidth is wider than them.
			if (boxX < bounds.left) boxX = bounds.left;
		}
		
		int indx1 = 0;
		int indx2 = 1;

		Rect rcEntry = new Rect();
		for (double item = rangeMin; item <= rangeMax; item += step) {
			// Categories without a point take no slot.
			if (!serie.hasPointAt(item)) continue;
			
			String dateString = getLabelText(item);
			if (dateString == null) {
				// The fallback label is the 1-based position: rangeMin becomes "1".
				dateString = Integer.toString((int)(item - rangeMin + 1));
			}
			rcEntry.left   = (int)(boxX + indx1 * itemWidth);
			rcEntry.top =  (int)(bounds.top + flat / 2 + (indx2 - 1) * flat);
			rcEntry.bottom = (int)(rcEntry.top + size);
			rcEntry.right = (int)(rcEntry.left + size);
			
			int seriesColor = serie.resolveColor(item, this);
			painter.fillRect(rcEntry, seriesColor);

			float xs = rcEntry.right + size / 2;
			// The text may run to the right edge of the bounds, not just to the end of its own
			// column.
			float limit = bounds.right - xs;
					
			// draw the ellipsed text
			painter.drawEllipsizedText(dateString, xs, rcEntry.bottom, limit);
			
			++indx1;
			if (indx1 >= cols) {
				++indx2;
				indx1 = 0;
			}

		}
		
		// if there is a row that is not fully populated, take it into account
		// in the count
		if (indx1 > 0 && indx1 < cols) {
			indx2 += 1;
		}

		fillRect = new Rect();
		fillRect.left = (int)(boxX - size / 2);
		fillRect.top = bounds.top;
		fillRect.right = (int)(fillRect.left + cols * itemWidth);
		fillRect.bottom = (int)(bounds.top + indx2 * flat);

		// only drawn if it fits into the available space
		if (fillRect.bottom >= bounds.bottom || fillRect.right >= bounds.right) {
			// not printed...
		} else {
			// Skipped when the frame would reach the bottom or right edge of the bounds.
			fillRect(painter, fillRect);
		}

		// restore to previous state and exit
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Paints the background and the series of the axis.
	 */
	@Override
	public void drawAxis(Canvas canvas, boolean onDevice) {
		int saveCount = canvas.save();
		
		if (onDevice) {
			// On the device REPLACE drops any clip set by the caller. Otherwise the caller's clip
			// is kept and narrowed.
			canvas.clipRect(bounds, Region.Op.REPLACE);
		} else {
			canvas.clipRect(bounds, Region.Op.INTERSECT);
		}
		 
		CanvasPainter painter = new CanvasPainter(canvas);
		
		drawBackground(painter);
		
		// draw the bars (more precisely, the series)
		drawSeries(painter);

		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Draws the legend: a colored box and a label for each category
	 * that has a point in the first series, arranged in columns.
	 * The alignment is 0 for left, 2 for centered, otherwise right.
	 */
	@Override
	public void drawLegend(PdfCanvas canvas, Rect bounds, int alignment) {
		// Mirrors the Canvas version step for step; a change to one belongs in both.
		if (series == null || series.size() <= 0) return;
		
		// the first series provides the colors of the categories
		DataSeries serie = series.get(0);
		if (serie == null) return;

		int availableCategories = (int)((rangeMax - rangeMin) / step);

		// restore clip region after we are done
		int saveCount = canvas.save();
		Rect fillRect = null;

		canvas.clipRect(bounds, Region.Op.INTERSECT);

		float fontSize = getLegendFontSize();
		canvas.setNormalTypeface();
		canvas.setTextSize(fontSize);
		canvas.setTextColor(textColor);
		float size = -canvas.getAscent();
		
		float itemWidth = 3 * size + getMaxLabelWidth(canvas, bounds);
		
		// determine number of columns
		float boxX = 0;
		float flat = 0;
		int cols = 1;
		int columns = (int)(bounds.width() / itemWidth);
		flat = canvas.getLineSpacing();
		int rowHeight = (int)(bounds.height() / flat) - 1;
		if (columns == 0) {
			cols = 1;
			boxX = bounds.left + size / 2;
		} else {
			int pos = rowHeight;
			for (cols = 1; cols < columns && pos < availableCategories; ++cols) {
				pos += rowHeight;
			}

			if (alignment == 0)
				boxX = bounds.left + size / 2.0f;
			else if (alignment == 2)
				boxX = bounds.left + (bounds.width() - cols * itemWidth) / 2.0f;
			else
				boxX = bounds.left + (bounds.width() - cols * itemWidth);
			if (boxX < bounds.left) boxX = bounds.left;
		}
		
		int indx1 = 0;
		int indx2 = 1;

		Rect rcEntry = new Rect();
		for (double item = rangeMin; item <= rangeMax; item += step) {
			if (!serie.hasPointAt(item)) continue;
			
			String dateString = getLabelText(item);
			if (dateString == null) {
				dateString = Integer.toString((int)(item - rangeMin + 1));
			}
			rcEntry.left   = (int)(boxX + indx1 * itemWidth);
			rcEntry.top =  (int)(bounds.top + flat / 2 + (indx2 - 1) * flat);
			rcEntry.bottom = (int)(rcEntry.top + size);
			rcEntry.right = (int)(rcEntry.left + size);
			
			int seriesColor = serie.resolveColor(item, this);
			canvas.fillRect(rcEntry, seriesColor);

			float xs = rcEntry.right + size / 2;
			float limit = bounds.right - xs;
					
			// draw the ellipsed text
			canvas.drawEllipsizedText(dateString, xs, rcEntry.bottom, limit);
			
			++indx1;
			if (indx1 >= cols) {
				++indx2;
				indx1 = 0;
			}

		}
		
		// if there is a row that is not fully populated, take it into account
		// in the count
		if (indx1 > 0 && indx1 < cols) {
			indx2 += 1;
		}

		fillRect = new Rect();
		fillRect.left = (int)(boxX - size / 2);
		fillRect.top = bounds.top;
		fillRect.right = (int)(fillRect.left + cols * itemWidth);
		fillRect.bottom = (int)(bounds.top + indx2 * flat);

		// only drawn if it fits into the available space
		if (fillRect.bottom >= bounds.bottom || fillRect.right >= bounds.right) {
			// not printed...
		} else {
			fillRect(canvas, fillRect);
		}

		// restore to previous state and exit
		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Paints the background and the series of the axis.
	 */
	@Override
	public void drawAxis(PdfCanvas canvas, boolean onDevice) {
		int saveCount = canvas.save();
		
		if (onDevice) {
			canvas.clipRect(bounds, Region.Op.REPLACE);
		} else {
			canvas.clipRect(bounds, Region.Op.INTERSECT);
		}
		 
		drawBackground(canvas);
		
		// draw the bars (more precisely, the series)
		drawSeries(canvas);

		canvas.restoreToCount(saveCount);
	}
	
	/**
	 * Draws the background of the axis.
	 */
	@Override
	public void drawBackground(CanvasPainter canvas) {
		// nothing to draw
	}
	
	/** 
	 * Returns the maximum width of any legend label according to the given
	 * painter. Stops as soon as the width of the bounds is reached.
	 */
	@Override
	public float getMaxLabelWidth(CanvasPainter painter, Rect bounds) {
		
		// Returns 1 when there is no first series, but 0 when it has no points.
		float maxwidth = 1;
		
		// same iteration as used to paint the legend
		if (series != null) {
			DataSeries serie = series.get(0);
			if (serie != null) {
				float w = 0;
				for (double item = rangeMin; item <= rangeMax; item += step) {
					if (!serie.hasPointAt(item)) continue;
					
					String dateString = getLabelText(item);
					if (dateString == null) {
						dateString = Integer.toString((int)(item - rangeMin + 1));
					}
					// maxwidth holds each label's width here, and the running maximum is w.
					maxwidth = painter.measureTextWidth(dateString);
					
					w = ((w < maxwidth) ? maxwidth : w);
					// Measuring stops once a label is as wide as the bounds, since nothing wider
					// can be shown.
					if (w >= bounds.width()) break;
				}
				maxwidth = w;
			}
		}
		
		return maxwidth;
	}
	
	/**
	 * Draws only the first series, whose renderer adapts its
	 * colors to the label positions.
	 * 
	 * @param painter The painter issued for the output.
	 */
	@Override
	protected void drawSeries(CanvasPainter painter) {
		assert painter != null;
		
		if (series == null || series.size() <= 0) return;
		
		DataSeries serie = series.get(0);
		if (serie != null) {
			SeriesRenderer sr = serie.getOwner();
			if (sr != null) {
				// Only the first series is drawn; the others serve nowhere on this axis.
				sr.draw(painter);
			}
		}
	}
	
}
