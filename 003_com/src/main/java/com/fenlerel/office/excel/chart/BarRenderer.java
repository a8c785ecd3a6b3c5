/*
 * Fills a series as a shaded area on the axis grid. It walks from axis.getStartValue() to
 * axis.getEndValue() in axis.step increments and draws one segment for each pair of consecutive
 * positions whose first point is present. Each loop pass first draws the segment that ends at the
 * current position, using the lx/ly (or lx/lc/lz) values kept from the previous pass. It then
 * records the current point for the next pass, and a missing point clears hasPrevious so the
 * following segment is skipped. The plain, stacked and percent variants share this loop and differ
 * only in where the top and base of each segment come from: the series value with the zero line,
 * stackedBefore/cumulativeTo, or percentBefore/percentTo. The extreme variants draw only slanted
 * bands along the upper and lower edges, and only where isExtremeAt holds.
 */
package com.fenlerel.office.excel.chart;

import java.util.ArrayList;

public class BarRenderer extends SeriesRenderer
{
    @Override
    public float getBarWidth()
    {
        // Without an axis there is no plot width to scale from, so a fixed 2 is returned.
        if (axis == null)
            return (2);	
        // A twentieth of the plot width: a 400-pixel-wide plot gives 20.
        return (axis.plotRect.width() / 20f);
    }

    @Override
    public boolean isLabeled()
    {
        return true;
    }
    
