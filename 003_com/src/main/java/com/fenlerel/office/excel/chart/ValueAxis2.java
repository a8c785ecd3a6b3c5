/*
 * Lays out and draws a chart value axis that can carry several series groups, each linked by id to
 * an AxisScale. reset drives the layout: it computes each group's X and Y extents from its series,
 * merges them into the axis data range, links groups to scales and bounds them, picks steps and
 * sizes bars. During drawing, drawSeries sets currentGroup before each group so valueToPixelY maps
 * values through that group's scale. drawGridLines and drawValueLabels rewrite scaleMin and
 * scaleMax from dataMin, dataMax and scaleStep, then draw the first scale on the left and the
 * second on the right. Groups stay ordered by compareGroups, and scales are found by id, not by
 * position.
 */
package com.fenlerel.office.excel.chart;

import java.text.Format;
import java.util.ArrayList;

import org.apache.poi.hssf.usermodel.an;
import org.apache.poi.hssf.usermodel.r;

public class ValueAxis2 extends FormattedAxis {
    /** Series groups */
    private ArrayList<SeriesGroup> seriesGroups = new ArrayList<SeriesGroup>();

    /** Scales */
    private ArrayList<AxisScale>   scales       = new ArrayList<AxisScale>();

    /** Current group */
    private SeriesGroup            currentGroup = null;

    /**
     *
     * @param wb Workbook
     */
    public ValueAxis2 (an wb, boolean cat) {
        super (wb, cat);
    }

    /**
     * Determine which group displays first
     *
     */
    // < 0 first, > 0 second
    private int compareGroups (SeriesGroup group1, SeriesGroup group2) {
        // A negative result means group1 comes first. With equal types, percent-stacked groups
        // come before stacked ones and stacked before plain ones, so group1 stacked against group2
        // percent-stacked gives 1. ret stays -1 when the types differ, neither is in the listed
        // set and group1 has type 0.
        int ret = -1;
        if (group1.type == group2.type) {
            if (group1.percentStacked)
                if (group2.percentStacked)
                    ret = 0;
                else
                    ret = -1;
            else if (group1.stacked)
                if (group2.percentStacked)
                    ret = 1;
                else if (group2.stacked)
                    ret = 0;
                else
                    ret = -1;
            else
                if (group2.stacked || group2.percentStacked)
                    ret = 1;
                else
                    ret = 0;
        } else {
            // types 3, 5, 6, 4 and 2 come first, in that order; type 0 precedes the rest
            if (group1.type == 3)
                ret = -1;
            else if (group2.type == 3)
                ret = 1;
            else if (group1.type == 5)
                ret = -1;
            else if (group2.type == 5)
                ret = 1;
            else if (group1.type == 6)
                ret = -1;
            else if (group2.type == 6)
                ret = 1;
            else if (group1.type == 4)
                ret = -1;
            else if (group2.type == 4)
                ret = 1;
            else if (group1.type == 2)
                ret = -1;
            else if (group2.type == 2)
                ret = 1;
            else if (group1.type != 0)
                ret = 1;
        }
        return ret;
    }

    /** Draws tick marks for a scale on the left or right side */
    private void drawTickMarks (CanvasPainter painter, AxisScale scale, boolean left) {
        if (scale == null)
            return;

        // Lines start one step above scale.min, so nothing is drawn on the bottom edge itself.
        double value = scale.min + scale.step;
        // Example: min -10, max 50, step 10 gives count 6, so deltaY is a sixth of the plot
        // height. The loop draws lines at 0 through 40, and the line after the loop is at 50.
        float count = (float)((scale.max - scale.min) / scale.step);

        // A zero range gives count 0, which would make deltaY infinite, so nothing is drawn.
        if (count == 0)
            return;

        float deltaY = plotRect.height() / count;
        float y = plotRect.bottom - deltaY;

        float fontSize = getTickFontSize ();

        painter.setNormalTypeface();
        painter.setTextSize(fontSize);
        painter.setTextColor(textColor);
        // The tick length comes from the width of a zero in the tick font, so the typeface and
        // size are set before measuring.
        float halfTickLength = painter.measureTextWidth("0")/2;

        while (value < scale.max) {
            // On the left the line spans the whole plot as a grid line. On the right it is a short
            // tick centred on the right edge.
            if (left) painter.drawLine2(plotRect.left - halfTickLength, y, plotRect.right, y);
            else painter.drawLine2(plotRect.right - halfTickLength, y, plotRect.right + halfTickLength, y);

            y -= deltaY;
            value += scale.step;
        }

        // The loop stops before scale.max, so the top line is drawn here, one step above the last
        // line from the loop.
        if (left) painter.drawLine2(plotRect.left - halfTickLength, y, plotRect.right, y);
        else painter.drawLine2(plotRect.right - halfTickLength, y, plotRect.right + halfTickLength, y);
    }

