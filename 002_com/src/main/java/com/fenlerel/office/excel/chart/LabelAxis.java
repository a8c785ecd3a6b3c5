package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenlerel.office.excel.pdf.PdfCanvas;

/**
 * Axis whose plot is drawn entirely by the renderer of its first series. Its legend has one entry
 * per point of that series.
 */
public class LabelAxis extends ChartAxis
{
	public LabelAxis(boolean vertical)
	{
		super(vertical);
	}

	/**
	 * Draws the axis.
	 */
	@Override
	public void draw(Canvas canvas, boolean disableClipping)
	{
		int sc = canvas.save();

		// REPLACE drops any clip the caller set, so the axis can draw outside it. INTERSECT keeps
		// drawing inside both clips. restoreToCount undoes either choice.
		if (disableClipping)
			canvas.clipRect(bounds, Region.Op.REPLACE);
		else
			canvas.clipRect(bounds, Region.Op.INTERSECT);

		CanvasPainter p = new CanvasPainter(canvas);

		drawBackground(p);
		drawSeries(p);

		canvas.restoreToCount(sc);
	}

	/**
	 * Draws the axis.
	 */
	@Override
	public void draw(PdfCanvas canvas, boolean disableClipping)
	{
		int sc = canvas.save();

		if (disableClipping)
			canvas.clipRect(bounds, Region.Op.REPLACE);
		else
			canvas.clipRect(bounds, Region.Op.INTERSECT);

		drawBackground(canvas);
		drawSeries(canvas);

		canvas.restoreToCount(sc);
	}

	/**
	 * Draws the plot background.
	 */
	@Override
	public void drawBackground(CanvasPainter p)
	{
	}

	/**
	 * An axis specific function to draw the series belonging to the axis.
	 */
	@Override
	protected void drawSeries(CanvasPainter p)
	{
		assert (p != null);

		// Only the first series is drawn here; its renderer is responsible for the whole plot.
		if (series != null)
		{
			Series firstSeries = series.get(0);

			if (firstSeries != null)
			{
				Renderer r = firstSeries.getRenderer();

				if (r != null)
					r.draw(p);
			}
		}
	}