    @Override
    public void draw(CanvasPainter painter)
    {
        // Nothing is drawn until both a series and an axis are attached.
        if (series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        // step is added to start at the end of every pass, so it must be positive for the loop to
        // reach end.
        double step = axis.step;
        // lx and ly hold the pixel position of the last present point. They are read only while
        // hasPrevious is true.
        float lx = 0;
        float ly = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        // One path object serves every polygon below, and each polygon starts with reset() so no
        // earlier outline is filled again.
        CanvasPainter.PathSink path = painter.createPathBuilder();
        
        // lightShade and darkShade are the two shades of m_color used for the top band and the side wall.
        int lightShade = 0, darkShade = 0;
        lightShade = axis.darkenColor92(m_color);
        darkShade = axis.darkenColor82(m_color);
        
        while (start <= end)
        {
            // A segment needs a present previous point. Before end it is drawn even when the
            // current point is missing. At the final position it is drawn only if that point
            // exists.
            if (hasPrevious && (start < end || series.hasPointAt(start)))
            {
                double cv = 0;
                // A missing point leaves cv at 0, so the segment slopes down to the zero value,
                // and hasPrevious is cleared below so nothing continues from here.
                if (series.hasPointAt(start))
                    cv = series.getValueAt(start);
                float x = 0 + axis.valueToPixelX(start);
                float y = axis.valueToPixelY(cv);
                // dx and dy are absolute pixel distances, compared to tell whether the edge is
                // steeper than 45 degrees.
                float dx = x - lx;
                if (dx < 0)
                    dx = -dx;
                float dy = y - ly;
                if (dy < 0)
                    dy = -dy;
                // Screen y grows downward, so y > ly means the edge falls. The top band is drawn
                // for every falling edge and for level or rising edges flatter than 45 degrees.
                // Example: from (100,200) to (140,180) gives dx 40 > dy 20, so it is drawn; to
                // (140,150) gives dy 50 > dx 40, so it is skipped.
                if (y > ly || (y <= ly && dx > dy))
                {
                    path.reset();
                    path.reset();
                    // The band joins the edge from (lx,ly) to (x,y) with a copy of it shifted
                    // rightPad right and rightPad up. Both are first moved leftPad right and
                    // leftPad up, like the front face, so the band sits on the face's top edge.
                    path.moveTo(leftPad+lx, ly - leftPad);
                    path.lineTo(leftPad+x, y - leftPad);
                    path.lineTo(leftPad+x + rightPad, y - leftPad - rightPad);
                    path.lineTo(leftPad+lx + rightPad, ly - leftPad - rightPad);
                    path.lineTo(leftPad+lx, ly - leftPad);
                    // An edge that is level or rises on screen uses lightShade. A falling edge uses darkShade.
                    if (y <= ly)
                        painter.fillPath(path, lightShade);
                    else
                        painter.fillPath(path, darkShade);
                }
                
                // Front face: the quad under the edge, down to one pixel above the zero line, with
                // the same leftPad shift as the band. It is filled in the plain series colour
                // after the band.
                path.reset();
                path.moveTo(leftPad+lx, ly - leftPad);
                path.lineTo(leftPad+x, y - leftPad);
                path.lineTo(leftPad+x, axis.getZeroY() - 1 - leftPad);
                path.lineTo(leftPad+lx, axis.getZeroY() - 1 - leftPad);
                path.lineTo(leftPad+lx, ly - leftPad);
                painter.fillPath(path, m_color);
                
                // The right side wall is added for segments within one step of end. It shares the
                // darkShade with falling top bands.
                if (start + step >= end)
                {
                    // The wall spans from the edge's right end to a copy shifted by rightPad, and
                    // from y down to the zero line. With start 0, end 4 and step 1, the test holds
                    // at start 3 and at start 4.
                    path.reset();
                    path.reset();
                    path.moveTo(leftPad+x, y - leftPad);
                    path.lineTo(leftPad+x + rightPad, y - leftPad - rightPad);
                    path.lineTo(leftPad+x + rightPad, axis.getZeroY() - 1 - leftPad - rightPad);
                    path.lineTo(leftPad+x, axis.getZeroY() - 1 - leftPad);
                    path.lineTo(leftPad+x, y - leftPad);
                    painter.fillPath(path, darkShade);
                }
            }
            
            // The current point is recorded only after the segment into it has been drawn, because
            // that segment needs the previous point's lx and ly.
            if (series.hasPointAt(start))
            {
                double value = series.getValueAt(start);
                hasPrevious = true;
                lx = 0 + axis.valueToPixelX(start);
                ly = axis.valueToPixelY(value);
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;
        }
    }

    /**
     * Fills the band between this series' base and top within a stack, one quad per segment with
     * corners (lx,lz), (lx,lc), (x,c) and (x,z). It has no leftPad shift and no top band, and the
     * side wall depth comes from axis.getZeroOffset() instead of rightPad.
     */
    @Override
    public void drawStacked(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        if (series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        float lx = 0;
        // lc and lz are the previous top and base in pixels. Both are kept because the base moves
        // from position to position.
        float lc = 0, lz = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        float zofs = axis.getZeroOffset();
        
        int darkShade = 0;
        darkShade = axis.darkenColor82(m_color);
        
        
        CanvasPainter.PathSink path = painter.createPathBuilder();
        
        while (start <= end)
        {
            if (hasPrevious && (start < end || series.hasPointAt(start)))
            {
                // bv is the base at this position and cv the top. When the series has no point
                // here, cv falls back to bv, so the quad narrows to zero height at x.
                double bv = stackedBefore(start, stacked, series);
                double cv = (series.hasPointAt(start))
                        ? cumulativeTo(start, stacked, series)
                        : bv;
                
                float x = 0 + axis.valueToPixelX(start);
                float c = axis.valueToPixelY(cv);
                float z = axis.valueToPixelY(bv);

                path.reset();
                path.moveTo(lx, lz);
                path.lineTo(lx, lc);
                path.lineTo(x, c);
                path.lineTo(x, z);
                path.lineTo(lx, lz);
                painter.fillPath(path, m_color);
                
                // This is the same end-of-range test as in draw, but the wall spans from c down to
                // z, so it covers only this series' slice of the stack.
                if (start + step >= end)
                {
                    path.reset();
                    path.reset();
                    path.moveTo(x, c);
                    path.lineTo(x + zofs, c - zofs);
                    path.lineTo(x + zofs, z - zofs);
                    path.lineTo(x, z);
                    path.lineTo(x, c);
                    painter.fillPath(path, darkShade);
                }
            }
            
            if (series.hasPointAt(start))
            {
                // Top and base are recomputed here to become the left corners of the next segment.
                double cv = cumulativeTo(start, stacked, series);
                double bv = stackedBefore(start, stacked, series);
                hasPrevious = true;
                lx = 0 + axis.valueToPixelX(start);
                lc = axis.valueToPixelY(cv);
                lz = axis.valueToPixelY(bv);
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;
        }		
    }

    /**
     * This works like drawStacked, but percentTo and percentBefore supply the top and base. The
     * same axis maps those values to pixels.
     */
    @Override
    public void drawStackedPercent(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        if (series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        float lx = 0;
        float lc = 0, lz = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        float zofs = axis.getZeroOffset();
        
        int darkShade = 0;
        darkShade = axis.darkenColor82(m_color);
        
        
        CanvasPainter.PathSink path = painter.createPathBuilder();
        
        while (start <= end)
        {
            if (hasPrevious && (start < end || series.hasPointAt(start)))
            {
                // As in drawStacked, a missing point makes the top equal the base at x.
                double bv = percentBefore(start, stacked, series);
                double cv = (series.hasPointAt(start))
                        ? percentTo(start, stacked, series)
                        : bv;
                
                float x = 0 + axis.valueToPixelX(start);
                float c = axis.valueToPixelY(cv);
                float z = axis.valueToPixelY(bv);

                path.reset();
                path.moveTo(lx, lz);
                path.lineTo(lx, lc);
                path.lineTo(x, c);
                path.lineTo(x, z);
                path.lineTo(lx, lz);
                painter.fillPath(path, m_color);
                
                if (start + step >= end)
                {
                    path.reset();
                    path.reset();
                    path.moveTo(x, c);
                    path.lineTo(x + zofs, c - zofs);
                    path.lineTo(x + zofs, z - zofs);
                    path.lineTo(x, z);
                    path.lineTo(x, c);
                    painter.fillPath(path, darkShade);
                }
            }
            
            if (series.hasPointAt(start))
            {
                double cv = percentTo(start, stacked, series);
                double bv = percentBefore(start, stacked, series);
                hasPrevious = true;
                lx = 0 + axis.valueToPixelX(start);
                lc = axis.valueToPixelY(cv);
                lz = axis.valueToPixelY(bv);
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;
        }		
    }

    /**
     * Draws only the slanted bands along the upper edge (lc to c) and the lower edge (lz to z) of
     * a stacked segment, each shifted by getZeroOffset(). It draws them only where isExtremeAt is
     * true for the segment's right end, and it fills no front face.
     */
    public void drawExtremeStacked(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        if (series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        float lx = 0;
        float lc = 0, lz = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        float zofs = axis.getZeroOffset();
        
        int lightShade = 0, darkShade = 0;
        lightShade = axis.darkenColor92(m_color);
        darkShade = axis.darkenColor82(m_color);
        
        
        CanvasPainter.PathSink path = painter.createPathBuilder();
        
        while (start <= end)
        {
            if (hasPrevious && (start < end || series.hasPointAt(start)))
            {
                double bv = stackedBefore(start, stacked, series);
                double cv = (series.hasPointAt(start))
                        ? cumulativeTo(start, stacked, series)
                        : bv;
                
                float x = 0 + axis.valueToPixelX(start);
                float c = axis.valueToPixelY(cv);
                float z = axis.valueToPixelY(bv);

                boolean extreme = isExtremeAt(start, stacked, series);
                if (extreme)
                {
                    // The slope test uses the top edge: dx is the horizontal run and dy the change
                    // from lc to c.
                    float dx = x - lx, dy = c - lc;
                    if (dx < 0)
                        dx = -dx;
                    if (dy < 0)
                        dy = -dy;
                    // Same rule as the top band in draw. It is skipped when the upper edge rises
                    // at 45 degrees or steeper, uses lightShade when level or rising, and darkShade when falling.
                    if (c > lc || (c <= lc && dx > dy))
                    {
                        path.reset();
                        path.moveTo(lx, lc);
                        path.lineTo(x, c);
                        path.lineTo(x + zofs, c - zofs);
                        path.lineTo(lx + zofs, lc - zofs);
                        path.lineTo(lx, lc);
                        if (c <= lc)
                            painter.fillPath(path, lightShade);
                        else
                            painter.fillPath(path, darkShade);
                    }
                    
                    // The lower edge gets its own band by the same slope and shade rule, with z
                    // and lz in place of c and lc.
                    dx = x - lx;
                    dy = z - lz;
                    if (dx < 0)
                        dx = -dx;
                    if (dy < 0)
                        dy = -dy;
                    if (z > lz || (z <= lz && dx > dy))
                    {
                        path.reset();
                        path.moveTo(lx, lz);
                        path.lineTo(x, z);
                        path.lineTo(x + zofs, z - zofs);
                        path.lineTo(lx + zofs, lz - zofs);
                        path.lineTo(lx, lz);
                        if (z <= lz)
                            painter.fillPath(path, lightShade);
                        else
                            painter.fillPath(path, darkShade);
                    }
                }
            }
            
            // As in drawStacked, the top and base are stored for the next segment only when the
            // point exists.
            if (series.hasPointAt(start))
            {
                double cv = cumulativeTo(start, stacked, series);
                double bv = stackedBefore(start, stacked, series);
                hasPrevious = true;
                lx = 0 + axis.valueToPixelX(start);
                lc = axis.valueToPixelY(cv);
                lz = axis.valueToPixelY(bv);
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;					
        }		
    }

    /**
     * This is drawExtremeStacked with percentBefore and percentTo supplying the base and top.
     */
    public void drawExtremeStackedPercent(CanvasPainter painter, ArrayList<DataSeries> stacked)
    {
        if (series == null || axis == null)
            return;
        double start = axis.getStartValue();
        double end = axis.getEndValue();
        double step = axis.step;
        float lx = 0;
        float lc = 0, lz = 0;
        boolean hasPrevious = false;
        
        painter.setPenColor(m_color);
        painter.paint.setStrokeWidth(2);
        float zofs = axis.getZeroOffset();
        
        int lightShade = 0, darkShade = 0;
        lightShade = axis.darkenColor92(m_color);
        darkShade = axis.darkenColor82(m_color);
        
        
        CanvasPainter.PathSink path = painter.createPathBuilder();
        
        while (start <= end)
        {
            if (hasPrevious && (start < end || series.hasPointAt(start)))
            {
                double bv = percentBefore(start, stacked, series);
                double cv = (series.hasPointAt(start))
                        ? percentTo(start, stacked, series)
                        : bv;
                
                float x = 0 + axis.valueToPixelX(start);
                float c = axis.valueToPixelY(cv);
                float z = axis.valueToPixelY(bv);

                // isExtremeAt is checked at the current position, the segment's right end, not at
                // the previous one.
                boolean extreme = isExtremeAt(start, stacked, series);
                if (extreme)
                {
                    float dx = x - lx, dy = c - lc;
                    if (dx < 0)
                        dx = -dx;
                    if (dy < 0)
                        dy = -dy;
                    // The upper band is skipped for edges rising at 45 degrees or steeper.
                    // Otherwise it is shaded by direction, as in drawExtremeStacked.
                    if (c > lc || (c <= lc && dx > dy))
                    {
                        path.reset();
                        path.moveTo(lx, lc);
                        path.lineTo(x, c);
                        path.lineTo(x + zofs, c - zofs);
                        path.lineTo(lx + zofs, lc - zofs);
                        path.lineTo(lx, lc);
                        if (c <= lc)
                            painter.fillPath(path, lightShade);
                        else
                            painter.fillPath(path, darkShade);
                    }
                    
                    dx = x - lx;
                    dy = z - lz;
                    if (dx < 0)
                        dx = -dx;
                    if (dy < 0)
                        dy = -dy;
                    // The same rule is applied to the lower edge from lz to z.
                    if (z > lz || (z <= lz && dx > dy))
                    {
                        path.reset();
                        path.moveTo(lx, lz);
                        path.lineTo(x, z);
                        path.lineTo(x + zofs, z - zofs);
                        path.lineTo(lx + zofs, lz - zofs);
                        path.lineTo(lx, lz);
                        if (z <= lz)
                            painter.fillPath(path, lightShade);
                        else
                            painter.fillPath(path, darkShade);
                    }
                }
            }
            
            if (series.hasPointAt(start))
            {
                double cv = percentTo(start, stacked, series);
                double bv = percentBefore(start, stacked, series);
                hasPrevious = true;
                lx = 0 + axis.valueToPixelX(start);
                lc = axis.valueToPixelY(cv);
                lz = axis.valueToPixelY(bv);
            }
            else
            {
                hasPrevious = false;
            }
            
            start += step;
        }
    }
}
