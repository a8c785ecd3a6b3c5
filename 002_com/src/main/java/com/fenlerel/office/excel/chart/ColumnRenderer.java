/*
 * Draws one series as vertical columns with a pseudo-3D look. For each category that has a point,
 * it fills a front rectangle, then a parallelogram top face and a right side face in colors the
 * axis derives from m_color. The plain mode uses the series' own value. The stacked and
 * percent-stacked modes take the list of all series, find the column end with sumUpTo or
 * percentUpTo, and draw the top face only when isNeighborPeak picks this series. The axis supplies
 * every position, the category step and the depth, and each draw method returns without painting
 * while series or axis is null.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class ColumnRenderer extends Renderer
{
	public ColumnRenderer()
	{
		hidden = true;
	}

	@Override
	public float getBarWidth()
	{
		// Falls back to 2 when no axis is attached; otherwise it is a twentieth of the axis bounds
		// width, so 400 px wide gives 20.
		if (axis == null)
			return 2;

		return axis.bounds.width() / 20.0f;
	}

	@Override
	protected double sumUpTo(double pos, ArrayList<Series> series,
			Series until)
	{
		// A null list yields 0; until must be non-null because its value is read next.
		if (series == null)
			return 0;

		double sum = 0;
		int size = series.size();
		// The sign of the target series' value decides which values count, so positive and
		// negative stacks grow apart from the baseline. Example: for values 3, -2, 5, until the
		// third gives 3 + 5 = 8, and until the second gives -2, because the loop stops after it
		// and 3 has the wrong sign.
		boolean neg = until.getValueAt(pos) < 0;

		for (int u = 0; u < size; u++)
		{
			Series s = series.get(u);

			if (s != null)
			{
				double val = s.getValueAt(pos);
				if (val >= 0 && !neg || val < 0 && neg)
					sum += val;
			}

			// The check comes after the add so until's own value is included; if until is not in
			// the list, every non-null series with the matching sign is summed.
			if (s == until)
				break;
		}

		return sum;
	}

	// Share (in percent) of the same-signed values up to and including
	// "until" in the sum of the absolute values of all series.
	@Override
	protected double percentUpTo(double pos, ArrayList<Series> series,
			Series until)
	{
		if (series == null)
			return 0;

		double sum = 0;
		double totalSum = 0;

		int size = series.size();
		boolean excluding = false;
		boolean neg = until.getValueAt(pos) < 0;

		for (int u = 0; u < size; u++)
		{
			Series s = series.get(u);

			if (s != null)
			{
				double val = s.getValueAt(pos);

				// Only entries up to and including until feed sum, while every entry's magnitude
				// feeds totalSum. Example: values 3, -2, 5 with until the first give 100 * 3 / 10
				// = 30.
				if (excluding == false && (val >= 0 && !neg || val < 0 && neg))
					sum += val;

				if (val < 0)
					val = -val;
				totalSum += val;

				// Set only after until's value was added, so until itself still counts.
				if (s == until)
					excluding = true;
			}
		}

		// All-zero values would divide by zero, so 0 is returned; otherwise the result lies
		// between -100 and 100 and is negative when until's value is negative.
		if (totalSum == 0)
			return 0;

		return 100 * sum / totalSum;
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

		// A truncated third of the axis depth shifts the front face right and up, and the
		// remaining two thirds become the extrusion of the top and side faces. Example: depth 10
		// gives perspectiveDepth 3 and shadowWidth 7.
		int perspectiveDepth = (int) (shadowWidth / 3f);
		shadowWidth = shadowWidth - perspectiveDepth;

		int frontColor = m_color;
		// One path sink serves every face, so each face begins with reset to drop the previous
		// outline.
		CanvasPainter.PathSink ps = painter.createPathSink();
		for (double cat = startCat; cat <= endCat; cat += catStep)
		{
			if (series.hasPointAt(cat) == false)
				continue;

			double value = series.getValueAt(cat);

			// The column starts at the category position plus this renderer's offset and is
			// fillRatio pixels wide; its top is the value position and its bottom the baseline,
			// both raised by perspectiveDepth.
			float offset = axis.getCategoryPosition(cat) + this.offset + perspectiveDepth;
			r.set((int) offset, (int) (axis.getValuePosition(value) - perspectiveDepth),
					(int) (offset + fillRatio), (int) (axis.getBaseline())
							- perspectiveDepth);
			// When the value position lies below the baseline on screen, top exceeds bottom;
			// swapping orders the rectangle for fillRect and keeps the faces on its upper edge.
			if (r.top > r.bottom)
			{
				int temp = r.bottom;
				r.bottom = r.top;
				r.top = temp;
			}

			painter.fillRect(r, frontColor);

			// top face
			int color = axis.getTopColor(m_color);
			ps.reset();
			ps.moveTo(r.left, r.top);
			// The top face is the front's top edge pushed up and right by shadowWidth, closed back
			// to its start.
			ps.lineTo(r.left + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right, r.top);
			ps.lineTo(r.left, r.top);
			painter.fillPath(ps, color);

			// side face
			color = axis.getSideColor(m_color);
			ps.reset();
			// The side face extrudes the right edge by the same shadowWidth.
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
		// The list parameter shadows the field: this.series is the column being drawn, and series
		// is the whole stack used for the sums.
		if (this.series == null || axis == null)
			return;

		double startCat = axis.getFirstCategory();
		double endCat = axis.getLastCategory();
		double catStep = axis.step;
		Rect r = new Rect();
		float catWidth = axis.categoryWidth;
		// The column takes the middle half of the category: a category width of 40 gives offset 10
		// and a column from 10 to 30 past the category position.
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

			// The column ends at the running total of same-signed series up to this one, not at
			// this series' own value.
			double value = sumUpTo(cat, series, this.series);

			float x = axis.getCategoryPosition(cat) + offset + perspectiveDepth;
			r.set((int) x, (int) (axis.getValuePosition(value) - perspectiveDepth),
					(int) (x + catWidth - 2 * offset), (int) (axis.getBaseline())
							- perspectiveDepth);
			if (r.top > r.bottom)
			{
				int temp = r.bottom;
				r.bottom = r.top;
				r.top = temp;
			}

			painter.fillRect(r, frontColor);

			// Only the series on top of the stack gets a top face; the side face below is drawn
			// for every series.
			if (isNeighborPeak(cat, series, this.series))
			{
				int color = axis.getTopColor(m_color);
				ps.reset();
				ps.moveTo(r.left, r.top);
				ps.lineTo(r.left + shadowWidth, r.top - shadowWidth);
				ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
				ps.lineTo(r.right, r.top);
				ps.lineTo(r.left, r.top);
				painter.fillPath(ps, color);
			}

			int color = axis.getSideColor(m_color);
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

			// Same geometry as drawStacked, but the value passed to getValuePosition is a share
			// between -100 and 100 from percentUpTo.
			double value = percentUpTo(cat, series, this.series);

			float x = axis.getCategoryPosition(cat) + offset + perspectiveDepth;
			r.set((int) x, (int) (axis.getValuePosition(value) - perspectiveDepth),
					(int) (x + catWidth - 2 * offset), (int) (axis.getBaseline())
							- perspectiveDepth);
			if (r.top > r.bottom)
			{
				int temp = r.bottom;
				r.bottom = r.top;
				r.top = temp;
			}

			painter.fillRect(r, frontColor);

			if (isNeighborPeak(cat, series, this.series))
			{
				int color = axis.getTopColor(m_color);
				ps.reset();
				ps.moveTo(r.left, r.top);
				ps.lineTo(r.left + shadowWidth, r.top - shadowWidth);
				ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
				ps.lineTo(r.right, r.top);
				ps.lineTo(r.left, r.top);
				painter.fillPath(ps, color);
			}

			int color = axis.getSideColor(m_color);
			ps.reset();
			ps.moveTo(r.right, r.top);
			ps.lineTo(r.right + shadowWidth, r.top - shadowWidth);
			ps.lineTo(r.right + shadowWidth, r.bottom - shadowWidth);
			ps.lineTo(r.right, r.bottom);
			ps.lineTo(r.right, r.top);
			painter.fillPath(ps, color);
		}
	}

	// True when "mine" is the last series with a non-negative value at this
	// category, i.e. the one on top of the stack.
	@Override
	protected boolean isNeighborPeak(double cat, ArrayList<Series> serialList,
			Series mine)
	{
		if (serialList == null)
			return false;

		int size = serialList.size();
		Series neighbor = null;

		if (mine.hasPointAt(cat) == false) // no peak
			return false;

		double value = mine.getValueAt(cat);

		for (int u = 0; u < size; u++)
		{
			Series s = serialList.get(u);

			if (s == null || !s.hasPointAt(cat))
				continue;

			double val = s.getValueAt(cat);
			// When mine's value is negative, neighbor is never assigned and the result is false,
			// so negative columns never get a top face; series lacking a point at cat are skipped.
			if (value >= 0 && val >= 0)
				neighbor = s;
		}

		return neighbor == mine;
	}

}
