package com.fenlerel.office.excel.chart;

import java.util.ArrayList;

/**
 * Fills the area under a series as one quadrilateral per pair of neighbouring axis positions. It
 * also has stacked and percent-stacked variants.
 */
public class StepAreaRenderer extends SeriesRenderer
{

    public StepAreaRenderer()
    {
    }

    @Override
    public void draw(CanvasPainter canvaspainter)
    {
        if(series == null || axis == null)
            return;
        double d = axis.getStartValue();
        double d1 = axis.getEndValue();
        double d2 = axis.step;
        boolean flag = false;
        float f = 0.0F;
        float f1 = 0.0F;
        canvaspainter.setColor(m_color);
        canvaspainter.paint.setStrokeWidth(2.0F);
        CanvasPainter.PathSink pathsink = canvaspainter.createPathBuilder();
        // Walks every axis position from start to end. flag records whether the previous position
        // had a point, and f/f1 hold that point's pixel coordinates.
        for(double d4 = d; d4 <= d1; d4 += d2)
        {
            // A segment is drawn only when the previous position had a point. A missing point at
            // an inner position counts as value 0, so the area slopes down to it. At the end
            // position a missing point draws nothing.
            if(flag && (d4 < d1 || series.hasPointAt(d4)))
            {
                double d5 = 0.0D;
                if(series.hasPointAt(d4))
                    d5 = series.getValueAt(d4);
                float f3 = axis.valueToPixelX(d4) + 0.0F;
                float f4 = axis.valueToPixelY(d5);
                pathsink.reset();
                pathsink.moveTo(f, f1);
                pathsink.lineTo(f3, f4);
                // The shape closes one pixel above the axis zero line.
                pathsink.lineTo(f3, axis.getZeroY() - 1.0F);
                pathsink.lineTo(f, axis.getZeroY() - 1.0F);
                pathsink.lineTo(f, f1);
                canvaspainter.fillPath(pathsink, m_color);
            }
            // This point becomes the left edge of the next segment. A position without a point
            // clears flag, so no area is filled across the gap.
            if(series.hasPointAt(d4))
            {
                double d6 = series.getValueAt(d4);
                f = axis.valueToPixelX(d4) + 0.0F;
                f1 = axis.valueToPixelY(d6);
                flag = true;
            } else
            {
                flag = false;
            }
        }

    }

    @Override
    public void drawStacked(CanvasPainter canvaspainter, ArrayList<DataSeries> arraylist)
    {
        if(series == null || axis == null)
            return;
        double d = axis.getStartValue();
        double d1 = axis.getEndValue();
        double d2 = axis.step;
        boolean flag = false;
        float f = 0.0F;
        float f1 = 0.0F;
        float f2 = 0.0F;
        canvaspainter.setColor(m_color);
        canvaspainter.paint.setStrokeWidth(2.0F);
        CanvasPainter.PathSink pathsink = canvaspainter.createPathBuilder();
        for(double d4 = d; d4 <= d1; d4 += d2)
        {
            if(flag && (d4 < d1 || series.hasPointAt(d4)))
            {
                // The band spans from the sum of the earlier series (bottom) to the sum including
                // this one (top). With no point here, both right-hand edges equal the bottom, so
                // the band tapers to zero thickness. E.g. earlier values 4 and 6 with this one 3
                // give bottom 10 and top 13.
                double d5 = stackedBefore(d4, arraylist, series);
                double d6 = d5;
                if(series.hasPointAt(d4))
                    d6 = cumulativeTo(d4, arraylist, series);
                float f4 = axis.valueToPixelX(d4) + 0.0F;
                float f5 = axis.valueToPixelY(d6);
                float f6 = axis.valueToPixelY(d5);
                pathsink.reset();
                // The outline goes up the left edge, along the top, down the right edge and back
                // along the bottom.
                pathsink.moveTo(f, f2);
                pathsink.lineTo(f, f1);
                pathsink.lineTo(f4, f5);
                pathsink.lineTo(f4, f6);
                pathsink.lineTo(f, f2);
                canvaspainter.fillPath(pathsink, m_color);
            }
            if(series.hasPointAt(d4))
            {
                double d7 = cumulativeTo(d4, arraylist, series);
                double d8 = stackedBefore(d4, arraylist, series);
                f = axis.valueToPixelX(d4) + 0.0F;
                f1 = axis.valueToPixelY(d7);
                f2 = axis.valueToPixelY(d8);
                flag = true;
            } else
            {
                flag = false;
            }
        }

    }

    @Override
    public void drawStackedPercent(CanvasPainter canvaspainter, ArrayList<DataSeries> arraylist)
    {
        if(series == null || axis == null)
            return;
        double d = axis.getStartValue();
        double d1 = axis.getEndValue();
        double d2 = axis.step;
        boolean flag = false;
        float f = 0.0F;
        float f1 = 0.0F;
        float f2 = 0.0F;
        canvaspainter.setColor(m_color);
        canvaspainter.paint.setStrokeWidth(2.0F);
        CanvasPainter.PathSink pathsink = canvaspainter.createPathBuilder();
        for(double d4 = d; d4 <= d1; d4 += d2)
        {
            if(flag && (d4 < d1 || series.hasPointAt(d4)))
            {
                // Same band as the stacked variant, but measured in percent of the absolute total
                // at each position.
                double d5 = percentBefore(d4, arraylist, series);
                double d6 = d5;
                if(series.hasPointAt(d4))
                    d6 = percentTo(d4, arraylist, series);
                float f4 = axis.valueToPixelX(d4) + 0.0F;
                float f5 = axis.valueToPixelY(d6);
                float f6 = axis.valueToPixelY(d5);
                pathsink.reset();
                pathsink.moveTo(f, f2);
                pathsink.lineTo(f, f1);
                pathsink.lineTo(f4, f5);
                pathsink.lineTo(f4, f6);
                pathsink.lineTo(f, f2);
                canvaspainter.fillPath(pathsink, m_color);
            }
            if(series.hasPointAt(d4))
            {
                double d7 = percentTo(d4, arraylist, series);
                double d8 = percentBefore(d4, arraylist, series);
                f = axis.valueToPixelX(d4) + 0.0F;
                f1 = axis.valueToPixelY(d7);
                f2 = axis.valueToPixelY(d8);
                flag = true;
            } else
            {
                flag = false;
            }
        }

    }

    /**
     * The width is a 25th of the axis bounds, e.g. 20 for 500 px bounds. It is 2 when no axis is
     * set.
     */
    @Override
    public float getBarWidth()
    {
        if(axis == null)
            return 2.0F;
        else
            return axis.getBounds().width() / 25F;
    }
}