	/**
	 * Draws the legend for the axis. The labels are laid out in as many
	 * columns as fit into the legend width and are needed for all labels.
	 */
	@Override
	public void drawLegend(Canvas canvas, Rect legendRect, int textAlignMode)
	{
		if (series == null || series.size() <= 0)
			return;

		Series firstSeries = series.get(0);

		if (firstSeries == null)
			return;

		// Counts steps, not points: range 0..10 with unitStep 2 gives 5.
		int nLabels = (int) ((rangeEnd - rangeStart) / unitStep);
		int sc = canvas.save();
		canvas.clipRect(legendRect, Region.Op.INTERSECT);
		CanvasPainter p = new CanvasPainter(canvas);

		float fontSize = getLegendFontSize();
		p.setNormalFont();
		p.setTextSize(fontSize);
		p.setTextColor(labelColor);

		// d, the negated ascent, is both the swatch side and the spacing unit of the layout.
		float d = -p.getAscent();
		float labelWidth = measureLegendWidth(p, legendRect);
		// Each column holds swatch, gap and text plus spacing: label width 60 with d 10 gives a
		// column of 90.
		float columnWidth = labelWidth + 3 * d;
		// Truncating division: a width of 200 fits 2 columns of 90. 0 means not even one label
		// fits.
		int nColumnsPossible = (int) (legendRect.width() / columnWidth);
		int nColumns = 1;
		int rowsPerCol = 1;
		float xOffset = legendRect.left;
		float lineSpacing = p.getFontSpacing();

		if (nColumnsPossible == 0) /* number of labels too big */
		{
			xOffset = legendRect.left + (d / 2);
		}
		else
		{ /* we can fit at least 1 label, let's find out what our layout is */
			// One line less than the height holds, because entries start half a line down: height
			// 100 with spacing 20 gives 4 rows.
			rowsPerCol = ((int) (legendRect.height() / lineSpacing)) - 1;
			int nRows = rowsPerCol;

			// Adds columns until they hold every label or the width runs out. 10 labels with 4
			// rows and 3 possible columns give 3 columns.
			while (nColumns < nColumnsPossible && nRows < nLabels)
			{
				++nColumns;
				nRows += rowsPerCol;
			}

			// 0 is left, 2 is center, and any other value aligns right.
			if (textAlignMode == 0) // left
				xOffset = legendRect.left + (d / 2);
			else if (textAlignMode == 2) // center
				xOffset = legendRect.left + (legendRect.width() - nColumns * columnWidth) / 2;
			else
				// right
				xOffset = legendRect.left + (legendRect.width() - nColumns * columnWidth);

			// Centering or right alignment goes left of the rect when the columns are wider than
			// it.
			if (xOffset < legendRect.left)
				xOffset = legendRect.left; /* may be negative */
		}

		Rect bounds = new Rect();
		int column = 0;
		int row = 1;

		// Only steps where the first series has a point get an entry, so gaps do not leave holes
		// in the grid.
		for (double x = rangeStart; x <= rangeEnd; x += unitStep)
		{
			if (firstSeries.hasPointAt(x))
			{
				// Title was not specified. Substitute it with number.
				String title = labelAt(x);

				// 1-based position on the axis: x equal to rangeStart gives "1".
				if (title == null)
					title = Integer.toString((int) (x - rangeStart + 1));

				bounds.left = (int) (xOffset + column * columnWidth);
				bounds.top = (int) (legendRect.top + lineSpacing / 2 + (row - 1) * lineSpacing);
				bounds.bottom = (int) (bounds.top + d);
				bounds.right = (int) (bounds.left + d);
				p.fillRect(bounds, firstSeries.getColorOrAxis(x, this));

				float textX = bounds.right + d / 2;
				float textY = bounds.bottom;

				// Text is cut at the legend's right edge, not at the column edge.
				p.drawTruncatedText(title, textX, textY, legendRect.right - textX);

				++column;

				if (column >= nColumns)
				{
					column = 0;
					++row;
				}
			}
		}

		// Ends one line below the last full row: 4 entries in 2 columns leave row 3 and column 0,
		// so the frame is 3 spacings tall. 5 entries make it 4.
		int nRows = row;

		if (column < nColumns && column > 0) /* partial row */
			++nRows;

		bounds.left = (int) (xOffset - d / 2);
		bounds.top = legendRect.top;
		bounds.right = (int) (bounds.left + nColumns * columnWidth);
		bounds.bottom = (int) (legendRect.top + nRows * lineSpacing);

		// The frame is drawn only when it lies wholly inside the legend rect.
		if (bounds.bottom < legendRect.bottom && bounds.right < legendRect.right)
			drawLegendFrame(p, bounds);

		canvas.restoreToCount(sc);
	}

