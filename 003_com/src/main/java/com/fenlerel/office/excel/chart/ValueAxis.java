/*
 * Draws a value axis whose plot area appears as a box with depth. tickSize is that depth in
 * pixels, and the back face, walls, grid lines, frame and tick marks are shifted diagonally up and
 * right by it. setRects sizes tickSize from the plot width and pixels per unit. layoutBars then
 * hands each series renderer its slot width, offset and depth band, and afterwards shrinks
 * tickSize through scaleForSeries. drawGridLines and drawValueLabels each derive scaleMin and
 * scaleMax from dataMin, dataMax and scaleStep and write them back to the inherited fields, while
 * tick marks and item labels walk from rangeMin to rangeMax one pixelsPerUnit slot at a time.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

public class ValueAxis extends ChartAxis
{

    /**
     * tickSize starts at 1 and gets its real size only when setRects runs.
     */
    public ValueAxis(boolean small)
    {
        super(small);
        tickSize = 1.0F;
    }

    @Override
    public void setRects(Rect brect, Rect prect)
    {
        // The depth is the smaller of a fifteenth of the plot width and a third of pixelsPerUnit,
        // and that third is never taken below 5. E.g. with a plot 300 wide and pixelsPerUnit 30,
        // 20 against a cap of 10 gives 10; with pixelsPerUnit 12 the cap rises from 4 to 5 and
        // tickSize is 5.
        float minCap = 5F;
        super.setRects(brect, prect);
        float cap = pixelsPerUnit / 3F;
        if(cap < 5F)
            cap = minCap;
        tickSize = (float)plotRect.width() / 15F;
        if(tickSize > cap)
            tickSize = cap;
    }

    @Override
    public void drawBackground(CanvasPainter painter)
    {
        // The back face is the plot rectangle minus a tickSize strip on the left and a strip one
        // pixel shorter at the bottom, filled in the axis colour.
        Rect rect = new Rect(plotRect);
        rect.left += tickSize;
        rect.bottom -= tickSize - 1.0F;
        painter.fillRect(rect, m_color);
        // The left wall runs from the top-left corner, lowered by the depth, across to the back
        // face's left edge, filled with the darkenColor92 shade.
        int shade = darkenColor92(m_color);
        CanvasPainter.PathSink path = painter.createPathBuilder();
        path.reset();
        path.moveTo((float)plotRect.left, (float)plotRect.top + tickSize);
        path.lineTo((float)plotRect.left + tickSize, plotRect.top);
        path.lineTo((float)plotRect.left + tickSize, plotRect.bottom);
        path.lineTo(plotRect.left, plotRect.bottom);
        path.lineTo((float)plotRect.left, (float)plotRect.top + tickSize);
        painter.fillPath(path, shade);
        // The floor runs from the bottom-left corner up to the back face's bottom edge and back
        // along the front edge, which stops at right - tickSize, filled with the darkenColor82
        // shade.
        shade = darkenColor82(m_color);
        path.reset();
        path.moveTo(plotRect.left, plotRect.bottom);
        path.lineTo((float)plotRect.left + tickSize, (float)plotRect.bottom - tickSize);
        path.lineTo(plotRect.right, (float)plotRect.bottom - tickSize);
        path.lineTo((float)plotRect.right - tickSize, plotRect.bottom);
        path.lineTo(plotRect.left, plotRect.bottom);
        painter.fillPath(path, shade);
    }

    void scaleForSeries(int count)
    {
        // Shrinks the depth by 4/(3*count) when several series share the plot, e.g. tickSize 12 with 4
        // series gives 4. Each call scales again, and setRects recomputes tickSize from the width.
        if(count > 1)
        {
            tickSize = tickSize / (float)count;
            tickSize = tickSize * 4F / 3F;
        }
    }

    @Override
    public void drawGridLines(CanvasPainter painter)
    {
        if(step != 0.0D)
        {
            // ANDing with 0xaaffffff keeps the colour bits and masks the alpha with 0xaa, so an
            // opaque axis colour is drawn at alpha 0xaa.
            painter.setColor(0xaaffffff & axisColor);
            // The scale ends are whole multiples of scaleStep around the data. The lower one drops
            // one extra step when dataMin is negative, and the upper one gains a step when
            // includeZero is set and it is not negative. E.g. with dataMin -3.5, dataMax 17 and
            // scaleStep 5 with includeZero, value 0 becomes -1 and top 3 becomes 4, giving
            // scaleMin -5 and scaleMax 20.
            double value = (int)(dataMin / scaleStep);
            double top = (int)(dataMax / scaleStep);
            if(includeZero && top >= 0.0D)
                top++;
            if(value < 0.0D)
                value--;
            else
            if(value == 0.0D && dataMin < 0.0D)
                value--;
            top *= scaleStep;
            value *= scaleStep;
            scaleMin = value;
            scaleMax = top;
            value += scaleStep;
            // This is the number of intervals, e.g. (20 - -5) / 5 = 5. Zero intervals leave
            // nothing to draw.
            float spacing = (float)((top - scaleMin) / scaleStep);
            if(spacing == 0.0F)
                return;
            // The plot height minus the depth is shared among the intervals. y starts one interval
            // up because the lowest value sits on the bottom edge that drawFrame draws.
            spacing = ((float)plotRect.height() - tickSize) / spacing;
            float y = (float)plotRect.bottom - spacing;
            float fontSize = getTickFontSize();
            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            // Each tick outside the plot is half the width of the digit 0.
            float tickLength = painter.measureTextWidth("0") / 2.0F;
            // Each grid line is a short tick left of the plot, a diagonal across the left wall,
            // and a horizontal line along the back face raised by tickSize. In the example the
            // loop draws 0, 5, 10 and 15, and the three lines after it draw the top value, 20.
            while(value < top) 
            {
                painter.drawLine2((float)plotRect.left - tickLength, y, plotRect.left, y);
                painter.drawLine2(plotRect.left, y, (float)plotRect.left + tickSize, y - tickSize);
                painter.drawLine2((float)plotRect.left + tickSize, y - tickSize, plotRect.right, y - tickSize);
                y -= spacing;
                value += scaleStep;
            }
            painter.drawLine2((float)plotRect.left - tickLength, y, plotRect.left, y);
            painter.drawLine2(plotRect.left, y, (float)plotRect.left + tickSize, y - tickSize);
            painter.drawLine2((float)plotRect.left + tickSize, y - tickSize, plotRect.right, y - tickSize);
        }
    }

    @Override
    public void drawValueLabels(CanvasPainter painter)
    {
        if(step != 0.0D)
        {
            painter.setColor(0xaaffffff & axisColor);
            // This repeats the scale calculation in drawGridLines, so labels match the lines, and
            // scaleMin and scaleMax are written again.
            double value = (int)(dataMin / scaleStep);
            double top = (int)(dataMax / scaleStep);
            if(includeZero && top >= 0.0D)
                top++;
            if(value < 0.0D)
                value--;
            else
            if(value == 0.0D && dataMin < 0.0D)
                value--;
            top *= scaleStep;
            value *= scaleStep;
            scaleMin = value;
            scaleMax = top;
            value += scaleStep;
            float spacing = (float)((top - scaleMin) / scaleStep);
            if(spacing == 0.0F)
                return;
            spacing = ((float)plotRect.height() - tickSize) / spacing;
            float y = (float)plotRect.bottom - spacing;
            float fontSize = getTickFontSize();
            // Inside labels start 2 pixels into the axis bounds.
            float labelX = (float)bounds.left + 2.0F;
            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            // Middle labels are offset by half the ascent, negated, to sit about their grid line.
            // The bottom label is drawn at plotRect.bottom with no offset, and the top label takes
            // twice the offset.
            float baselineShift = -(painter.getAscent() / 2.0F);
            String edgeLabel = formatValue(scaleMin);
            float gap = 1.5F * painter.measureTextWidth("0");
            // Outside labels are right-aligned to end 1.5 digit widths left of the plot. The labelX
            // terms cancel, leaving plotRect.left - textWidth - gap.
            if(!labelsOutside)
                painter.drawString(edgeLabel, labelX, plotRect.bottom);
            else
                painter.drawString(edgeLabel, (float)plotRect.left - labelX - (painter.measureTextWidth(edgeLabel) + gap) + labelX, plotRect.bottom);
            while(value < top) 
            {
                String label;
                // At value 0 a line is drawn straight across the plot without the depth offset,
                // marking zero.
                if(value == 0.0D)
                    painter.drawLine2(plotRect.left, y, plotRect.right, y);
                label = formatValue(value);
                if(!labelsOutside)
                    painter.drawString(label, labelX, baselineShift + y);
                else
                    painter.drawString(label, (float)plotRect.left - labelX - (painter.measureTextWidth(label) + gap) + labelX, baselineShift + y);
                y -= spacing;
                value += scaleStep;
            }
            edgeLabel = formatValue(top);
            if(!labelsOutside)
                painter.drawString(edgeLabel, labelX, y + 2.0F * baselineShift);
            else
                painter.drawString(edgeLabel, (float)plotRect.left - labelX - (painter.measureTextWidth(edgeLabel) + gap) + labelX, baselineShift * 2.0F + y);
        }
    }

    @Override
    public void drawFrame(CanvasPainter painter)
    {
        // This draws the front left and bottom edges, the top and right edges of the back face,
        // and the three diagonals joining front to back at top-left, bottom-left and bottom-right.
        painter.setColor(axisColor);
        painter.drawLine2(plotRect.left, (float)plotRect.top + tickSize, plotRect.left, plotRect.bottom);
        painter.drawLine2(plotRect.left, plotRect.bottom, (float)plotRect.right - tickSize, plotRect.bottom);
        painter.drawLine2(plotRect.left, (float)plotRect.top + tickSize, (float)plotRect.left + tickSize, plotRect.top);
        painter.setColor(axisColor);
        painter.drawLine2((float)plotRect.left + tickSize, plotRect.top, plotRect.right, plotRect.top);
        painter.drawLine2(plotRect.right, plotRect.top, plotRect.right, (float)plotRect.bottom - tickSize);
        painter.drawLine2((float)plotRect.right - tickSize, plotRect.bottom, plotRect.right, (float)plotRect.bottom - tickSize);
        painter.drawLine2(plotRect.left, plotRect.bottom, (float)plotRect.left + tickSize, (float)plotRect.bottom - tickSize);
    }

    @Override
    public void drawTickMarks(CanvasPainter painter)
    {
        if(step != 0.0D)
        {
            // In stepMode the whole walk is handed to drawTickMarksStep.
            if(stepMode)
            {
                drawTickMarksStep(painter);
                return;
            }
            painter.setColor(0xaaffffff & axisColor);
            double value = rangeMin;
            float fontSize = getTickFontSize();
            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            float tickLength = painter.measureTextWidth("0") / 2.0F;
            // x starts at the plot's left edge plus offset and moves one pixelsPerUnit slot per
            // step of value. The walk ends when value passes rangeMax or, after at least one pass,
            // when x passes plotRect.right. Values below getStartValue get no mark, but x still
            // advances, so later marks keep their slots.
            float x = (float)((double)plotRect.left + offset);
            double startValue = getStartValue();
            do
            {
                if(!(value <= rangeMax))
                    return;
                if(value >= startValue)
                {
                    // Each mark is a short stub below the front edge plus a diagonal up across the
                    // floor.
                    painter.drawLine2(x, plotRect.bottom, x, (float)plotRect.bottom + tickLength);
                    painter.drawLine2(x, plotRect.bottom, tickSize + x, plotRect.bottom - tickSize);
                }
                x += pixelsPerUnit;
                value += step;
            } while(!(x > (float)plotRect.right));
        }
    }

    /**
     * This draws the same marks with the same walk as the non-step branch of drawTickMarks.
     */
    @Override
    public void drawTickMarksStep(CanvasPainter painter)
    {
        if(step != 0.0D)
        {
            painter.setColor(0xaaffffff & axisColor);
            double value = rangeMin;
            float fontSize = getTickFontSize();
            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            float tickLength = painter.measureTextWidth("0") / 2.0F;
            float x = (float)((double)plotRect.left + offset);
            double startValue = getStartValue();
            do
            {
                if(!(value <= rangeMax))
                    return;
                if(value >= startValue)
                {
                    painter.drawLine2(x, plotRect.bottom, x, (float)plotRect.bottom + tickLength);
                    painter.drawLine2(x, plotRect.bottom, tickSize + x, plotRect.bottom - tickSize);
                }
                x += pixelsPerUnit;
                value += step;
            } while(!(x > (float)plotRect.right));
        }
    }

    @Override
    public void drawItemLabels(CanvasPainter painter)
    {
        if(step != 0.0D)
        {
            // In stepMode the labels go to drawItemLabelsPlain instead.
            if(stepMode)
            {
                drawItemLabelsPlain(painter);
                return;
            }
            painter.setColor(0xaaffffff & axisColor);
            double value = rangeMin;
            float fontSize = getTickFontSize();
            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            float x = (float)((double)plotRect.left + offset);
            float lineSpacing = painter.getLineSpacing();
            // The baseline sits one line spacing minus the descent below plotRect.bottom, so one
            // line of text fits just under the plot.
            float baseline = lineSpacing - painter.getDescent();
            int i = (int)((rangeMax - rangeMin) / step);
            // needsRotation is asked once, and its answer holds for every label in the walk.
            boolean rotated = needsRotation(painter);
            double startValue = getStartValue();
            do
            {
                if(!(value <= rangeMax))
                    return;
                if(value >= startValue)
                {
                    String label = getLabelText(value);
                    // A null from getLabelText leaves that slot blank.
                    if(label != null)
                        if(!rotated)
                        {
                            // Unrotated labels are centred in their slot, clamped to its left
                            // edge, and ellipsized to the slot width when wider. E.g. with slot 40
                            // and text 30 the label starts 5 into the slot; text 50 starts at the
                            // slot edge and is cut to 40.
                            float labelX = (pixelsPerUnit - painter.measureTextWidth(label)) / 2.0F + x;
                            if(labelX < x)
                                labelX = x;
                            if(painter.measureTextWidth(label) <= pixelsPerUnit)
                                painter.drawString(label, labelX, baseline + plotRect.bottom);
                            else
                                painter.drawEllipsizedText(label, labelX, baseline + plotRect.bottom, pixelsPerUnit);
                        } else
                        {
                            painter.drawRotatedText(label, x, (float)bounds.bottom - lineSpacing);
                        }
                }
                x = pixelsPerUnit + x;
                value += step;
            } while(!(x > (float)plotRect.right));
        }
    }

    /**
     * Same walk as drawItemLabels, but labels start at the slot'label left edge without centring.
     */
    @Override
    public void drawItemLabelsPlain(CanvasPainter painter)
    {
        if(step != 0.0D)
        {
            painter.setColor(0xaaffffff & axisColor);
            double value = rangeMin;
            float fontSize = getTickFontSize();
            painter.setNormalTypeface();
            painter.setTextSize(fontSize);
            painter.setTextColor(textColor);
            float x = (float)((double)plotRect.left + offset);
            float lineSpacing = painter.getLineSpacing();
            float descent = painter.getDescent();
            float baseline = lineSpacing - descent;
            int i = (int)((rangeMax - rangeMin) / step);
            boolean rotated = needsRotation(painter);
            double startValue = getStartValue();
            do
            {
                if(!(value <= rangeMax))
                    return;
                if(value >= startValue)
                {
                    String label = getLabelText(value);
                    if(label != null)
                        if(!rotated)
                            painter.drawString(label, x, baseline + plotRect.bottom);
                        else
                            painter.drawRotatedText(label, x, (float)bounds.bottom - lineSpacing);
                }
                x += pixelsPerUnit;
                value += step;
            } while(!(x > (float)plotRect.right));
        }
    }

    /**
     * The usable width leaves out the depth taken by the left wall.
     */
    @Override
    protected float getPlotWidth()
    {
        return (float)plotRect.width() - tickSize;
    }

    /**
     * The usable height leaves out the depth taken by the floor and one more pixel.
     */
    @Override
    protected float getPlotHeight()
    {
        return ((float)plotRect.height() - tickSize) - 1.0F;
    }

    /**
     * The depth is reported as the zero offset, the amount by which the back face is shifted from
     * the front.
     */
    @Override
    public float getZeroOffset()
    {
        return tickSize;
    }

    @Override
    protected void layoutBars()
    {
        // With no series list there is nothing to lay out.
        if(series == null)
            return;
        float depthOffset = 0.0F;
        // The first pass counts renderers reporting isHidden (hiddenCount) and isLabeled (labeledCount). Null entries
        // and entries without an owner are skipped.
        int hiddenCount = 0;
        int labeledCount = 0;
        int count = series.size();
        int i = 0;
        DataSeries entry;
        SeriesRenderer renderer;
        for(; i < count; i++)
        {
            entry = series.get(i);
            if(entry != null)
            {
                renderer = entry.getOwner();
                if(renderer != null)
                {
                    if(renderer.isHidden())
                        hiddenCount++;
                    if(renderer.isLabeled())
                        labeledCount++;
                }
            }
        }

        // Bars take five sixths of each slot, centred with equal margins. E.g. with pixelsPerUnit
        // 60 the area is 50 and the margin 5; two hidden renderers at entries 0 and 1 get width 25
        // - 1 = 24 and offsets 5 and 30.
        float barArea = 5F * pixelsPerUnit / 6F;
        float margin = (pixelsPerUnit - barArea) / 2.0F;
        float barWidth;
        float depth;
        if(hiddenCount > 1)
            barWidth = barArea / (float)hiddenCount;
        else
            barWidth = barArea;
        // One pixel is left between side-by-side bars, and the width never goes below 0.
        barWidth -= 1.0F;
        if(barWidth < 0.0F)
            barWidth = 0.0F;
        // With more than one labeled renderer and hidden unset, the depth is split among them and
        // reversed is set. E.g. tickSize 12 with three labeled renderers gives a depth of 4 each,
        // and no depth goes below 1 pixel.
        depth = tickSize;
        if(labeledCount > 1 && !hidden)
        {
            depth = tickSize / (float)labeledCount;
            reversed = true;
        }
        if(depth < 1.0F)
            depth = 1.0F;
        // Series with isHidden() are placed side by side, the others share the same slot.
        float barOffset = margin;
        // barOffset and depthOffset advance for every list index, null or not, so a renderer's
        // place follows its index in series, not its rank among hidden or labeled renderers.
        for(int l = 0; l < count; l++)
        {
            entry = series.get(l);
            if(entry != null)
            {
                renderer = entry.getOwner();
                if(renderer != null)
                {
                    if(renderer.isHidden())
                    {
                        renderer.setScale(barWidth);
                        renderer.setOffset(barOffset);
                    } else
                    {
                        renderer.setScale(barWidth);
                        renderer.setOffset(margin);
                    }
                    if(renderer.isLabeled())
                    {
                        // Labeled renderers get a depth band: leftPad is the sum of the depths of
                        // earlier indices and rightPad is one depth, e.g. 0, 4 and 8 with depth 4.
                        renderer.setLeftPad(depthOffset);
                        renderer.setRightPad(depth);
                    }
                }
            }
            depthOffset += depth;
            barOffset = barWidth + 1.0F + barOffset;
        }

        // Must run after depth is taken from tickSize, since it shrinks tickSize.
        scaleForSeries(hiddenCount);
    }

    /**
     * This is the depth in pixels of the box effect. Every drawing method and plot-size getter
     * reads it, setRects recomputes it and scaleForSeries shrinks it.
     */
    protected float tickSize;
}
