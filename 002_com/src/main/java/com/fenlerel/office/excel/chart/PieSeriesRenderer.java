package com.fenlerel.office.excel.chart;

import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Draws one slice per point of the series, sized by the absolute value.
 */
public class PieSeriesRenderer extends Renderer
{
	@Override
	public float getBarWidth()
	{
		return 1;
	}

	/**
	 * Draws the series on canvas.
	 */
	@Override
	public void draw(CanvasPainter p)
	{
		if (series == null || axis == null)
			return;

		double start = series.getMinX();
		double end = series.getMaxX();
		double step = axis.unitStep;
		double total = 0; // total sum of values for normalization
		double v;

		for (double x = start; x <= end; x += step)
		{
			if (series.hasPointAt(x))
			{
				v = series.getValueAt(x);

				// Negative values count by magnitude, matching computeSliceAngle.
				if (v < 0)
					v = -v;

				total += v;
			}
		}

		p.paint.setStrokeWidth(1);

		float r;
		RectF pieRect = new RectF();
		float pieWidth = axis.plotRect.width();
		float pieHeight = axis.plotRect.height();
		// The diameter is the smaller plot side. The pie is centered vertically in the plot and
		// horizontally in the axis bounds.
		float pieDiam = pieWidth > pieHeight ? pieHeight : pieWidth;
		r = (pieDiam) / 2f;
		pieRect.top = axis.plotRect.top + (axis.plotRect.height() / 2f - r);
		pieRect.left = axis.bounds.left + (axis.bounds.width() / 2f - r);
		pieRect.right = pieRect.left + 2 * r;
		pieRect.bottom = pieRect.top + 2 * r;

		// Slices start at the top of the pie.
		int startangle = 270;
		int endangle = 270;
		boolean wrapped = false;

		int color;

		CanvasPainter.PathSink fillPath = p.createPathSink();

		for (double x = start; x <= end; x += step)
		{
			if (series.hasPointAt(x))
			{
				v = series.getValueAt(x);

				// The last slice closes at 270 degrees, absorbing the rounding of earlier slices.
				if (x == end)
					endangle = wrapped ? 270 : 270 + 360;
				else
					endangle = startangle + computeSliceAngle(v, total);

				color = series.getColorOrAxis(x, axis);
				fillPath.reset();
				fillPath.moveTo(pieRect.left + r, pieRect.top + r);

				// Start 300 with a 90-degree slice gives end 390: it is drawn as 300 to 360, then
				// 0 to 30, and the next slice starts at 30.
				if (endangle < 360)
				{
					fillPath.arcTo(pieRect, startangle, endangle - startangle);
					fillPath.lineTo(pieRect.left + r, pieRect.top + r);
					p.fillPath(fillPath, color);
				}
				else
				{
					// The slice crosses 0 degrees, so it is drawn in two parts.
					fillPath.arcTo(pieRect, startangle, 360 - startangle);
					fillPath.lineTo(pieRect.left + r, pieRect.top + r);
					p.fillPath(fillPath, color);
					endangle = endangle - 360;
					wrapped = true;
					fillPath.reset();
					fillPath.moveTo(pieRect.left + r, pieRect.top + r);
					fillPath.arcTo(pieRect, 0, endangle);
					fillPath.lineTo(pieRect.left + r, pieRect.top + r);
					p.fillPath(fillPath, color);
				}

				startangle = endangle;
			}
		}
	}
	
	protected int computeSliceAngle(double value, double total)
	{
		if (value < 0)
			value = -value;

		// Rounds to the nearest degree: value 2 of total 7 gives 103 rather than 102.
		return (int)((360 * value + (total / 2)) / total);
	}
	
	/**
	 * Stacking for pie just makes a regular pie, so draw does all the job for this function.
	 */
	@Override
	public void drawStacked(CanvasPainter p, ArrayList<Series> seriesInGroup)
	{
		draw(p);
	}
	
	/**
	 * With this chart, percent stacked mode has the same effect as stacked mode,
	 * so it just calls draw.
	 */
	@Override
	public void drawPercentStacked(CanvasPainter p, ArrayList<Series> seriesInGroup)
	{
		draw(p);
	}
}
