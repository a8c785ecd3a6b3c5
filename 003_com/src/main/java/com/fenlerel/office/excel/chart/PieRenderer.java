/*
 * Draws the series as a flat pie in a square centred on the plot area, with slices going clockwise
 * from 270 degrees. Each slice is sized by its absolute value's share of the total. It sums
 * magnitudes first, then lays out slices while tracking cur_angle and whether the layout has
 * passed 360, after which angles restart from 0. The stacked entry points ignore the list and draw
 * the same pie.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.RectF;

import java.util.ArrayList;

public class PieRenderer extends SeriesRenderer
{
    @Override
    public float getBarWidth()
    {
        return 1;
    }

    @Override
    public void draw(CanvasPainter painter)
    {
        if (series == null || axis == null)
            return;
        double start = series.getStart();
        double end = series.getEnd();
        double sum = 0;
        double step = axis.step;
        // The total uses magnitudes, as sweepAngle does, so negative values still get slices of
        // the right size.
        for (double iter = start; iter <= end; iter += step)
        {
            if (!series.hasPointAt(iter))
                continue;
            double value = series.getValueAt(iter);
            if (value < 0)
                value = -value;
            sum += value;
        }
        painter.paint.setStrokeWidth(1);
        
        RectF oval = new RectF();
        // The radius is half the shorter plot side: 300 by 200 gives 100.
        float side = axis.plotRect.width();
        if (side > axis.plotRect.height())
            side = axis.plotRect.height();
        side /= 2;
        oval.top = axis.plotRect.top + (axis.plotRect.height() / 2f - side);
        oval.left = axis.bounds.left + (axis.bounds.width() / 2f - side);
        oval.right = oval.left + 2 * side;
        oval.bottom = oval.top + 2 * side;
        int start_angle = 270;
        int cur_angle = start_angle;
        boolean wrapped = false;
        CanvasPainter.PathSink path = painter.createPathBuilder();
        
        while (start <= end)
        {
            int next_angle = cur_angle;
            if (series.hasPointAt(start))
            {
                double value = series.getValueAt(start);
                
                // The last point's slice ends exactly at 270, so rounding in the earlier sweeps
                // leaves no gap; before any slice has crossed 360 that is 270 + 360.
                if (start == end)
                    next_angle = wrapped ? 270 : 270 + 360;
                else
                    next_angle = cur_angle + sweepAngle(value, sum);
                
                int fg = series.resolveColor(start, axis);
                path.reset();
                path.moveTo(oval.left + side, oval.top + side);
                
                // A slice that ends below 360 is one arc. From 270, a 60-degree slice ends at 330.
                if (next_angle < 360)
                {
                    path.arcTo(oval, cur_angle, next_angle - cur_angle);
                    path.lineTo(oval.left + side, oval.top + side);
                    painter.fillPath(path, fg);
                }
                else
                {
                    // The first part runs to 360. With cur 300 and next 420, it covers 300 to 360,
                    // and the second part covers 0 to 60.
                    path.arcTo(oval, cur_angle, 360 - cur_angle);
                    path.lineTo(oval.left + side, oval.top + side);
                    painter.fillPath(path, fg);
                    
                    // the slice wraps past 0 degrees
                    next_angle -= 360;
                    wrapped = true;
                    path.reset();
                    path.moveTo(oval.left + side, oval.top + side);
                    path.arcTo(oval, 0, next_angle);
                    path.lineTo(oval.left + side, oval.top + side);
                    painter.fillPath(path, fg);
                }
            }
            cur_angle = next_angle;
            start += step;
        }
    }

    /**
     * Rounds to the nearest degree the same way as the 3D pie: value 1 of sum 3 gives 120. If sum
     * is 0, the double division gives NaN, which the int cast turns into 0.
     */
    protected int sweepAngle(double value, double sum)
    {
        if (value < 0)
            value = -value;
        return (int)((value * 360 + sum/2) / sum);
    }

    @Override
    public void drawStacked(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        draw(painter);
    }

    @Override
    public void drawStackedPercent(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        draw(painter);
    }
}