    /** Returns a scale with "id" */
    private AxisScale findScaleById (int id) {
        // This is a linear search by id, not by list position. Null entries are skipped, and null
        // comes back when no id matches.
        int size = scales.size ();
        AxisScale scale;
        for (int i = 0; i < size; i++) {
            scale = scales.get(i);
            if (scale != null)
                if (scale.id == id)
                    return scale;
        }

        return null;
    }

    /**
     * Set group format
     *
     */
    public void setGroupFormat (int groupIndex, int format) {
        // groupIndex is a position in seriesGroups, as returned by addGroup. Positions out of
        // range are ignored.
        if (groupIndex < 0 || groupIndex >= seriesGroups.size())
            return;

        SeriesGroup group = seriesGroups.get(groupIndex);

        // The format is only stored on the group. assignScales copies it to the group's scale when
        // that scale has no format yet.
        group.formatIndex = format;
    }

    /** Adds a series index to a group */
    public void addGroupIndex (int groupIndex, int seriesIndex) {
        if (groupIndex < 0 || groupIndex >= seriesGroups.size())
            return;

        SeriesGroup group = seriesGroups.get(groupIndex);
        if (group != null)
            group.addIndex(seriesIndex);
    }

    /** Format value string */
    public String formatValue (double value, int formatIndex, String formatString) {
        // An axis formatIndex of 0xFFFF overrides any per-scale format. A negative index or a null
        // string does the same, and all three fall back to the inherited single-argument
        // formatValue.
        if (this.formatIndex == 0xFFFF || formatIndex < 0 || formatString == null)
            return super.formatValue(value);
        else {
            // Otherwise the value, index, string and 1904 date-windowing flag go to formatter.a. A
            // null Format yields the raw double text.
            Format format = formatter.a(value, formatIndex, formatString, workbook.bmp().isUsing1904DateWindowing());

            return format == null ? String.valueOf(value) : format.format(new Double(value));
        }
    }

    /** Computes group range */
    public void computeRange (SeriesGroup group) {
        if (group == null)
            return;

        // All four bounds restart at zero, so a group with no usable series keeps a range of 0 to
        // 0.
        group.maxY = group.minY = group.maxX = group.minX = 0.0;

        int size = group.size();
        DataSeries series;
        int j = 0;
        for (int i = 0; i < size; i++) {
            // Positions map through the group's index list into this.series. Null series are
            // skipped and do not count as the seeding series.
            series = this.series.get(group.getIndex(i));
            if (series == null)
                continue;

            // j records whether a series has already seeded the bounds, so they start from real
            // data rather than from the zeros above.
            if (j == 0 ) {
                group.minX = series.getStart();
                group.maxX = series.getEnd();
                group.minY = series.getMinValue();
                group.maxY = series.getMaxValue();

                j++;
            } else {
                if (group.minX > series.getStart())
                    group.minX = series.getStart();
                if (group.maxX < series.getEnd())
                    group.maxX = series.getEnd();

                // Groups not flagged stacked take the plain minimum and maximum over their series.
                if (!group.stacked) {
                    if (group.minY > series.getMinValue())
                        group.minY = series.getMinValue();
                    if (group.maxY < series.getMaxValue())
                        group.maxY = series.getMaxValue();
                } else if (!group.percentStacked) {
                    if (group.minY > series.getMinValue())
                        group.minY = series.getMinValue();

                    group.maxY += series.getMaxValue();
                }
            }
        }

        // A percent-stacked group sets minY to its lowest negative share, with maxY 100 and
        // scaleStep 10. A stacked one sets minY to its lowest column total.
        if (group.percentStacked) {
            group.minY = computePercentTotal (group);
            group.maxY = 100;
            scaleStep = 10;
        } else if (group.stacked) {
            group.minY = computeTotal (group);
        }

    }


