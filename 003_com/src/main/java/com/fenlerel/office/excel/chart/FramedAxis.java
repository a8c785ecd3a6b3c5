package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

/**
 * Implementation used for 3D charts (wall visualization etc).
 */

public class FramedAxis extends GridAxis {
	
	/** lineWidth is the width of one 'wall', in pixels. */
	protected float lineWidth = 1;
	
	public FramedAxis(boolean vertical) {
		super(vertical);
		lineWidth = 1;
	}
	
	/** Overriding of setRects: also derives lineWidth from the plot height. */
	@Override
	public void setRects(Rect bounds, Rect plotRect) {
		super.setRects(bounds, plotRect);
		// Recomputed on every call, so any division made by scaleLineWidth is lost here. Example:
		// a plot height of 300 gives a wall 20 px deep. layoutBars divides this value, so setRects
		// has to run before it.
		lineWidth = this.plotRect.height() / 15f;
	}
	
	/** 
	 * Draws the elements: the frame and the wall shades.
	 */
	@Override
	public void drawBackground(CanvasPainter painter) {
		
		// The inner face leaves a lineWidth strip on the left and on the bottom, and the two wall
		// shapes below fill those strips.
		Rect tempRect = new Rect(plotRect);
		tempRect.left  += lineWidth;
		tempRect.bottom -= lineWidth;
		painter.fillRect(tempRect, m_color);
		
		// paint left wall
		int color = darkenColor92(m_color);
		CanvasPainter.PathSink path = painter.createPathBuilder();
		path.reset();
		path.moveTo(plotRect.left, plotRect.top + lineWidth);
		path.lineTo(plotRect.left + lineWidth, plotRect.top);
		path.lineTo(plotRect.left + lineWidth, plotRect.bottom);
		path.lineTo(plotRect.left, plotRect.bottom);
		path.lineTo(plotRect.left, plotRect.top + lineWidth);
		painter.fillPath(path, color);
		
		// paint bottom wall
		color = darkenColor82(m_color);
		path.reset();
		path.moveTo(plotRect.left, plotRect.bottom);
		path.lineTo(plotRect.left + lineWidth, plotRect.bottom - lineWidth);
		path.lineTo(plotRect.right,            plotRect.bottom - lineWidth);
		path.lineTo(plotRect.right - lineWidth, plotRect.bottom);
		path.lineTo(plotRect.left, plotRect.bottom);
		painter.fillPath(path, color);
		
	}
	
	/** 
	 * Divides the wall width by the number of bars that are
	 * shown behind each other.
	 */
	void scaleLineWidth(int nbShown) {
		// Counts of 0 or 1 leave the width unchanged, which also avoids dividing by zero. The
		// division builds up: each call shrinks the current value again until setRects resets it.
		if (nbShown > 1) lineWidth /= (float)nbShown;
	}
	
	/** Draws the grid lines bent across the floor and up the back wall. */
	@Override
	public void drawGridLines(CanvasPainter painter) {
		if (step == 0) return;
		
		painter.setPenColor(axisColor & 0xaaffffff);
		// The cast truncates toward zero. With scaleStep 1 and includeZero set, data from -3.5 to
		// 7.2 gives -3 and 7, which the steps below widen to -4 and 8.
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
		
		double maxY_ = ymax_ * scaleStep;

		double minY_ = ymin_ * scaleStep;

		// valueToPixelY depends on these fields. drawValueLabels repeats the same computation, so
		// either method may run first.
		scaleMin = minY_;
		scaleMax = maxY_;

		double y = minY_ + scaleStep;

		float numDivisions = (float)((maxY_ - minY_) / scaleStep);
		// A zero count would make deltaX a division by zero.
		if (numDivisions == 0) return;

		// The left wall strip is not counted. Example: width 400, lineWidth 20 and 8 divisions
		// give 47.5 px per division.
		final float deltaX = (plotRect.width() - lineWidth) / numDivisions;
		float fontSize = getTickFontSize();

		float tickX = plotRect.left;
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		
		// Half the width of "0" is the length of the tick below the floor.
		float penHeight = painter.measureTextWidth("0") / 2f;
		tickX += deltaX;
		// assuming ascending y values
		while (y <= maxY_) {
			// draw 'ticks' below the bottom side
			painter.drawLine2(tickX, plotRect.bottom + penHeight, tickX, plotRect.bottom);
			
			// across the floor, then up the back wall
			painter.drawLine2(tickX, plotRect.bottom, tickX + lineWidth, plotRect.bottom - lineWidth);
			// With <= the last line at maxY_ is drawn inside the loop, so no separate final line
			// is needed as in GridAxis.
			painter.drawLine2(tickX + lineWidth, plotRect.bottom - lineWidth, tickX + lineWidth, plotRect.top);
			
			tickX += deltaX;
			y += scaleStep;
		}
	}
	
