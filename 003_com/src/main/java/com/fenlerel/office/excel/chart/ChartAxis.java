/*
 * Lays out and paints a chart's axes over a list of data series, with category positions along x
 * and a rounded value scale along y. It draws to an Android Canvas through CanvasPainter or to a
 * PdfCanvas, and both take the same drawing steps. setRects stores the area and calls reset, which
 * merges the series' category and value ranges, picks a gridline interval, insets the plot
 * rectangle for labels, sizes each category slot and gives each series renderer a bar width and
 * offset. drawAxis then paints background, frame, grid, ticks, series and labels, and drawLegend
 * paints a color key. scaleMin and scaleMax are rewritten by label measuring and by grid and label
 * drawing, and valueToPixelY and getZeroY read them, so vertical mapping depends on one of those
 * having run.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region.Op;

import com.fenlerel.office.excel.pdfExport.PdfCanvas;

import java.util.ArrayList;

/**
 * Layout state is derived by reset and goes stale when series or rectangles change; drawing mostly
 * reads it but also rewrites scaleMin, scaleMax and the label-rotation cache.
 */
public class ChartAxis
{
	/**
	 * Series in drawing and legend order; stays null until the first addSeries, and every loop
	 * below also skips null entries.
	 */
	protected ArrayList<DataSeries> series;

	/**
	 * includeZero only decides whether the value scale gets one extra step above dataMax; stepMode
	 * switches ticks and item labels to the Step and Plain variants and counts one slot fewer in
	 * computeVisibleScale.
	 */
	protected boolean includeZero, reversed, stepMode, hidden;
	/**
	 * step is the distance between categories in range units; scaleStep is the gridline interval
	 * on the value scale chosen by computeStep.
	 */
	protected double step, scaleStep;
	/**
	 * Negated horizontal scroll in pixels, added to every x position; see setOffset.
	 */
	protected double offset;
	protected double baseValue;
	/**
	 * labelsChecked and labelsOverflow cache the needsRotation answer until reset; labelsOutside
	 * is chosen by computeLabelWidth and read by drawValueLabels.
	 */
	protected boolean labelsChecked, labelsOutside, labelsOverflow;
	protected boolean smallLayout;
	public boolean largeText;

	/**
	 * bounds is the whole axis area including label space, plotRect the inset plotting area, and
	 * originalPlotRect the rectangle given to setRects, from which resetPlotRect insets again so
	 * repeated calls do not compound.
	 */
	protected Rect bounds;
	protected Rect plotRect;
	protected Rect originalPlotRect;

	/**
	 * visibleUnits is how many category slots fit across the plot and pixelsPerUnit the width of
	 * one slot; dataMin and dataMax span the series values, scaleMin and scaleMax that span
	 * rounded out to whole scaleSteps, and rangeMin and rangeMax the category positions.
	 */
	protected double visibleUnits;
	protected float pixelsPerUnit;
	protected double dataMax, dataMin;
	protected double scaleMax, scaleMin;
	protected double rangeMax, rangeMin;

	/**
	 * m_color fills the plot background; axisColor draws the frame and, with its alpha capped at
	 * 0xaa, the grid lines and ticks.
	 */
	protected int axisColor, textColor, m_color;
	protected int seriesColors[];

	/**
	 * When true, computeStep leaves scaleStep as it is.
	 */
	protected boolean fixedScale;

	public ChartAxis(boolean small)
	{
		// These defaults hold until reset derives real values from the series: one range unit per
		// category and a gridline every 10.
		step = 1;
		scaleStep = 10;

		series = null;

		visibleUnits = 0;
		pixelsPerUnit = 0;
		dataMax = dataMin = 0;
		rangeMax = rangeMin = 0;

		fixedScale = false;
		offset = 0;
		baseValue = 0;
		seriesColors = new int[] { 0xff40699c, 0xff9e413e, 0xff7f9a48, 0xff695185, 0xff3c8da3, 0xffcc7b38 };
		bounds = new Rect(0, 0, 0, 0);
		plotRect = new Rect(0, 0, 0, 0);
		originalPlotRect = new Rect(0, 0, 0, 0);
		labelsChecked = false;
		axisColor = 0xFF000000;
		textColor = 0xFF000000;
		m_color = 0xFFE7E7E7;

		scaleMin = scaleMax = 0;
		stepMode = false;

		includeZero = true;
		reversed = false;
		hidden = false;
		labelsOutside = true;

		largeText = false;

		smallLayout = small;
	}

	/**
	 * Moves all three rectangles together so originalPlotRect stays aligned with plotRect for a
	 * later resetPlotRect.
	 */
	public void offsetBounds(int dx, int dy)
	{
		bounds.offset(dx, dy);
		plotRect.offset(dx, dy);
		originalPlotRect.offset(dx, dy);
	}

	/**
	 * Adds steps to each RGB channel separately, wrapping each one modulo 256 through the 0xff
	 * mask, and forces full alpha; 0xff40699c shifted by 1 gives 0xff416a9d, and a channel at 0xff
	 * shifted by 1 becomes 0x00.
	 */
	protected int shiftColor(int color, int steps)
	{
		int r = (color & 0x00ff0000) >> 16;
		int g = (color & 0x0000ff00) >> 8;
		int b = (color & 0x000000ff);

		r = 0xff & (r + steps);
		g = 0xff & (g + steps);
		b = 0xff & (b + steps);

		return 0xff000000 | (r << 16) | g << 8 | b;
	}

	/**
	 * Rounds to precision decimal places by scaling by 10^precision, rounding to a long and
	 * dividing back; with precision 6, 0.1234567 becomes round(123456.7) = 123457, then 0.123457.
	 */
	public double roundValue(double value, int precision)
	{
		long dec = (long)Math.pow(10, precision);
		double result = (double)(Math.round(dec * value));
		result /= dec;
		return result;
	}

