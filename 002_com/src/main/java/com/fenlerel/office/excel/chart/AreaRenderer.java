/*
 * Draws an area chart series as filled quadrilaterals, one per axis step, in plain, stacked and
 * percent-stacked forms. Each method walks the axis's visible range from its minimum in unitStep
 * increments. It remembers the previous point's screen position and fills the shape between that
 * point and the current step. Both the series and the axis from the base Renderer's setters must
 * be set, or nothing is drawn. The stacked forms take their bottom and top edges from the base
 * class's sum and percent helpers over the whole series list.
 */
package com.fenlerel.office.excel.chart;

import java.util.ArrayList;

public class AreaRenderer extends Renderer {
	
	
	@Override
	public float getBarWidth() {
		// Without an axis a fixed width is used; otherwise the width is one twenty-fifth of the
		// plot width, so 500 px gives 20.
		if (axis == null) return 2.0f;
		return axis.getBounds().width() / 25.0f;
	}
	
	@Override
	public void draw(CanvasPainter p) {

		if (series == null || axis == null) return;

		double minV = axis.getMinVisible();
		double maxV = axis.getMaxVisible();
		double initial = minV;
		double step = axis.unitStep;
		
		CanvasPainter.PathSink path;		
		
		float xPrev = 0.0f;
		float yPrev = 0.0f;
		
		boolean hasPrev = false;
		
		p.setPaintColor (m_color);
		p.paint.setStrokeWidth (2.0f);
		
		// initialize in a concave Polygon-capable format.
		path = p.createPathSink();
		
		// Example with minVisible 0, maxVisible 3, step 1 and points at 0, 1 and 3: x=0 only
		// records a start and x=1 fills from 0 to 1. Then x=2 fills from 1 down to zero and clears
		// hasPrev, and x=3 only records a start, so the lone point at 3 gets no area.
		for (double x = initial; x <= maxV; x += step) {
					
			// check if we have a previous value to connect.
			if (hasPrev)
				// connect to the current position unless this is the last step without a point.
				if (x < maxV || series.hasPointAt(x)) {
					// a missing point is drawn at zero.
					double y = (series.hasPointAt(x) ? series.getValueAt(x) : 0.0);
					
					// get current value coordinates.
					float xCurr = 0.0f + axis.valueToX(x);
					float yCurr = axis.valueToY(y);
					
					// draw the area now.	
					path.reset();
					path.moveTo(xPrev, yPrev);					
					path.lineTo(xCurr, yCurr);
					
					// The shape closes along the zero line, offset by one pixel from getZeroY, so
					// both positive and negative values fill toward the axis.
					path.lineTo(xCurr, axis.getZeroY()-1.0f);
					path.lineTo(xPrev, axis.getZeroY()-1.0f);
					
					path.lineTo(xPrev, yPrev);

					p.fillPath(path, m_color);
				}
			
			// get the starting positions.
			if (series.hasPointAt(x)) { 
				double y = series.getValueAt(x);
				xPrev = 0.0f + axis.valueToX(x);
				yPrev = axis.valueToY(y);
				hasPrev = true;
			} else {
				// Clearing hasPrev means a gap is bridged only once, down to zero, and drawing
				// starts again at the next existing point.
				hasPrev = false;
			}
		}
	}
	