	/** 
	 * Draws the value labels below the plot and a line where
	 * the value is zero.
	 */
	@Override
	public void drawValueLabels(CanvasPainter painter) {
		if (step == 0) return;
		
		painter.setPenColor(axisColor & 0xaaffffff);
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
		
		double maxY_ = ymax_ * scaleStep;

		double minY_ = ymin_ * scaleStep;

		scaleMin = minY_;
		scaleMax = maxY_;

		double y = minY_ + scaleStep;

		float numDivisions = (float)((maxY_ - minY_) / scaleStep);
		if (numDivisions == 0) return;

		final float deltaX = (plotRect.width() - lineWidth) / numDivisions;
		float bottom = plotRect.bottom;

		float fontSize = getTickFontSize();
		float tickX = plotRect.left;
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		
		String valueString = formatValue(minY_);
		float textWidth = painter.measureTextWidth(valueString);
		
		// RowLabelAxis uses -getAscent() as a positive text size, so subtracting the ascent places
		// the baseline one text height below the plot bottom.
		float tickY = bottom - painter.getAscent();
		// Every label, including those in the loop, is shifted by half the width of this first
		// label, not by half its own width.
		painter.drawString(valueString, tickX - textWidth / 2.0f, tickY);
		tickX += deltaX;
		
		// assuming ascending y values
		while (y <= maxY_) {
			// The zero line appears only when the summed y is exactly 0. It extends lineWidth
			// above the plot top.
			if (0 == y) {
				painter.drawLine2(tickX, plotRect.bottom, tickX, plotRect.top - lineWidth);
			}
			
			painter.drawString(formatValue(y), tickX - textWidth / 2.0f, tickY);
			
			tickX += deltaX;
			y += scaleStep;
		}
	}
	
	/** Draws the outline of the walls and the floor. */
	@Override
	public void drawFrame(CanvasPainter painter) {

		painter.setPenColor(axisColor);
		
		// LHS wall
		painter.drawLine2(plotRect.left, plotRect.top + lineWidth, plotRect.left, plotRect.bottom);
		
		// bottom wall
		painter.drawLine2(plotRect.left, plotRect.bottom, plotRect.right - lineWidth, plotRect.bottom);

		// rear upper wall -- left
		painter.drawLine2(plotRect.left, plotRect.top + lineWidth, plotRect.left + lineWidth, plotRect.top);
		
		painter.setPenColor(axisColor);
		// upper wall
		painter.drawLine2(plotRect.left + lineWidth, plotRect.top, plotRect.right, plotRect.top);
		
		// rear 'wall' on the right side
		painter.drawLine2(plotRect.right, plotRect.top, plotRect.right, plotRect.bottom - lineWidth);
		
		// diag on the rear bottom wall
		painter.drawLine2(plotRect.right - lineWidth, plotRect.bottom, plotRect.right, plotRect.bottom - lineWidth);
		
		// to link the bottom wall to the left wall (otherwise looks unclosed)
		painter.drawLine2(plotRect.left, plotRect.bottom, plotRect.left + lineWidth, plotRect.bottom - lineWidth);
	}
	
	@Override
	public void drawTickMarks(CanvasPainter painter) {
		if (step == 0) return;
		
		// draws the ticks and the lines across the left wall and the back wall
		painter.setPenColor(axisColor & 0xaaffffff);
		double y = rangeMin;
		
		float fontSize = getTickFontSize();
		painter.setNormalTypeface();
		painter.setTextSize(fontSize);
		painter.setTextColor(textColor);
		
		float bottom = (float) (plotRect.bottom + offset);
		float tickX = plotRect.left;
		float penHeight = painter.measureTextWidth("0") / 2f;

		// The first check runs before anything is drawn, so an empty range draws nothing.
		do {
			if (!(y <= rangeMax)) return;
			
			// form little trapezoid that mimics ticks on LHS wall
			painter.drawLine2(tickX - penHeight, bottom, tickX              , bottom);
			// Each item line goes diagonally across the left wall and then along the back to the
			// right edge.
			painter.drawLine2(tickX,             bottom, tickX + lineWidth, bottom - lineWidth);
			painter.drawLine2(tickX + lineWidth, bottom - lineWidth, plotRect.right, bottom - lineWidth);
			
			// Moving up by pixelsPerUnit per item ends the loop at the plot top or once the value
			// passes rangeMax, whichever comes first.
			bottom -= pixelsPerUnit;
			y += step;
		} while (bottom >= plotRect.top);
	}
	
