package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

/**
 * Value axis drawn with depth. tickSize is the depth offset used for the left wall, the floor and
 * the raised grid lines.
 */
public class ValueAxis extends ChartAxis
{

    public ValueAxis(boolean flag)
    {
        super(flag);
        tickSize = 1.0F;
    }

    @Override
    public void setRects(Rect rect, Rect rect1)
    {
        float f = 5F;
        super.setRects(rect, rect1);
        // Depth is a 15th of the plot width, capped at a third of pixelsPerUnit, but the cap is
        // never below 5. E.g. width 300 and pixelsPerUnit 30: 300/15 = 20, capped to 10.
        float f1 = pixelsPerUnit / 3F;
        if(f1 < 5F)
            f1 = f;
        tickSize = (float)plotRect.width() / 15F;
        if(tickSize > f1)
            tickSize = f1;
    }

    @Override
    public void drawBackground(CanvasPainter canvaspainter)
    {
        Rect rect = new Rect(plotRect);
        // Compound assignment truncates to int. The face leaves a tickSize strip on the left for
        // the wall and one pixel less at the bottom for the floor.
        rect.left += tickSize;
        rect.bottom -= tickSize - 1.0F;
        canvaspainter.fillRect(rect, m_color);
        int i = darkenColor92(m_color);
        CanvasPainter.PathSink pathsink = canvaspainter.createPathBuilder();
        pathsink.reset();
        // The wall is a strip tickSize wide along the left edge with a slanted top.
        pathsink.moveTo((float)plotRect.left, (float)plotRect.top + tickSize);
        pathsink.lineTo((float)plotRect.left + tickSize, plotRect.top);
        pathsink.lineTo((float)plotRect.left + tickSize, plotRect.bottom);
        pathsink.lineTo(plotRect.left, plotRect.bottom);
        pathsink.lineTo((float)plotRect.left, (float)plotRect.top + tickSize);
        canvaspainter.fillPath(pathsink, i);
        i = darkenColor82(m_color);
        pathsink.reset();
        // The floor is a strip along the bottom, slanted up-right by tickSize.
        pathsink.moveTo(plotRect.left, plotRect.bottom);
        pathsink.lineTo((float)plotRect.left + tickSize, (float)plotRect.bottom - tickSize);
        pathsink.lineTo(plotRect.right, (float)plotRect.bottom - tickSize);
        pathsink.lineTo((float)plotRect.right - tickSize, plotRect.bottom);
        pathsink.lineTo(plotRect.left, plotRect.bottom);
        canvaspainter.fillPath(pathsink, i);
    }

    void scaleForSeries(int i)
    {
        // Shrinks the depth by 4/(3*i) when several series share the plot, e.g. tickSize 12 with 4
        // series gives 4. Each call scales again, and setRects recomputes tickSize from the width.
        if(i > 1)
        {
            tickSize = tickSize / (float)i;
            tickSize = tickSize * 4F / 3F;
        }
    }

    @Override
    public void drawGridLines(CanvasPainter canvaspainter)
    {
        if(step != 0.0D)
        {
            canvaspainter.setColor(0xaaffffff & axisColor);
            // Rounds the data range outward to multiples of scaleStep. The int cast truncates
            // toward zero, so negatives take one more step down: dataMin -3.5 with step 2 gives
            // -1, then -2, i.e. -4. With includeZero a non-negative top gains a step: dataMax 7
            // gives 3 + 1, i.e. 8.
            double d1 = (int)(dataMin / scaleStep);
            double d = (int)(dataMax / scaleStep);
            if(includeZero && d >= 0.0D)
                d++;
            if(d1 < 0.0D)
                d1--;
            else
            if(d1 == 0.0D && dataMin < 0.0D)
                d1--;
            d *= scaleStep;
            d1 *= scaleStep;
            // scaleMin and scaleMax are also written in drawValueLabels by the same rules. Both
            // places must stay identical, or labels and grid lines disagree.
            scaleMin = d1;
            scaleMax = d;
            d1 += scaleStep;
            float f = (float)((d - scaleMin) / scaleStep);
            // With no intervals, return before dividing by zero.
            if(f == 0.0F)
                return;
            // Pixels per interval, with the depth taken off the height. E.g. range -4..8 in steps
            // of 2 is 6 intervals, and height 310 with tickSize 10 gives 50 px.
            f = ((float)plotRect.height() - tickSize) / f;
            float f1 = (float)plotRect.bottom - f;
            float f3 = getTickFontSize();
            canvaspainter.setNormalTypeface();
            canvaspainter.setTextSize(f3);
            canvaspainter.setTextColor(textColor);
            float f2 = canvaspainter.measureTextWidth("0") / 2.0F;
            // Lines are drawn for values strictly between scaleMin and scaleMax, since scaleMin
            // lies on the frame bottom. Each line is a short outside tick, a diagonal across the
            // wall and a line along the back raised by tickSize.
            while(d1 < d) 
            {
                canvaspainter.drawLine2((float)plotRect.left - f2, f1, plotRect.left, f1);
                canvaspainter.drawLine2(plotRect.left, f1, (float)plotRect.left + tickSize, f1 - tickSize);
                canvaspainter.drawLine2((float)plotRect.left + tickSize, f1 - tickSize, plotRect.right, f1 - tickSize);
                f1 -= f;
                d1 += scaleStep;
            }
            // The loop stops before scaleMax, so its line is drawn here at the top position.
            canvaspainter.drawLine2((float)plotRect.left - f2, f1, plotRect.left, f1);
            canvaspainter.drawLine2(plotRect.left, f1, (float)plotRect.left + tickSize, f1 - tickSize);
            canvaspainter.drawLine2((float)plotRect.left + tickSize, f1 - tickSize, plotRect.right, f1 - tickSize);
        }
    }