    /** Sets the format index and format string of a scale */
    public void setScaleFormat (AxisScale scale, int fmtIndex) {
        // Without a workbook, or with a negative index, the scale keeps its current format.
        if (workbook == null || fmtIndex < 0)
            return;

        scale.formatIndex = fmtIndex;

        r wkbkStyle = workbook.bmp().getDataFormat( );

        // 0xFFFF pairs with the string General. Any other index, narrowed to short, is passed to
        // wkbkStyle.dw, and the result is kept as formatString.
        if (scale.formatIndex == 0xFFFF)
            scale.formatString = "General";
        else {
            scale.formatString = wkbkStyle.dw (
                                   (short) scale.formatIndex);
        }
    }

    /** Computes the lowest cumulative total of a series group */
    protected double computeTotal (SeriesGroup group) {
        // This checks the series field. The local declared below shadows it, which is why the loop
        // reads this.series.
        if (series == null)
            return 0;

        if (group == null)
            return 0;

        int size = group.size();
        double val = 0.0;
        DataSeries series;

        double min = 0.0;
        double total = 0.0;

        int found = 0;

        boolean hasValue;

        // Columns run from group.minX up to, but not including, maxX, in steps of the inherited
        // step.
        double x = group.minX;
        while (x < group.maxX) {
            total = 0.0;
            hasValue = false;
            for (int i = 0; i < size; i++) {
                series = this.series.get(group.getIndex(i));
                if (series == null)
                    continue;

                // A series with no point at x adds nothing and does not mark the column as having
                // values.
                if (!series.hasPointAt(x))
                    continue;

                hasValue = true;

                val = series.getValueAt(x);
                total += val;
            }

            // min keeps the smallest total, and found picks up the first x that had
            // any point. Example: at x 0 the points 3 and -5 total -2, and at x 1 the points 4 and
            // 1 total 5, so -2 is returned. With no points at all the result is 0.
            if (hasValue && (min > total || found == 0)) {
                min = total;
                found = 1;
            }

            x += step;
        }

        return min;
    }

    /** Adds a group in display order and returns its index */
    public int addGroup (int groupType, boolean stacked, boolean percentStacked, int axisIndex) {
        // A negative axisIndex leaves the choice of scale to assignScales.
        SeriesGroup newGroup = new SeriesGroup(groupType, stacked, percentStacked, axisIndex);

        int groupIndex;
        int size = seriesGroups.size();
        SeriesGroup group;
        for (int i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            // The new group goes in before the first existing group that compares greater than it,
            // so equal groups keep their insertion order. Example: with one plain type-0 group
            // present, a new type-3 group compares at 1 and goes in at index 0.
            if (compareGroups(group, newGroup) > 0) {
                // Groups after the insertion point shift up by one, so an index returned earlier
                // for one of them no longer names the same group.
                seriesGroups.add(i, newGroup);
                groupIndex = i;
                return groupIndex;
            }
        }

        seriesGroups.add(newGroup);
        groupIndex = seriesGroups.size() - 1;

        return groupIndex;
    }


    /** Draws value labels for a scale on the left or right side */
    public void drawLabels (CanvasPainter painter, AxisScale scale, boolean left) {
        if (scale == null)
            return;

        double valueTo = scale.max;
        double value = scale.min + scale.step;
        // Example: min 0, max 50, step 10 gives count 5. A zero range draws nothing, for the same
        // reason as in drawTickMarks.
        float count = (float)((scale.max - scale.min) / scale.step);

        if (count == 0)
            return;

        float deltaY = plotRect.height() / count;
        float y = plotRect.bottom - deltaY;

        float fontSize = getTickFontSize();

        // Left labels start 2 units inside bounds.left. Right labels end 2 units inside
        // bounds.right, less the gap below.
        float outsideOffset = bounds.left;
        outsideOffset += 2;

        if (!left)
            outsideOffset = bounds.right - 2;

        painter.setNormalTypeface();
        painter.setTextSize(fontSize);
        painter.setTextColor(textColor);

        // Half of the negated painter ascent is added to y to place each label against its grid
        // line.
        float ascent = -painter.getAscent()/2f;
        // Here halfTickLength is 1.5 widths of a zero and serves as the gap between a
        // right-aligned label and the axis.
        float halfTickLength = painter.measureTextWidth("0") * 3/2f;

        // The minimum label sits on the plot's bottom edge, which the loop below does not reach.
        String str = formatValue(scale.min, scale.formatIndex, scale.formatString);

        if (left) {
            // With labelsOutside, the x expression reduces to plotRect.left minus the label width
            // minus the gap, which right-aligns the label just left of the plot.
            if (!labelsOutside) painter.drawString(str, outsideOffset, plotRect.bottom);
            else painter.drawString(str, (plotRect.left - outsideOffset) - (painter.measureTextWidth(str) + halfTickLength) + outsideOffset, plotRect.bottom);
        } else painter.drawString(str, outsideOffset - (painter.measureTextWidth(str) + halfTickLength), plotRect.bottom);

        // Labels in between run from min+step to max-step inclusive, and the max label is drawn
        // after the loop. Example: min 0, max 50, step 10 draws 10 through 40 in the loop.
        valueTo -= scale.step;

        String label;
        while (value <= valueTo) {
            label = formatValue(value, scale.formatIndex, scale.formatString);

            if (left) {
                if (!labelsOutside) painter.drawString(label, outsideOffset, y + ascent);
                else painter.drawString(label, (plotRect.left - outsideOffset) - (painter.measureTextWidth(label) + halfTickLength) + outsideOffset, y + ascent);
            } else painter.drawString(label, outsideOffset - (painter.measureTextWidth(label) + halfTickLength), y + ascent);

            y -= deltaY;
            value += scale.step;
        }

        // The top label is shifted by twice the ascent, unlike the labels in between.
        label = formatValue(scale.max, scale.formatIndex, scale.formatString);
        if (left) {
            if (!labelsOutside) painter.drawString(label, outsideOffset, y + ascent*2);
            else painter.drawString(label, outsideOffset + ((plotRect.left - outsideOffset) - (painter.measureTextWidth(label) + halfTickLength)), y + ascent*2);
        } else painter.drawString(label, outsideOffset - (painter.measureTextWidth(label) + halfTickLength), y + ascent*2);

    }