	/**
	 * Lays the series out row by row in a grid of equal columns, each cell holding a colored
	 * square and its label, then frames the used area only if it fits inside rect.
	 */
	public void drawLegend(Canvas canvas, Rect rect, int alignment)
	{
		if (series == null)
			return;

		int size = series.size();

		if (size <= 0)
			return;

		int clip = canvas.save();

		canvas.clipRect(rect, Op.INTERSECT);

		CanvasPainter painter = new CanvasPainter(canvas);

		float stringSize = getLegendFontSize();

		painter.resetFont();
		painter.setTextSize(stringSize);
		painter.setTextColor(textColor);

		// The ascent is negative, so negating it gives the text height above the baseline, which
		// becomes the square's side.
		float markSize = -painter.getAscent();

		// A column holds the square, its gaps and the widest label; a label as wide as rect makes
		// columns 0, which falls back to a single column.
		float columnWidth = markSize * 3 + getMaxLabelWidth(painter, rect);
		int columns = (int) (rect.width() / columnWidth);

		int itemsInRow = 1;
		float startPosition = rect.left;

		float fontHeight = painter.getFontHeight();

		if (columns == 0)
		{
			itemsInRow = 1;
			startPosition = rect.left + markSize / 2;
		}
		else
		{

			// One line is held back from the lines that fit. The loop yields ceil(size / rows)
			// items per row, capped at columns: with rows 3 and 7 series, i goes 3, 6, then 9
			// stops, giving 3 per row. With rows of zero or less, i never reaches size, so only
			// the columns cap stops it.
			int rows = (int) (rect.height() / fontHeight) - 1;

			for (int i = rows; itemsInRow < columns && i < size; i += rows)
			{
				itemsInRow++;
			}

			// 0: start, 2: center, otherwise end
			if (alignment == 0)
			{
				startPosition = rect.left + markSize / 2;
			}
			else if (alignment == 2)
			{
				startPosition = rect.left + (rect.width() - itemsInRow * columnWidth) / 2;
			}
			else
			{
				startPosition = rect.left + (rect.width() - itemsInRow * columnWidth);
			}

			// A centered or end-aligned grid wider than rect would start left of it, so the start
			// is clamped to the start-aligned position.
			if (startPosition < rect.left + markSize / 2)
			{
				startPosition = rect.left + markSize / 2;
			}
		}

		// x is the column and y the one-based row of the next item.
		int x = 0, y = 1;
		Rect box = new Rect();

		for (int i = 0; i < size; i++)
		{
			DataSeries s = series.get(i);

			if (s == null)
				continue;

			String label = s.getLabel();

			// Missing labels are numbered from the one-based list position, so a skipped null
			// series still uses up its number.
			if (label == null)
				label = "Series " + Integer.toString(i + 1);

			// Each row is one font height tall, and the first starts half a font height below
			// rect.top.
			box.left = (int) (startPosition + x * columnWidth);
			box.top = (int) (rect.top + fontHeight / 2 + (y - 1) * fontHeight);
			box.bottom = (int) (box.top + markSize);
			box.right = (int) (box.left + markSize);

			painter.fillRect(box, s.getColor());

			float pos = box.right + markSize / 2;
			// The label starts half a square past the square and is ellipsized to the room left
			// before rect.right.
			painter.drawEllipsizedText(label, pos, box.bottom, rect.right - pos);

			x++;

			if (x >= itemsInRow)
			{
				x = 0;
				y++;
			}
		}

		// A partly filled last row still counts, so y ends one past the last used row: 7 items in
		// rows of 3 leave y at 4 and 6 items leave it at 3, giving half a line of margin above and
		// below the rows.
		if (x < itemsInRow && x > 0)
		{
			y++;
		}

		Rect bound = new Rect();
		bound.left = (int) (startPosition - markSize / 2);
		bound.top = rect.top;
		bound.right = (int) (bound.left + itemsInRow * columnWidth);
		bound.bottom = (int) (rect.top + y * fontHeight);

		// The frame is skipped unless it ends strictly inside rect on both the bottom and the
		// right.
		if (bound.bottom < rect.bottom && bound.right < rect.right)
		{
			fillRect(painter, bound);
		}

		canvas.restoreToCount(clip);
	}

	/**
	 * Paints in a fixed order, each layer over the last: background, frame, grid lines, ticks,
	 * series clipped to plotRect, then value and item labels clipped to bounds.
	 */
	public void drawAxis(Canvas canvas, boolean isFocused)
	{
		int clipID = canvas.save();

		if (isFocused)
		{
			// Focused drawing replaces whatever clip the caller set with bounds, while the
			// unfocused path only narrows the caller's clip.
			canvas.clipRect(bounds, Op.REPLACE);
		}
		else
		{
			canvas.clipRect(bounds, Op.INTERSECT);
		}

		CanvasPainter painter = new CanvasPainter(canvas);

		drawBackground(painter);
		drawFrame(painter);

		drawGridLines(painter);
		drawTickMarks(painter);

		if (isFocused)
		{
			canvas.clipRect(plotRect, Op.REPLACE);
			drawSeries(painter);
			canvas.clipRect(bounds, Op.REPLACE);
		}
		else
		{
			// An intersecting clip can only shrink, so the saved state is restored to get back to
			// the caller's clip before narrowing to plotRect for the series, and restored again
			// before narrowing to bounds for the labels.
			canvas.restoreToCount(clipID);
			clipID = canvas.save();

			canvas.clipRect(plotRect, Op.INTERSECT);
			drawSeries(painter);

			canvas.restoreToCount(clipID);
			clipID = canvas.save();

			canvas.clipRect(bounds, Op.INTERSECT);
		}

		drawValueLabels(painter);
		drawItemLabels(painter);

		canvas.restoreToCount(clipID);
	}

	/**
	 * When there are no series, reset returns before resetPlotRect, so only the fixed inset below
	 * applies; otherwise resetPlotRect redoes the inset from originalPlotRect.
	 */
	public void setRects(Rect brect, Rect prect)
	{
		bounds.set(brect);
		plotRect.set(prect);
		originalPlotRect.set(prect);

		// A Canvas without a bitmap serves only to measure text at one twentieth of the bounds
		// height, for example 20 px for a 400 px tall area.
		Canvas canvas = new Canvas();
		CanvasPainter painter = new CanvasPainter(canvas);

		float ch = bounds.height() / 20.0f;

		painter.resetFont();
		painter.setTextSize(ch);

		// The bottom loses one and a half lines for item labels, the left the width of five zeros
		// for value labels, and the right a fifth of that width.
		float edgeSpaceY = 3 * painter.getFontHeight() / 2;
		float boxWidth = painter.measureTextWidth("00000");

		plotRect.left += boxWidth;
		plotRect.bottom -= edgeSpaceY;
		plotRect.right -= boxWidth / 5;

		reset();
	}

	/**
	 * Asks the series renderer to draw itself; a null renderer draws nothing.
	 */
	protected void drawDataLabel(SeriesRenderer shape, CanvasPainter painter)
	{
		if (shape != null)
		{
			shape.draw(painter);
		}
	}

	protected void fillRect(CanvasPainter painter, Rect rect)
	{
		// The frame's lines: alpha capped at 0xbb, the RGB of textColor.
		painter.drawBorder(rect, textColor & 0xbbffffff);
	}

