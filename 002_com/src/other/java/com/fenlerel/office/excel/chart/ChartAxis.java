/*
 * Computes a value scale and a column layout from the registered series, reserves room for labels
 * inside the given bounds, and paints the grid, ticks, series and labels onto an Android Canvas or
 * a PdfCanvas. The usual order is addSeries, then layout (which runs computeScale), then draw.
 * computeScale gathers the data extents, picks a tick interval and sizes the label margin. It then
 * sets the column width and each renderer's bar offsets. The shared fields dataMin/dataMax,
 * tickInterval, rangeFloor/rangeCeil, barWidth and scrollOffset also drive valueToX and valueToY,
 * so they must be recomputed before drawing or converting coordinates.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Region;

import com.fenlerel.office.excel.pdf.PdfCanvas;

import java.util.ArrayList;

/**
 * Utility class for rendering cartesian grid with axis, ticks and series in the plot.
 */
public class ChartAxis {
	/** The step between consecutive x values */
	protected double unitStep = 1;
	/** The value between horizontal grid lines */
	protected double tickInterval = 10;
	/** True if the tick interval is fixed, in which case it will not be automatically calculated. */
	protected boolean fixedInterval = false;
	/** The entire grid is moved by these many pixels 
	 * (offset applies in the horizontal direction)*/
	protected double scrollOffset = 0;
	protected double padding = 0;
	/** the default colors palette */
	protected final static int[] colors = {
		0xFF40699C,
		(int)0xFF9E413E,
		(int)0xFF7F9A48,
		(int)0xFF695185,
		(int)0xFF3C8DA3,
		(int)0xFFCC7B38,
	};
	
	/**
	 * Palette selected by setPalette(1); colorAt reads whichever array currentColors points to.
	 */
	protected final static int []altColors = {
		(int)0xFF4F81BD,
		(int)0xFFC0504D,
		(int)0xFF9BBB59,
		(int)0xFF71588F,
		(int)0xFF4198AF,
		(int)0xFFDB843D,
		
	};
	

	/**
	 * Palette read by colorAt; it is swapped between the two static arrays by setPalette and is
	 * never copied.
	 */
	protected int []currentColors = colors;

	/** specifies if this axis should be compact or regular. */
	public boolean compact = false;

	/** true if the axis must be extended to match the biggest magnitude/units to be shown.
	 *  if false will allow arbitrary data ranges.
	 */
	protected boolean extendsRange = true;
    
    /** true if the series order on screen should be inverted */
    protected boolean reverseOrder = false;

    /** true if the x axis should appear inverted compared to normal. */
    protected boolean inverted = false;

    /** True if this is a vertical axis. */
	protected boolean vertical = false;
	
	/** True if labels* flags have been computed */
	protected boolean labelsChecked = false;
		
	/** True if any of the labels is too large and must be rotated */
	protected boolean labelsTooLong = false;
	
	/** The screen area occupied by the axis */
	protected Rect bounds = new Rect(0, 0, 0, 0);
	
	/** The actual plotting bounds: may be reduced due to labels... */
	protected Rect plotRect = new Rect(0, 0, 0, 0);
	
	/** The Raw bounds, prior to assigning space to labels. */
	protected Rect plotRectBase = new Rect(0, 0, 0, 0);
	
	/** The grid color */
	protected int gridColor = Color.BLACK;

	/**
	 * Text colour for value labels, category labels and legend names; drawLegendFrame also uses it
	 * for the frame.
	 */
	protected int labelColor = Color.BLACK;

	/** The background color */
	protected int m_color = 0xFFE7E7E7;
	
	/** Maximum series value */
	protected double dataMax = 0;
	/** Minimum series value */
	protected double dataMin = 0;
	
	/** Maximum sample index */
	protected double rangeEnd = 0;
	/** Minimum sample index */
	protected double rangeStart = 0;
	
	/**
	 * Stays null until the first addSeries; every loop over it also skips null elements.
	 */
	protected ArrayList<Series> series = null;

	
	/**
	 * Number of unitStep columns that fit in the plot width. computeBarWidth resets it to 10, then
	 * sets it when it can; getMaxVisible and getMaxScrollX read it.
	 */
	protected double visibleSteps = 0;
	/**
	 * Pixel width of one unitStep column. It keeps its previous value whenever computeBarWidth
	 * returns early.
	 */
	protected float barWidth = 0;
	/**
	 * Bottom of the value scale, rounded outward to a multiple of tickInterval. measureLabelWidth,
	 * drawHorizontalGrid and drawLabels rewrite it, and valueToY and getZeroY map values against
	 * it.
	 */
	protected double rangeFloor = 0;
	protected double rangeCeil = 0;
	/**
	 * Switches ticks and category labels to the stepped/flat variants, and makes computeBarWidth
	 * count one column fewer.
	 */
	protected boolean alternate = false;
	/**
	 * Set false by measureLabelWidth when the widest value label is clipped to a quarter of the
	 * bounds width; drawLabels then draws labels at the left edge of the bounds instead of
	 * right-aligned before the plot.
	 */
	protected boolean labelsOutside = true;
	
	/**
	 * In this class, vertical only changes the divisors used by the three font-size methods.
	 */
	public ChartAxis(boolean vertical) {
		this.vertical = vertical;
	}
	
	/**
	 * Scales by 10^decimalPlace, rounds to a long and scales back; for example roundTo(1.23456789,
	 * 6) gives 1234567.89 → 1234568 → 1.234568.
	 */
	public double roundTo(double n, int decimalPlace) {
		long iPow = (long) Math.pow(10, decimalPlace);
		return (double) (Math.round(n * iPow)) / iPow;
	}
	
	public void setReverseOrder(boolean value) {
        this.reverseOrder = value;
    }
	
	public void setInverted(boolean value) {
	    this.inverted = value;
	}
	
	public void setColor(int value) {
		m_color = value;
	}
	
	public void setGridColor(int value) {
		gridColor = value;
	}
	
	public void setLabelColor(int value) {
		labelColor = value;
	}
	
	public void setAlternate(boolean value) {
		alternate = value;
	}
	
	/**
	 * Index 1 selects altColors; every other index, including negatives, falls back to the default
	 * palette.
	 */
	public void setPalette(int index) {
		switch(index) {
		case 1:
			currentColors = altColors;
			break;
		default:
			currentColors = colors;
			break;				
		}
	}
	
    /** Register a new Series with the axis.
     * @param ser Series */
	public void addSeries(Series ser) {
		// Null series are ignored, so the list never holds a null added here.
		if (ser==null) return;
		if (series == null) series = new ArrayList<Series>();
		series.add(ser);
	}
	