	@Override
	public void drawStacked(CanvasPainter p, ArrayList<Series> series_list) {
		
		if (series == null || axis == null) return;

		double minV = axis.getMinVisible();
		double maxV = axis.getMaxVisible();
		double initial = minV;
		double step = axis.unitStep;
		
		CanvasPainter.PathSink path;
		
		float xPrevStart = 0.0f;
		float yPrevStart = 0.0f;
		float xPrevEnd = 0.0f;
		float yPrevEnd = 0.0f;

		boolean hasPrev = false;
		
		p.setPaintColor (m_color);
		p.paint.setStrokeWidth (2.0f);
		
		// initialize in a concave Polygon-capable format.
		path = p.createPathSink();
		
		for (double x = initial; x <= maxV; x += step) {
						
			if (hasPrev)
				if (x < maxV || series.hasPointAt(x)) {
					// The band's bottom is the sum of the series listed before this one at x, and
					// its top adds this series. Where this series has no point, top equals bottom,
					// so the band narrows to nothing.
					double yStart = sumPrevious(x, series_list, series);
					double yEnd = (series.hasPointAt(x)
						? sumUpTo(x, series_list, series)
						: yStart
					);
					
					float xCurrStart = 0.0f + axis.valueToX(x);
					float yCurrStart = axis.valueToY(yStart);
					float xCurrEnd = 0.0f + axis.valueToX(x);
					float yCurrEnd = axis.valueToY(yEnd);
					
					path.reset();
					path.moveTo(xPrevStart, yPrevStart);
					path.lineTo(xPrevEnd, yPrevEnd);
					
					path.lineTo(xCurrEnd, yCurrEnd);
					path.lineTo(xCurrStart, yCurrStart);

					path.lineTo(xPrevStart, yPrevStart);
					p.fillPath(path, m_color);
				}
			
			if (series.hasPointAt(x)) {
				double yEnd = sumUpTo(x, series_list, series);
				double yStart = sumPrevious(x, series_list, series);
				
				xPrevStart = 0.0f + axis.valueToX(x);
				yPrevStart = axis.valueToY(yStart);
				xPrevEnd = 0.0f + axis.valueToX(x);
				yPrevEnd = axis.valueToY(yEnd);
				hasPrev = true;
			} else {
				hasPrev = false;
			}
		}
	}
	
	@Override
	public void drawPercentStacked(CanvasPainter p, ArrayList<Series> series_list) {
		
		if (series == null || axis == null) return;

		double minV = axis.getMinVisible();
		double maxV = axis.getMaxVisible();
		double initial = minV;
		double step = axis.unitStep;
		
		CanvasPainter.PathSink path;
				
		float xPrevStart = 0.0f;
		float yPrevStart = 0.0f;
		float xPrevEnd = 0.0f;
		float yPrevEnd = 0.0f;

		boolean hasPrev = false;
		
		p.setPaintColor (m_color);
		p.paint.setStrokeWidth (2.0f);
		
		// initialize in a concave Polygon-capable format.
		path = p.createPathSink();
		
		for (double x = initial; x <= maxV; x += step) {

			if (hasPrev)
				if (x < maxV || series.hasPointAt(x)) {
					// Uses the same banding as drawStacked, but both edges are percentages of the
					// absolute total at x, so the stack spans the axis in percent units.
					double yStart = percentPrevious(x, series_list, series);
					double yEnd = (series.hasPointAt(x)
						? percentUpTo(x, series_list, series)
						: yStart
					);
					
					float xCurrStart = 0.0f + axis.valueToX(x);
					float yCurrStart = axis.valueToY(yStart);
					float xCurrEnd = 0.0f + axis.valueToX(x);
					float yCurrEnd = axis.valueToY(yEnd);
					
					path.reset();
					path.moveTo(xPrevStart, yPrevStart);
					path.lineTo(xPrevEnd, yPrevEnd);
					
					path.lineTo(xCurrEnd, yCurrEnd);
					path.lineTo(xCurrStart, yCurrStart);

					path.lineTo(xPrevStart, yPrevStart);
					p.fillPath(path, m_color);
				}
			
			if (series.hasPointAt(x)) {
				double yEnd = percentUpTo(x, series_list, series);
				double yStart = percentPrevious(x, series_list, series);
				
				xPrevStart = 0.0f + axis.valueToX(x);
				yPrevStart = axis.valueToY(yStart);
				xPrevEnd = 0.0f + axis.valueToX(x);
				yPrevEnd = axis.valueToY(yEnd);
				hasPrev = true;
			} else {
				hasPrev = false;
			}
		}
	}
	
}