    @Override
    public void drawValueLabels(CanvasPainter canvaspainter)
    {
        if(step != 0.0D)
        {
            canvaspainter.setColor(0xaaffffff & axisColor);
            // Same outward rounding as drawGridLines.
            double d1 = (int)(dataMin / scaleStep);
            double d = (int)(dataMax / scaleStep);
            if(includeZero && d >= 0.0D)
                d++;
            if(d1 < 0.0D)
                d1--;
            else
            if(d1 == 0.0D && dataMin < 0.0D)
                d1--;
            d *= scaleStep;
            d1 *= scaleStep;
            scaleMin = d1;
            scaleMax = d;
            d1 += scaleStep;
            float f = (float)((d - scaleMin) / scaleStep);
            if(f == 0.0F)
                return;
            f = ((float)plotRect.height() - tickSize) / f;
            float f2 = (float)plotRect.bottom - f;
            float f4 = getTickFontSize();
            float f1 = (float)bounds.left + 2.0F;
            canvaspainter.setNormalTypeface();
            canvaspainter.setTextSize(f4);
            canvaspainter.setTextColor(textColor);
            // The baseline is shifted by half the ascent so text centres vertically on each grid
            // line.
            float f3 = -(canvaspainter.getAscent() / 2.0F);
            String s = formatValue(scaleMin);
            float f5 = 1.5F * canvaspainter.measureTextWidth("0");
            // Outside labels are right-aligned to end 1.5 digit widths left of the plot. The f1
            // terms cancel, leaving plotRect.left - textWidth - f5.
            if(!labelsOutside)
                canvaspainter.drawString(s, f1, plotRect.bottom);
            else
                canvaspainter.drawString(s, (float)plotRect.left - f1 - (canvaspainter.measureTextWidth(s) + f5) + f1, plotRect.bottom);
            while(d1 < d) 
            {
                String s1;
                // Exact comparison: the zero line is drawn only when the running value equals 0.0.
                if(d1 == 0.0D)
                    canvaspainter.drawLine2(plotRect.left, f2, plotRect.right, f2);
                s1 = formatValue(d1);
                if(!labelsOutside)
                    canvaspainter.drawString(s1, f1, f3 + f2);
                else
                    canvaspainter.drawString(s1, (float)plotRect.left - f1 - (canvaspainter.measureTextWidth(s1) + f5) + f1, f3 + f2);
                f2 -= f;
                d1 += scaleStep;
            }
            s = formatValue(d);
            if(!labelsOutside)
                canvaspainter.drawString(s, f1, f2 + 2.0F * f3);
            else
                canvaspainter.drawString(s, (float)plotRect.left - f1 - (canvaspainter.measureTextWidth(s) + f5) + f1, f3 * 2.0F + f2);
        }
    }

    @Override
    public void drawFrame(CanvasPainter canvaspainter)
    {
        canvaspainter.setColor(axisColor);
        canvaspainter.drawLine2(plotRect.left, (float)plotRect.top + tickSize, plotRect.left, plotRect.bottom);
        canvaspainter.drawLine2(plotRect.left, plotRect.bottom, (float)plotRect.right - tickSize, plotRect.bottom);
        canvaspainter.drawLine2(plotRect.left, (float)plotRect.top + tickSize, (float)plotRect.left + tickSize, plotRect.top);
        canvaspainter.setColor(axisColor);
        canvaspainter.drawLine2((float)plotRect.left + tickSize, plotRect.top, plotRect.right, plotRect.top);
        canvaspainter.drawLine2(plotRect.right, plotRect.top, plotRect.right, (float)plotRect.bottom - tickSize);
        canvaspainter.drawLine2((float)plotRect.right - tickSize, plotRect.bottom, plotRect.right, (float)plotRect.bottom - tickSize);
        canvaspainter.drawLine2(plotRect.left, plotRect.bottom, (float)plotRect.left + tickSize, (float)plotRect.bottom - tickSize);
    }

