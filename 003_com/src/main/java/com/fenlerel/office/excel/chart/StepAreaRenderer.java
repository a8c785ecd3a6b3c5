/*
 * Fills the area of one data series as a run of four-sided polygons, one for each pair of
 * neighbouring axis positions, with a sloped top edge joining the two points. draw fills down to
 * the axis zero line. drawStacked fills between the running totals from stackedBefore and
 * cumulativeTo, and drawStackedPercent fills between percentBefore and percentTo. Each of the
 * three needs setSeries and setAxis called first and returns without drawing if either is null.
 * Each walks the axis from getStartValue to getEndValue by axis.step and carries the last point's
 * pixel coordinates forward, so every polygon spans from that point to the current position.
 */
package com.fenlerel.office.excel.chart;

import java.util.ArrayList;

public class StepAreaRenderer extends SeriesRenderer
{

    public StepAreaRenderer()
    {
    }

    @Override
    public void draw(CanvasPainter painter)
    {
        if(series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        boolean hasPrevious = false;
        float prevX = 0.0F;
        float prevY = 0.0F;
        painter.setColor(m_color);
        painter.paint.setStrokeWidth(2.0F);
        CanvasPainter.PathSink path = painter.createPathBuilder();
        // Walks every axis position from start to end. hasPrevious records whether the previous position
        // had a point, and prevX/prevY hold that point's pixel coordinates.
        for(double pos = start; pos <= end; pos += step)
        {
            // At an inner position a segment is filled even when the series has no point there:
            // value stays 0 and the area slopes down to axis value 0. At the end position a
            // segment is filled only if a point exists. E.g. with points at 0 and 1 but not 2, and
            // end 3, areas span 0–1 and 1–2, and nothing is drawn from 2 on.
            if(hasPrevious && (pos < end || series.hasPointAt(pos)))
            {
                double value = 0.0D;
                if(series.hasPointAt(pos))
                    value = series.getValueAt(pos);
                float x = axis.valueToPixelX(pos) + 0.0F;
                float y = axis.valueToPixelY(value);
                path.reset();
                path.moveTo(prevX, prevY);
                path.lineTo(x, y);
                // The bottom edge runs one pixel above getZeroY, and the last lineTo closes the
                // polygon back at the previous point.
                path.lineTo(x, axis.getZeroY() - 1.0F);
                path.lineTo(prevX, axis.getZeroY() - 1.0F);
                path.lineTo(prevX, prevY);
                painter.fillPath(path, m_color);
            }
            // This point becomes the left edge of the next segment. A position without a point
            // clears hasPrevious, so no area is filled across the gap.
            if(series.hasPointAt(pos))
            {
                double value = series.getValueAt(pos);
                prevX = axis.valueToPixelX(pos) + 0.0F;
                prevY = axis.valueToPixelY(value);
                hasPrevious = true;
            } else
            {
                hasPrevious = false;
            }
        }

    }

    @Override
    public void drawStacked(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        if(series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        boolean hasPrevious = false;
        float prevX = 0.0F;
        float prevTopY = 0.0F;
        float prevBottomY = 0.0F;
        painter.setColor(m_color);
        painter.paint.setStrokeWidth(2.0F);
        CanvasPainter.PathSink path = painter.createPathBuilder();
        for(double pos = start; pos <= end; pos += step)
        {
            // The segment rule is the same as in draw. A missing point at an inner position gives
            // a top equal to the bottom, so the area narrows onto the stack below it rather than
            // the zero line.
            if(hasPrevious && (pos < end || series.hasPointAt(pos)))
            {
                double bottom = stackedBefore(pos, stacked, series);
                double top = bottom;
                if(series.hasPointAt(pos))
                    top = cumulativeTo(pos, stacked, series);
                float x = axis.valueToPixelX(pos) + 0.0F;
                float topY = axis.valueToPixelY(top);
                float bottomY = axis.valueToPixelY(bottom);
                path.reset();
                path.moveTo(prevX, prevBottomY);
                path.lineTo(prevX, prevTopY);
                path.lineTo(x, topY);
                path.lineTo(x, bottomY);
                path.lineTo(prevX, prevBottomY);
                painter.fillPath(path, m_color);
            }
            // Both the top and bottom pixel heights are kept, so the next polygon starts with a
            // vertical left side spanning this series' band.
            if(series.hasPointAt(pos))
            {
                double top = cumulativeTo(pos, stacked, series);
                double bottom = stackedBefore(pos, stacked, series);
                prevX = axis.valueToPixelX(pos) + 0.0F;
                prevTopY = axis.valueToPixelY(top);
                prevBottomY = axis.valueToPixelY(bottom);
                hasPrevious = true;
            } else
            {
                hasPrevious = false;
            }
        }

    }

    @Override
    public void drawStackedPercent(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        if(series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        boolean hasPrevious = false;
        float prevX = 0.0F;
        float prevTopY = 0.0F;
        float prevBottomY = 0.0F;
        painter.setColor(m_color);
        painter.paint.setStrokeWidth(2.0F);
        CanvasPainter.PathSink path = painter.createPathBuilder();
        for(double pos = start; pos <= end; pos += step)
        {
            if(hasPrevious && (pos < end || series.hasPointAt(pos)))
            {
                // This works as drawStacked does, with shares in place of sums. E.g. with values 1
                // and 3 and this series second, the bottom is 100 * 1 / 4 = 25 and the top is 100
                // * 4 / 4 = 100.
                double bottom = percentBefore(pos, stacked, series);
                double top = bottom;
                if(series.hasPointAt(pos))
                    top = percentTo(pos, stacked, series);
                float x = axis.valueToPixelX(pos) + 0.0F;
                float topY = axis.valueToPixelY(top);
                float bottomY = axis.valueToPixelY(bottom);
                path.reset();
                path.moveTo(prevX, prevBottomY);
                path.lineTo(prevX, prevTopY);
                path.lineTo(x, topY);
                path.lineTo(x, bottomY);
                path.lineTo(prevX, prevBottomY);
                painter.fillPath(path, m_color);
            }
            if(series.hasPointAt(pos))
            {
                double top = percentTo(pos, stacked, series);
                double bottom = percentBefore(pos, stacked, series);
                prevX = axis.valueToPixelX(pos) + 0.0F;
                prevTopY = axis.valueToPixelY(top);
                prevBottomY = axis.valueToPixelY(bottom);
                hasPrevious = true;
            } else
            {
                hasPrevious = false;
            }
        }

    }

    @Override
    public float getBarWidth()
    {
        // Without an axis the width is a fixed 2 pixels. Otherwise it is a twenty-fifth of the
        // axis bounds width, e.g. bounds 500 wide give 20.
        if(axis == null)
            return 2.0F;
        else
            return axis.getBounds().width() / 25F;
    }
}
