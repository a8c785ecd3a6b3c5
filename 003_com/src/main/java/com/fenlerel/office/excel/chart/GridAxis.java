package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;

/**
 * A GridAxis represents a 2D axis with grid lines.
 */
public class GridAxis extends ChartAxis {

	public GridAxis(boolean isVertical) {
		super(isVertical);
	}

	/**
	 * The offset is ignored by this axis.
	 */
	@Override
	public void setOffset(int offset) {
	}
	
	/**
	 * Sets the scroll offset, measured back from the maximum
	 * scroll value getMaxScrollY().
	 */
	@Override
	public void setPadding(int padding) {
		// Example: a maximum scroll of 200 and padding 50 give an offset of 150.
		offset = getMaxScrollY() - padding;
	}
	
	/** 
	 * The horizontal scroll range is always 0.
	 */
	@Override
	public int getMaxScrollX() {
		return 0;
	}
	
	/** 
	 * Returns the pixels needed to scroll over the items that
	 * are not visible.
	 */
	@Override
	public int getMaxScrollY() {
		// this can give problems in some cases because it
		// assumes an offset that is a multiple of 'step'
		int max = (int)((rangeMax - visibleUnits * step - rangeMin) / step * pixelsPerUnit);
		
		if (max < 0)
			max = 0;
		
		return max;
	}
	
	/** 
	 * Maps an item value to a y offset in pixels, where the axis grows
	 * from the bottom from low to high numbers. 
	 * @return the y offset in the device coordinate system
	 */
	@Override
	public float valueToPixelX(double v) {
		// Despite the name this is a y position. Item bands stack upward from bottom + offset, and
		// the returned value is the top of the item's band. Example: rangeMin with offset 0 gives
		// bottom - pixelsPerUnit.
		return (float)((float)plotRect.bottom + (float)offset - ((((v - rangeMin) / step) * pixelsPerUnit) + pixelsPerUnit));
	}
	
	/** 
	 * Maps a value linearly from the scale range to an x offset
	 * in pixels within the plot rect.
	 * @return the x offset in the device coordinate system
	 */
	@Override
	public float valueToPixelY(double v) {
		// scaleMin and scaleMax are assigned in drawGridLines and drawValueLabels. If they are
		// equal, the double division gives infinity or NaN instead of throwing.
		return (float)(((v - scaleMin) * plotRect.width() / (scaleMax - scaleMin)) + plotRect.left);
	}

	/**
	 * getStartValue returns the value to start painting at,
	 * not less than rangeMin.
	 */
	@Override
	public double getStartValue() {
		// Starts one step early so that a partly scrolled-in item is still painted. Example:
		// offset 90, 30 px per unit, step 1 and rangeMin 0 give 2.
		double start = rangeMin + (offset / pixelsPerUnit) * step - step;
		if (start < rangeMin) start = rangeMin;

		return start;
	}
	
	/**
	 * getEndValue returns the value to stop painting at,
	 * not more than rangeMax. 
	 */
	@Override
	public double getEndValue() {
		// Likewise one step past the visible ones, capped at rangeMax.
		double end = (rangeMin + (offset / pixelsPerUnit) * step) +  visibleUnits * step + step;
		if (end > rangeMax) end = rangeMax;

		return end;
	}

	/**
	 * The method getZeroY determines where the y axis is drawn. If the 
	 * min scale value is not negative, the left edge of the plot is 
	 * used; otherwise the position of zero within the scale range.
	 * 
	 * @return the horizontal y axis position (pixel space)
	 */
	@Override
	public float getZeroY() {
		float offset = 0;
		// A positive scaleMin still puts the axis at the left edge.
		if (scaleMin >= 0) {
			// usual case that we start at 0
			offset = plotRect.left;
		} else {
			// if we go from -2 to -1 the ratio is 2, so -1 is at 50%
			// way from left to right
			offset = (float)((-scaleMin) * plotRect.width() / (scaleMax - scaleMin)) + plotRect.left;
		}
		return offset;
	}
	
	/** 
	 * Draws grid lines on the basis of the data range, the scale
	 * step and the plot rect. 
	 */
	@Override
	public void drawGridLines(CanvasPainter painter) {
		if (step == 0) return;
		
		// start to draw the series
		painter.setPenColor(axisColor & 0xaaffffff);
		
		// compute start, end to draw according to axis type
		double ymin_ = (int)(dataMin / scaleStep);
		double ymax_ = (int)(dataMax / scaleStep);
		
		if (!includeZero || ymax_ < 0) {				
		} else {
			ymax_ += 1;
		}
	
		// Example: dataMin -0.5 with step 1 truncates to 0 and is lowered to -1. An exact multiple
		// such as -3 also becomes -4.
		if (ymin_ < 0) {
			ymin_ -= 1;
		} else if (ymin_ == 0 && dataMin < 0) {
			ymin_ -= 1;
		}
		
		// determine the range to be displayed
		double maxY_ = ymax_ * scaleStep;
	
		double minY_ = ymin_ * scaleStep;

		// initialize global values to range to the axis can be drawn
		scaleMin = minY_;
		scaleMax = maxY_;
	
		double y = minY_ + scaleStep;
		
		// avoid a potential division by zero
		float nbUnits = (float)((maxY_ - minY_) / scaleStep);
		if (nbUnits == 0) return;
	
		// Uses the full width. FramedAxis subtracts its wall depth here.
		final float colSize = plotRect.width() / nbUnits;
	
		// start drawing from left plot point
		float col = plotRect.left;
		
		float fontSize = getTickFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		
		float penHeight = painter.measureTextWidth("0") / 2f;
		col += colSize;

		// assuming ascending y values
		while (y < maxY_) {
			painter.drawLine2(col, plotRect.bottom + penHeight, col, plotRect.top);
				
			col += colSize;
			
			// step to next item
			y += scaleStep;
		}
		
		// draw the last line
		painter.drawLine2(col, plotRect.bottom + penHeight, col, plotRect.top);
	}
	