    @Override
    public void drawTickMarks(CanvasPainter canvaspainter)
    {
        if(step != 0.0D)
        {
            if(stepMode)
            {
                drawTickMarksStep(canvaspainter);
                return;
            }
            canvaspainter.setColor(0xaaffffff & axisColor);
            double d = rangeMin;
            float f1 = getTickFontSize();
            canvaspainter.setNormalTypeface();
            canvaspainter.setTextSize(f1);
            canvaspainter.setTextColor(textColor);
            float f = canvaspainter.measureTextWidth("0") / 2.0F;
            float f2 = (float)((double)plotRect.left + offset);
            double d1 = getStartValue();
            // Positions start at rangeMin and advance one step and pixelsPerUnit at a time. Values
            // below getStartValue draw nothing but still take their slot. The loop ends when the
            // value passes rangeMax or x passes the right edge, and the first position skips the x
            // check.
            do
            {
                if(!(d <= rangeMax))
                    return;
                if(d >= d1)
                {
                    canvaspainter.drawLine2(f2, plotRect.bottom, f2, (float)plotRect.bottom + f);
                    canvaspainter.drawLine2(f2, plotRect.bottom, tickSize + f2, plotRect.bottom - tickSize);
                }
                f2 += pixelsPerUnit;
                d += step;
            } while(!(f2 > (float)plotRect.right));
        }
    }

    @Override
    public void drawTickMarksStep(CanvasPainter canvaspainter)
    {
        if(step != 0.0D)
        {
            canvaspainter.setColor(0xaaffffff & axisColor);
            double d = rangeMin;
            float f1 = getTickFontSize();
            canvaspainter.setNormalTypeface();
            canvaspainter.setTextSize(f1);
            canvaspainter.setTextColor(textColor);
            float f = canvaspainter.measureTextWidth("0") / 2.0F;
            float f2 = (float)((double)plotRect.left + offset);
            double d1 = getStartValue();
            do
            {
                if(!(d <= rangeMax))
                    return;
                if(d >= d1)
                {
                    canvaspainter.drawLine2(f2, plotRect.bottom, f2, (float)plotRect.bottom + f);
                    canvaspainter.drawLine2(f2, plotRect.bottom, tickSize + f2, plotRect.bottom - tickSize);
                }
                f2 += pixelsPerUnit;
                d += step;
            } while(!(f2 > (float)plotRect.right));
        }
    }

    @Override
    public void drawItemLabels(CanvasPainter canvaspainter)
    {
        if(step != 0.0D)
        {
            if(stepMode)
            {
                drawItemLabelsPlain(canvaspainter);
                return;
            }
            canvaspainter.setColor(0xaaffffff & axisColor);
            double d = rangeMin;
            float f1 = getTickFontSize();
            canvaspainter.setNormalTypeface();
            canvaspainter.setTextSize(f1);
            canvaspainter.setTextColor(textColor);
            float f = (float)((double)plotRect.left + offset);
            float f2 = canvaspainter.getLineSpacing();
            // The label baseline is one line spacing below the plot bottom, less the descent.
            float f3 = f2 - canvaspainter.getDescent();
            int i = (int)((rangeMax - rangeMin) / step);
            boolean flag = needsRotation(canvaspainter);
            double d1 = getStartValue();
            do
            {
                if(!(d <= rangeMax))
                    return;
                if(d >= d1)
                {
                    String s = getLabelText(d);
                    if(s != null)
                        if(!flag)
                        {
                            // Centres the label in its slot, clamped so it never starts left of
                            // the slot.
                            float f4 = (pixelsPerUnit - canvaspainter.measureTextWidth(s)) / 2.0F + f;
                            if(f4 < f)
                                f4 = f;
                            if(canvaspainter.measureTextWidth(s) <= pixelsPerUnit)
                                canvaspainter.drawString(s, f4, f3 + plotRect.bottom);
                            else
                                canvaspainter.drawEllipsizedText(s, f4, f3 + plotRect.bottom, pixelsPerUnit);
                        } else
                        {
                            // Rotated labels are anchored one line spacing above the bottom of
                            // bounds.
                            canvaspainter.drawRotatedText(s, f, (float)bounds.bottom - f2);
                        }
                }
                f = pixelsPerUnit + f;
                d += step;
            } while(!(f > (float)plotRect.right));
        }
    }

