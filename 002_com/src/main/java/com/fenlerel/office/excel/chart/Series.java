/*
 * Holds one chart series: a fixed-size list of value slots addressed by x relative to minX,
 * optional labels and per-point colors, a name and an assigned Renderer. Subclasses size storage
 * with initPoints and initLabels before filling it with setPoint and setLabel, which ignore
 * out-of-range indexes. setPoint also keeps minY and maxY up to date. Lookups by x reject values
 * outside minX..maxX and fall back to zero, null or the series color.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Color;

import java.util.ArrayList;

public class Series {

	protected Renderer renderer;

	protected int m_color = Color.WHITE;

	protected double maxX = 0;
	protected double minX = 0;
	protected double maxY = 0;
	protected double minY = 0;
	
	String name = null;

	protected ArrayList<NumericValueHolder> points = null;
	protected boolean hasPoints = false;

	protected ArrayList<String> labels = null;

	protected int pointColors[] = null;

	public int getColorAt (double x) {
		if (pointColors == null) return m_color;
		if (!hasPointAt (x)) return m_color;
		// x becomes a slot index by truncation, so with minX 1 both x=3.0 and x=3.9 use slot 2. A
		// stored color of 0 means no per-point color.
		int item = (int) (x - minX);
		if (item < 0) return m_color;
		if (item >= pointColors.length) return m_color;
		int res = pointColors [item];
		if (res == 0) res = m_color;
		return res;
	}

	public int getColorOrAxis (double x, ChartAxis a) {
		if (a == null) return getColorAt (x);
		// Axis colors are looked up by the same slot index and are used whenever there is no
		// non-zero per-point color.
		int item = (int) (x - minX);
		if (pointColors == null) return a.colorAt (item);
		if (!hasPointAt (x)) return a.colorAt (item);
		int index = item;
		if (index < 0) return a.colorAt (item);
		if (index >= pointColors.length) return a.colorAt (item);
		int res = pointColors [index];
		if (res == 0) res = a.colorAt (item);
		return res;		
	}

	public void setRenderer (Renderer renderer) {
		assert (renderer != null);
		this.renderer = renderer;
		this.renderer.setSeries (this);
		// The renderer gets the color current at this call; later setColor calls on the series are
		// not passed on.
		this.renderer.setColor (m_color);
	}

	public Renderer getRenderer () {
		return renderer;
	}

	public void setColor (int _color) {
		this.m_color = _color;
	}

	public String getName () {
		return name;
	}

	public void setName (String _name) {
		name = null;
		if (_name != null) {
			// Line breaks and tabs become spaces so the name stays on one line.
			String newname = _name.replace ('\n', ' ');
			newname = newname.replace ('\t', ' ');
			newname = newname.replace ('\r', ' ');
			_name = newname;
		}
		name = _name;
	}
	
	protected void initPoints (int size) {
		points = null;
		points = new ArrayList<NumericValueHolder> ();
		// minY and maxY are not reset here; the first setPoint overwrites both.
		hasPoints = false;
		for (int i = 0; i < size; ++i) {
			NumericValueHolder nv = new NumericValueHolder ();
			points.add (nv);
		}
	}
	
	protected void initLabels (int size) {
		labels = null;
		labels = new ArrayList<String> ();
		for (int i = 0; i < size; ++i) {
			labels.add (null);
		}
	}
	
	protected void setPoint (int index, double value) {
		if (index < 0) return;
		if (points == null) return;
		if (index >= points.size ()) return;
		NumericValueHolder nv = points.get (index);
		nv.setValue (value);
		if (!hasPoints) {
			hasPoints = true;
			maxY = minY = value;
		} else {
			if (value < minY) minY = value;
			if (value > maxY) maxY = value;
		}
	}
	
	protected void setLabel (int index, String str) {
		if (index < 0) return;
		if (labels == null) return;
		if (index >= labels.size ()) return;
		if (str == null) str = null;
		labels.set (index, str);
	}
	
	public boolean hasPointAt (double x) {
		if (x < minX) return false;
		if (x > maxX) return false;
		if (points == null) return false;
		int index = (int)(x - minX);
		if (index >= points.size ()) return false;
		NumericValueHolder nv = points.get (index);
		if (nv == null) return false;
		// Returns the slot's valueSet flag rather than checking its value.
		return nv.valueSet;
	}

	public double getValueAt (double x) {
		if (x < minX) return 0.0;
		if (x > maxX) return 0.0;
		if (points == null) return 0.0;
		int index = (int)(x - minX);
		if (index >= points.size ()) return 0.0;
		NumericValueHolder nv = points.get (index);
		if (nv == null) return 0.0;
		return nv.value;		
	}
	
	public String getLabelAt (double x) {
		if (x < minX) return null;
		if (x > maxX) return null;
		if (labels == null) return null;
		// Labels round to the nearest slot instead of truncating: with minX 1, x=3.6 gives label
		// index 3 but value slot 2.
		int index = (int)(x - minX + 0.5);
		if (index >= labels.size ()) return null;
		return labels.get (index);
	}

	public double getMaxX () {
		return maxX;
	}

	public double getMinX () {
		return minX;
	}

	public double getMaxY () {
		return maxY;
	}

	public double getMinY () {
		return minY;
	}
	
	public int getColor () {
		return m_color;
	}
}
