package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;

/**
 * Horizontal-bar axis: valueToX gives a vertical pixel for a category, and valueToY gives a
 * horizontal pixel for a value.
 */
public class ValueAxis extends ChartAxis
{
	public ValueAxis(boolean vertical)
	{
		super(vertical);
	}

	/**
	 * The height of the plot.
	 */
	@Override
	protected float getPlotHeight()
	{
		return plotRect.height();
	}

	/**
	 * The width of the plot.
	 */
	@Override
	protected float getPlotWidth()
	{
		return plotRect.width() - 1;
	}

	/**
	 * Returns the axis offset of visible minimum.
	 */
	@Override
	public double getMinVisible()
	{
		// Viewing area starts at scrollOffset.
		double min = rangeStart + (scrollOffset / barWidth) * unitStep - unitStep;
		// One step before the first bar in view, so a partly scrolled bar is still drawn. Scroll
		// 30, barWidth 10, unitStep 1, rangeStart 0 gives 2.
		return min < rangeStart ? rangeStart : min;
	}

	/**
	 * Returns the axis offset of visible maximum.
	 */
	@Override
	public double getMaxVisible()
	{
		// One step past the last bar in view, clamped to rangeEnd.
		double max = rangeStart + (scrollOffset / barWidth) * unitStep + visibleSteps * unitStep + unitStep;

		return max > rangeEnd ? rangeEnd : max;
	}

	/**
	 * rangeStart with no scroll gives plotRect.bottom - barWidth. Each later step is barWidth
	 * higher.
	 */
	@Override
	public float valueToX(double x)
	{
		/*
		 * Maps an axis value to a pixel position counted up from the plot
		 * bottom, shifted by the scroll offset.
		 */
		return (float) (plotRect.bottom + (float) scrollOffset - ((x - rangeStart) / unitStep * barWidth + barWidth));
	}

	@Override
	public float valueToY(double y)
	{
		/*
		 * Maps a series value to a pixel position between plotRect.left and
		 * plotRect.right.
		 */
		return (float)((y - rangeFloor) * plotRect.width() / (rangeCeil - rangeFloor) + plotRect.left);
	}

	/**
	 * Returns the pixel position that corresponds to the zero value.
	 */
	@Override
	public float getZeroY()
	{
		// A floor of 0 or more puts zero at the left edge. Floor -10, ceil 30 and width 200 give
		// left + 50.
		return rangeFloor >= 0 ? plotRect.left
				: (float) ((-rangeFloor) * plotRect.width() / (rangeCeil - rangeFloor) + plotRect.left);
	}

	/**
	 * The maximum value for scrollY.
	 */
	@Override
	public int getMaxScrollY()
	{
		// Maximum value for scrollOffset, so that the
		// range end is still in the viewing area.
		int s = (int) (((rangeEnd - visibleSteps * unitStep - rangeStart) / unitStep) * barWidth);
		// 0 when every step fits without scrolling.
		return s < 0 ? 0 : s;
	}

	// Value axis does not control horizontal scrolling.
	@Override
	public int getMaxScrollX()
	{
		return 0;
	}

	/**
	 * Sets the vertical scrollOffset.
	 */
	@Override
	public void setScrollY(int o)
	{
		// Inverted: scrollY 0 gives the largest offset, showing the end of the range.
		scrollOffset = getMaxScrollY() - o;
	}

	// Value axis does not control horizontal scrolling.
	@Override
	public void setScrollOffset(int o)
	{
	}

	/**
	 * Draws the horizontal grid lines.
	 */
	@Override
	public void drawHorizontalGrid(CanvasPainter p)
	{
		if (unitStep == 0)
			return;

		// ANDs the alpha byte with 0xaa, so an opaque grid color is drawn translucent.
		p.setPaintColor(gridColor & 0xaaffffff);
		// Round the data range outwards to whole tick intervals.

		// value axis is the horizontal one
		double floorOfMin = (int) (dataMin / tickInterval);
		double floorOfMax = (int) (dataMax / tickInterval);

		// Adds an interval above the data: dataMax 12 with interval 5 gives a ceiling of 15
		// instead of 10.
		if (extendsRange && floorOfMax >= 0)
			++floorOfMax;

		// The int cast truncates toward zero, so negative minimums need one more interval: dataMin
		// -7 with interval 5 gives -10, and -3 gives -5.
		if (floorOfMin < 0)
			--floorOfMin;
		else if (floorOfMin == 0 && dataMin < 0)
			--floorOfMin;

		// valueToY and getZeroY read these fields. This must match the computation in drawLabels.
		rangeCeil = floorOfMax * tickInterval;
		rangeFloor = floorOfMin * tickInterval;

		double v = rangeFloor + tickInterval;
		float nLines = (float) (((double) rangeCeil - (double) rangeFloor) / tickInterval);

		// Floor equal to ceiling leaves nothing to divide the width by.
		if (nLines == 0)
			return;

		float step = plotRect.width() / nLines;
		float fontSize = getTickFontSize();
		float x = plotRect.left + step;
		p.setNormalFont();
		p.setTextSize(fontSize);
		p.setTextColor(labelColor);

		/* measure a zero */
		float hzw = p.measureText("0") / 2;

		// Interior ticks only. The line after the loop marks the right edge. hzw lets each line
		// poke below the plot.
		for (; v < rangeCeil; v += tickInterval)
		{
			p.drawLine2(x, plotRect.bottom + hzw, x, plotRect.top);
			x += step;
		}

		p.drawLine2(x, plotRect.bottom + hzw, x, plotRect.top);
	}