    /** Make the axis suitable for series drawing, normalization and coordinate calculation. */
	public void computeScale() {		
		// The extents are reset first so a series removed from the data cannot leave stale bounds.
		// The first non-null series seeds them, and later ones only widen them.
		boolean hasPoints = false;
		dataMax = dataMin = 0;
		rangeEnd = rangeStart = 0;
		labelsChecked = labelsTooLong = false;
		if (series != null) {
			Series ser;
			int cnt = series.size();
			for (int i = 0; i < cnt; i++) {
				ser = series.get(i);
				if (ser == null) continue;
				if (hasPoints == false) {
					rangeStart = ser.getMinX();
					rangeEnd = ser.getMaxX();
					dataMax = ser.getMaxY();
					dataMin = ser.getMinY();
					hasPoints = true;
				} else {
					if (rangeStart > ser.getMinX()) rangeStart = ser.getMinX();
					if (rangeEnd < ser.getMaxX()) rangeEnd = ser.getMaxX();
					
					if (dataMin > ser.getMinY()) dataMin = ser.getMinY();
					if (dataMax < ser.getMaxY()) dataMax = ser.getMaxY();
				}
			}	
			// When every value is equal and positive, the scale is extended down to zero so the
			// range is not empty; all values 5 give a range 0..5.
			if (dataMax == dataMin) {
				if (dataMin > 0) dataMin = 0;
			}
			// The order matters. The tick interval needs dataMin/dataMax, and label layout needs
			// the tick interval. The bar width needs the plot width that layoutLabels just set,
			// and the bar offsets need the bar width.
			computeTickInterval();
			layoutLabels();
			alignMinToTicks();
			computeBarWidth();
			layoutSeriesBars();
		}
	}
	
	
	/** Compute a suitable tick interval. */
	protected void computeTickInterval() {
		
		// A fixed interval skips the search, and tickInterval keeps whatever was assigned.
		if (fixedInterval) return;
		
		// The range is scaled by a power of ten to 1..10, and that power is divided by 5 when the
		// scaled value is at most 3. Range 47 gives tenPower 10, value 4.7 and a tick of 10. Range
		// 25 gives tenPower 10, value 2.5, then tenPower 2 and value 12.5, which is above 10, so
		// the tick is 4. Range 0.5 gives a tick of 0.1.
		double range = dataMax - dataMin;
		double tenPower = 1.0;
		if (range < 1) {
			double temp = range;
			while (temp < 1) {
				tenPower *= 0.1;
				temp = range / tenPower;
			}			
		} else
		if (range > 10) {
			double temp = range;
			while (temp > 10) {
				tenPower *= 10;
				temp = range / tenPower;
			}			
		}

		
		double value = range / tenPower;
		if (value <= 3) {
			tenPower /= 5;
			value = range / tenPower;
		}
		tickInterval = tenPower;
		if (value > 10)
			tickInterval *= 2;
		if (tickInterval == 0) 
			tickInterval = 1;
	}
	
	/**
	 * Moves dataMin down by up to three tick intervals but never below zero; dataMin 25 with tick
	 * 10 becomes 15, then 5, and stops. It runs after layoutLabels, so the label margin was
	 * measured with the earlier dataMin.
	 */
	protected void alignMinToTicks() {
		for (int i=0; i<3; i++)
			if (dataMin - tickInterval >= 0) dataMin -= tickInterval;
	}
	
	
	/** Compute suitable string representation for the given value. */
	public String formatValue(double value) {
		// With whole-number ticks the value is truncated toward zero, so 12.7 gives "12" and -3.9
		// gives "-3". Otherwise it is rounded to six decimals before Double.toString, so
		// 0.30000000000000004 prints as "0.3".
		if (tickInterval >= 1.0) {
			int ival = (int)value;
			return Integer.toString(ival);
		}
		double rounded = roundTo(value, 6);
		String numStr = Double.toString(rounded);
		return numStr;
	}
	
	
    /** Layout the axis contents in a reserved screen area. 
     * @param bounds The area occupied by the axis.
     * @param plotRect The area available for the plot. */
	public void layout(Rect bounds, Rect plotRect) {
		// plotRectBase keeps the unreduced plot area, because layoutLabels restores from it each
		// time the scale is recomputed.
		this.bounds.set(bounds);
		this.plotRect.set(plotRect);
		this.plotRectBase.set(plotRect);
		
	    // The bare Canvas only serves text measurement; nothing is drawn on it.
	    Canvas cv = new Canvas();		
		CanvasPainter dc = new CanvasPainter(cv);
		float fontSize = this.bounds.height()/20.0f;
		dc.setNormalFont();
		dc.setTextSize(fontSize);			
		float space = (3.0f * dc.getFontSpacing() / 2.0f);
		float space2 = dc.measureText("00000");
		
		// Reserves the width of "00000" on the left, 1.5 line spacings at the bottom and a fifth
		// of the left margin on the right. When series exist, computeScale → layoutLabels redoes
		// these insets from plotRectBase, so they persist only without series.
		this.plotRect.left += space2;
		this.plotRect.bottom -= space;
		this.plotRect.right -= space2 / 5.0f;
		
		computeScale();
	}
	
	/**
	 * All three rectangles move together so a later layoutLabels, which restores from
	 * plotRectBase, stays in the new position.
	 */
	public void offsetBounds(int dx, int dy) {
		bounds.offset(dx, dy);
		plotRect.offset(dx, dy);
		plotRectBase.offset(dx, dy);
	}
	
	/**
	 * Like layout, but the left margin becomes the larger of the "00000" width and the widest
	 * value label, so long labels push the plot right.
	 */
	public void layoutLabels() {
		plotRect.set(plotRectBase);		
	    Canvas cv = new Canvas();		
		CanvasPainter dc = new CanvasPainter(cv);
		float fontSize = bounds.height()/20.0f;
		dc.setNormalFont();
		dc.setTextSize(fontSize);			
		float space = (3.0f * dc.getFontSpacing() / 2.0f);
		float space2 = dc.measureText("00000");
		float space3 = measureLabelWidth();
		if (space3 > space2) space2 = space3;
		
		plotRect.left += space2;
		plotRect.bottom -= space;
		plotRect.right -= space2 / 5.0f;
	}
	