    /**
     * Same walk as drawItemLabels, but labels start at the slot's left edge without centring.
     */
    @Override
    public void drawItemLabelsPlain(CanvasPainter canvaspainter)
    {
        if(step != 0.0D)
        {
            canvaspainter.setColor(0xaaffffff & axisColor);
            double d = rangeMin;
            float f1 = getTickFontSize();
            canvaspainter.setNormalTypeface();
            canvaspainter.setTextSize(f1);
            canvaspainter.setTextColor(textColor);
            float f = (float)((double)plotRect.left + offset);
            float f2 = canvaspainter.getLineSpacing();
            float f4 = canvaspainter.getDescent();
            float f3 = f2 - f4;
            int i = (int)((rangeMax - rangeMin) / step);
            boolean flag = needsRotation(canvaspainter);
            double d1 = getStartValue();
            do
            {
                if(!(d <= rangeMax))
                    return;
                if(d >= d1)
                {
                    String s = getLabelText(d);
                    if(s != null)
                        if(!flag)
                            canvaspainter.drawString(s, f, f3 + plotRect.bottom);
                        else
                            canvaspainter.drawRotatedText(s, f, (float)bounds.bottom - f2);
                }
                f += pixelsPerUnit;
                d += step;
            } while(!(f > (float)plotRect.right));
        }
    }

    @Override
    protected float getPlotWidth()
    {
        return (float)plotRect.width() - tickSize;
    }

    @Override
    protected float getPlotHeight()
    {
        // The depth is excluded, and the height loses one more pixel.
        return ((float)plotRect.height() - tickSize) - 1.0F;
    }

    @Override
    public float getZeroOffset()
    {
        return tickSize;
    }

    @Override
    protected void layoutBars()
    {
        if(series == null)
            return;
        float depthOffset = 0.0F;
        // The first pass counts renderers reporting isHidden (k) and isLabeled (j). Null entries
        // and entries without an owner are skipped.
        int k = 0;
        int j = 0;
        int i1 = series.size();
        int i = 0;
        DataSeries dataseries;
        SeriesRenderer seriesrenderer;
        for(; i < i1; i++)
        {
            dataseries = series.get(i);
            if(dataseries != null)
            {
                seriesrenderer = dataseries.getOwner();
                if(seriesrenderer != null)
                {
                    if(seriesrenderer.isHidden())
                        k++;
                    if(seriesrenderer.isLabeled())
                        j++;
                }
            }
        }

        // Bars use 5/6 of each unit slot with a 1/12 margin each side, e.g. pixelsPerUnit 60 gives
        // 50 and 5. With two hidden renderers each bar is 25, less 1 px for the gap, so 24.
        float f1 = 5F * pixelsPerUnit / 6F;
        float f3 = (pixelsPerUnit - f1) / 2.0F;
        float f;
        float f2;
        if(k > 1)
            f = f1 / (float)k;
        else
            f = f1;
        f -= 1.0F;
        if(f < 0.0F)
            f = 0.0F;
        f2 = tickSize;
        // Depth is split among labeled renderers only when there is more than one and the axis
        // itself is not hidden, which also sets reversed. It is never below 1 px.
        if(j > 1 && !hidden)
        {
            f2 = tickSize / (float)j;
            reversed = true;
        }
        if(f2 < 1.0F)
            f2 = 1.0F;
        // Series with isHidden() are placed side by side, the others share the same slot.
        float barOffset = f3;
        for(int l = 0; l < i1; l++)
        {
            dataseries = series.get(l);
            if(dataseries != null)
            {
                seriesrenderer = dataseries.getOwner();
                if(seriesrenderer != null)
                {
                    if(seriesrenderer.isHidden())
                    {
                        seriesrenderer.setScale(f);
                        seriesrenderer.setOffset(barOffset);
                    } else
                    {
                        seriesrenderer.setScale(f);
                        seriesrenderer.setOffset(f3);
                    }
                    if(seriesrenderer.isLabeled())
                    {
                        seriesrenderer.setLeftPad(depthOffset);
                        seriesrenderer.setRightPad(f2);
                    }
                }
            }
            // Both offsets advance for every list entry, including null and non-hidden ones, so a
            // hidden renderer's position follows its index.
            depthOffset += f2;
            barOffset = f + 1.0F + barOffset;
        }

        // Must run after f2 is taken from tickSize, since it shrinks tickSize.
        scaleForSeries(k);
    }

    protected float tickSize;
}