	/**
	 * Same layout as the Canvas version above, with every save, clip, text and fill call made on
	 * pdfCanvas, which is also handed to the same fillRect for the frame.
	 */
	public void drawLegend(PdfCanvas pdfCanvas, Rect rect, int alignment)
	{
		if (series == null)
			return;

		int size = series.size();

		if (size <= 0)
			return;

		int clip = pdfCanvas.save();

		pdfCanvas.clipRect(rect, Op.INTERSECT);

		float stringSize = getLegendFontSize();

		pdfCanvas.resetFont();
		pdfCanvas.setTextSize(stringSize);
		pdfCanvas.setTextColor(textColor);

		float markSize = -pdfCanvas.getAscent();

		float columnWidth = markSize * 3 + getMaxLabelWidth(pdfCanvas, rect);
		int columns = (int) (rect.width() / columnWidth);

		int itemsInRow = 1;
		float startPosition = rect.left;

		float fontHeight = pdfCanvas.getFontHeight();

		if (columns == 0)
		{
			itemsInRow = 1;
			startPosition = rect.left + markSize / 2;
		}
		else
		{

			int rows = (int) (rect.height() / fontHeight) - 1;

			for (int i = rows; itemsInRow < columns && i < size; i += rows)
			{
				itemsInRow++;
			}

			// 0: start, 2: center, otherwise end
			if (alignment == 0)
			{
				startPosition = rect.left + markSize / 2;
			}
			else if (alignment == 2)
			{
				startPosition = rect.left + (rect.width() - itemsInRow * columnWidth) / 2;
			}
			else
			{
				startPosition = rect.left + (rect.width() - itemsInRow * columnWidth);
			}

			if (startPosition < rect.left + markSize / 2)
			{
				startPosition = rect.left + markSize / 2;
			}
		}

		int x = 0, y = 1;
		Rect box = new Rect();

		for (int i = 0; i < size; i++)
		{
			DataSeries s = series.get(i);

			if (s == null)
				continue;

			String label = s.getLabel();

			if (label == null)
				label = "Series " + Integer.toString(i + 1);

			box.left = (int) (startPosition + x * columnWidth);
			box.top = (int) (rect.top + fontHeight / 2 + (y - 1) * fontHeight);
			box.bottom = (int) (box.top + markSize);
			box.right = (int) (box.left + markSize);

			pdfCanvas.fillRect(box, s.getColor());

			float pos = box.right + markSize / 2;
			pdfCanvas.drawEllipsizedText(label, pos, box.bottom, rect.right - pos);

			x++;

			if (x >= itemsInRow)
			{
				x = 0;
				y++;
			}
		}

		if (x < itemsInRow && x > 0)
		{
			y++;
		}

		Rect bound = new Rect();
		bound.left = (int) (startPosition - markSize / 2);
		bound.top = rect.top;
		bound.right = (int) (bound.left + itemsInRow * columnWidth);
		bound.bottom = (int) (rect.top + y * fontHeight);

		if (bound.bottom < rect.bottom && bound.right < rect.right)
		{
			fillRect(pdfCanvas, bound);
		}

		pdfCanvas.restoreToCount(clip);
	}

	/**
	 * Mirrors the Canvas drawAxis on pdfCanvas, passing it to the same drawing steps in the same
	 * order with the same clip changes.
	 */
	public void drawAxis(PdfCanvas pdfCanvas, boolean isFocused)
	{
		int clipID = pdfCanvas.save();

		if (isFocused)
		{
			pdfCanvas.clipRect(bounds, Op.REPLACE);
		}
		else
		{
			pdfCanvas.clipRect(bounds, Op.INTERSECT);
		}

		drawBackground(pdfCanvas);
		drawFrame(pdfCanvas);

		drawGridLines(pdfCanvas);
		drawTickMarks(pdfCanvas);

		if (isFocused)
		{
			pdfCanvas.clipRect(plotRect, Op.REPLACE);
			drawSeries(pdfCanvas);
			pdfCanvas.clipRect(bounds, Op.REPLACE);
		}
		else
		{
			pdfCanvas.restoreToCount(clipID);
			clipID = pdfCanvas.save();

			pdfCanvas.clipRect(plotRect, Op.INTERSECT);
			drawSeries(pdfCanvas);

			pdfCanvas.restoreToCount(clipID);
			clipID = pdfCanvas.save();

			pdfCanvas.clipRect(bounds, Op.INTERSECT);
		}

		drawValueLabels(pdfCanvas);
		drawItemLabels(pdfCanvas);

		pdfCanvas.restoreToCount(clipID);
	}

	public void setReversed(boolean isReversed)
	{
		reversed = isReversed;
	}

	public void setHidden(boolean is)
	{
		hidden = is;
	}

	public void setStepMode(boolean isStepMode)
	{
		stepMode = isStepMode;
	}

	/**
	 * Measures each label, or its Series n default, with the painter's current font and returns
	 * the widest. It stops early once a label reaches the width of rect, since the legend then
	 * falls back to one column anyway; with no list it returns 1, and with an empty list 0.
	 */
	public float getMaxLabelWidth(CanvasPainter painter, Rect rect)
	{
		if (series == null)
			return 1;

		int size = series.size();
		float maxw = 0;
		float w;

		for (int i = 0; i < size; i++)
		{
			DataSeries s = series.get(i);

			if (s != null)
			{
				String label = s.getLabel();

				if (label == null)
					label = "Series " + Integer.toString(i + 1);

				w = painter.measureTextWidth(label);

				if (maxw < w)
				{
					maxw = w;
				}

				if (maxw >= rect.width())
					return maxw;
			}
		}

		return maxw;
	}

	public void drawBackground(CanvasPainter painter)
	{
		painter.fillRect(plotRect, m_color);
	}

	/**
	 * Null series are ignored; adding one does not rerun reset, so ranges and layout stay stale
	 * until reset or setRects runs.
	 */
	public void addSeries(DataSeries s)
	{
		if (s == null)
			return;
		if (series == null)
		{
			series = new ArrayList<DataSeries>();
		}
		series.add(s);
	}

	/**
	 * Stores the scroll position negated, so scrolling right by pos pixels moves every x position
	 * pos pixels left.
	 */
	public void setOffset(int pos)
	{
		offset = -pos;
	}

	public void setPadding(int padding)
	{}

	public void setAxisColor(int clr)
	{
		axisColor = clr;
	}

