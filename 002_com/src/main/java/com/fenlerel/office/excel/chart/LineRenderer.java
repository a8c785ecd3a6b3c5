/*
 * Draws one series as flat horizontal bars with no depth faces. The value maps to an x coordinate
 * through getValuePosition, the bar runs from there to one pixel short of the baseline, and the
 * category fixes its vertical band. The stacked modes use the inherited sumUpTo and percentUpTo
 * with a bar half a category tall, while draw uses this renderer's offset and fillRatio.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class LineRenderer extends PointRenderer
{
	public LineRenderer()
	{
		hidden = true;
	}

	@Override
	public float getBarWidth()
	{
		// Returns 2 with no axis; otherwise a twentieth of the plot area height, so 300 px gives
		// 15.
		if (axis == null)
			return 2;

		return axis.getAreaBounds().height() / 20.0f;
	}

	@Override
	public void draw(CanvasPainter painter)
	{
		if (series == null || axis == null)
			return;

		double startCat = axis.getFirstCategory();
		double endCat = axis.getLastCategory();
		double catStep = axis.step;
		Rect r = new Rect();
		int bottom = (int) (axis.getBaseline());

		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (series.hasPointAt(cat) == false)
				continue;

			double value = series.getValueAt(cat);

			// The bar ends offset pixels before the category's far edge and is fillRatio tall.
			// Example: category at 100, width 40, offset 5, fillRatio 12 give y 123 and a band
			// from 123 to 135.
			float y = axis.getCategoryPosition(cat) + (axis.categoryWidth - this.offset) - fillRatio;
			float x = axis.getValuePosition(value);
			// A value landing exactly on the baseline would make a zero-length bar, so nothing is
			// drawn for it.
			if (x != bottom)
			{
				r.set((int) x, (int) y, bottom - 1, (int) (y + fillRatio));
				// A value mapped right of the baseline puts left past right; swapping orders the
				// rectangle for fillRect.
				if (r.left > r.right)
				{
					int temp = r.right;
					r.right = r.left;
					r.left = temp;
				}

				painter.fillRect(r, m_color);
			}
		}
	}

	@Override
	public void drawStacked(CanvasPainter painter, ArrayList<Series> serialList)
	{
		if (series == null || axis == null)
			return;

		double startCat = axis.getFirstCategory();
		double endCat = axis.getLastCategory();
		double catStep = axis.step;
		Rect r = new Rect();
		float catWidth = axis.categoryWidth;
		float offset = catWidth / 4f;
		int right = (int) (axis.getBaseline());

		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (series.hasPointAt(cat) == false)
				continue;

			double value = sumUpTo(cat, serialList, series);

			// The bar is half the category width tall, starting a quarter in: width 40 gives a
			// band 10 to 30 past the category position.
			float y = axis.getCategoryPosition(cat) + offset;
			float x = axis.getValuePosition(value);
			if (x != right)
			{
				r.set((int) x, (int) y, right - 1, (int) (y + catWidth - 2
						* offset));
				if (r.left > r.right)
				{
					int temp = r.right;
					r.right = r.left;
					r.left = temp;
				}

				painter.fillRect(r, m_color);
			}
		}
	}

	@Override
	public void drawPercentStacked(CanvasPainter painter, ArrayList<Series> serialList)
	{
		if (series == null || axis == null)
			return;

		double startCat = axis.getFirstCategory();
		double endCat = axis.getLastCategory();
		double catStep = axis.step;
		Rect r = new Rect();
		float catWidth = axis.categoryWidth;
		float offset = catWidth / 4f;
		int right = (int) (axis.getBaseline());

		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (series.hasPointAt(cat) == false)
				continue;

			// The x position comes from a share between -100 and 100 rather than a raw total.
			double value = percentUpTo(cat, serialList, series);

			float y = axis.getCategoryPosition(cat) + offset;
			float x = axis.getValuePosition(value);
			if (x != right)
			{
				r.set((int) x, (int) y, right - 1, (int) (y + catWidth - 2
						* offset));
				if (r.left > r.right)
				{
					int temp = r.right;
					r.right = r.left;
					r.left = temp;
				}

				painter.fillRect(r, m_color);
			}
		}
	}

}
