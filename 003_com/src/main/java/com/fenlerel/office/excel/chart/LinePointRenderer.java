/*
 * Draws a series as a polyline. It walks the axis range in axis.step increments and joins each
 * present point to the previous present one with drawLine2. Every point is shifted right by half
 * of scale. Square markers of half-size mw are filled at points when markers are on. When the next
 * position has no point, the current point also gets a marker, so the end of a run before a gap
 * still shows, even if the run is a single point. The stacked and percent variants feed
 * cumulativeTo or percentTo through the same loop in place of the raw value.
 */
package com.fenlerel.office.excel.chart;

import android.graphics.Rect;

import java.util.ArrayList;

public class LinePointRenderer extends SeriesRenderer
{
    /**
     * Set through setShowMarkers. When false, markers appear only at run ends before a gap, plus
     * every point in draw when the range spans no more than one step.
     */
    protected boolean showMarkers = false;
    
    @Override
    public void draw(CanvasPainter painter)
    {
        if (series == null || axis == null)
            return;
        double s = axis.getStartValue();
        double e = axis.getEndValue();
        double step = axis.step;
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        // Marker half-size: a 600-pixel-wide plot gives 5, so each marker is a 10 by 10 square.
        float mw = axis.plotRect.width() / 120f;
        Rect r = new Rect();
        // xofs moves every point right by half of scale, the same in all three draw methods.
        float xofs = scale / 2f;
        
        boolean mark_last = showMarkers;
        // a series covering no more than one step always shows its markers
        if (s + step >= e)
            mark_last = true;

        float lx = 0, ly = 0;
        boolean hasPrevious = false;
        while (s <= e)
        {
            // With a previous point, a present current point extends the line. A missing one ends
            // the run, and the previous point gets a marker instead.
            if (hasPrevious)
            {
                if (series.hasPointAt(s))
                {
                    double value = series.getValueAt(s);
                    float x = xofs + axis.valueToPixelX(s);
                    float y = axis.valueToPixelY(value);
                    painter.drawLine2(lx, ly, x, y);
                }
                else
                {
                    // Rect takes ints, so the corners are truncated: mw 5 around (103.7, 50.2)
                    // gives (98,45) to (108,55).
                    r.set((int)(lx - mw), (int)(ly - mw), (int)(lx + mw), (int)(ly + mw));
                    painter.fillRect(r, m_color);
                }
            }
            
            // The current point becomes the start of the next segment only after the segment into
            // it has been drawn.
            if (series.hasPointAt(s))
            {
                double value = series.getValueAt(s);
                hasPrevious = true;
                lx = xofs + axis.valueToPixelX(s);
                ly = axis.valueToPixelY(value);
                
                if (mark_last)
                {
                    r.set((int)(lx - mw), (int)(ly - mw), (int)(lx + mw), (int)(ly + mw));
                    painter.fillRect(r, m_color);
                }
            }
            else
            {
                hasPrevious = false;
            }
            s += step;
        }
    }

    @Override
    public void drawStacked(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        // Unlike draw, a null stacked list also stops drawing before any point is read.
        if (stacked == null || series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        float lx = 0;
        float ly = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        float mw = axis.plotRect.width() / 120f;
        Rect r = new Rect();
        float xofs = scale / 2f;
        
        while (start <= end)
        {
            if (hasPrevious)
            {
                if (series.hasPointAt(start))
                {
                    double cv = cumulativeTo(start, stacked, series);
                    float x = xofs + axis.valueToPixelX(start);
                    float y = axis.valueToPixelY(cv);
                    painter.drawLine2(lx, ly, x, y);
                }
                else
                {
                    r.set((int)(lx - mw), (int)(ly - mw), (int)(lx + mw), (int)(ly + mw));
                    painter.fillRect(r, m_color);
                }
            }
            
            if (series.hasPointAt(start))
            {
                double cv = cumulativeTo(start, stacked, series);
                hasPrevious = true;
                lx = xofs + axis.valueToPixelX(start);
                ly = axis.valueToPixelY(cv);
                
                // Only showMarkers controls markers here. The one-step range rule from draw does
                // not apply.
                if (showMarkers)
                {
                    r.set((int)(lx - mw), (int)(ly - mw), (int)(lx + mw), (int)(ly + mw));
                    painter.fillRect(r, m_color);
                }
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;
        }
    }
        
    public void setShowMarkers(boolean show)
    {
        showMarkers = show;
    }

    @Override
    public void drawStackedPercent(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        // This is the same loop as drawStacked, with percentTo supplying each y value.
        if (stacked == null || series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        float lx = 0;
        float ly = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        float mw = axis.plotRect.width() / 120f;
        Rect r = new Rect();
        float xofs = scale / 2f;
        
        while (start <= end)
        {
            if (hasPrevious)
            {
                if (series.hasPointAt(start))
                {
                    double cv = percentTo(start, stacked, series);
                    float x = xofs + axis.valueToPixelX(start);
                    float y = axis.valueToPixelY(cv);
                    painter.drawLine2(lx, ly, x, y);
                }
                else
                {
                    r.set((int)(lx - mw), (int)(ly - mw), (int)(lx + mw), (int)(ly + mw));
                    painter.fillRect(r, m_color);
                }
            }
            
            if (series.hasPointAt(start))
            {
                double cv = percentTo(start, stacked, series);
                hasPrevious = true;
                lx = xofs + axis.valueToPixelX(start);
                ly = axis.valueToPixelY(cv);
                
                if (showMarkers)
                {
                    r.set((int)(lx - mw), (int)(ly - mw), (int)(lx + mw), (int)(ly + mw));
                    painter.fillRect(r, m_color);
                }
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;
        }
    }

    @Override
    public float getBarWidth()
    {
        // Without an axis a fixed 2 is returned. Otherwise the result is a fortieth of the axis
        // bounds width, so 800 gives 20. This uses getBounds(), not plotRect as BarRenderer does.
        if (axis == null)
            return 2;	
        return axis.getBounds().width() / 40f;
    }
}