    /**
     * Rounds the value range outward to tick multiples. The int cast truncates toward zero, so
     * negative minima step down one extra tick. dataMin -12, tick 10 gives -1, then -2 and -20,
     * and dataMin -3 gives 0, then -10. dataMin 5, dataMax 47 gives 0..50. It returns the widest
     * label plus 1.5 widths of "0", capped at a quarter of the bounds width.
     */
    protected float measureLabelWidth() {
    	labelsOutside = true;
    	double rmin = (int)(dataMin / tickInterval);
		double rmax = (int)(dataMax / tickInterval);
		// This rounding is repeated in drawHorizontalGrid and drawLabels; all three must stay
		// identical or the grid, labels and valueToY disagree.
		if (extendsRange && (rmax > 0))
			rmax += 1.0;
		if (rmin < 0)
			rmin -= 1.0;
		else
		if ((rmin == 0) && (dataMin < 0))
			rmin -= 1.0;
		rmax = rmax * tickInterval;
		rmin = rmin * tickInterval;
		rangeFloor = rmin;
		rangeCeil = rmax;
    			
		double step = tickInterval;
		float maxWidth = 0;
		double fx = rmin + step;
		
		float fontSize = getTickFontSize();	    
		Canvas cv = new Canvas();		
		CanvasPainter dc = new CanvasPainter(cv);
		dc.setNormalFont();
		dc.setTextSize(fontSize);			
		float space = (3.0f * dc.measureText("0") / 2.0f);	    			
	    {
	    	String label = formatValue(rmin);
	    	if (label != null) {
	    		maxWidth = dc.measureText(label) + space;
	    	}	    			    	
	    }
    	while (fx <= rmax) {
    		
    		String label = formatValue(fx);
    		if (label != null) {
    			float w = dc.measureText(label) + space;
    			if (maxWidth < w) 
    				maxWidth = w; 
    		}
    		
    		fx += step;
    	}
    	// Clipping the margin means labels no longer fit outside the plot, so the flag moves them
    	// inside.
    	float maxLim = bounds.width()/4.0f;
    	if (maxWidth > maxLim) {
    		maxWidth = maxLim;
    		labelsOutside = false;
    	}
    	    			
    	
		return maxWidth;
	}
    
    /** Get the total area used by this axis */
	public Rect getBounds() {
		return bounds;
	}
	
    /** Draw the Grid and Axis on a Canvas.
     * @param canvas The target Canvas object
     * @param background True to replace the canvas clip instead of intersecting with it
     * */
	public void draw(Canvas canvas, boolean background) {
		// The save count lets the final restoreToCount return the canvas to the caller's clip and
		// matrix.
		int sc = canvas.save();
		// REPLACE ignores any clip the caller set, while INTERSECT keeps drawing within it.
		if (background) canvas.clipRect(bounds, Region.Op.REPLACE);
		else canvas.clipRect(bounds, Region.Op.INTERSECT);		
		CanvasPainter	dc = new CanvasPainter(canvas);
		
		// draw grid
		drawBackground(dc);
		// Border, grid and ticks are drawn before the series, so series paint over them.
		drawBorder(dc);
		drawHorizontalGrid(dc);
		drawTicks(dc);
		// draw plot
		if (background) {
			canvas.clipRect(plotRect, Region.Op.REPLACE);		
			drawSeries(dc);
			canvas.clipRect(bounds, Region.Op.REPLACE);
		} else {
			// An intersected clip cannot be widened again, so the state is restored and re-saved
			// before each new clip: plotRect for the series, then bounds for the labels drawn
			// outside the plot.
			canvas.restoreToCount(sc);
			sc = canvas.save();
			canvas.clipRect(plotRect, Region.Op.INTERSECT);		
			drawSeries(dc);
			canvas.restoreToCount(sc);
			sc = canvas.save();
			canvas.clipRect(bounds, Region.Op.INTERSECT);		
		}
		drawLabels(dc);
		drawXLabels(dc);
		canvas.restoreToCount(sc);
	}
	
	

    /** Draw the Grid and Axis into a PDF canvas. */
	public void draw(PdfCanvas canvas, boolean background) {
		// Same sequence as the Canvas version, with the PdfCanvas itself serving as the
		// CanvasPainter for every draw call.
		int sc = canvas.save();
		if (background) canvas.clipRect(bounds, Region.Op.REPLACE);
		else canvas.clipRect(bounds, Region.Op.INTERSECT);		

		
		// draw grid
		drawBackground(canvas);
		drawBorder(canvas);
		drawHorizontalGrid(canvas);
		drawTicks(canvas);
		// draw plot
		if (background) {
			canvas.clipRect(plotRect, Region.Op.REPLACE);		
			drawSeries(canvas);
			canvas.clipRect(bounds, Region.Op.REPLACE);
		} else {
			canvas.restoreToCount(sc);
			sc = canvas.save();
			canvas.clipRect(plotRect, Region.Op.INTERSECT);		
			drawSeries(canvas);
			canvas.restoreToCount(sc);
			sc = canvas.save();
			canvas.clipRect(bounds, Region.Op.INTERSECT);		
		}
		drawLabels(canvas);
		drawXLabels(canvas);
		canvas.restoreToCount(sc);
	}
	
    /** Fill the plot background */
	public void drawBackground(CanvasPainter dc) {
		dc.fillRect(plotRect, m_color);
	}
	
	/** Draw the plot border */
	public void drawBorder(CanvasPainter dc) {
		// left and bottom lines
		dc.setPaintColor(gridColor);
		// Left and bottom edges, followed by top and right, outline plotRect; drawHorizontalGrid
		// adds no line at the bottom edge.
		dc.drawLine2(plotRect.left, plotRect.top, plotRect.left, plotRect.bottom);
		dc.drawLine2(plotRect.left, plotRect.bottom, plotRect.right, plotRect.bottom);
		// right and top 
		dc.setPaintColor(gridColor);
		dc.drawLine2(plotRect.left, plotRect.top, plotRect.right, plotRect.top);
		dc.drawLine2(plotRect.right, plotRect.top, plotRect.right, plotRect.bottom);		
	}
	
	/**
	 * Sizes scale with the bounds height; for example a non-compact vertical axis 370 pixels high
	 * gets 370/37 = 10.
	 */
	protected float getTickFontSize() {
		if (vertical)
			return compact ? bounds.height()/31.0f : bounds.height()/37.0f;
		
		return compact ? bounds.height()/16.0f : bounds.height()/22.0f;		
	}

	/**
	 * Same divisors as getTickFontSize, but taken from the given rectangle rather than the axis
	 * bounds.
	 */
	protected float getLabelFontSize(Rect bounds) {
		if (vertical)
			return compact ? bounds.height()/31.0f : bounds.height()/37.0f;
		
		return compact ? bounds.height()/16.0f : bounds.height()/22.0f;		
	}
	
	protected float getLegendFontSize() {
		if (vertical)
			return compact ? bounds.height()/28.0f : bounds.height()/35.0f;
		
		return compact ? bounds.height()/16.0f : bounds.height()/22.0f;		
	}
	
