/*
 * Base class for chart series renderers: it holds the axis, series, color and bar layout settings
 * given through its setters, and draws nothing itself. Subclasses override draw, drawStacked and
 * drawPercentStacked. They use the protected helpers, which walk a series list in order to compute
 * stacked bottoms, tops and percent shares at a given x.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Color;

import java.util.ArrayList;

public class Renderer {

	// in terms of bar renderers...
	protected float offset = 0;
	protected float fillRatio = 1.0f;
	protected boolean hidden;
	protected float paddingLeft = 0.0f;
	protected float paddingRight = 0.0f;
	protected ChartAxis axis = null;
	protected Series series = null;
	protected int m_color = Color.BLACK;
	
	public Renderer (){
		hidden = false;
		paddingLeft = 0.0f;
		paddingRight = 0.0f;
	}
	
	public void setOffset (float _offset) {
		offset = _offset;
	}
	
	public void setPaddingLeft (float padding) {
		paddingLeft = padding;
	}

	public void setPaddingRight (float padding) {
		paddingRight = padding;
	}

	/**
	 * Returns false by default; subclasses that support stacking override it.
	 */
	public boolean isStackable () {
		return false;
	}
	
	public void setFillRatio (float fill) {
		fillRatio = fill;
	}
	
	public void setColor (int _color) {
		this.m_color = _color;		
	}
	
	public void setAxis (ChartAxis axis) {
		this.axis = axis;
	}
	
	public void setSeries (Series series) {
		this.series = series;
	}
	
	public float getBarWidth () {
		return 5.0f;
	}
	
	public boolean isHidden () {
		return hidden;
	}
	
	public void draw (CanvasPainter p) {
	}
	
	public void drawStacked (CanvasPainter p, ArrayList<Series> series_list) {
		
	}
	
	public void drawPercentStacked (CanvasPainter p, ArrayList<Series> series_list) {
		
	}
	
	/**
	 * Sums the values at x of each series before _this in list order, skipping nulls; if _this is
	 * not in the list, the whole list is summed. For values 2, 3 and 5 with _this second, the
	 * result is 2, and sumUpTo gives 5.
	 */
	protected double sumPrevious (double x, ArrayList<Series> series_list, Series _this) {
		if (series_list == null) return 0.0;
		int sz = series_list.size ();
		double res = 0.0;
		for (int i = 0; i < sz; ++i) {
			Series s = series_list.get(i);
			if (s == _this) break;
			if (s != null) {
				res += s.getValueAt (x);
			}
		}
		return res;
	}
	
	/**
	 * The numerator is the signed sum of the series before _this, and the denominator is the
	 * absolute sum of all series. Values 2, -3 and 5 with _this third give (2-3)*100/10 = -10,
	 * while percentUpTo gives 40.
	 */
	protected double percentPrevious (double x, ArrayList<Series> series_list, Series _this) {
		if (series_list == null) return 0.0;
		
		int sz = series_list.size ();
		double resY = 0.0;
		double resX = 0.0;
		boolean found = false;
		
		for (int i = 0; i < sz; ++i) {
			Series s = series_list.get(i);
			if (s == _this) found = true;
			
			if (s == null) continue;
			double val = s.getValueAt(x);
			if (!found) resY += val;
			if (val < 0.0) val = -val;
			resX += val;
			

		}
		
		resY *= 100.0;
		resY /= resX;
		
		return resY;
	}
	
	protected double sumUpTo (double x, ArrayList<Series> series_list, Series _this) {
		if (series_list == null) return 0.0;
		int sz = series_list.size ();
		double res = 0.0;
		for (int i = 0; i < sz; ++i) {
			Series s = series_list.get(i);
			if (s != null) {
				res += s.getValueAt(x);
			}
			if (s == _this) break;
		}
		return res;
	}
	
	protected double percentUpTo (double x, ArrayList<Series> series_list, Series _this) {
		
		if (series_list == null) return 0.0;
		
		int sz = series_list.size ();
		double resY = 0.0;
		double resX = 0.0;
		boolean found = false;
		
		for (int i = 0; i < sz; ++i) {
			Series s = series_list.get(i);
			if (s != null) {
				double val = s.getValueAt(x);
				if (!found) resY += val;
				if (val < 0.0) val = -val;
				resX += val;
			}
			
			// Setting found after adding the value puts _this in the numerator, unlike
			// percentPrevious.
			if (s == _this) found = true;
		}
		
		resY *= 100.0;
		resY /= resX;
		
		return resY;
	}

	/**
	 * Returns true when _this is the last series in the list that has a point at x and shares
	 * _this's sign, with zero counted as positive. Returns false when _this has no point at x.
	 */
	protected boolean isNeighborPeak (double x, ArrayList<Series> series_list, Series _this) {
		if (series_list == null) return false;
		
		int tries = series_list.size ();
		Series nextp = null;
		Series prevp = null;

		if (_this.hasPointAt (x)) {
			double val = _this.getValueAt (x);
			
			for (int i = 0; i < tries; ++i) {
				Series cyc = series_list.get (i);
				if ((cyc == null) || !cyc.hasPointAt (x)) continue;
				double dist = cyc.getValueAt (x);
				
				// remember the last series with the same sign as this one
				if ((val >= 0.0) && (dist >= 0.0)) nextp = cyc;
				if ((val < 0.0) && (dist < 0.0)) prevp = cyc;
			}
		} else {
			return false;
		}

		return ((prevp == _this) || (nextp == _this));
	}
}
