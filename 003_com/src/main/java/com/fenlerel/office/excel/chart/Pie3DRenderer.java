/*
 * Draws the series as a tilted pie whose slices run clockwise from 270 degrees, which is 12
 * o'clock in the path's angle system. Each slice is sized by its absolute value's share of the
 * total, and a darker side wall is drawn below the part of each slice that lies between 0 and 180
 * degrees. The first loop sums absolute values. The second lays out slices, tracking cur_angle and
 * whether a slice has crossed 360, after which angles restart from 0. For each slice the wall is
 * filled before the top face. The stacked entry points ignore the list and draw the same pie.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.RectF;

import java.util.ArrayList;

public class Pie3DRenderer extends SeriesRenderer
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
        // Negative values count by their magnitude, so a slice for -5 is as large as one for 5.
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
        
        RectF oval = new RectF(), upper_oval = new RectF(), bottom_oval = new RectF();
        // side becomes half the shorter plot dimension: a 300 by 200 plot gives side 100.
        float side = axis.plotRect.width();
        if (side > axis.plotRect.height())
            side = axis.plotRect.height();
        side /= 2;
        // The square is centred vertically on plotRect but horizontally on bounds.
        oval.top = axis.plotRect.top + (axis.plotRect.height() / 2f - side);
        oval.left = axis.bounds.left + (axis.bounds.width() / 2f - side);
        oval.right = oval.left + 2 * side;
        oval.bottom = oval.top + 2 * side;
        
        upper_oval.set(oval);
        
        // offset is side/3, the wall depth. Moving the top in by offset and the bottom up by
        // 2*offset leaves a top face side tall and 2*side wide. upper_oval is that ellipse moved
        // down by offset and traces the lower rim. With side 90, the face is 90 tall and the depth
        // is 30.
        float offset = 2 * side / 3 / 2;
        oval.bottom -= 2 * offset;
        oval.top += offset;
        upper_oval.top += 2 * offset;
        upper_oval.bottom -= offset;
        bottom_oval.set(oval);
        // bottom_oval is the top face raised one pixel. offset grows by one to match, so the wall
        // reaches one pixel into the face's edge.
        bottom_oval.top -= 1;
        bottom_oval.bottom -= 1;
        // shift moves the slice apex from the centre of the square to the centre of the flattened
        // face.
        float shift = side / 2;
        offset += 1;
        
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
                
                // The last slice is forced to end at 270, or at 630 if nothing has wrapped yet, so
                // rounding in sweepAngle leaves no gap or overlap.
                if (start == end)
                    next_angle = wrapped ? 270 : 270 + 360;
                else
                    next_angle = cur_angle + sweepAngle(value, sum);
                
                int fg = series.resolveColor(start, axis);
                // shw is the wall colour, from darkenColor70 of the slice colour.
                int shw = axis.darkenColor70(fg);
                if (next_angle < 360)
                {
                    // side wall only on the lower half of the pie
                    int mid_angle = next_angle > 180 ? 180 : next_angle;
                    if (mid_angle > cur_angle)
                    {
                        // The wall path follows the lower rim from cur_angle to mid_angle, climbs
                        // offset pixels, runs back along the raised top rim, and drops again to
                        // close.
                        path.reset();
                        path.arcTo(upper_oval, cur_angle, mid_angle - cur_angle);
                        path.rLineTo(0, -offset);
                        path.arcTo(bottom_oval, mid_angle, cur_angle - mid_angle);
                        path.rLineTo(0, offset);
                        painter.fillPath(path, shw);
                    }
                    
                    path.reset();
                    path.moveTo(oval.left + side, oval.top + side - shift);
                    path.arcTo(oval, cur_angle, next_angle - cur_angle);
                    path.lineTo(oval.left + side, oval.top + side - shift);
                    painter.fillPath(path, fg);
                }
                else
                {
                    int mid_angle = 180;
                    if (mid_angle > cur_angle)
                    {
                        path.reset();
                        path.arcTo(upper_oval, cur_angle, mid_angle - cur_angle);
                        path.rLineTo(0, -offset);
                        path.arcTo(bottom_oval, mid_angle, cur_angle - mid_angle);
                        path.rLineTo(0, offset);
                        painter.fillPath(path, shw);
                    }
                    
                    // pos_angle is where the slice ends after restarting at 0. With cur 300 and a
                    // sweep of 120, next is 420 and pos_angle is 60, so the wall covers 0 to 60
                    // and the face is drawn from 300 to 360 and then from 0 to 60.
                    int pos_angle = next_angle - 360;
                    int middle_angle = pos_angle > 180 ? 180 : pos_angle; 
                    if (middle_angle > 0)
                    {
                        path.reset();
                        path.arcTo(upper_oval, 0, middle_angle);
                        path.rLineTo(0, -offset);
                        path.arcTo(bottom_oval, middle_angle, 0 - middle_angle);
                        path.rLineTo(0, offset);
                        painter.fillPath(path, shw);
                    }
                    
                    path.reset();
                    path.moveTo(oval.left + side, oval.top + side - shift);
                    path.arcTo(oval, cur_angle, 360 - cur_angle);
                    path.lineTo(oval.left + side, oval.top + side - shift);
                    painter.fillPath(path, fg);
                    
                    // Later slices continue from pos_angle, and wrapped makes the final slice end
                    // at 270 rather than 630.
                    next_angle = pos_angle;
                    wrapped = true;
                    path.reset();
                    path.moveTo(oval.left + side, oval.top + side - shift);
                    path.arcTo(oval, 0, pos_angle);
                    path.lineTo(oval.left + side, oval.top + side - shift);
                    painter.fillPath(path, fg);
                }
            }
            cur_angle = next_angle;
            start += step;
        }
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
    
    /**
     * Rounds to the nearest whole degree by adding half of sum before the truncating cast: value 1
     * of sum 3 gives (360 + 1.5) / 3 = 120.5, which becomes 120.
     */
    protected int sweepAngle(double value, double sum)
    {
        if (value < 0)
            value = -value;
        return (int)((value * 360 + sum/2) / sum);
    }
}