    /** Computes the lowest percentage of negative values for a group */
    protected double computePercentTotal (SeriesGroup group) {
        // This checks the series field, which the local below shadows.
        if (series == null)
            return 0.0;

        if (group == null)
            return 0.0;

        int size = group.size();
        DataSeries series;

        double min = 0.0;
        double total = 0.0;
        double val;
        double negVal;

        int found = 0;

        // Unlike computeTotal, columns with no points still count here and contribute 0.
        double x = group.minX;
        while (x < group.maxX) {
            total = 0.0;
            negVal = 0.0;
            for (int i = 0; i < size; i++) {
                series = this.series.get(group.getIndex(i));
                if (series == null)
                    continue;

                if (!series.hasPointAt(x))
                    continue;

                val = series.getValueAt(x);
                if (val < 0) {
                    negVal += val;
                    total += -val;
                } else
                    total += val;
            }

            // Each column yields its negative share as a percent of the absolute sum: points 30
            // and -10 give total 40 and -10*100/40 = -25. A zero total yields 0, so the result is
            // never above 0.
            val = (total == 0) ? 0 : (negVal*100)/total;
            if (min > val || found == 0) {
                min = val;
                found = 1;
            }

            x += step;
        }

        return min;
    }


    /** Recalculate bar widths for a group */
    protected void layoutBars (SeriesGroup group) {
        if (series == null)
            return;

        if (group == null)
            return;

        int size = group.size();
        DataSeries series;
        SeriesRenderer renderer;

        // Only renderers that report isHidden() are counted. Those share the bar slot, while the
        // others use the full bar width.
        int hiddenCount = 0;

        for (int i = 0; i < size; i++) {
            series = this.series.get(group.getIndex(i));
            if (series == null)
                continue;

            renderer = series.getOwner();
            if (renderer == null)
                continue;

            if (renderer.isHidden())
                hiddenCount++;
        }


        // Bars take five sixths of one unit's width, centred on it: pixelsPerUnit 60 gives scale
        // 50 and offset 5.
        float scale = pixelsPerUnit * 5 / 6;

        float offset = (pixelsPerUnit - scale) / 2;

        float itemScale = scale;

        // With two or more counted renderers the width is split among them, and one unit is then
        // taken off as a gap. Two of them at scale 50 in the first two slots get itemScale 24 and
        // offsets 5 and 30.
        if (hiddenCount > 1) {
            itemScale /= (float)(hiddenCount);
        }

        itemScale -= 1;
        // The gap can push a very narrow width below zero, so it is clamped at 0.
        if (itemScale < 0)
            itemScale = 0;

        // the offset advances for every series slot of the group
        float itemOffset = offset;

        for (int i = 0; i < size; i++) {
            series = this.series.get(group.getIndex(i));
            renderer = series == null ? null : series.getOwner();

            if (renderer != null) {
                if (renderer.isHidden()) {
                    renderer.setScale(itemScale);
                    renderer.setOffset(itemOffset);
                }
                else {
                    // All other renderers take the whole bar area at the centered offset.
                    renderer.setScale(scale);
                    renderer.setOffset(offset);
                }
            }

            itemOffset = itemScale + 1 + itemOffset;
        }

    }