    /** Fill the plot background with grid lines */
	public void drawHorizontalGrid(CanvasPainter dc) {
		if (unitStep == 0) return;		        
		// grid lines
		dc.setPaintColor(gridColor & 0xAAFFFFFF);
		double rmin = (int)(dataMin / tickInterval);
		double rmax = (int)(dataMax / tickInterval);
		if (extendsRange && (rmax > 0))
			rmax += 1.0;
		if (rmin < 0)
			rmin -= 1.0;
		else
		if ((rmin == 0) && (dataMin < 0))
			rmin -= 1.0;		
		rmax = rmax * tickInterval;
		rmin = rmin * tickInterval;
		rangeFloor = rmin;
		rangeCeil = rmax;
		double step = tickInterval;
		double fx = rmin + step;
		// numLines is the number of tick intervals. For floor 0, ceil 50, step 10 and a 200-pixel
		// plot, vStep is 40 and the loop draws lines at bottom-40 to bottom-160. The line after
		// the loop lands on the top edge.
		float numLines = (float)((rmax - rmin) / step);
		if (numLines != 0) {
			// a drawable region
			float vStep = plotRect.height() / numLines;						
	    	float oy = plotRect.bottom - vStep;    				    				    		    	
		    float fontSize = getTickFontSize();	    
		    dc.setNormalFont();
		    dc.setTextSize(fontSize);			
		    dc.setTextColor(labelColor);
		    float space = dc.measureText("0") / 2.0f;	    			
	    	
	    	while (fx < rmax) {
	    		// Each line starts half a "0" width left of the plot, leaving a short tick mark
	    		// beside the value labels.
	    		dc.drawLine2(plotRect.left - space, oy, plotRect.right, oy);
		    	oy -= vStep;	
	    		fx += step;
	    	}
			dc.drawLine2(plotRect.left - space, oy, plotRect.right, oy);
		}
	}
		
    /** Fill the plot background with vertical labels */
	public void drawLabels(CanvasPainter dc) {
		if (unitStep == 0) return;

		dc.setPaintColor(gridColor & 0xAAFFFFFF);
		double rmin = (int)(dataMin / tickInterval);
		double rmax = (int)(dataMax / tickInterval);
		if (extendsRange && (rmax > 0))
			rmax += 1.0;
		if (rmin < 0)
			rmin -= 1.0;
		else
		if ((rmin == 0) && (dataMin < 0))
			rmin -= 1.0;
		
		rmax = rmax * tickInterval;
		rmin = rmin * tickInterval;
		rangeFloor = rmin;
		rangeCeil = rmax;
		
		double step = tickInterval;
		double fx = rmin + step;
		float numLines = (float)((rmax - rmin) / step);
		if (numLines != 0) {
			// a drawable region
			float vStep = plotRect.height() / numLines;						
	    	float oy = plotRect.bottom - vStep;    				    				    		    	
		    float fontSize = getTickFontSize();	    
		    		    
		    float ox = bounds.left + 2;
		    String label;
		    dc.setNormalFont();
		    dc.setTextSize(fontSize);			
		    dc.setTextColor(labelColor);
		    // Half the ascent lowers the baseline so interior labels sit vertically centred on
		    // their grid line.
		    float space = -dc.getAscent()/2;
		    float space2 = (3.0f * dc.measureText("0") / 2.0f);
		    float labelWidth;
		    
		    // first		    
	    	label = formatValue(rmin);
	    	if (!labelsOutside)
				dc.drawText(label, ox, plotRect.bottom);
	    	else {
	    		
	    		labelWidth = space2 + dc.measureText(label);	    			    	
	    		// The two ox terms cancel, giving plotRect.left - labelWidth: the text is
	    		// right-aligned, ending 1.5 "0" widths before the plot.
	    		dc.drawText(label, plotRect.left - ox - labelWidth + ox, plotRect.bottom);
	    	}
	    	
	    	// Interior labels run from rmin+step to rmax-step; after the loop oy has reached the
	    	// pixel of rmax.
	    	double maxFull = rmax - step;
	    	while (fx <= maxFull) {
	    		
	    		label = formatValue(fx);
		    	if (!labelsOutside)
					dc.drawText(label, ox, oy + space);
		    	else {
		    		
		    		labelWidth = space2 + dc.measureText(label);
		    		dc.drawText(label, plotRect.left - ox - labelWidth + ox, oy + space);
		    	}
		    	
		    	oy -= vStep;	
	    		fx += step;
	    	}
		    // last		    	    
	    	label = formatValue(rmax);
	    	if (!labelsOutside)
				dc.drawText(label, ox, oy + space*2.0f);
	    	else {
	    		labelWidth = space2 + dc.measureText(label);	    			    	
	    		dc.drawText(label, plotRect.left - ox - labelWidth + ox, oy + space*2.0f);
	    	}
		}		
	}
	
    /** Fill the plot background with ticks */
	public void drawTicks(CanvasPainter dc) {
		if (unitStep == 0) return;

		// Draws one tick below the bottom edge at each column's left edge, starting at
		// plotRect.left shifted by scrollOffset. Columns before getMinVisible get no tick, and the
		// loop stops once past the right edge.
		if (!alternate) {
			dc.setPaintColor(gridColor & 0xAAFFFFFF);
			
			double rmin = rangeStart;	        
			
			float fontSize = getTickFontSize();	    
			
			dc.setNormalFont();
			dc.setTextSize(fontSize);			
			dc.setTextColor(labelColor);
			
			float space = dc.measureText("0") / 2.0f;
	
			// start at mininum, until maximum value, and stop if ends 
			// beyond the grid limit
			float offsetX = (float)(plotRect.left + scrollOffset); 
			
			double fx = rmin;
			double maxFull = rangeEnd;
			double minVisible = getMinVisible();
					
	    	while (fx <= maxFull) {
	    		if (fx >= minVisible)
	    			dc.drawLine2(offsetX, plotRect.bottom, offsetX, plotRect.bottom + space);
				
				offsetX += barWidth;
	    		fx += unitStep;			
				
				if (offsetX > plotRect.right)
					break;
	    	}		
			
			return;		
		}
		
		drawTicksStepped(dc);
		
	}
	
    /** Fill the plot background with ticks */
	public void drawTicksStepped(CanvasPainter dc) {
		
		if (unitStep == 0) return;
		dc.setPaintColor(gridColor & 0xAAFFFFFF);
		
		double rmin = rangeStart;	        
		
		float fontSize = getTickFontSize();	    
		
		dc.setNormalFont();
		dc.setTextSize(fontSize);			
		dc.setTextColor(labelColor);
		
		float space = dc.measureText("0") / 2.0f;

		// start at mininum, until maximum value, and stop if ends 
		// beyond the grid limit
		float offsetX = (float)(plotRect.left + scrollOffset);
		
		double fx = rmin;
		double maxFull = rangeEnd;
		double minVisible = getMinVisible();
				
    	while (fx <= maxFull) {
    		if (fx >= minVisible)
    			dc.drawLine2(offsetX, plotRect.bottom, offsetX, plotRect.bottom + space);
    		
    		offsetX += barWidth;
    		fx += unitStep;			
			
			if (offsetX > plotRect.right)
				break;
    	}
	}
	
