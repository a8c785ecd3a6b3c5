/*
 * Finds which shape on a slide lies under a point by searching the slide's shape array aJE() from
 * its last entry to its first. topHit returns the first match in that order. hitTest remembers the
 * indices it has returned; when called again at a spot still covered by them, it returns the next
 * shape toward the start of the array, so repeated taps cycle through overlapping shapes.
 * Switching to another slide or running out of shapes clears that memory.
 */
package com.fenlerel.office.powerpoint;

import android.graphics.Matrix;
import android.graphics.RectF;

import java.util.ArrayList;

import org.apache.poi.hslf.b.ai;
import org.apache.poi.hslf.b.w;

public class HitTester
{
    /**
     * One instance is reused for every hit, so a caller must copy its fields before the next call.
     */
    public static class HitResult
    {
        public w _shape;
        public int shapeIndex;
    }

    private ai _slide;
    /**
     * Indices already returned by hitTest since the last reset, in return order.
     */
    private ArrayList<Integer> hitIndices = new ArrayList<Integer>();
    private HitResult result = new HitResult();
    private Matrix matrix = new Matrix();
    private float[] point = new float[2];

    /**
     * The slide is compared by reference; a different slide clears the hit history. It must be set
     * before any hit test.
     */
    public void setSlide(ai slide)
    {
        if (slide != _slide)
        {
            reset();
        }
        _slide = slide;
    }

    public HitResult topHit(float x, float y)
    {
        return hitTestFrom(x, y, _slide.aJE().length);
    }

    /**
     * Checks shapes from index startIndex-1 down to 0 and stops at the first containing the point,
     * or returns null if none does.
     */
    private HitResult hitTestFrom(float x, float y, int startIndex)
    {
        HitResult hit = null;
        w[] continuousShapes = _slide.aJE();
        for (int i = startIndex - 1; i >= 0; --i)
        {
            w shape = continuousShapes[i];
            if (containsPoint(x, y, shape))
            {
                hit = result;
                hit._shape = shape;
                hit.shapeIndex = i;
                break;
            }
        }
        return hit;
    }

    /**
     * For a rotated shape, the point is rotated back by the shape's angle about the bounds' center
     * and tested; if that misses, it is also tested against the unrotated bounds.
     */
    public boolean containsPoint(float x, float y, w shape)
    {
        boolean hit = true;
        RectF bounds = shape.TK();
        int rotation = shape.getRotation();
        if (rotation != 0)
        {
            point[0] = x;
            point[1] = y;
            matrix.reset();
            matrix.setRotate(-rotation, bounds.centerX(), bounds.centerY());
            matrix.mapPoints(point);
            if (bounds.contains(point[0], point[1]))
            {
                return hit;
            }
        }
        if (!bounds.contains(x, y))
        {
            hit = false;
        }
        return hit;
    }

    /**
     * With shapes 0, 1 and 2 all under the point, successive calls return 2, then 1, then 0, then
     * null after clearing the history, so a fifth call starts over at 2; an empty slide returns
     * null.
     */
    public w hitTest(float x, float y)
    {
        w shape = null;
        w[] continuousShapes = _slide.aJE();
        if (continuousShapes.length != 0)
        {
            int startIndex = continuousShapes.length;
            while (true)
            {
                HitResult hit = hitTestFrom(x, y, startIndex);
                if (hit == null)
                {
                    reset();
                    break;
                }
                // Continuing below an already returned index skips it and finds the next shape
                // underneath.
                startIndex = hit.shapeIndex;
                if (!hitIndices.contains(Integer.valueOf(hit.shapeIndex)))
                {
                    filterHits(x, y);
                    hitIndices.add(Integer.valueOf(hit.shapeIndex));
                    shape = hit._shape;
                    break;
                }
            }
        }
        return shape;
    }

    /**
     * Drops remembered indices that are past the end of the shape array or whose shapes no longer
     * contain the point, so only shapes still under the new point stay skipped.
     */
    private void filterHits(float x, float y)
    {
        if (hitIndices.size() != 0)
        {
            ArrayList<Integer> newHits = new ArrayList<Integer>();
            for (int i = 0; i != hitIndices.size(); ++i)
            {
                if (hitIndices.get(i).intValue() < _slide.aJE().length)
                {
                    if (containsPoint(x, y, _slide.aJE()[hitIndices.get(i).intValue()]))
                    {
                        newHits.add(hitIndices.get(i));
                    }
                }
            }
            hitIndices = newHits;
        }
    }

    public void reset()
    {
        hitIndices.clear();
    }

}