	/**
	 * Code 1 selects the second palette; any other code restores the palette the constructor sets.
	 */
	public void setColorScheme(int code)
	{
		switch (code)
		{
			default:
			{
				seriesColors = new int[] { 0xff40699c, 0xff9e413e, 0xff7f9a48, 0xff695185, 0xff3c8da3, 0xffcc7b38 };
				break;
			}

			case 1:
			{
				seriesColors = new int[] { 0xff4f81bd, 0xffc0504d, 0xff9bbb59, 0xff71588f, 0xff4198af, 0xffdb843d };
				break;
			}
		}
	}

	/**
	 * Indexes wrap around the palette, and each full pass shifts the color one more step per
	 * channel through shiftColor: with 6 colors, index 7 is entry 1 shifted by 1 and index 13 is
	 * entry 1 shifted by 2. Negative indexes use the first color.
	 */
	public int getSeriesColor(int index)
	{
		int color = 0xff000000;

		if (index < 0)
		{
			color = seriesColors[0];
		}
		else
		{
			int len = seriesColors.length;
			int palette = index % len;
			int pass = index / len;

			color = seriesColors[palette];

			if (pass != 0)
			{
				color = shiftColor(color, pass);
			}
		}

		return color;
	}

	/**
	 * Scales each channel to 70% with integer division and forces full alpha; a channel of 255
	 * becomes 178.
	 */
	public int darkenColor70(int color)
	{
		int r = ((color & 0x00ff0000) >> 16) * 70 / 100;
		int g = ((color & 0x0000ff00) >> 8) * 70 / 100;
		int b = (color & 0x000000ff) * 70 / 100;
		int outcolor = 0xff000000;
		outcolor = outcolor | ((r & 0xff) << 16);
		outcolor = outcolor | ((g & 0xff) << 8);
		outcolor = outcolor | (b & 0xff);

		return outcolor;
	}

	/**
	 * Same as darkenColor70 at 92%: 255 becomes 234.
	 */
	public int darkenColor92(int color)
	{
		int r = ((color & 0x00ff0000) >> 16) * 92 / 100;
		int g = ((color & 0x0000ff00) >> 8) * 92 / 100;
		int b = (color & 0x000000ff) * 92 / 100;
		int outcolor = 0xff000000;
		outcolor = outcolor | ((r & 0xff) << 16);
		outcolor = outcolor | ((g & 0xff) << 8);
		outcolor = outcolor | (b & 0xff);

		return outcolor;
	}

	/**
	 * Same as darkenColor70 at 82%: 255 becomes 209.
	 */
	public int darkenColor82(int color)
	{
		int r = ((color & 0x00ff0000) >> 16) * 82 / 100;
		int g = ((color & 0x0000ff00) >> 8) * 82 / 100;
		int b = (color & 0x000000ff) * 82 / 100;
		int outcolor = 0xff000000;
		outcolor = outcolor | ((r & 0xff) << 16);
		outcolor = outcolor | ((g & 0xff) << 8);
		outcolor = outcolor | (b & 0xff);

		return outcolor;
	}

	public void setColor(int clr)
	{
		m_color = clr;
	}

	public void setTextColor(int clr)
	{
		textColor = clr;
	}

	/**
	 * Whole-number steps print the value truncated toward zero, so 20.0 prints as 20. Fractional
	 * steps are first rounded to six decimals, which hides float drift: 0.30000000000000004 prints
	 * as 0.3.
	 */
	public String formatValue(double v)
	{
		String result;

		if (scaleStep >= 1)
		{
			result = Integer.toString((int) v);
		}
		else
		{
			v = roundValue(v, 6);
			result = Double.toString(v);
		}

		return result;
	}

	/**
	 * Maps category positions linearly from rangeMin at plotRect.left, shifted by the scroll
	 * offset: with left 50, offset 0, rangeMin 0, step 1 and 30 px slots, v = 3 lands at 140.
	 */
	public float valueToPixelX(double v)
	{
		float x = (float) ((float) plotRect.left + (float) offset + (v - rangeMin) / step * pixelsPerUnit);
		return x;
	}

	/**
	 * Draws the shapes of all series, in reverse order when the axis is reversed.
	 * 
	 * @param painter - the painter used for drawing.
	 */

	protected void drawSeries(CanvasPainter painter)
	{
		assert painter != null;

		if (series == null)
			return;

		int size = series.size();

		DataSeries shape;

		// Later series paint over earlier ones, so reversing the order puts the first series on
		// top.
		if (reversed == false)
		{
			for (int i = 0; i < size; i++)
			{
				shape = series.get(i);

				if (shape != null)
				{
					drawDataLabel(shape.getOwner(), painter);
				}
			}
		}
		else
		{
			for (int i = size - 1; i >= 0; --i)
			{
				shape = series.get(i);

				if (shape != null)
				{
					drawDataLabel(shape.getOwner(), painter);
				}
			}
		}
	}

	/**
	 * Pixel width of the categories that do not fit, floored at zero: a range of 0 to 20 with step
	 * 1, 10 visible units and 30 px slots gives 300.
	 */
	public int getMaxScrollX()
	{
		int max = (int) ((rangeMax - visibleUnits * step - rangeMin) / step * pixelsPerUnit);
		return max < 0 ? 0 : max;
	}

	public int getMaxScrollY()
	{
		return 0;
	}

	/**
	 * Splits the given height into six caption lines, so 300 px gives 50; the parameter hides the
	 * bounds field.
	 */
	protected int getItemHeight(Rect bounds)
	{
		final int caption_lines = 6;
		return bounds.height() / caption_lines;
	}

	/**
	 * Maps a value linearly onto the plot height less one pixel, with scaleMin at plotRect.bottom:
	 * with a scale of 0 to 50, bottom 300 and height 201, v = 25 gives 200. It relies on scaleMin
	 * and scaleMax having been set by computeLabelWidth or by grid or label drawing.
	 */
	public float valueToPixelY(double v)
	{
		v -= scaleMin;
		float y = (float) (plotRect.bottom - (v * getPlotHeight()) / (scaleMax - scaleMin));
		return y;
	}

	/**
	 * Draws horizontal grid lines at each scale step of the value axis.
	 * 
	 * @param painter the painter used for drawing.
	 */