	/**
	 * Measures with the label font size for the given rectangle through a measuring-only Canvas.
	 */
	public boolean labelsOverflow(Rect bounds) {
		Canvas cv = new Canvas();
	    float fontSize = getLabelFontSize(bounds);				    
	    CanvasPainter dc = new CanvasPainter(cv);
		dc.setNormalFont();
		dc.setTextSize(fontSize);				
		return labelsOverflow(dc);
	}
	
	/**
	 * The result is cached until computeScale clears labelsChecked, so the first painter used
	 * decides it. It is true when any category label is wider than one column.
	 */
	public boolean labelsOverflow(CanvasPainter dc) {
		if (labelsChecked == false) {
			// check for larger than given space
			double rmin = rangeStart;
			labelsTooLong = false;
	    	while (rmin <= rangeEnd) {
	    		String label  = labelAt(rmin);
	    		if (label != null) {
	    			float textWidth = dc.measureText(label);
	    			if (textWidth > barWidth) {
	    				labelsTooLong = true;
	    				break;
	    			}
	    		}
	    		rmin += unitStep;
	    	}	    	
	    	labelsChecked = true;
		}
		return labelsTooLong;
	}
	
	
    /** Fill the plot background with value labels */
	public void drawXLabels(CanvasPainter dc) {
		if (unitStep == 0) return;

		if (!alternate) {
		    
		    dc.setPaintColor(gridColor & 0xAAFFFFFF);
			double rmin = rangeStart;
		    
		    float fontSize = getTickFontSize();
			
			dc.setNormalFont();
			dc.setTextSize(fontSize);
			dc.setTextColor(labelColor);
			
			// start at mininum, until maximum value, and stop if ends 
			// beyond the grid limit
			float offsetX = (float)(plotRect.left + scrollOffset); 

			// The baseline is placed one line spacing minus the descent below the plot, so the
			// text hangs just under the bottom edge.
			float text_height = dc.getFontSpacing();
			float offsetY = text_height - dc.getDescent();
			
			
			int stepCnt = (int)((rangeEnd - rangeStart) / unitStep);
			// Once any label overflows, every label is drawn rotated near the bottom of the
			// bounds, keeping them consistent.
			boolean rotated = labelsOverflow(dc);
			
			double minVisible = getMinVisible();
			
			while (rmin <= rangeEnd) {
				if (rmin >= minVisible) {
		    		String label  = labelAt(rmin);		    			    		
					if (label != null) {
						if (rotated == false) {
							// Labels are centred in their column; with barWidth 40 and text 30
							// wide, offX is offsetX+5. A label wider than the column starts left
							// of it and is truncated to barWidth.
							float offX = offsetX + (barWidth - dc.measureText(label))/2.0f;
							if (offX >= offsetX) dc.drawText(label, offX, plotRect.bottom + offsetY);
							else dc.drawTruncatedText(label, offX, plotRect.bottom + offsetY, barWidth);
						}else 
							dc.drawTextRotated45(label, offsetX, bounds.bottom-text_height);
					}
				}
				offsetX += barWidth;
				rmin += unitStep;
				if (offsetX > plotRect.right)
					break;
			}		
			return;		
		}
		
		drawXLabelsFlat(dc);
		
	}	
	
    /** Fill the plot background with value labels, spaced properly */
	public void drawXLabelsFlat(CanvasPainter dc) {
		if (unitStep == 0) return;
	    
	    dc.setPaintColor(gridColor & 0xAAFFFFFF);
		double rmin = rangeStart;
	    
	    float fontSize = getTickFontSize();
		
		dc.setNormalFont();
		dc.setTextSize(fontSize);
		dc.setTextColor(labelColor);
		
		// start at mininum, until maximum value, and stop if ends 
		// beyond the grid limit
		float offsetX = (float)(plotRect.left + scrollOffset); 
			
		float text_height = dc.getFontSpacing();
		float offsetY = text_height - dc.getDescent();
		
		
		int stepCnt = (int)((rangeEnd - rangeStart) / unitStep);
		boolean rotated = labelsOverflow(dc);
		double minVisible = getMinVisible();
		while (rmin <= rangeEnd) {
			if (rmin >= minVisible) {
	    		String label  = labelAt(rmin);		    			    		
				if (label != null) {
					if (rotated == false) 
						dc.drawText(label, offsetX, plotRect.bottom + offsetY);
					else
						dc.drawTextRotated45(label, offsetX, bounds.bottom-text_height);
				}
			}
			offsetX += barWidth;
			rmin += unitStep;
			if (offsetX > plotRect.right)
				break;
		}		

	}	

		
	/**
	 * Returns one sixth of the rectangle's height, using integer division.
	 */
	protected int getLabelSpacing(Rect bounds) {
		return bounds.height() / 6;
	}
	
	protected String labelAt(double x) {
		// each series is queried about a label at the x-position:
		// the first non-null is returned.
		if (series == null) return null;
		Series ser;
		String result = null;
		int cnt = series.size();
		for (int i=0; i < cnt; i++) {
			ser = series.get(i);
			if (ser == null) continue;			
			result = ser.getLabelAt(x);
			if (result != null) return result;
		}
		return null;
	} 
    
    /** Return the color associated with a series, by its index */
	public int colorAt(int index) {
		int res = 0;
		if (index < 0) 
			res = currentColors[0];
		else {
			int seriesCount = currentColors.length;
			int indexMod = index % seriesCount;
			int tintMod = index / seriesCount;
			res = currentColors[indexMod];
			if (tintMod != 0) 
				res = shadeColor(res, tintMod);
		}
		return res;
	}

	/**
	 * Static form of colorAt for any palette; a null or empty palette returns a fixed default
	 * colour.
	 */
	public static int pickColor(int index, int[] colors) {
		int res = 0xFF40699C;

		if ((colors == null) || (colors.length <= 0)) return res;

		if (index < 0) 
			res = colors[0];
		else {
			int seriesCount = colors.length;
			int indexMod = index % seriesCount;
			int tintMod = index / seriesCount;
			res = colors[indexMod];
			if (tintMod != 0) 
				res = shadeColor(res, tintMod);
		}
		return res;
	}
	
	
	/**
	 * Adds tintMod to each channel and masks it to 8 bits, so channels wrap rather than saturate
	 * (0xFF + 1 becomes 0x00). The alpha is forced fully opaque.
	 */
	protected static int shadeColor(int res, int tintMod) {		
		int A = 0xFF; int R = 0,G =0, B=0;
		{
			int mask = 255 << 16; int val = res & mask;
			R = ((val >> 16) + tintMod) & 255;
		}
		{
			int mask = 255 << 8; int val = res & mask;
			G = ((val >> 8) + tintMod) & 255;
		}
		{
			int mask = 255; int val = res & mask;
			B = (val + tintMod) & 255;
		}
		
		return  A << 24 | R << 16 | G << 8 | B;
	}	