	/**
	 * Draws the legend for the axis. The labels are laid out in as many
	 * columns as fit into the legend width and are needed for all labels.
	 */
	@Override
	public void drawLegend(PdfCanvas canvas, Rect legendRect, int textAlignMode)
	{
		// Same layout as the Canvas overload. Changes to one belong in both.
		if (series == null || series.size() <= 0)
			return;

		Series firstSeries = series.get(0);

		if (firstSeries == null)
			return;

		int nLabels = (int) ((rangeEnd - rangeStart) / unitStep);
		int sc = canvas.save();
		canvas.clipRect(legendRect, Region.Op.INTERSECT);

		float fontSize = getLegendFontSize();
		canvas.setNormalFont();
		canvas.setTextSize(fontSize);
		canvas.setTextColor(labelColor);

		float d = -canvas.getAscent();
		float labelWidth = measureLegendWidth(canvas, legendRect);
		float columnWidth = labelWidth + 3 * d;
		int nColumnsPossible = (int) (legendRect.width() / columnWidth);
		int nColumns = 1;
		int rowsPerCol = 1;
		float xOffset = legendRect.left;
		float lineSpacing = canvas.getFontSpacing();

		if (nColumnsPossible == 0) /* number of labels too big */
		{
			xOffset = legendRect.left + (d / 2);
		}
		else
		{ /* we can fit at least 1 label, let's find out what our layout is */
			rowsPerCol = ((int) (legendRect.height() / lineSpacing)) - 1;
			int nRows = rowsPerCol;

			while (nColumns < nColumnsPossible && nRows < nLabels)
			{
				++nColumns;
				nRows += rowsPerCol;
			}

			if (textAlignMode == 0) // left
				xOffset = legendRect.left + (d / 2);
			else if (textAlignMode == 2) // center
				xOffset = legendRect.left + (legendRect.width() - nColumns * columnWidth) / 2;
			else
				// right
				xOffset = legendRect.left + (legendRect.width() - nColumns * columnWidth);

			if (xOffset < legendRect.left)
				xOffset = legendRect.left; /* may be negative */
		}

		Rect bounds = new Rect();
		int column = 0;
		int row = 1;

		for (double x = rangeStart; x <= rangeEnd; x += unitStep)
		{
			if (firstSeries.hasPointAt(x))
			{
				// Title was not specified. Substitute it with number.
				String title = labelAt(x);

				if (title == null)
					title = Integer.toString((int) (x - rangeStart + 1));

				bounds.left = (int) (xOffset + column * columnWidth);
				bounds.top = (int) (legendRect.top + lineSpacing / 2 + (row - 1) * lineSpacing);
				bounds.bottom = (int) (bounds.top + d);
				bounds.right = (int) (bounds.left + d);
				canvas.fillRect(bounds, firstSeries.getColorOrAxis(x, this));

				float textX = bounds.right + d / 2;
				float textY = bounds.bottom;

				canvas.drawTruncatedText(title, textX, textY, legendRect.right - textX);

				++column;

				if (column >= nColumns)
				{
					column = 0;
					++row;
				}
			}
		}

		int nRows = row;

		if (column < nColumns && column > 0) /* partial row */
			++nRows;

		bounds.left = (int)(xOffset - d / 2);
		bounds.top = legendRect.top;
		bounds.right = (int) (bounds.left + nColumns * columnWidth);
		bounds.bottom = (int) (legendRect.top + nRows * lineSpacing);

		if (bounds.bottom < legendRect.bottom && bounds.right < legendRect.right)
			drawLegendFrame(canvas, bounds);

		canvas.restoreToCount(sc);
	}

	/**
	 * Finds the width of the widest label in pixels to the set precision.
	 */
	@Override
	public float measureLegendWidth(CanvasPainter p, Rect legendRect)
	{
		// Returns 1 without series, and 0 when the first series has no points.
		float maxLen = 1;

		if (series != null)
		{
			Series firstSeries = series.get(0);

			if (firstSeries != null)
			{
				maxLen = 0;

				for (double x = rangeStart; x <= rangeEnd; x += unitStep)
				{
					if (firstSeries.hasPointAt(x))
					{
						// Title was not specified. Substitute it with number.
						String title = labelAt(x);

						if (title == null)
							title = Integer.toString((int) (x - rangeStart + 1));

						float w = p.measureText(title);

						if (maxLen < w)
						{
							maxLen = w;
							// A label this wide already leaves no room for a column, so wider ones
							// change nothing.
							if (maxLen >= legendRect.width())
								break;
						}
					}
				}
			}
		}

		return maxLen;
	}

	/**
	 * The labels never overflow.
	 */
	@Override
	public boolean labelsOverflow(CanvasPainter p)
	{
		return false;
	}

	/**
	 * The labels never overflow.
	 */
	@Override
	public boolean labelsOverflow(Rect legendRect)
	{
		return false;
	}
}
