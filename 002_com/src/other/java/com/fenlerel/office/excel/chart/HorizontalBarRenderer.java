/*
 * Draws one series as horizontal bars with the same pseudo-3D faces as the parent. The value and
 * the baseline give the bar's two horizontal ends, the category gives its vertical band, and a top
 * and a right side parallelogram are filled after the front rectangle. The stacked and
 * percent-stacked modes reuse the parent's sumUpTo, percentUpTo and isNeighborPeak but reverse its
 * face rule: the top face is drawn for every series, and the right side face only for the series
 * isNeighborPeak picks.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class HorizontalBarRenderer extends ColumnRenderer
{
	public HorizontalBarRenderer()
	{
		hidden = true;
	}

	@Override
	public float getBarWidth()
	{
		if (axis == null)
			return 2;

		// Uses a twentieth of the axis bounds height instead of width, so 200 px high gives 10; 2
		// without an axis.
		return axis.bounds.height() / 20.0f;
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
		float shadowWidth = axis.getDepth();

		// The depth is split as in the parent: depth 9 gives perspectiveDepth 3 and shadowWidth 6.
		int perspectiveDepth = (int) (shadowWidth / 3f);
		shadowWidth = shadowWidth - perspectiveDepth;

		int frontColor = m_color;
		CanvasPainter.PathSink ps = painter.createPathSink();
		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (series.hasPointAt(cat) == false)
				continue;

			double value = series.getValueAt(cat);

			// The band ends offset pixels before the category's far edge and is lowered by
			// perspectiveDepth. Example: category 100, width 40, offset 5, fillRatio 12,
			// perspectiveDepth 3 give a band from 126 to 138.
			float offset = axis.getCategoryPosition(cat) + (axis.categoryWidth - this.offset)
					+ perspectiveDepth - fillRatio;
			// Both horizontal ends, the value position and the baseline, move left by
			// perspectiveDepth, so the front face sits below and left of the extruded faces.
			r.set((int) (axis.getValuePosition(value) - perspectiveDepth), (int) offset,
					(int) (axis.getBaseline()) - perspectiveDepth,
					(int) (offset + fillRatio));
			// A value mapped right of the baseline leaves left past right; swapping keeps the side
			// face on the rectangle's rightmost edge.
			if (r.left > r.right)
			{
				int temp = r.right;
				r.right = r.left;
				r.left = temp;
			}

			painter.fillRect(r, frontColor);

			int color = axis.getTopColor(m_color);
			ps.reset();
			ps.moveTo(r.left, r.top);
			ps.lineTo(r.left + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right, r.top);
			ps.lineTo(r.left, r.top);
			painter.fillPath(ps, color);

			color = axis.getSideColor(m_color);
			ps.reset();
			ps.moveTo(r.right, r.top);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.bottom - shadowWidth);
			ps.lineTo(r.right, r.bottom);
			ps.lineTo(r.right, r.top);
			painter.fillPath(ps, color);
		}
	}

	@Override
	public void drawStacked(CanvasPainter painter, ArrayList<Series> series)
	{
		if (this.series == null || axis == null)
			return;

		double startCat = axis.getFirstCategory();
		double endCat = axis.getLastCategory();
		double catStep = axis.step;
		Rect r = new Rect();
		float catWidth = axis.categoryWidth;
		float offset = catWidth / 4f;
		float shadowWidth = axis.getDepth();

		int perspectiveDepth = (int) (shadowWidth / 3f);
		shadowWidth = shadowWidth - perspectiveDepth;

		int frontColor = m_color;
		CanvasPainter.PathSink ps = painter.createPathSink();
		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (this.series.hasPointAt(cat) == false)
				continue;

			// This is the cumulative same-signed total up to this series, from the inherited
			// sumUpTo.
			double val = sumUpTo(cat, series, this.series);

			// The band is half the category height, starting a quarter in and lowered by
			// perspectiveDepth: width 40 gives 10 to 30 past the category position plus that
			// shift.
			float y = axis.getCategoryPosition(cat) + offset + perspectiveDepth;
			r.set((int) (axis.getValuePosition(val) - perspectiveDepth), (int) y,
					(int) (axis.getBaseline()) - perspectiveDepth, (int) (y + (catWidth
							- 2 * offset)));
			if (r.left > r.right)
			{
				int temp = r.right;
				r.right = r.left;
				r.left = temp;
			}

			painter.fillRect(r, frontColor);

			int color = axis.getTopColor(m_color);
			ps.reset();
			ps.moveTo(r.left, r.top);
			ps.lineTo(r.left + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right, r.top);
			ps.lineTo(r.left, r.top);
			painter.fillPath(ps, color);

			// Only the outermost series of the stack gets the right side face, so the joins
			// between stacked bars show no side.
			if (isNeighborPeak(cat, series, this.series) == false)
				continue;

			color = axis.getSideColor(m_color);
			ps.reset();
			ps.moveTo(r.right, r.top);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.bottom - shadowWidth);
			ps.lineTo(r.right, r.bottom);
			ps.lineTo(r.right, r.top);
			painter.fillPath(ps, color);
		}
	}

	@Override
	public void drawPercentStacked(CanvasPainter painter, ArrayList<Series> series)
	{
		if (this.series == null || axis == null)
			return;

		double startCat = axis.getFirstCategory();
		double endCat = axis.getLastCategory();
		double catStep = axis.step;
		Rect r = new Rect();
		float catWidth = axis.categoryWidth;
		float offset = catWidth / 4f;
		float shadowWidth = axis.getDepth();

		int perspectiveDepth = (int) (shadowWidth / 3f);
		shadowWidth = shadowWidth - perspectiveDepth;

		int frontColor = m_color;
		CanvasPainter.PathSink ps = painter.createPathSink();
		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (this.series.hasPointAt(cat) == false)
				continue;

			// This is a share between -100 and 100 from percentUpTo, mapped through the same value
			// axis.
			double val = percentUpTo(cat, series, this.series);

			float y = axis.getCategoryPosition(cat) + offset + perspectiveDepth;
			r.set((int) (axis.getValuePosition(val) - perspectiveDepth), (int) y,
					(int) (axis.getBaseline()) - perspectiveDepth, (int) (y + catWidth
							- 2 * offset));
			if (r.left > r.right)
			{
				int temp = r.right;
				r.right = r.left;
				r.left = temp;
			}

			painter.fillRect(r, frontColor);

			int color = axis.getTopColor(m_color);
			ps.reset();
			ps.moveTo(r.left, r.top);
			ps.lineTo(r.left + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right, r.top);
			ps.lineTo(r.left, r.top);
			painter.fillPath(ps, color);

			// Same rule as drawStacked; since isNeighborPeak returns false for negative values,
			// bars for negative values never get the side face.
			if (isNeighborPeak(cat, series, this.series) == false)
				continue;

			color = axis.getSideColor(m_color);
			ps.reset();
			ps.moveTo(r.right, r.top);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.bottom - shadowWidth);
			ps.lineTo(r.right, r.bottom);
			ps.lineTo(r.right, r.top);
			painter.fillPath(ps, color);
		}
	}

}