	/** drawTickMarksStep: nothing to draw. */
	@Override
	public void drawTickMarksStep(CanvasPainter painter) {}
	
	/**
	 * Draws the label of each item at the left edge of the bounds.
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
		float tickX = bounds.left + 2;

		do {
			if (!(y <= rangeMax)) return;
			
			String dateString = getLabelText(y);
			if (dateString != null) {
				// The label is centred vertically within the item's band.
				painter.drawString(dateString, tickX, bottom - pixelsPerUnit / 2.0f);
			}
			
			bottom -= pixelsPerUnit;
			y += step;
		} while (bottom >= plotRect.top);
	}
	
	@Override
	public void drawItemLabelsPlain(CanvasPainter painter) {}
	
	/** 
	 * Overridden to consider lineWidth. 
	 */
	@Override protected float getPlotWidth() { return plotRect.height() - lineWidth; }
	
	/** 
	 * Overridden to consider lineWidth and '-1' which reflects space for wall line. 
	 */
	@Override protected float getPlotHeight() { return plotRect.width() - lineWidth - 1; }
	
	/** 
	 * Overridden to consider lineWidth. 
	 */
	@Override 
	public float getZeroOffset() { 
		// Values start after the left wall strip, so zero sits lineWidth from the left edge.
		return lineWidth; 
	}
	
	/**
	 * Overridden to compute bar sizes independently
	 * from line width.
	 */
	@Override
	protected void layoutBars() {

		float baralloc = 0;
		
		if (series == null) return;
		
		// it1 counts renderers whose isHidden() is true, and baralloc counts labeled renderers.
		// Null series and null owners are skipped.
		int ita = series.size();
		int it1 = 0;
		for (int it = 0; it < ita; ++it) {
			DataSeries serie = series.get(it);
			if (serie == null) continue;
			SeriesRenderer sr = serie.getOwner();
			if (sr == null) continue;
			if (sr.isHidden()) ++it1;
			if(sr.isLabeled()) baralloc ++;
		}

		// Bars take five sixths of a unit and are centred in it. Example: pixelsPerUnit 60 gives a
		// bpu of 50 and an offset of 5.
		float bpu = (5 * pixelsPerUnit) / 6 ;
		float offset = ((pixelsPerUnit - bpu) / 2f);

		// Example: bpu 50 with it1 == 2 gives 25, then 24 after one pixel is kept as a gap. The
		// value never goes below 0.
		float weight = (it1 > 1) ? (bpu / it1) : bpu;
		weight -= 1;
		if (weight < 0) weight = 0;

		float weight2 = lineWidth;
		float weight3 = 0;

		// Depth is split only when more than one series is labeled. Setting reversed happens only
		// here.
		if (baralloc > 1) {
			weight2 = lineWidth/baralloc;
			reversed = true;
		}
		
		// reserve at least one pixel for each bar
		if (weight2 < 1) weight2 = 1;
		
		// running offset of the bars placed side by side
		float barOffset = offset;
		for (int it = 0; it < ita; ++it) {
			DataSeries serie = series.get(it);

			if (serie != null) {
				SeriesRenderer sr = serie.getOwner();
				if (sr != null) {
					if (sr.isHidden()) {
						// These renderers sit side by side at barOffset. All others share the same
						// offset.
						sr.setScale(weight);
						sr.setOffset(barOffset);
					} else {
						sr.setScale(weight);
						sr.setOffset(offset);
					}
					
					if (sr.isLabeled()) {
						sr.setLeftPad(weight3);
						sr.setRightPad(weight2);
					}
				}
			}
			
			// Both running values advance for every index, including null series, so positions
			// follow the list index.
			weight3+=weight2;
			barOffset += weight + 1;
		}

		// This must come after weight2 is taken from the unscaled lineWidth. Calling layoutBars
		// again without setRects divides the width again.
		scaleLineWidth(it1);
	}
}
