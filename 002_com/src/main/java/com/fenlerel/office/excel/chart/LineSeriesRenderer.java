package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class LineSeriesRenderer extends Renderer
{
	protected boolean markersEnabled = false;

	public void setMarkersEnabled(boolean markersEnabled)
	{
		this.markersEnabled = markersEnabled;
	}
	
	/**
	 * The bar width is a fortieth of the axis width.
	 */
	@Override
	public float getBarWidth()
	{
		// 2 without an axis. Otherwise axis width 400 gives 10.
		return axis == null ? 2f : axis.getBounds().width() / 40f;
	}

	@Override
	public void draw(CanvasPainter p)
	{
		if (series == null || axis == null)
			return;

		double start = axis.getMinVisible();
		double end = axis.getMaxVisible();

		float prevX = 0;
		float prevY = 0;
		double value;
		boolean draw = false;
		float dx = fillRatio / 2f; // x offset for 1/2 of the bar width
		double unit = axis.unitStep;

		p.setPaintColor(m_color);
		p.paint.setStrokeWidth(2);

		// Half the marker side: plot width 240 gives a 4-pixel square.
		float d = axis.plotRect.width() / 120f;

		Rect markerRect = new Rect();

		// Single point
		boolean draw_marker = markersEnabled;

		// A visible range of one step shows at most one point, which needs a marker to be seen.
		if (start + unit >= end)
			draw_marker = true;

		// Each pass joins the previous point to this one, then records this one for the next pass.
		for (; start <= end; start += unit)
		{

			// A line segment is drawn only between neighbouring points.
			if (draw)
			{
				if (series.hasPointAt(start))
				{
					value = series.getValueAt(start);
					p.drawLine2(prevX, prevY, axis.valueToX(start) + dx, axis.valueToY(value));
				}
				else
				{
					// Draw a marker to indicate where space
					// might have existed.
					markerRect.set((int) (prevX - d), (int) (prevY - d), (int) (prevX + d), (int) (prevY + d));
					p.fillRect(markerRect, m_color);
				}
			}

			// A missing point clears draw, so the line breaks at the gap.
			if (series.hasPointAt(start))
			{
				value = series.getValueAt(start);
				prevX = axis.valueToX(start) + dx;
				prevY = axis.valueToY(value);
				draw = true;

				if (draw_marker)
				{
					markerRect.set((int) (prevX -d), (int) (prevY - d), (int) (prevX + d), (int) (prevY + d));
					p.fillRect(markerRect, m_color);
				}
			}
			else
				draw = false;
		}
	}

	/**
	 * Draws the stacked series.
	 */
	@Override
	public void drawStacked(CanvasPainter p, ArrayList<Series> seriesInGroup)
	{
		if (seriesInGroup == null || series == null || axis == null)
			return;

		double start = axis.getMinVisible();
		double end = axis.getMaxVisible();
		float px = 0;
		float py = 0;
		boolean draw = false;
		float dx = fillRatio / 2f; // x offset for 1/2 of the bar width
		double unit = axis.unitStep;

		p.setPaintColor(m_color);
		p.paint.setStrokeWidth(2);

		float d = axis.plotRect.width() / 120f;

		Rect markerRect = new Rect();

		for (; start <= end; start += unit)
		{
			// A line segment is drawn only between neighbouring points.
			if (draw)
			{
				// Draw a line if there are two neighbouring values in current series.
				if (series.hasPointAt(start))
				{
					// The point's height is the cumulative sum of the stacked series, not its own
					// value.
					double stackValue = sumUpTo(start, seriesInGroup, series);
					p.drawLine2(px, py, axis.valueToX(start) + dx, axis.valueToY(stackValue));
				}
				else
				{
					markerRect.set((int) (px - d), (int) (py - d), (int) (px + d), (int) (py + d));
					p.fillRect(markerRect, m_color);
				}
			}

			if (series.hasPointAt(start))
			{
				double stackValue = sumUpTo(start, seriesInGroup, series);
				px = axis.valueToX(start) + dx;
				py = axis.valueToY(stackValue);
				draw = true;

				// Unlike draw, a lone point gets a marker only when markers are enabled.
				if (markersEnabled)
				{
					markerRect.set((int) (px - d), (int) (py - d), (int) (px + d), (int) (py + d));
					p.fillRect(markerRect, m_color);
				}
			}
			else
			{
				draw = false;
			}
		}
	}

	/**
	 * Draws the percent stacked series.
	 */
	@Override
	public void drawPercentStacked(CanvasPainter p, ArrayList<Series> seriesInGroup)
	{
		if (seriesInGroup == null || series == null || axis == null)
			return;

		double start = axis.getMinVisible();
		double end = axis.getMaxVisible();
		float px = 0;
		float py = 0;
		boolean draw = false;
		float dx = fillRatio / 2f; // x offset for 1/2 of the bar width
		double unit = axis.unitStep;

		p.setPaintColor(m_color);
		p.paint.setStrokeWidth(2);

		float d = axis.plotRect.width() / 120f;

		Rect markerRect = new Rect();

		for (; start <= end; start += unit)
		{
			// A line segment is drawn only between
			// neighbouring points.
			if (draw)
			{
				// Draw a line if there are two
				// neighbouring values in current series.
				if (series.hasPointAt(start))
				{
					// Height is the cumulative percentage instead of the raw value.
					double stackValue = percentUpTo(start, seriesInGroup, series);
					p.drawLine2(px, py, axis.valueToX(start) + dx, axis.valueToY(stackValue));
				}
				else
				{
					markerRect.set((int) (px - d), (int) (py - d), (int) (px + d), (int) (py + d));
					p.fillRect(markerRect, m_color);
				}
			}

			if (series.hasPointAt(start))
			{
				double stackValue = percentUpTo(start, seriesInGroup, series);
				px = axis.valueToX(start) + dx;
				py = axis.valueToY(stackValue);
				draw = true;

				if (markersEnabled)
				{
					markerRect.set((int) (px - d), (int) (py - d), (int) (px + d), (int) (py + d));
					p.fillRect(markerRect, m_color);
				}
			}
			else
			{
				draw = false;
			}
		}
	}
}