	@Override
	public void drawValueLabels(CanvasPainter painter) {
		if (step == 0) return;
		
		// start to draw the series
		painter.setPenColor(axisColor & 0xaaffffff);
		
		// compute start, end to draw according to axis type
		double ymin_ = (int)(dataMin / scaleStep);
		double ymax_ = (int)(dataMax / scaleStep);
		
			if (!includeZero || ymax_ < 0) {				
			} else {
				ymax_ += 1;
			}
	
		if (ymin_ < 0) {
			ymin_ -= 1;
		} else if (ymin_ == 0 && dataMin < 0) {
			ymin_ -= 1;
		}
		
		// determine the range to be displayed
		double maxY_ = ymax_ * scaleStep;
	
		double minY_ = ymin_ * scaleStep;

		// initialize global values to range to the axis can be drawn
		scaleMin = minY_;
		scaleMax = maxY_;
		
		double y = minY_ + scaleStep;
	
		// avoid a potential division by zero
		float nbUnits = (float)((maxY_ - minY_) / scaleStep);
		if (nbUnits == 0) return;
	
		final float colSize = plotRect.width() / nbUnits;
	
		// start drawing from left plot point
		float col = plotRect.left;
		
		float bottom = plotRect.bottom;

		float fontSize = getTickFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		
	
		col += colSize;

		// assuming ascending y values
		float lspacing = painter.getLineSpacing();
		while (y < maxY_) {
			// Labels start at their grid line without centring, one line spacing below the plot.
			painter.drawString(formatValue(y), col, bottom + lspacing);
			
			col += colSize;
			
			// step to next item
			y += scaleStep;
		}
		// maxY_ is used directly, not the summed y.
		painter.drawString(formatValue(maxY_), col, bottom + lspacing);
	}
	
	/*
	 * drawTickMarks
	 */
	@Override
	public void drawTickMarks(CanvasPainter painter) {
		if (step == 0) return;
		
		// draws a horizontal line for each item
		painter.setPenColor(axisColor & 0xaaffffff);
		double y = rangeMin;

		float fontSize = getTickFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		
		float penHeight = painter.measureTextWidth("0") / 2f;

		// The scroll offset shifts the first item line. Lines below the plot bottom are still
		// issued.
		float bottom = (float) (plotRect.bottom + offset);
		float x = plotRect.left;
		do {
			if (!(y <= rangeMax)) return;
			
			painter.drawLine2(x - penHeight, bottom, plotRect.right, bottom);
			bottom -= pixelsPerUnit;
			// step to next item
			y += step;
		} while (bottom >= plotRect.top);
	}
	
	/*
	 * drawTickMarksStep
	 */
	@Override
	public void drawTickMarksStep(CanvasPainter painter) {
	}
	
	/*
	 * drawItemLabels
	 */
	@Override
	public void drawItemLabels(CanvasPainter painter) {
		if (step == 0) return;
		
		// this method draws ordinal values ("x values") on a horizontal axis
		painter.setPenColor(axisColor & 0xaaffffff);
		double y = rangeMin;

		float fontSize = getTickFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);

		float bottom = (float) (plotRect.bottom + offset);
		float x = bounds.left + 2;

		do {
			if (!(y <= rangeMax)) return;
			
			String dateString = getLabelText(y);
			if (dateString != null) {
				painter.drawString(dateString, x, bottom - pixelsPerUnit / 2.0f);
			}
			bottom -= pixelsPerUnit;
			// step to next item
			y += step;
		} while (bottom >= plotRect.top);
	}
	
	/**
	 * drawItemLabelsPlain: nothing to draw.
	 */
	@Override
	public void drawItemLabelsPlain(CanvasPainter painter) {
	}
	
	/**
	 * Computes the maximum width for any of the labels on the axis
	 * in pixels of the screen.
	 * 
	 * The width is limited to a quarter of the bounds; 'labelsOutside' 
	 * is set to 'false' when that limit applies.
	 */
	@Override
	protected float computeLabelWidth() {
		float ma = 0;

		double ya = rangeMin;
		// Reset on every call, so it stays false only while the limit below applies.
		labelsOutside = true;
		
		// A canvas without a bitmap, used only to measure text.
		Canvas canvas = new Canvas();

		CanvasPainter painter = new CanvasPainter(canvas);
		
		float fontSize = getTickFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		
		float wa = 0;
		// determine the widest label in values
		while (step != 0 && ya <= rangeMax) {
			String dateString = getLabelText(ya);
			if (dateString != null) {
				wa = painter.measureTextWidth(dateString);

				if (ma < wa)
					ma = wa;
			}
			ya += step;
		}
		
		// Example: bounds 400 px wide cap the width at 100.
		float mbox = bounds.width() / 4f; // should get 1/4 of total bounds
		if (ma > mbox) {
			labelsOutside = false;
			ma = mbox;
		}
		return ma;
	}
	
	/**
	 * overridden; returns the height of the plot.
	 */
	@Override protected float getPlotWidth() { return plotRect.height(); }
	
	/**
	 * overridden; returns the width of the plot minus 1.
	 */
	@Override protected float getPlotHeight() { 
		// As in getPlotWidth, the plot width and height are swapped relative to plotRect.
		return plotRect.width() - 1; 
	}
	
}