	/**
	 * Draws labels.
	 */
	@Override
	public void drawLabels(CanvasPainter p)
	{
		if (unitStep == 0)
			return;

		// Repeats the range computation of drawHorizontalGrid, so labels line up with the grid.
		p.setPaintColor(gridColor & 0xaaffffff);
		// Round the data range outwards to whole tick intervals.

		// value axis is the horizontal one
		double floorOfMin = (int) (dataMin / tickInterval);
		double floorOfMax = (int) (dataMax / tickInterval);

		if (extendsRange && floorOfMax >= 0)
			++floorOfMax;

		if (floorOfMin < 0)
			--floorOfMin;
		else if (floorOfMin == 0 && dataMin < 0)
			--floorOfMin;

		rangeCeil = floorOfMax * tickInterval;
		rangeFloor = floorOfMin * tickInterval;

		double v = rangeFloor + tickInterval;
		float nLines = (float) (((double) rangeCeil - (double) rangeFloor) / tickInterval);

		if (nLines == 0)
			return;

		float step = plotRect.width() / nLines;
		float y = plotRect.bottom;
		float fontSize = getTickFontSize();
		float x = plotRect.left + step;
		p.setNormalFont();
		p.setTextSize(fontSize);
		p.setTextColor(labelColor);

		float ascent = p.getFontSpacing();

		// The floor value gets no label. Labels sit one font spacing below the plot bottom.
		for (; v < rangeCeil; v += tickInterval)
		{
			String labelString = formatValue(v);
			p.drawText(labelString, x, y + ascent);
			x += step;
		}

		p.drawText(formatValue(rangeCeil), x, y + ascent);
	}

	// The value axis does not have steps.
	@Override
	public void drawTicksStepped(CanvasPainter p)
	{
	}

	/**
	 * Draws ticks.
	 */
	@Override
	public void drawTicks(CanvasPainter p)
	{
		if (unitStep == 0)
			return;

		p.setPaintColor(gridColor & 0xaaffffff);
		// draw lines along common scale

		double v = rangeStart;
		float fontSize = getTickFontSize();

		p.setNormalFont();
		p.setTextSize(fontSize);
		p.setTextColor(labelColor);

		/* measure a zero */
		float hzw = p.measureText("0") / 2;

		// Starts at the bottom shifted by the scroll and moves up one bar per step.
		float y = (float) (plotRect.bottom + scrollOffset);
		float x = plotRect.left;

		for (; v <= rangeEnd; v += unitStep)
		{
			p.drawLine2(x - hzw, y, plotRect.right, y);
			y -= barWidth;

			// Stop once the next tick lies above the plot.
			if (y < plotRect.top)
				break;
		}
	}

	/**
	 * Draws labels along X axis.
	 */
	@Override
	public void drawXLabels(CanvasPainter p)
	{
		if (unitStep == 0)
			return;

		p.setPaintColor(gridColor & 0xaaffffff);
		double v = rangeStart;

		float fontSize = getTickFontSize();

		p.setNormalFont();
		p.setTextSize(fontSize);
		p.setTextColor(labelColor);

		float y = (float) (plotRect.bottom + scrollOffset);

		for (; v <= rangeEnd; v += unitStep)
		{
			String labelString = labelAt(v);

			// Steps without a label leave an empty slot. Text is centered in the bar's height.
			if (labelString != null)
				p.drawText(labelString, bounds.left + 2, y - barWidth / 2f);

			y -= barWidth;

			// Stop once the next label lies above the plot.
			if (y < plotRect.top)
				break;
		}
	}

	@Override
	public void drawXLabelsFlat(CanvasPainter p)
	{
	}

	/**
	 * Measure the width of labels as they would be drawn on X axis.
	 */
	@Override
	protected float measureLabelWidth()
	{
		double v = rangeStart;
		labelsOutside = true;
		// A canvas with no bitmap, used here only to measure text.
		Canvas canvas = new Canvas();
		CanvasPainter p = new CanvasPainter(canvas);

		float fontSize = getTickFontSize();

		p.setNormalFont();
		p.setTextSize(fontSize);

		float maxWidth = 0f;

		for (; unitStep != 0 && v <= rangeEnd; v += unitStep)
		{
			String labelString = labelAt(v);

			if (labelString != null)
			{
				float w = p.measureText(labelString);

				if (maxWidth < w)
					maxWidth = w;
			}
		}

		// Labels take at most a quarter of the axis width.
		float maxAllowed = bounds.width() / 4f;

		if (maxWidth > maxAllowed)
		{
			maxWidth = maxAllowed;
			labelsOutside = false;
		}

		return maxWidth;
	}
}