    /** Fill the plot background with series elements. */
	protected void drawSeries(CanvasPainter dc) {
		
		assert(dc != null);
		if (series == null) return;				
		int seriesCount = series.size();
        // Series painted later cover earlier ones; reverseOrder flips which series ends up on top.
        if (reverseOrder == false) {
    		for (int i = 0; i < seriesCount; i++) {
    			Series ser = series.get(i);
    			if (ser == null) continue;
    			Renderer renderer = ser.getRenderer();
    			drawSeriesItem(renderer, dc);
    		}		
        } else {
            for (int i = seriesCount - 1; i >= 0; i--) {
                Series ser = series.get(i);
                if (ser == null) continue;
                Renderer renderer = ser.getRenderer();
                drawSeriesItem(renderer, dc);
            }       
        }
	}
	
    /** Draw a single element of a series. */
	protected void drawSeriesItem(Renderer renderer, CanvasPainter dc) {				
		if (renderer == null) return;
		renderer.draw(dc);		
	}	
	
    /** Draw a legend with the register series, on a particular screen area
     * @param canvas The target Canvas object
     * @param bounds The area where the legend is to be placed.
     * @param alignment 0 for left-align, 2 for center, any other value for right align */
	public void drawLegend(Canvas canvas, Rect bounds, int alignment) {
		// Legend layout works in fixed-width cells of the widest name plus three ascents, for the
		// colour box and gaps. The column count grows until the column capacity covers every
		// series or the width is used up. Cells fill left to right, row by row.
		if (series == null) return;
		Series ser;
		int seriesCount = series.size();
		if (seriesCount <= 0) return;
		
		int sc = canvas.save();
		canvas.clipRect(bounds, Region.Op.INTERSECT);		
		
		CanvasPainter dc = new CanvasPainter(canvas);
		
		float fontSize = getLegendFontSize();
		
		dc.setNormalFont();
		dc.setTextSize(fontSize);
		dc.setTextColor(labelColor);
		
		float ascent = -dc.getAscent();
		// compute number of cols.:
		float maxElementWidth = measureLegendWidth(dc, bounds) + 3*ascent;
		int cols = (int)(bounds.width() / maxElementWidth);
		float startX = bounds.left;
		
		// compute the number of rows per column
		float lineSpacing = dc.getFontSpacing();
		float baseX;
		if (cols == 0) {
			cols = 1;
			baseX = bounds.left + ascent/2;
		}
		else {
			int maxCols = cols;
			// Bounds 300 wide with 100-pixel cells gives maxCols 3. A height of 100 with spacing
			// 20 gives 4 rows per column. With six series the loop stops at 2 columns and capacity
			// 8, so items fill 3 rows of 2.
			int rows = (int)(bounds.height() / lineSpacing) - 1;
			int max = rows;
			int numItems = seriesCount;
			cols = 1;
			while ((cols < maxCols) && (rows < numItems)) {
				rows += max;
				cols++;
			}
			if (alignment == 0) 
				baseX = bounds.left + ascent/2; 
			else
			if (alignment == 2)
				baseX = bounds.left + (bounds.width() - cols*maxElementWidth)/2;
			else 
				baseX = bounds.left + (bounds.width() - cols*maxElementWidth);
			// Right or centre alignment can push the start left of the bounds when the cells are
			// wider; it is clamped to half an ascent inside.
			if (baseX < bounds.left + ascent/2) baseX = bounds.left + ascent/2;
		}
		
		
		       
		Rect r = new Rect();
		int col = 0;
		int row = 1;
		
		// draw each color box with its name, filling rows left to right
		for (int i = 0; i < seriesCount; i++) {
			ser = series.get(i);
			if (ser == null) continue;			
			String name = ser.getName();
			// The fallback number uses the list index, so it matches the series' registration
			// position.
			if (name == null) name = "Series " + Integer.toString(i+1);
			
			r.left = (int)(baseX + col * maxElementWidth);
			r.top = (int)(bounds.top + lineSpacing/2 + (row-1) * lineSpacing);
			r.bottom = (int)(r.top + ascent);
			r.right = (int)(r.left + ascent);
			
			dc.fillRect(r, ser.getColor());
			
			float x1 = r.right + ascent/2;
			dc.drawTruncatedText(name, x1, r.bottom, bounds.right - x1);
			
			col++;
			if (col >= cols) {
				col = 0;
				row++;
			}
		}
		
		// A partly filled last row still counts, so the frame's height covers it.
		if ((col < cols) && (col > 0))
			row++;
		// draw potential frame
		Rect f = new Rect();
		f.left = (int)(baseX - ascent/2);
		f.top = bounds.top;
		f.right = (int)(f.left + cols*maxElementWidth);
		f.bottom = (int)(bounds.top + row * lineSpacing);
		
		// The frame is drawn only when it fits strictly inside the bounds on the bottom and right.
		if ((f.bottom < bounds.bottom) && (f.right < bounds.right))
			drawLegendFrame(dc, f);
		
		canvas.restoreToCount(sc);
	}
	
	/**
	 * Same layout as the Canvas legend, with the PdfCanvas itself as the painter so the cell
	 * positions match.
	 */
	public void drawLegend(PdfCanvas canvas, Rect bounds, int alignment) {
		if (series == null) return;
		Series ser;
		int seriesCount = series.size();
		if (seriesCount <= 0) return;
		
		int sc = canvas.save();
		canvas.clipRect(bounds, Region.Op.INTERSECT);		
		
		CanvasPainter dc = canvas;
		
		float fontSize = getLegendFontSize();
		
		dc.setNormalFont();
		dc.setTextSize(fontSize);
		dc.setTextColor(labelColor);
		
		float ascent = -dc.getAscent();
		// compute number of cols.:
		float maxElementWidth = measureLegendWidth(dc, bounds) + 3*ascent;
		int cols = (int)(bounds.width() / maxElementWidth);
		float startX = bounds.left;
		
		// compute the number of rows per column
		float lineSpacing = dc.getFontSpacing();
		float baseX;
		if (cols == 0) {
			cols = 1;
			baseX = bounds.left + ascent/2;
		}
		else {
			int maxCols = cols;
			int rows = (int)(bounds.height() / lineSpacing) - 1;
			int max = rows;
			int numItems = seriesCount;
			cols = 1;
			while ((cols < maxCols) && (rows < numItems)) {
				rows += max;
				cols++;
			}
			if (alignment == 0) 
				baseX = bounds.left + ascent/2; 
			else
			if (alignment == 2)
				baseX = bounds.left + (bounds.width() - cols*maxElementWidth)/2;
			else 
				baseX = bounds.left + (bounds.width() - cols*maxElementWidth);
			if (baseX < bounds.left + ascent/2) baseX = bounds.left + ascent/2;
		}
		
		
		       
		Rect r = new Rect();
		int col = 0;
		int row = 1;
		
		// draw each color box with its name, filling rows left to right
		for (int i = 0; i < seriesCount; i++) {
			ser = series.get(i);
			if (ser == null) continue;			
			String name = ser.getName();
			if (name == null) name = "Series " + Integer.toString(i+1);
			
			r.left = (int)(baseX + col * maxElementWidth);
			r.top = (int)(bounds.top + lineSpacing/2 + (row-1) * lineSpacing);
			r.bottom = (int)(r.top + ascent);
			r.right = (int)(r.left + ascent);
			
			dc.fillRect(r, ser.getColor());
			
			float x1 = r.right + ascent/2;
			dc.drawTruncatedText(name, x1, r.bottom, bounds.right - x1);
			
			col++;
			if (col >= cols) {
				col = 0;
				row++;
			}
		}
		
		if ((col < cols) && (col > 0))
			row++;
		// draw potential frame
		Rect f = new Rect();
		f.left = (int)(baseX - ascent/2);
		f.top = bounds.top;
		f.right = (int)(f.left + cols*maxElementWidth);
		f.bottom = (int)(bounds.top + row * lineSpacing);
		
		if ((f.bottom < bounds.bottom) && (f.right < bounds.right))
			drawLegendFrame(canvas, f);
		
		canvas.restoreToCount(sc);		
	}	