    /** Adds a scale */
    public void addScale (int id) {
        // A duplicate id is ignored, so each id maps to one scale.
        AxisScale scale = findScaleById (id);
        if (scale != null)
            return;

        scale = new AxisScale (id);
        scales.add(scale);
    }

    /** Computes x pixel from value */
    @Override
    public float valueToPixelX (double value) {
        // Example: offset 5, rangeMin 0, step 1 and pixelsPerUnit 60 put value 2 at plotRect.left
        // + 125.
        return (float) (plotRect.left + (float) offset + (value - rangeMin) / step * pixelsPerUnit);
    }

    /** Draw series data */
    @Override
    protected void drawSeries(CanvasPainter painter) {
        assert painter != null;

        if (series == null) return;

        int size = seriesGroups.size();

        SeriesGroup group;

        for (int i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            if (group != null) {
                // valueToPixelY reads currentGroup, so it is set before drawGroup. After the loop
                // it still holds the last group.
                currentGroup = group;
                drawGroup(group, painter);
            }
        }
    }

    /** Draw series data */
    protected void drawGroup (SeriesGroup group, CanvasPainter painter) {
        if (group == null)
            return;

        int size = group.size();
        if (size <= 0)
            return;

        DataSeries series;

        // Stacked and percent-stacked groups are drawn from the last series to the first.
        if (!group.isReversed()) {
            for (int i = 0; i < size; i++) {
                series = this.series.get(group.getIndex(i));
                if (series == null)
                    continue;

                drawDataLabel (series.getOwner(), painter);
            }
        } else {
            for (int i = size - 1; i >= 0; i--) {
                series = this.series.get(group.getIndex(i));
                if (series == null)
                    continue;

                drawDataLabel (series.getOwner(), painter);
            }
        }
    }

    /** Computes y pixel coordinate corresponding to "value" */
    @Override
    public float valueToPixelY (double value) {
        // With no current group, or when the group's scale id is unknown, values map through the
        // axis-wide scaleMin and scaleMax, which drawGridLines and drawValueLabels also write.
        if (currentGroup == null) {
            value -= scaleMin;

            return (float) (plotRect.bottom - value * getPlotHeight() / (scaleMax - scaleMin));
        } else {
            AxisScale scale = findScaleById(currentGroup.axisIndex);
            if (scale == null) {
                value -= scaleMin;

                return (float) (plotRect.bottom - value * getPlotHeight() / (scaleMax - scaleMin));
            }

            // Example: a scale from -10 to 50, plot height 300 and value 20 give plotRect.bottom -
            // 30*300/60, which is bottom - 150.
            value -= scale.min;

            return (float) (plotRect.bottom - value * getPlotHeight() / (scale.max - scale.min));
        }
    }

    /** Draws grid lines */
    @Override
    public void drawGridLines (CanvasPainter painter) {
        if (step == 0)
            return;

        painter.setPenColor(axisColor & 0xaaffffff);

        double minDraw;
        double maxDraw;
        double val;

        double min0;
        double max0;

        // This is the same rounding as AxisScale.computeBounds, with includeZero in place of
        // roundUp. dataMin -3, dataMax 42 and scaleStep 10 give min0 -1 and max0 5, so the axis
        // spans -10 to 50.
        min0 = (int)(dataMin / scaleStep);
        max0 = (int)(dataMax / scaleStep);

        if (includeZero && max0 > 0)
            max0 = max0 + 1 ;

        if (min0 < 0)
            min0 = min0 - 1;
        else if (min0 == 0 && dataMin < 0)
            min0 = min0 - 1;

        maxDraw = max0 * scaleStep;
        minDraw = min0 * scaleStep;

        // These are stored so valueToPixelY can fall back on them when no group scale applies.
        scaleMin = minDraw;
        scaleMax = maxDraw;

        // The first scale gets full grid lines from the left, and the second, if present, gets
        // short ticks on the right. Any further scales get no lines.
        if (scales.size() > 0) {
            drawTickMarks (painter, scales.get(0), true);
            if (scales.size() > 1) drawTickMarks (painter, scales.get(1), false);
        } else {
            // Without scales, the lines follow the axis-wide range, laid out like the left side of
            // drawTickMarks.
            val = minDraw + scaleStep;

            float count = (float)((maxDraw - minDraw) / scaleStep);

            if (count == 0)
                return;

            float deltaY = plotRect.height() / count;
            float y = plotRect.bottom - deltaY;

            float fontSize = getTickFontSize ();

            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            float halfTickLength = painter.measureTextWidth("0")/2;

            while (val < maxDraw) {
                painter.drawLine2(plotRect.left - halfTickLength, y, plotRect.right, y);

                y -= deltaY;
                val += scaleStep;
            }

            painter.drawLine2(plotRect.left - halfTickLength, y, plotRect.right, y);
        }
    }