	public void drawGridLines(CanvasPainter painter)
	{
		// A zero category step counts as an empty axis, and nothing is drawn.
		if (step == 0)
			return;

		painter.setColor(axisColor & 0xaaffffff);

		double v;

		// Rounds the scale out to whole scaleSteps: the bottom truncates toward zero, then drops
		// one step if negative, and the top gains one step. With scaleStep 10, data 0 to 47 gives
		// 0 to 50, -12 to 47 gives -20 to 50, and -3 to 47 gives -10 to 50, since (int) of -0.3 is
		// 0. drawValueLabels and computeLabelWidth repeat this so all three agree.
		double sm1 = (int) (dataMin / scaleStep);
		double sm2 = (int) (dataMax / scaleStep);

		if (includeZero && sm2 > 0)
		{
			sm2 += 1;
		}

		if (sm1 < 0)
		{
			sm1 -= 1;
		}
		else if (sm1 == 0)
		{
			if (dataMin < 0)
			{
				sm1 -= 1;
			}
		}

		double max = sm2 * scaleStep;
		double min = sm1 * scaleStep;

		scaleMin = min;
		scaleMax = max;

		v = min + scaleStep;

		// The number of intervals on the scale becomes the pixel height of one interval: 5
		// intervals on a 200 px plot are 40 px apart. An empty scale draws no lines.
		float ydiff = (float) ((max - min) / scaleStep);

		if (ydiff != 0)
		{
			ydiff = plotRect.height() / ydiff;
		}
		else
		{
			return;
		}

		float y = plotRect.bottom - ydiff;

		float stringSize = getTickFontSize();

		painter.resetFont();
		painter.setTextSize(stringSize);
		painter.setTextColor(textColor);

		// Grid lines stick out left of the plot by half a digit width, the same length as the
		// ticks.
		float h = painter.measureTextWidth("0") / 2;

		while (v < max)
		{
			painter.drawLine2(plotRect.left - h, y, plotRect.right, y);
			y -= ydiff;
			v += scaleStep;
		}

		painter.drawLine2(plotRect.left - h, y, plotRect.right, y);
	}

	/**
	 * Labels the bottom, each interior step and the top of the scale. Inside labels start two
	 * pixels right of bounds.left; outside labels are right-aligned to end one and a half digit
	 * widths left of plotRect.left, since the x expression reduces to plotRect.left minus outside.
	 */
	public void drawValueLabels(CanvasPainter painter)
	{
		if (step == 0)
			return;

		painter.setColor(axisColor & 0xaaffffff);

		double v;

		double sm1 = (int) (dataMin / scaleStep);
		double sm2 = (int) (dataMax / scaleStep);

		if (includeZero && sm2 > 0)
		{
			sm2 += 1;
		}

		if (sm1 < 0)
		{
			sm1 -= 1;
		}
		else if (sm1 == 0)
		{
			if (dataMin < 0)
			{
				sm1 -= 1;
			}
		}

		double max = sm2 * scaleStep;
		double min = sm1 * scaleStep;

		scaleMin = min;
		scaleMax = max;

		v = min + scaleStep;

		float ydiff = (float) ((max - min) / scaleStep);

		if (ydiff != 0)
		{
			ydiff = plotRect.height() / ydiff;
		}
		else
		{
			return;
		}

		float y = plotRect.bottom - ydiff;
		float x = bounds.left + 2;

		float stringSize = getTickFontSize();

		painter.resetFont();
		painter.setTextSize(stringSize);
		painter.setTextColor(textColor);

		// The ascent is negative, so half its size moves an interior label down to center on its
		// line, and the top label moves down a full ascent so its top meets the top line.
		float dy2 = -(painter.getAscent() / 2);
		float offs = painter.measureTextWidth("0") * 3 / 2;

		String label = formatValue(min);
		// The bottom label's baseline is the plot's bottom edge, so it sits just above the bottom
		// line.
		if (!labelsOutside)
		{
			painter.drawString(label, x, plotRect.bottom);
		}
		else
		{
			float outside = offs + painter.measureTextWidth(label);
			painter.drawString(label, plotRect.left - x - outside + x, plotRect.bottom);
		}

		// The loop stops one step below max because the top label is drawn after it with its own
		// offset.
		double last = max - scaleStep;
		while (v <= last)
		{
			label = formatValue(v);

            if (!labelsOutside)
            {
                painter.drawString(label, x, y + dy2);
            }
            else
            {
                float outside = offs + painter.measureTextWidth(label);
                painter.drawString(label, plotRect.left - x - outside + x, y + dy2);
            }
			y -= ydiff;
			v += scaleStep;
		}

		label = formatValue(max);
        if (!labelsOutside)
        {
            painter.drawString(label, x, y + 2 * dy2);
        }
        else
        {
            float outside = offs + painter.measureTextWidth(label);
            painter.drawString(label, plotRect.left - x - outside + x, y + 2 * dy2);
        }
	}

	public void drawFrame(CanvasPainter painter)
	{
		painter.setColor(axisColor);
		painter.drawLine2(plotRect.left, plotRect.top, plotRect.left, plotRect.bottom);
		painter.drawLine2(plotRect.left, plotRect.bottom, plotRect.right, plotRect.bottom);
		painter.setColor(axisColor);
		painter.drawLine2(plotRect.left, plotRect.top, plotRect.right, plotRect.top);
		painter.drawLine2(plotRect.right, plotRect.top, plotRect.right, plotRect.bottom);
	}

	/**
	 * Draws tick marks below the plot area for each visible category.
	 * 
	 * @param painter the painter used for drawing.
	 */

	public void drawTickMarks(CanvasPainter painter)
	{
		if (step == 0)
			return;

		if (stepMode == false)
		{
			painter.setColor(axisColor & 0xaaffffff);

			float x = (float) (plotRect.left + offset);
			float stringSize = getTickFontSize();

			painter.resetFont();
			painter.setTextSize(stringSize);
			painter.setTextColor(textColor);

			float h = painter.measureTextWidth("0") / 2;

			double v = rangeMin;
			double startPosition = getStartValue();

			// One tick per slot hangs below the plot, starting at the scrolled left edge; slots
			// before getStartValue are skipped, and the walk stops once x passes plotRect.right.
			while (v <= rangeMax)
			{
				if (v >= startPosition)
				{
					painter.drawLine2(x, plotRect.bottom, x, plotRect.bottom + h);
				}

				x += pixelsPerUnit;
				v += step;

				if (x > plotRect.right)
					break;
			}
		}
		else
		{
			drawTickMarksStep(painter);
		}
	}

	/**
	 * Draws the same ticks as the non-step branch of drawTickMarks: one per slot from the scrolled
	 * left edge, skipping values before getStartValue and stopping past plotRect.right.
	 */
	public void drawTickMarksStep(CanvasPainter painter)
	{
		if (step == 0)
			return;

		painter.setColor(axisColor & 0xaaffffff);

		float x = (float) (plotRect.left + offset);
		float stringSize = getTickFontSize();

		painter.resetFont();
		painter.setTextSize(stringSize);
		painter.setTextColor(textColor);

		float h = painter.measureTextWidth("0") / 2;

		double v = rangeMin;
		double startPosition = getStartValue();

		while (v <= rangeMax)
		{
			if (v >= startPosition)
			{
				painter.drawLine2(x, plotRect.bottom, x, plotRect.bottom + h);
			}

			x += pixelsPerUnit;
			v += step;

			if (x > plotRect.right)
				break;
		}
	}