    /** Draw the legend frame */
	protected void drawLegendFrame(CanvasPainter dc, Rect bounds) {
		// Masking the alpha bits makes an opaque label colour partly transparent for the frame.
		dc.drawBox(bounds, labelColor & 0xBBFFFFFF);
	}
	
	
    /** Return the width needed for the Legend 
     * @param dc CanvasPainter to use for the text-measuring oprations
     * @param bounds Measuring stops once an element needs at least this width
     * @return Legend width, in pixels */
	public float measureLegendWidth(CanvasPainter dc, Rect bounds) {
    	// Returns 1 when no list exists and 0 for an empty list. Measuring stops once one name is
    	// at least as wide as the bounds, since wider values cannot change the column count of 0.
    	if (series == null) return 1;
	    float maxWidth = 0;
		Series ser;
		int seriesCount = series.size();
		for (int i = 0; i < seriesCount; i++) {
			ser = series.get(i);
			if (ser == null) continue;			
			String name = ser.getName();
			if (name == null) name = "Series " + Integer.toString(i+1);
			float w = dc.measureText(name);
			if (maxWidth < w) maxWidth = w;
			if (maxWidth >= bounds.width()) break;
		}
		return maxWidth;
	}
	
	/**
	 * If the plot divided into vsteps columns gives more than the widest renderer bar, the columns
	 * stretch to fill the plot. Otherwise they take the renderer width and visibleSteps becomes
	 * how many fit, so the rest must scroll. For a plot 600 wide over 0..12 with step 1, bars of
	 * 30 give barWidth 50 and 12 visible, while bars of 80 give 80 and 7.5.
	 */
	protected void computeBarWidth() {
		visibleSteps = 10;
		if (series == null) return;
		
		Series ser;
		int count = series.size();

		double maxBarWidth = 0;
		for (int i = 0; i < count; i++) {
			ser = series.get(i);
			if (ser == null) continue;
			Renderer renderer = ser.getRenderer();
			if ((renderer != null) && (maxBarWidth < renderer.getBarWidth())) 
				maxBarWidth = renderer.getBarWidth();
		}
		// Returns here and at the zero checks leave barWidth unchanged from the previous
		// computation.
		if (unitStep == 0) return;
		double vsteps = (rangeEnd - rangeStart) / unitStep;
		if (alternate)
			vsteps -= 1;
		if ((vsteps == 0) || (maxBarWidth == 0)) return;

		
		if ((getPlotWidth() / vsteps) > maxBarWidth) {
			double barWidth = getPlotWidth() / vsteps;
			visibleSteps = vsteps;
			this.barWidth = (float)barWidth;
		} else {
			double barWidth = maxBarWidth;
			double vwidth = getPlotWidth() / barWidth;
			visibleSteps = vwidth;
			this.barWidth = (float)barWidth;
		}
		
	}	
	
	protected float getPlotWidth() {
		return plotRect.width();
	}
	
	protected float getPlotHeight() {
		// One pixel less than the height, so rangeCeil maps one pixel below the top edge rather
		// than onto it.
		return plotRect.height() - 1;
	}
	
	/** Obtain the x starting position of each bar */
	protected void layoutSeriesBars() {
		if (series == null) return;
		Series ser;
		int count = series.size();
		
		int hidden = 0;
		for (int i = 0; i < count; i++) {
			ser = series.get(i);
			if (ser == null) continue;
			Renderer renderer = ser.getRenderer();
			if ((renderer != null) && (renderer.isHidden())) hidden++;
			
		}
		
		// A bar takes five sixths of its column, with a twelfth on each side; barWidth 60 gives a
		// 50-pixel bar and 5 pixels of padding. With two renderers reporting isHidden,
		// paddingWidth is 50/2 - 1 = 24.
		float minPixels = barWidth*5.0f/6.0f;
		float simplePadding = (barWidth - minPixels)/2;
		float simpleBarWidth = minPixels;
		float paddingWidth = simpleBarWidth;
		if (hidden > 1) paddingWidth /= hidden;	
		paddingWidth--;
		if (paddingWidth < 0) paddingWidth = 0;
		float offset = simplePadding;
		float offsetInc = paddingWidth + 1;
		
		// The offset advances for every list index, null entries included, so a hidden renderer's
		// offset depends on its position in the list. The other renderers all share simplePadding.
		for (int i = 0; i < count; i++) {
			ser = series.get(i);
			if (ser != null) {
				Renderer renderer = ser.getRenderer();
				if (renderer != null) {
					if (renderer.isHidden()) {
						renderer.setPaddingRight(paddingWidth);
						renderer.setOffset(offset);
					} else {
						renderer.setPaddingRight(paddingWidth);
						renderer.setOffset(simplePadding);
					}
				}
			}
			offset += offsetInc;		
		}
	}
	
	/**
	 * scrollOffset holds the negated scroll, so -scrollOffset/barWidth is the number of columns
	 * scrolled past. One extra column is kept for a partly visible one. Scroll 120, barWidth 40,
	 * step 1 and start 0 give 0 + 3 - 1 = 2, and the value is clamped to rangeStart.
	 */
	public double getMinVisible() {
		double tmp = rangeStart - ((scrollOffset / barWidth) * unitStep) - unitStep;
		if (tmp < rangeStart)
			tmp = rangeStart;
		return tmp;
	}
	