    /** Draws labels and value ticks */
    @Override
    public void drawValueLabels (CanvasPainter painter) {
        if (step == 0)
            return;

        painter.setPenColor(axisColor & 0xaaffffff);

        double minDraw, maxDraw;
        double val;

        double min0;
        double max0;

        min0 = (int)(dataMin / scaleStep);
        max0 = (int)(dataMax / scaleStep);

        if (includeZero && max0 > 0) max0 = max0 + 1 ;

        if (min0 < 0) min0 = min0 - 1;
        else if (min0 == 0 && dataMin < 0) min0 = min0 - 1;

        maxDraw = max0 * scaleStep;
        minDraw = min0 * scaleStep;

        scaleMin = minDraw;
        scaleMax = maxDraw;

        // Labels for the first scale go on the left and labels for the second on the right. Any
        // further scales get no labels.
        if (scales.size() > 0) {
            drawLabels (painter, scales.get(0), true);
            if (scales.size() > 1) drawLabels (painter, scales.get(1), false);
        } else {
            // Without scales only left labels are drawn, and they use the single-argument
            // formatValue instead of a per-scale format.
            val = minDraw + scaleStep;

            float count = (float)((maxDraw - minDraw) / scaleStep);

            if (count == 0)
                return;

            float deltaY = plotRect.height() / count;
            float y = plotRect.bottom - deltaY;

            float fontSize = getTickFontSize();

            float outsideOffset = bounds.left;
            outsideOffset += 2;

            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);

            float ascent = -painter.getAscent()/2f;
            float halfTickLength = painter.measureTextWidth("0") * 3/2f;

            String str = formatValue(minDraw);

            if (!labelsOutside) painter.drawString(str, outsideOffset, plotRect.bottom);
            else painter.drawString(str, (plotRect.left - outsideOffset) - (painter.measureTextWidth(str) + halfTickLength) + outsideOffset, plotRect.bottom);

            // The loop stops one step below maxDraw, so the top label is drawn once, after the
            // loop.
            double lastDraw = maxDraw - scaleStep;

            String label;
            while (val <= lastDraw) {
                label = formatValue(val);

                if (!labelsOutside) painter.drawString(label, outsideOffset, y + ascent);
                else painter.drawString(label, (plotRect.left - outsideOffset) - (painter.measureTextWidth(label) + halfTickLength) + outsideOffset, y + ascent);

                y -= deltaY;
                val += scaleStep;
            }

            label = formatValue(maxDraw);
            if (!labelsOutside) painter.drawString(label, outsideOffset, y + ascent*2);
            else painter.drawString(label, (plotRect.left - outsideOffset) - (painter.measureTextWidth(label) + halfTickLength) + outsideOffset, y + ascent*2);
        }

    }

    /** Resets bounds and stacking info */
    @Override
    public void reset() {
        // The bounds restart at zero and stay there if no group passes the filter below.
        dataMax = 0.0;
        dataMin = 0.0;
        rangeMax = 0.0;
        rangeMin = 0.0;

        int i0 = 0;
        int size = seriesGroups.size();
        boolean allPercentStacked = true;

        SeriesGroup group;
        for (int i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            if (group != null) {
                if (!group.percentStacked)
                    allPercentStacked = false;

                // All groups get their ranges before any is merged.
                computeRange(group);
            }
        }

        for (int i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            if (group == null)
                continue;

            // Percent-stacked groups are left out of the axis range unless every group is
            // percent-stacked, so their span of 0 to 100 does not enter a mixed chart's range.
            if (group.percentStacked && (!group.percentStacked || !allPercentStacked))
                continue;

            // The first included group seeds the bounds, and later groups widen them.
            if (i0 == 0) {
                rangeMin = group.minX;
                rangeMax = group.maxX;
                dataMin = group.minY;
                dataMax = group.maxY;
                i0++;
            } else {
                if (rangeMin > group.minX)
                    rangeMin = group.minX;
                if (rangeMax < group.maxX)
                    rangeMax = group.maxX;
                if (dataMin > group.minY)
                    dataMin = group.minY;
                if (dataMax < group.maxY)
                    dataMax = group.maxY;
            }
        }

        // The order matters. assignScales reads the group bounds computed above, computeStep sizes
        // steps from the scale values that assignScales sets, and layoutBars runs last.
        assignScales();

        computeStep();
        resetPlotRect();

        adjustMinimum();
        computeVisibleScale();
        layoutBars();
    }


    /** Links every group to a scale and computes the scale bounds */
    protected void assignScales() {
        int size = seriesGroups.size();
        int size1 = scales.size();
        int i, i0;

        // New scale ids start at the existing count, so the primary scale gets size1 and the
        // secondary gets size1 or size1+1. Example: with two scales present and both needed, the
        // ids are 2 and 3.
        i0 = size1;
        boolean primaryNeeded = false;
        boolean secondaryNeeded = false;

        SeriesGroup group;
        for (i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            if (group != null)
                if (group.axisIndex < 0) {
                    // Only groups without an axis decide which scales are created:
                    // percent-stacked ones need the secondary scale, all others the primary.
                    if (group.percentStacked)
                        secondaryNeeded = true;
                    else
                        primaryNeeded = true;
                }
        }

        if (primaryNeeded) {
            AxisScale scale = new AxisScale(i0);
            scales.add(scale);
            i0 = i0 + 1;
        }

        if (secondaryNeeded) {
            AxisScale scale = new AxisScale(i0);
            scales.add(scale);
            i0 = i0 + 1;
        }

        AxisScale scale;

        // boundsSet is cleared on every scale, so the bounds are rebuilt from the groups on each
        // call.
        for (i = 0; i < scales.size(); i++)
            if (scales.get(i) != null) scales.get(i).boundsSet = false;

        for (i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            if (group == null)
                continue;

            // Unlinked groups take the primary or the secondary scale created above.
            if (group.axisIndex < 0) {
                // The id is written back into the group, so a later call finds the group linked
                // and creates no new scale for it.
                if (group.percentStacked)
                    group.axisIndex = primaryNeeded ? size1 + 1 : size1;
                else
                    group.axisIndex = size1;
            }

            // If the lookup throws, the group falls back to the primary id size1.
            try {
                scale = findScaleById(group.axisIndex);
            } catch (Throwable ex) {
                scale= findScaleById(size1);
                group.axisIndex = size1;
            }

            // A scale without a format takes the format of a linked group. setScaleFormat ignores
            // a group formatIndex of -1, so a later group can still supply it.
            if (scale.formatIndex < 0 || scale.formatString == null) setScaleFormat (scale, group.formatIndex);

            // The first group linked to a scale seeds its minValue and maxValue, and later groups
            // widen them.
            if (!scale.boundsSet) {
                scale.boundsSet = true;
                scale.maxValue = group.maxY;
                scale.minValue = group.minY;
            } else {
                if (scale.maxValue < group.maxY)
                    scale.maxValue = group.maxY;
                if (scale.minValue > group.minY)
                    scale.minValue = group.minY;
            }
        }

        // These bounds use each scale's current step, and computeStep later recomputes them with
        // the new step.
        size = scales.size();
        for (i = 0; i < size; i++) {
            scale = scales.get(i);
            if (scale != null)
                scale.computeBounds();
        }

    }


    /** Computes scale step */
    @Override
    protected void computeStep () {
        // With fixedScale set, the existing steps and scaleStep are kept.
        if (fixedScale)
            return;

        int size = scales.size();
        AxisScale scale;

        boolean first = true;

        for (int i = 0; i < size; i++) {
            scale = scales.get(i);
            if (scale == null)
                continue;

            // computeBounds has to follow the new step, because min and max are whole multiples of
            // it.
            computeScaleStep (scale);
            scale.computeBounds();

            // The axis-wide scaleStep follows the first non-null scale. This replaces the 10 that
            // computeRange sets for percent-stacked groups.
            if (first) {
                scaleStep = scale.step;
                first = false;
            }
        }
    }

    @Override
    protected void layoutBars() {
        if (series == null)
            return;

        int size = seriesGroups.size();
        SeriesGroup group;

        for (int i = 0; i < size; i++) {
            group = seriesGroups.get(i);
            if (group == null)
                continue;

            layoutBars (group);
        }
    }

    /** Computes scale step for a scale */
    protected void computeScaleStep (AxisScale scale) {
        // pick the power of ten that brings the range between 1 and 10, then refine it
        double factor  = 0.0;
        double range0;
        double basestep = 1.0;

        // Example: range 42 scales to 4.2 with factor 10, which is above 3, so the step is 10.
        // Range 25 scales to 2.5, so the factor drops to 2, and since 25/2 = 12.5 exceeds 10 the
        // step doubles to 4.
        range0 = scale.maxValue - scale.minValue;

        // Ranges below 1 shrink the factor by tenths: range 0.42 gives factor 0.1 and a scaled
        // range of 4.2.
        if (range0 < 1) {
            factor = 1;
            while (range0 < 1) {
                factor *= 0.1;
                range0 = (scale.maxValue - scale.minValue) / factor;
            }
        } else if (range0 > 10) {
            factor = 1;
            while (range0 > 10) {
                factor *= 10;
                range0 = (scale.maxValue - scale.minValue) / factor;
            }
        } else
            factor = 1;

        // A scaled range from 1 to 3 uses a fifth of the factor, which gives 5 to 15 steps. The
        // doubling below brings any count above 10 back down.
        if ((scale.maxValue - scale.minValue) / factor <= 3)
            factor = factor / 5;

        basestep = factor;

        if ((scale.maxValue - scale.minValue) / basestep > 10)
            basestep *= 2;

        // A zero step is replaced by 1.
        if (basestep == 0.0)
            basestep = 1;

        scale.step = basestep;
    }

