/*
 * Holds one chart series: per-point values, labels and colours, plus running minimum and maximum,
 * all addressed by a double position measured from start. Positions become list indices by
 * subtracting start, so createPoints or createLabels must run before setPointValue or setLabelAt
 * can store anything. Colour lookups fall back from a per-point colour to the series colour or, in
 * resolveColor, to an axis colour. setOwner links the series and its renderer both ways.
 */
package com.fenlerel.office.excel.chart;

import java.util.ArrayList;

public class DataSeries
{
	protected int    m_color  = 0xFFFFFFFF;
	/**
	 * start and end bound the positions treated as inside the series; outside them the lookups
	 * return false, 0.0 or null.
	 */
	protected double end      = 0.0;
	protected double start    = 0.0;
	protected double maxValue = 0.0;
	protected double minValue = 0.0;

    String                  label   = null;
    protected SeriesRenderer owner   = null;
    protected ArrayList<NumericValue> points = null;
    /**
     * Cleared by createPoints so that the next stored value resets both extremes instead of being
     * compared with values left from earlier points.
     */
    protected boolean					  hasValues = false;
    protected ArrayList<String>       labels = null;
    /**
     * Indexed like points; an entry of 0 means the fallback colour is used.
     */
    protected int[]               pointColors = null;

    /**
     * Makes the same choice as getColorAt, but when an axis is given the fallback is the axis
     * colour for the truncated index rather than m_color. For example, start 1.0 and position 3.9
     * give offset 2.9 and index 2.
     */
    public int resolveColor(double position, ChartAxis axis) {
        int color;
        if(axis == null) {
            color = this.getColorAt(position);
        } else {
            double offset = position - this.start;
            int index = (int)offset;
            if(this.pointColors == null) {
                color = axis.getSeriesColor(index);
            } else if(!this.hasPointAt(position)) {
                color = axis.getSeriesColor(index);
            } else {
                if(index < 0) {
                    color = axis.getSeriesColor((int)offset);
                } else if(index >= this.pointColors.length) {
                    color = axis.getSeriesColor((int)offset);
                } else {
                    color = this.pointColors[index];
                    if(color == 0) {
                        color = axis.getSeriesColor((int)offset);
                    }
                }
            }
        }

        return color;
    }

    /**
     * An out-of-range index or a missing list is ignored. The extremes only widen: overwriting a
     * point with a smaller value leaves the larger maxValue in place until createPoints clears
     * hasValues.
     */
    protected void setPointValue(int index, double value) {
        if(index >= 0 && this.points != null && index < this.points.size()) {
            this.points.get(index).setValue(value);
            if(!this.hasValues) {
                this.hasValues = true;
                this.maxValue = value;
                this.minValue = value;
            } else {
                if(value < this.minValue) {
                    this.minValue = value;
                }

                if(value > this.maxValue) {
                    this.maxValue = value;
                }
            }
        }

    }


    /**
     * The current colour is pushed to the renderer once here; a later setColor changes only this
     * series and does not call the renderer.
     */
    public void setOwner(SeriesRenderer renderer) {
        assert renderer != null;

        this.owner = renderer;
        this.owner.setSeries(this);
        this.owner.setColor(this.m_color);
    }

    /**
     * Replaces any previous points with count new NumericValue objects; a count of 0 or less
     * leaves an empty list.
     */
    protected void createPoints(int count) {
        int index = 0;
        this.points = null;
        this.points = new ArrayList();
        this.hasValues = false;

        for( ; index < count; index++) {
            NumericValue point = new NumericValue();
            this.points.add(point);
        }

    }

    /**
     * Filled with nulls so that setLabelAt, which uses set rather than add, has a slot for every
     * index.
     */
    protected void createLabels(int length) {
        int index = 0;
        this.labels = null;
        this.labels = new ArrayList();

        for( ; index < length; ++index) {
            this.labels.add(null);
        }

    }

    public void setColor(int color) {
        this.m_color = color;
    }

    /**
     * Line feeds, tabs and carriage returns become spaces so the label stays on one line; null
     * clears it.
     */
    public void setLabel(String label) {
        this.label = null;
        if(label != null) {
            this.label = label.replace('\n', ' ');
            this.label = this.label.replace('\t', ' ');
            this.label = this.label.replace('\r', ' ');
        }

    }

    protected void setLabelAt(int index, String text) {
        if(index >= 0 && this.labels != null && index < this.labels.size()) {
            this.labels.set(index, text);
        }

    }

    /**
     * A per-point colour is used only when that point holds a value and its entry is non-zero.
     */
    public int getColorAt(double position) {
        int color;
        if(this.pointColors == null) {
            color = this.m_color;
        } else if(!this.hasPointAt(position)) {
            color = this.m_color;
        } else {
            int index = (int)(position - this.start);
            if(index < 0) {
                color = this.m_color;
            } else if(index >= this.pointColors.length) {
                color = this.m_color;
            } else {
                color = this.pointColors[index];
                if(color == 0) {
                    color = this.m_color;
                }
            }
        }

        return color;
    }

    /**
     * The index is truncated: with start 2.0, positions from 2.0 up to just below 3.0 all map to
     * point 0.
     */
    public boolean hasPointAt(double position) {
        boolean result;
        if(position < this.start) {
            result = false;
        } else if(position > this.end) {
            result = false;
        } else if(this.points == null) {
            result = false;
        } else {
            int index = (int)(position - this.start);
            if(index >= this.points.size()) {
                result = false;
            } else {
                NumericValue value = this.points.get(index);
                result = value == null? false : value.hasValue;
            }

        }

        return result;
    }

    /**
     * Returns 0.0 both outside the series and for a missing point, so hasPointAt is needed to tell
     * those cases from a stored zero.
     */
    public double getValueAt(double position) {
        double result;
        if(position < this.start) {
            result = 0.0D;
        } else if(position > this.end) {
            result = 0.0D;
        } else if(this.points == null) {
            result = 0.0D;
        } else {
            int index = (int)(position - this.start);
            if(index >= this.points.size()) {
                result = 0.0D;
            } else {
                NumericValue point = this.points.get(index);
                result = point == null?0.0D:point.value;
            }
        }

        return result;
    }

    /**
     * Unlike the value lookups, this rounds to the nearest slot: with start 2.0, position 3.4
     * gives 1.9 and index 1, while 3.6 gives 2.1 and index 2.
     */
    public String getLabelAt(double position) {
        String result = null;
        if(!(position < this.start) && !(position > this.end) && this.labels != null) {
            int index = (int)(position - this.start + 0.5D);
            if(index < this.labels.size()) {
                result = this.labels.get(index);
            }
        }

        return result;
    }

    public double getMaxValue() {
        return this.maxValue;
    }

    public double getMinValue() {
        return this.minValue;
    }

    public int getColor() {
	    return m_color;
    }

    public SeriesRenderer getOwner() {
	    return owner;
    }

    public String getLabel() {
	    return label;
    }

    public double getEnd() {
	    return end;
    }

    public double getStart() {
	    return start;
    }
}