	/**
	 * Returns the first non-null label that any series gives for this category, checked in list
	 * order, or null when none has one.
	 */
	protected String getLabelText(double index)
	{
		if (series == null)
			return null;

		DataSeries shape;
		String value = null;
		int size = series.size();

		for (int i = 0; i < size; i++)
		{
			shape = series.get(i);

			if (shape == null)
				continue;

			value = shape.getLabelAt(index);

			if (value != null)
			{
				return value;
			}
		}

		return null;
	}

	/**
	 * Reports whether any category label is wider than one slot in the painter's current font. The
	 * answer is computed once and cached in labelsOverflow until reset clears labelsChecked, so a
	 * later call with another font size gets the first answer.
	 */
	public boolean needsRotation(CanvasPainter painter)
	{
		float offs;
		double v;

		if (labelsChecked == false)
		{
			v = rangeMin;
			labelsOverflow = false;

			while (v <= rangeMax)
			{
				String value = getLabelText(v);

				if (value != null)
				{
					offs = painter.measureTextWidth(value);

					if (offs > pixelsPerUnit)
					{
						labelsOverflow = true;
						break;
					}
				}

				v += step;
			}

			labelsChecked = true;
		}

		return labelsOverflow;
	}

	public void drawItemLabels(CanvasPainter painter)
	{
		if (step == 0)
			return;

		if (stepMode == false)
		{
			painter.setColor(axisColor & 0xaaffffff);

			double value = rangeMin;
			float x = (float) (plotRect.left + offset);

			float stringSize = getTickFontSize();

			painter.resetFont();
			painter.setTextSize(stringSize);
			painter.setTextColor(textColor);

			float h = painter.getFontHeight();
			// Font height minus descent puts the baseline one text line below the plot's bottom
			// edge.
			float baseY = h - painter.getDescent();
			int stepCount = (int) ((rangeMax - rangeMin) / step);

			boolean rotated = needsRotation(painter);

			double startPosition = getStartValue();

			while (value <= rangeMax)
			{
				if (value >= startPosition)
				{
					String label = getLabelText(value);

					if (label != null)
					{
						if (rotated == false)
						{
							// Centers the label in its slot: with 40 px slots, a 20 px label
							// starts 10 px in. A 60 px label would start 10 px before its slot, so
							// it is drawn from there ellipsized to the slot width.
							float xt = x;
							xt += (pixelsPerUnit - painter.measureTextWidth(label)) / 2;

							if (xt >= x)
							{
								painter.drawString(label, xt, plotRect.bottom + baseY);
							}
							else
							{
								painter.drawEllipsizedText(label, xt, plotRect.bottom + baseY, pixelsPerUnit);
							}
						}
						else
						{
							// Rotated labels are anchored at the slot's left edge, one font height
							// above bounds.bottom.
							painter.drawRotatedText(label, x, bounds.bottom - h);
						}
					}
				}

				x += pixelsPerUnit;
				value += step;

				if (x > plotRect.right)
					break;
			}
		}
		else
		{
			drawItemLabelsPlain(painter);
		}
	}

	/**
	 * Like drawItemLabels, but labels start at the left edge of their slot instead of being
	 * centered, and unrotated labels are not ellipsized.
	 */
	public void drawItemLabelsPlain(CanvasPainter painter)
	{
		if (step == 0)
			return;

		painter.setColor(axisColor & 0xaaffffff);

		double value = rangeMin;
		float x = (float) (plotRect.left + offset);

		float stringSize = getTickFontSize();

		painter.resetFont();
		painter.setTextSize(stringSize);
		painter.setTextColor(textColor);

		float h = painter.getFontHeight();
		float baseY = h - painter.getDescent();
		int stepCount = (int) ((rangeMax - rangeMin) / step);

		boolean rotated = needsRotation(painter);

		double startPosition = getStartValue();

		while (value <= rangeMax)
		{
			if (value >= startPosition)
			{
				String label = getLabelText(value);

				if (label != null)
				{
					if (rotated == false)
					{
						painter.drawString(label, x, plotRect.bottom + baseY);
					}
					else
					{
						painter.drawRotatedText(label, x, bounds.bottom - h);
					}
				}
			}

			x += pixelsPerUnit;
			value += step;

			if (x > plotRect.right)
				break;
		}
	}

	/**
	 * Lowers dataMin by up to three scaleSteps while it stays at or above zero, so a positive axis
	 * starts below its smallest value without going negative: 35 with step 10 becomes 5, 12
	 * becomes 2, and a negative minimum is left alone.
	 */
	protected void adjustMinimum()
	{
		for (int i = 0; i < 3; i++)
		{
			if (!(dataMin - scaleStep >= 0))
				return;

			dataMin -= scaleStep;
		}
	}

	/**
	 * The left inset is the larger of five zeros at the measuring size and the widest value label
	 * from computeLabelWidth; the bottom loses one and a half lines, and the right a fifth of the
	 * left inset.
	 */
	public void resetPlotRect()
	{
		plotRect.set(originalPlotRect);

		Canvas canvas = new Canvas();
		CanvasPainter painter = new CanvasPainter(canvas);

		float ch = bounds.height() / 20.0f;

		painter.resetFont();
		painter.setTextSize(ch);

		float edgeSpaceY = 3 * painter.getFontHeight() / 2;
		float edgeSpaceX = painter.measureTextWidth("00000");

		float edgeSpaceXV = computeLabelWidth();

		if (edgeSpaceXV > edgeSpaceX)
		{
			edgeSpaceX = edgeSpaceXV;
		}

		plotRect.left += edgeSpaceX;
		plotRect.bottom -= edgeSpaceY;
		plotRect.right -= edgeSpaceX / 5;
	}

