/*
 * Draws preview icons of shapes from lists of path commands that ShapeIconLoader returns, keyed by
 * shape id. draw takes an IconSpec, fills the canvas and insets a square area by a margin. It then
 * centres and scales the shape to the spec's aspect ratio and scale, and replays the commands into
 * one reused Path. Each end-of-path command strokes the accumulated path through the scale matrix
 * and starts afresh. The arc helpers turn command parameters into arcTo calls and keep
 * currentPoint at the end of the last segment for the relative and quarter-arc commands.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({"UseSparseArrays"})
public class InsertShapeIconDrawer implements com.fenlerel.office.ui.ShapePreviewRenderer
{

    // Edge of the square preview in pixels, returned as both preview width and height.
    protected float iconSize;
    // Ten percent of the icon size on each side, e.g. 8 for an 80-pixel icon.
    protected float iconMargin;
    // Shape id to command list; when the loader gives null, draw draws nothing at all.
    protected HashMap<Integer, ArrayList<IconPathCommand>> shapePaths;
    protected Paint paint;
    protected Matrix scaleMatrix;
    protected Path path;
    // End point of the last segment, needed by the relative and quarter-arc commands.
    protected PointF currentPoint;
    protected float strokeWidth;

    // Describes one icon: the shape id looked up in shapePaths, the width-to-height ratio, an
    // overall scale and a name that toString returns.
    public static class IconSpec
    {

        int _shapeId;
        float aspectRatio;
        float _scale;
        String _name;

        public IconSpec(int shapeId, float ratio, float scale, String name)
        {
            _shapeId = shapeId;
            aspectRatio = ratio;
            _scale = scale;
            _name = name;
        }

        /**
         * Uses a ratio and scale of 1, which fills the whole drawing area.
         */
        public IconSpec(int shapeId, String name)
        {
            _shapeId = shapeId;
            aspectRatio = 1.0F;
            _scale = 1.0F;
            _name = name;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    // One path command: a code chosen in draw's switch and the parameters that code reads.
    public static final class IconPathCommand
        implements Serializable
    {
        private static final long serialVersionUID = -7729165419493330400L;
        int _cmd;
        float _params[];
    }


    public InsertShapeIconDrawer()
    {
        iconSize = 80F;
        iconMargin = iconSize * 0.1F;
        strokeWidth = 2.0F;
        // Icons are loaded once per instance, at construction.
        shapePaths = ShapeIconLoader.loadShapeIcons();
        paint = new Paint();
        paint.setAntiAlias(true);
        scaleMatrix = new Matrix();
        path = new Path();
        currentPoint = new PointF(0.0F, 0.0F);
    }

    @Override
    public int getPreviewWidth()
    {
        return (int)iconSize;
    }

    @Override
    public int getPreviewHeight()
    {
        return (int)iconSize;
    }

    // Angle in degrees of the point (x, y) around the centre of the rectangle, normalised to its aspect ratio
    protected float computeAngle(RectF rect, double x, double y)
    {
        // Each distance is scaled by the longer side and divided by its own side, so an ellipse is
        // treated as a circle. For example, on a 200 by 100 rectangle a point 50 right of and 25
        // below the centre gives 50 and 50, which is 45 degrees.
        double dx = Math.abs(rect.centerX() - x) * Math.max(rect.width(), rect.height());
        double dy = Math.abs(rect.centerY() - y) * Math.max(rect.width(), rect.height());
        double normalizedX = dx / rect.width();
        double normalizedY = dy / rect.height();
        double angle = Math.asin(normalizedY / Math.sqrt(normalizedX * normalizedX + normalizedY * normalizedY)) * 180.0 / Math.PI;
        // asin gives 0 to 90, which is mapped to a full turn with y growing downward: below-right
        // keeps it, above-right is 360 minus it, below-left is 180 minus it and above-left is 180
        // plus it.
        if(x > rect.centerX())
        {
            if(y > rect.centerY())
                return (float)angle;
            else
                return 360F - (float)angle;
        }
        if(y > rect.centerY())
            return (float)(90D - angle) + 90F;
        else
            return (float)angle + 180F;
    }

    @Override
    public void draw(Canvas canvas, Object obj)
    {
        // Without loaded icons not even the background is drawn.
        if(shapePaths == null)
            return;
        paint.setColor(0x33888888);
        canvas.drawPaint(paint);
        canvas.translate(iconMargin, iconMargin);
        paint.setColor(0xffbdbdbd);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // Side of the drawing area inside the margins, e.g. 80 - 16 = 64.
        float drawingSize = iconSize - 2.0F * iconMargin;
        int shapeId = ((IconSpec)obj)._shapeId;
        float scaleY = ((IconSpec)obj)._scale;
        float aspectRatio = ((IconSpec)obj).aspectRatio;
        float scaleX;
        boolean skipStroke;
        // A ratio under 1 narrows x and a ratio over 1 shortens y; e.g. ratio 0.5 gives scaleX 0.5
        // and scaleY 1, and ratio 2 gives scaleX 1 and scaleY 0.5.
        if(aspectRatio < 1.0F)
        {
            scaleX = aspectRatio * scaleY;
        } else
        {
            scaleX = scaleY;
            scaleY = 1.0F / aspectRatio * scaleY;
        }
        // Centres the shrunk axis; with 64 pixels and a scale of 0.5 the shift is 16.
        canvas.translate((drawingSize - drawingSize * scaleX) / 2.0F, (drawingSize - drawingSize * scaleY) / 2.0F);
        // Maps 21600 command units onto the drawing area, so at scale 1 and 64 pixels a coordinate
        // of 10800 lands at 32.
        scaleMatrix.setScale(scaleX * (drawingSize / 21600F), scaleY * (drawingSize / 21600F));
        ArrayList commands = (ArrayList)shapePaths.get(Integer.valueOf(shapeId));
        // An unknown shape id leaves only the background drawn.
        if(commands == null)
            return;
        path.reset();
        currentPoint.set(0.0F, 0.0F);
        skipStroke = false;
        // Codes 0, 1 and 2 are absolute move, line and cubic; 5, 6 and 7 are their relative forms.
        // Each keeps currentPoint in step.
        for(int j = 0; j < commands.size(); j++)
        {
            obj = (IconPathCommand)commands.get(j);
            float params[] = ((IconPathCommand) (obj))._params;
            switch(((IconPathCommand) (obj))._cmd)
            {
            default:
                break;

            // Code 18 is skipped, like any unlisted code.
            case 18:
                break;

            case 0:
                currentPoint.set(params[0], params[1]);
                path.moveTo(params[0], params[1]);
                break;

            case 1:
                currentPoint.set(params[0], params[1]);
                path.lineTo(params[0], params[1]);
                break;

            case 2:
                currentPoint.set(params[4], params[5]);
                path.cubicTo(params[0], params[1], params[2], params[3], params[4], params[5]);
                break;

            case 5:
                currentPoint.set(currentPoint.x + params[0], currentPoint.y + params[1]);
                path.rMoveTo(params[0], params[1]);
                break;

            case 6:
                currentPoint.set(currentPoint.x + params[0], currentPoint.y + params[1]);
                path.rLineTo(params[0], params[1]);
                break;

            case 7:
                currentPoint.set(currentPoint.x + params[4], currentPoint.y + params[5]);
                path.rCubicTo(params[0], params[1], params[2], params[3], params[4], params[5]);
                break;

            case 3:
                path.close();
                break;

            // Code 4 strokes the path through the scale matrix unless code 9 came since the last
            // stroke, then resets the path, the current point and the skip flag.
            case 4:
                if(!skipStroke)
                {
                    path.transform(scaleMatrix);
                    canvas.drawPath(path, paint);
                }
                path.reset();
                currentPoint.set(0.0F, 0.0F);
                skipStroke = false;
                break;

            // Codes 10 and 11 add centre-and-radius arcs; 11 starts a new subpath at the arc.
            case 10:
                addArcFromParams(params, false, path);
                break;

            case 11:
                addArcFromParams(params, true, path);
                break;

            // Codes 12 to 15 add elliptic arcs; the first flag picks a positive sweep and the
            // second starts a new subpath.
            case 12:
                addEllipticArc(params, false, false, path, currentPoint);
                break;

            case 13:
                addEllipticArc(params, false, true, path, currentPoint);
                break;

            case 14:
                addEllipticArc(params, true, false, path, currentPoint);
                break;

            case 15:
                addEllipticArc(params, true, true, path, currentPoint);
                break;

            // Codes 16 and 17 add a quarter arc from the current point to the given point; a copy
            // of the start is taken before currentPoint is overwritten.
            case 16:
                PointF topArcStart = new PointF(currentPoint.x, currentPoint.y);
                currentPoint.set(params[0], params[1]);
                addQuarterArcTop(path, topArcStart, currentPoint);
                break;

            case 17:
                PointF bottomArcStart = new PointF(currentPoint.x, currentPoint.y);
                currentPoint.set(params[0], params[1]);
                addQuarterArcBottom(path, bottomArcStart, currentPoint);
                break;

            case 9:
                skipStroke = true;
                break;
            }
        }

    }

    @Override
    public boolean enableHardwareAcceleration()
    {
        return true;
    }

    protected void addArcFromParams(float params[], boolean forceMoveTo, Path target)
    {
        // Parameters are centre x and y, radius x and y, then start and sweep angles scaled by
        // 65536; e.g. 5898240 gives 90 degrees.
        float startAngle = params[4] / 65536F;
        float sweepAngle = params[5] / 65536F;
        startAngle = startAngle % 360F;
        if(startAngle < 0.0F)
            startAngle += 360F;
        float bounds[] = {params[0] - params[2], params[1] - params[3], params[0] + params[2], params[1] + params[3]};
        RectF oval = new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
        // Both angles are negated, so the arc runs counterclockwise on the y-down canvas.
        target.arcTo(oval, -startAngle, -sweepAngle * 1, forceMoveTo);
    }

    protected void addEllipticArc(float params[], boolean positiveSweep, boolean forceMoveTo, Path target, PointF current)
    {
        // Params are the bounding box, then the start point and end point. positiveSweep picks a positive
        // sweep and forceMoveTo is passed to arcTo. The current point becomes the end point.
        RectF oval = new RectF(params[0], params[1], params[2], params[3]);
        float startAngle = computeAngle(oval, params[4], params[5]);
        float endAngle = computeAngle(oval, params[6], params[7]);
        // The arc's end is taken from the end point's angle, so a point off the ellipse still
        // gives an end on it.
        float sweepAngle = computeSweepAngle(startAngle, endAngle, positiveSweep);
        target.arcTo(oval, startAngle, sweepAngle, forceMoveTo);
        current.set(params[6], params[7]);
    }

    protected float computeSweepAngle(float startAngle, float endAngle, boolean positive)
    {
        // A true positive gives a sweep in 0..360 and a false one a negative one. For example, 30 to
        // 300 with false gives -(360 - 270) = -90.
        float difference = endAngle - startAngle;
        if(difference > 0.0F)
        {
            if(positive)
                return Math.abs(difference);
            else
                return -(360F - Math.abs(difference));
        }
        // When the end angle is at or below the start, e.g. 300 to 30 with true gives 360 - 270 =
        // 90, and equal angles give 360 with true and 0 with false.
        if(positive)
            return 360F - Math.abs(difference);
        else
            return -Math.abs(difference);
    }

    // Adds a quarter ellipse from `from` to `to`, with from at its top or bottom point and to at a
    // side point. The box is twice the x and y gaps, centred on from.x. Example: (0, 0) to (10,
    // 20) uses the box (-10, 0) to (10, 40), starting at -90 and sweeping 90.
    protected void addQuarterArcTop(Path target, PointF from, PointF to)
    {
        // A horizontal or vertical pair fails the assertion when assertions are on; otherwise the
        // box is flat in one direction.
        if(from.x == to.x || from.y == to.y)
            assert false;
        float sweep = 90F;
        float start = -90F;
        float width = Math.abs(from.x - to.x) * 2.0F;
        float height = Math.abs(from.y - to.y) * 2.0F;
        float top;
        float left;
        if(to.x > from.x)
            if(to.y > from.y)
            {
                left = from.x - width / 2.0F;
                top = from.y;
            } else
            {
                left = from.x - width / 2.0F;
                top = from.y - height;
                start = 90F;
                sweep = -90F;
            }
        else
        if(to.y > from.y)
        {
            left = from.x - width / 2.0F;
            top = from.y;
            sweep = -90F;
        } else
        {
            left = from.x - width / 2.0F;
            top = from.y - height;
            start = 90F;
        }
        target.arcTo(new RectF(left, top, width + left, height + top), start, sweep);
    }

    // Adds a quarter ellipse with from at its left or right point and to at its top or bottom
    // point. The box is twice the gaps, centred vertically on from.y; e.g. (0, 0) to (10, 20) uses
    // (0, -20) to (20, 20), starting at 180 and sweeping -90.
    protected void addQuarterArcBottom(Path target, PointF from, PointF to)
    {
        if(from.x == to.x || from.y == to.y)
            assert false;
        float sweep = -90F;
        float width = Math.abs(from.x - to.x) * 2.0F;
        float height = Math.abs(from.y - to.y) * 2.0F;
        float left;
        float startAngle;
        float top;
        if(to.x > from.x)
            if(to.y > from.y)
            {
                left = from.x;
                top = from.y - height / 2.0F;
                startAngle = 180F;
            } else
            {
                left = from.x;
                top = from.y - height / 2.0F;
                startAngle = 180F;
                sweep = 90F;
            }
        else
        if(to.y > from.y)
        {
            left = from.x - width;
            top = from.y - height / 2.0F;
            startAngle = 0.0F;
            sweep = 90F;
        } else
        {
            left = from.x - width;
            top = from.y - height / 2.0F;
            startAngle = 0.0F;
        }
        target.arcTo(new RectF(left, top, width + left, height + top), startAngle, sweep);
    }


}