// nested types

    static class SeriesGroup {
        /** Series in the group */
        protected ArrayList<Integer> indices;

        /** Group type */
        protected int     type = 0;

        /** If data is stacked */
        protected boolean stacked = false;

        /** If data is shown as 100% stacked */
        protected boolean percentStacked = false;

        /** Group bounds */
        protected double maxY = 0;
        protected double minY = 0;
        protected double maxX = 0;
        protected double minX = 0;

        /** Link to scale */
        protected int axisIndex = -1;

        /** Format */
        protected int formatIndex = -1;


        /**
         * idx is the id of the linked scale. A negative id leaves the group unlinked until
         * assignScales picks a scale.
         */
        protected SeriesGroup (int groupType, boolean isStacked, boolean setPercentStacked, int idx) {
            indices = new ArrayList<Integer>();

            type = groupType;
            stacked = isStacked;
            percentStacked = setPercentStacked;
            axisIndex = idx;
        }

        protected int getIndex (int idx) {
            // A position outside the list returns -1 instead of throwing.
            return (idx >= 0 && idx < indices.size()) ? indices.get(idx) : -1;
        }

        protected void addIndex (int idx) {
            indices.add(Integer.valueOf(idx));
        }

        protected int size () {
            return indices.size();
        }

        protected boolean isReversed () {
            // Groups flagged stacked or percent-stacked are drawn in reverse series order by
            // drawGroup.
            return percentStacked || stacked;
        }

    }


    /**
     * Holds the data extent of its linked groups in minValue and maxValue, and the rounded axis
     * bounds in min and max, which are derived from step.
     */
    static class AxisScale {
        protected double   maxValue = 0.0;
        protected double   minValue = 0.0;
        protected double   step = 10.0;
        protected double   min = 0.0;
        protected double   max = 0.0;
        /**
         * Cleared by assignScales on each pass and set once the first linked group has seeded
         * minValue and maxValue.
         */
        boolean      boundsSet = false;
        /**
         * When true, computeBounds adds one step above a positive maximum.
         */
        boolean      roundUp = true;
        int          id = -1;
        protected int         formatIndex = -1;
        protected String      formatString = null;

        public AxisScale (int scaleId) {
            id = scaleId;
        }

        protected void computeBounds () {
            double min0;
            double max0;

            // Truncation goes toward zero, so negative values need the extra step down below.
            // Example: minValue -3, maxValue 40 and step 10 give min0 -1 and max0 5, so the bounds
            // are -10 to 50; a maximum that is an exact multiple still gains a step.
            min0 = (int)(minValue / step);
            max0 = (int)(maxValue / step);

            if (roundUp && max0 > 0) max0 = max0 + 1 ;

            if (min0 < 0) min0 = min0 - 1;
            else if (min0 == 0 && minValue < 0) min0 = min0 - 1;

            max = max0 * step;
            min = min0 * step;
        }

    }

}