	/**
	 * Works out the same rounded scale as drawGridLines, storing scaleMin and scaleMax, and
	 * measures every value label plus a gap of one and a half digits. If the widest is more than a
	 * quarter of the bounds width, say 100 px of a 400 px area, labels move inside the plot and
	 * the width is capped there.
	 */
	protected float computeLabelWidth()
	{
		labelsOutside = true;

		double sm1 = (int) (dataMin / scaleStep);
		double sm2 = (int) (dataMax / scaleStep);

		if (includeZero && sm2 > 0)
		{
			sm2 += 1;
		}

		if (sm1 < 0)
		{
			sm1 -= 1;
		}
		else if (sm1 == 0)
		{
			if (dataMin < 0)
			{
				sm1 -= 1;
			}
		}

		double max = sm2 * scaleStep;
		double min = sm1 * scaleStep;

		scaleMin = min;
		scaleMax = max;

		double v = min + scaleStep;
		String label;

		float h;
		float w = 0;

		float stringSize = getTickFontSize();
		Canvas canvas = new Canvas();
		CanvasPainter painter = new CanvasPainter(canvas);

		painter.resetFont();
		painter.setTextSize(stringSize);
		h = painter.measureTextWidth("0") * 3 / 2;

		label = formatValue(min);
		if (label != null)
		{
			float outside = h + painter.measureTextWidth(label);
			w = outside;
		}

		while (v <= max)
		{
			label = formatValue(v);

			if (label != null)
			{
				float outside = h + painter.measureTextWidth(label);
				if (w < outside)
				{
					w = outside;
				}
			}

			v += scaleStep;
		}

		final float wfraction = 4.0f;
		float canvasWidth = bounds.width() / wfraction;

		if (w > canvasWidth)
		{
			labelsOutside = false;
			w = canvasWidth;
		}

		return w;
	}

	public Rect getBounds()
	{
		return bounds;
	}

	/**
	 * Text size as a fraction of the bounds height, smaller in the small layout and larger with
	 * largeText: a 440 px tall area gets 20 px ticks normally and 27.5 px with large text.
	 */
	protected float getTickFontSize()
	{
		if (smallLayout == false)
		{
			return largeText ? bounds.height() / 16.0f : bounds.height() / 22.0f;
		}
		else
		{
			return largeText ? bounds.height() / 31.0f : bounds.height() / 37.0f;
		}
	}

	/**
	 * Same fractions as getTickFontSize except in the small layout, where the legend uses 1/28 or
	 * 1/35 of the height.
	 */
	protected float getLegendFontSize()
	{
		if (smallLayout == false)
		{
			return largeText ? bounds.height() / 16.0f : bounds.height() / 22.0f;
		}
		else
		{
			return largeText ? bounds.height() / 28.0f : bounds.height() / 35.0f;
		}
	}

	/**
	 * Answers needsRotation with a measuring-only painter at tick font size, so it shares that
	 * method's cached result.
	 */
	public boolean isLabelRotated()
	{
		Canvas canvas = new Canvas();

		float stringSize = getTickFontSize();
		CanvasPainter painter = new CanvasPainter(canvas);

		painter.resetFont();
		painter.setTextSize(stringSize);

		boolean rotated = needsRotation(painter);

		return rotated;
	}

	/**
	 * Sizes category slots from the plot width and the widest bar any series renderer asks for. If
	 * even slots across the plot are wider than that bar, the width is split evenly: 300 px for 10
	 * slots with 20 px bars gives 30 px each, all 10 visible. Otherwise slots take the bar width
	 * and only part of the range shows: 30 slots give 20 px each with 15 visible.
	 */
	protected void computeVisibleScale()
	{
		// Ten is kept when there are no series or no usable width, and pixelsPerUnit then keeps
		// its earlier value.
		visibleUnits = 10;

		if (series == null)
			return;

		double f, w = 0;
		DataSeries shape;
		int size = series.size();

		for (int i = 0; i < size; i++)
		{
			shape = series.get(i);

			if (shape == null)
				continue;

			SeriesRenderer owner = shape.getOwner();

			if (owner != null && w < owner.getBarWidth())
			{
				w = owner.getBarWidth();
			}
		}

		if (step != 0)
		{
			f = (rangeMax - rangeMin) / step;

			// In step mode one fewer slot is counted across the range.
			if (stepMode == true)
			{
				f -= 1;
			}

			if (f != 0 && w != 0)
			{
				double fv;
				fv = getPlotWidth() / f;

				if (fv > w)
				{
					fv = getPlotWidth() / f;
					pixelsPerUnit = (float) fv;
					visibleUnits = f;
				}
				else
				{
					visibleUnits = getPlotWidth() / w;
					pixelsPerUnit = (float) w;
				}
			}
		}
	}

	protected float getPlotWidth()
	{
		return plotRect.width();
	}

	/**
	 * One pixel is taken off so the top of the scale maps one pixel below plotRect.top.
	 */
	protected float getPlotHeight()
	{
		float h = plotRect.height();
		h -= 1;
		return h;
	}

	/**
	 * First category worth drawing after scrolling: the scroll in slots plus rangeMin, minus one
	 * step so a partly visible slot on the left still draws, never below rangeMin. Scrolled 90 px
	 * with 30 px slots, step 1 and rangeMin 0, it returns 2.
	 */
	public double getStartValue()
	{
		double startPosition = -offset / pixelsPerUnit * step;
		startPosition += rangeMin;
		startPosition -= step;

		if (startPosition < rangeMin)
		{
			startPosition = rangeMin;
		}

		return startPosition;
	}

	/**
	 * Last category worth drawing: the scrolled start plus the visible slots and one more step,
	 * never past rangeMax; the same scroll with 10 visible units gives 14.
	 */
	public double getEndValue()
	{
		double endPosition = -offset / pixelsPerUnit * step;
		endPosition += rangeMin;
		endPosition += visibleUnits * step;
		endPosition += step;

		if (endPosition > rangeMax)
		{
			endPosition = rangeMax;
		}

		return endPosition;
	}

	/**
	 * Pixel row of the value zero: the bottom edge when the scale starts at or above zero,
	 * otherwise the valueToPixelY mapping of 0, so a scale of -20 to 50 over 200 px puts it about
	 * 57 px above the bottom.
	 */
	public float getZeroY()
	{
		float y;

		if (scaleMin >= 0)
		{
			y = plotRect.bottom;
		}
		else
		{
			y = (float) (plotRect.bottom - (-scaleMin * getPlotHeight()) / (scaleMax - scaleMin));
		}

		return y;
	}

	public float getZeroOffset()
	{
		return 0;
	}

	/**
	 * Walks the categories from rangeMin up to but not including rangeMax and returns the lowest
	 * of each category's summed negatives and the first non-negative value met in each category.
	 * The first value found anywhere seeds the result, since validNeg is never cleared. One
	 * category holding 5, -3 and -4 gives -7.
	 */
	protected double computeMinValue()
	{
		if (series == null)
			return 0;

		double res = 0;
		DataSeries shape;
		double value;
		double minval = 0;
		int size = series.size();
		boolean validNeg = false;
		boolean validPos = false;

		for (double i = rangeMin; i < rangeMax; i += step)
		{
			minval = 0;
			validPos = false;

			for (int j = 0; j < size; j++)
			{
				shape = series.get(j);

				if (shape == null)
					continue;

				if (shape.hasPointAt(i) == false)
					continue;

				value = shape.getValueAt(i);

				if (validNeg == false && validPos == false)
				{
					res = value;
					validNeg = true;
				}

				if (value < 0)
				{
					minval += value;
				}
				else
				{
					if (validPos == false && res > value)
					{
						res = value;
					}

					validPos = true;
				}
			}

			if (minval < 0)
			{
				if (res > minval)
				{
					res = minval;
				}
			}
		}

		return res;
	}