	/**
	 * Scrolled start plus the visible columns and one spare, clamped to rangeEnd.
	 */
	public double getMaxVisible() {
		double tmp = rangeStart - ((scrollOffset / barWidth) * unitStep) + (visibleSteps * unitStep) + unitStep;
		if (tmp > rangeEnd)
			tmp = rangeEnd;
		return tmp;
	}
	
	/**
	 * Returns the left edge of the column for xValue. With left 50, no scroll, start 0, step 1 and
	 * barWidth 40, x = 3 maps to 170.
	 */
	public float valueToX(double xValue) {
		float offsetX = (float)plotRect.left + (float)scrollOffset; 
		float result = (float)(offsetX + (xValue - rangeStart) / unitStep * barWidth);
		return result;
	}
	
	/**
	 * Linear map with rangeFloor at the bottom edge. With floor 0, ceil 50, height 201 and bottom
	 * 300, the value 25 maps to 300 - 25*200/50 = 200.
	 */
	public float valueToY(double yValue) {		
		double fy = yValue - rangeFloor;
		float oy = (float)(plotRect.bottom - fy * (double)getPlotHeight() / (rangeCeil - rangeFloor));
		return oy; 
	}
	
	/**
	 * The bottom edge when the scale starts at or above zero; otherwise the pixel where the value
	 * 0 falls.
	 */
	public float getZeroY() {
		float oy;
		if (rangeFloor >= 0) 
			oy = plotRect.bottom;
		else {
			double fy = -rangeFloor;
			oy = (float)(plotRect.bottom - fy * (double)getPlotHeight() / (rangeCeil - rangeFloor));
		}
		return oy;
	}
	
	/**
	 * Pixel width of the columns beyond the visible ones; range 0..20 with 12 visible, step 1 and
	 * barWidth 50 gives 400. It never returns a negative value.
	 */
	public int getMaxScrollX() {
		int result = (int)((rangeEnd - (visibleSteps * unitStep) - rangeStart) / unitStep * barWidth);
		if (result < 0) result = 0;
		return result;
	}
	
	/**
	 * No vertical scrolling here: the limit is always 0.
	 */
	public int getMaxScrollY() {
		int result = 0;
		return result;
	}
	
	/**
	 * Stored negated so that adding scrollOffset to plotRect.left shifts the content left as the
	 * scroll grows.
	 */
	public void setScrollOffset(int scrollX) {
		scrollOffset = -scrollX;
	}
	
	public void setScrollY(int scrollY) {
	}
	
	public float getScrollY() {
		float result = 0;
		return result;
	}
	
	/**
	 * Scales each channel to 70% with integer division (200 becomes 140) and keeps the alpha.
	 */
	public int darkenColor70(int color)
	{
		int alpha = (color & 0xFF000000);
		int	red = (0x00FF0000 & color) >> 16;
		int	green = (0x0000FF00 & color) >> 8;
		int	blue = (0x000000FF & color);
		red = (red * 70 / 100) & 0xFF;
		green = (green * 70 / 100) & 0xFF;
		blue = (blue * 70 / 100) & 0xFF;
		color = alpha | (red << 16) | (green << 8) | blue;
		return color;
	}
	
	/**
	 * Same as darkenColor70 with a 92% factor.
	 */
	public int darkenColor92(int color)
	{
		int alpha = (color & 0xFF000000);
		int	red = (0x00FF0000 & color) >> 16;
		int	green = (0x0000FF00 & color) >> 8;
		int	blue = (0x000000FF & color);
		red = (red * 92 / 100) & 0xFF;
		green = (green * 92 / 100) & 0xFF;
		blue = (blue * 92 / 100) & 0xFF;
		color = alpha | (red << 16) | (green << 8) | blue;
		return color;
	}
	
	/**
	 * Same as darkenColor70 with an 82% factor.
	 */
	public int darkenColor82(int color)
	{
		int alpha = (color & 0xFF000000);
		int	red = (0x00FF0000 & color) >> 16;
		int	green = (0x0000FF00 & color) >> 8;
		int	blue = (0x000000FF & color);
		red = (red * 82 / 100) & 0xFF;
		green = (green * 82 / 100) & 0xFF;
		blue = (blue * 82 / 100) & 0xFF;
		color = alpha | (red << 16) | (green << 8) | blue;
		return color;
	}
	
	/**
	 * Walks columns from rangeStart while below rangeEnd. The very first value seen seeds the
	 * result. In each column, only the first non-negative value may lower it, and the column's
	 * summed negatives may too. For columns {3, 5} and {-2, 4}, the result stays 3 after the first
	 * and drops to -2 from the second column's negative sum.
	 */
	protected double computePositiveStack() {
		if (series == null) return 0;
		int count = series.size();
		double maxTemp = 0;
		boolean first = true;
		double value;
		double negative;
		double vstart = rangeStart;
		while (vstart < rangeEnd) {
			negative = 0;
			boolean outFirst = true;
			for (int j = 0; j < count; j++) {
				Series ser = series.get(j);
				if (ser == null) continue;
				if (!ser.hasPointAt(vstart)) continue;
				value = ser.getValueAt(vstart);
				if (first) {
					first = false;
					maxTemp = value;
				}
				if (value < 0)
					negative += value;
				else {
					// only the first non-negative value of a column may lower the result
					if ((outFirst) && (maxTemp > value))
						maxTemp = value;
					outFirst = false;				
				}
			}
			if ((negative < 0) && (maxTemp > negative))
				maxTemp = negative;
			vstart += unitStep;
		}
		
		return maxTemp;
	}
	
	/**
	 * For each column, negatives are summed and divided by the total of absolute values, giving a
	 * percent; the smallest over all columns is returned. A column {-2, 6} gives -2*100/8 = -25,
	 * and a column with nothing to total gives 0.
	 */
	protected double computeStackPercent() {
		if (series == null) return 0;
		int count = series.size();
		double maxTemp = 0;
		boolean first = true;
		double value;
		double negative;
		double allPositive;
		double percentValue;
		double vstart = rangeStart;
		while (vstart < rangeEnd) {
			negative = 0;
			allPositive = 0;
			for (int j = 0; j < count; j++) {
				Series ser = series.get(j);
				if (ser == null) continue;
				if (!ser.hasPointAt(vstart)) continue;
				value = ser.getValueAt(vstart);
				if (value < 0) {
					negative += value;
					allPositive += -value;
				}
				else
					allPositive += value;
			}
			percentValue = (allPositive == 0) ? 0 : negative * 100f / allPositive;
			if ((first) || (maxTemp > percentValue)) {
				maxTemp = percentValue;
				first = false;
			}
			vstart += unitStep;
		}
		return maxTemp;
	}
	
	/**
	 * Counts every registered series; it is 0 before the first addSeries.
	 */
	public int getSeriesCount() {
		if (series == null)
			return 0;
		return series.size();
	}
}