	/**
	 * For each category from rangeMin up to but not including rangeMax, takes the negative total
	 * as a percentage of the sum of absolute values and keeps the lowest; values 30 and -10 give
	 * -25. A category with no points counts as 0, and the first category seeds the result.
	 */
	protected double computePercentValue()
	{
		if (series == null)
			return 0;

		double res = 0;
		double count, value, minval, maxval;
		DataSeries shape;
		int size = series.size();
		boolean valid = false;

		for (double i = rangeMin; i < rangeMax; i += step)
		{
			minval = 0;
			maxval = 0;

			for (int j = 0; j < size; j++)
			{
				shape = series.get(j);

				if (shape == null)
					continue;

				if (shape.hasPointAt(i) == false)
					continue;

				value = shape.getValueAt(i);

				if (value < 0)
				{
					minval += value;
					maxval -= value;
				}
				else
				{
					maxval += value;
				}
			}

			count = (maxval == 0) ? 0 : minval * 100 / maxval;

			if (res > count || valid == false)
			{
				valid = true;
				res = count;
			}
		}

		return res;
	}

	public int getSeriesCount()
	{
		if (series == null)
			return 0;

		return series.size();
	}

	/**
	 * Recalculates the data ranges, scale and layout of this axis from its series.
	 */

	public void reset()
	{
		DataSeries shape;
		int size;
		boolean valid = false;

		// Ranges and the label cache are cleared first, so with no series the axis has zero extent
		// while the earlier scale step and plot rectangle remain.
		dataMax = dataMin = 0;
		rangeMax = rangeMin = 0;

		labelsChecked = false;
		labelsOverflow = false;

		if (series == null)
			return;

		size = series.size();

		// The first non-null series seeds the category and value extents and later ones widen
		// them, giving the union over all series.
		for (int i = 0; i < size; i++)
		{
			shape = series.get(i);

			if (shape != null)
			{
				if (valid == false)
				{
					valid = true;

					rangeMin = shape.getStart();
					rangeMax = shape.getEnd();
					dataMin = shape.getMinValue();
					dataMax = shape.getMaxValue();
				}
				else
				{
					if (rangeMin > shape.getStart())
					{
						rangeMin = shape.getStart();
					}

					if (rangeMax < shape.getEnd())
					{
						rangeMax = shape.getEnd();
					}

					if (dataMin > shape.getMinValue())
					{
						dataMin = shape.getMinValue();
					}

					if (dataMax < shape.getMaxValue())
					{
						dataMax = shape.getMaxValue();
					}
				}
			}
		}

		// A flat positive data set would have no span, so the scale is anchored at zero: all
		// values 7 gives 0 to 7.
		if (dataMax == dataMin && dataMin > 0)
		{
			dataMin = 0;
		}

		// Order matters: computeStep needs the data extent, resetPlotRect measures labels with the
		// new scaleStep, computeVisibleScale divides the final plot width, and layoutBars uses the
		// slot width that produces. adjustMinimum runs after the label measuring, so later drawing
		// recomputes scaleMin from the lowered dataMin.
		computeStep();
		resetPlotRect();

		adjustMinimum();
		computeVisibleScale();
		layoutBars();
	}

	/**
	 * Picks the gridline interval from the data span: a power of ten leaving 1 to 10 steps, then a
	 * fifth of that if 3 or fewer steps remain, then doubled if that gives more than 10. A span of
	 * 47 gives 10; 2.5 goes 1, 0.2, then 0.4; 0.35 gives 0.1.
	 */
	protected void computeStep()
	{
		if (fixedScale == true)
			return;

		double scale = 1;
		double range = dataMax - dataMin;
		double ratio = range;

		if (range < 1)
		{
			while (ratio < 1)
			{
				scale = 0.1 * scale;
				ratio = range / scale;
			}
		}
		else
		{
			if (range > 10)
			{
				while (ratio > 10)
				{
					scale *= 10;
					ratio = range / scale;
				}
			}
		}

		if ((range / scale) <= 3)
		{
			scale /= 5;
		}

		if (range / scale > 10)
		{
			scale *= 2;
		}

		// A zero span keeps shrinking scale until it underflows to 0, and this check then sets the
		// step to 1.
		if (scale == 0)
		{
			scale = 1;
		}

		scaleStep = scale;
	}

	/**
	 * Gives every series renderer the same bar width and an offset within its slot. Five sixths of
	 * the slot is bar space, with a twelfth left on each side; renderers whose isHidden() is true
	 * share that space side by side, and the rest sit at the side margin. With 60 px slots and two
	 * such renderers as the first two series, each bar is 24 px, at offsets 5 and 30.
	 */
	protected void layoutBars()
	{
		if (series == null)
			return;
		// This local hides the scroll offset field, which stays unchanged.
		float offset = 0;

		DataSeries shape;
		int size = series.size();
		int owner_count = 0;

		for (int i = 0; i < size; ++i)
		{
			shape = series.get(i);

			if (shape == null)
				continue;

			SeriesRenderer owner = shape.getOwner();
			if (owner == null)
				continue;

			if (owner.isHidden())
			{
				++owner_count;
			}
		}

		float border_space = pixelsPerUnit * 5.0f / 6.0f;
		float free_space = pixelsPerUnit - border_space;

		float border_offset = free_space / 2;
		// Each bar is one pixel narrower than its share to leave a gap, and never negative.
		float shape_space = (owner_count > 1 ? border_space / owner_count : border_space) - 1.f;
		if (shape_space < 0)
			shape_space = 0;

		offset = border_offset;
		// the offset advances for every series slot, including empty ones
		for (int i = 0; i < size; ++i, offset += shape_space + 1)
		{
			shape = series.get(i);

			if (shape == null)
				continue;

			SeriesRenderer owner = shape.getOwner();

			if (owner == null)
				continue;

			if (owner.isHidden())
			{
				owner.setScale(shape_space);
				owner.setOffset(offset);
			}
			else
			{
				owner.setScale(shape_space);
				owner.setOffset(border_offset);
			}
		}
	}
}
