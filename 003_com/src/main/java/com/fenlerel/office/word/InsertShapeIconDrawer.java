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

/**
 * Draws insert-shape previews from command lists that DocumentView loads. Shape coordinates span a
 * 21600-unit square that is scaled to the icon.
 */
@SuppressLint({"UseSparseArrays"})
public class InsertShapeIconDrawer implements com.fenlerel.office.ui.ShapePreviewRenderer
{

    protected float iconSize;
    protected float iconMargin;
    protected HashMap<Integer, ArrayList<IconPathCommand>> shapePaths;
    protected Paint paint;
    protected Matrix scaleMatrix;
    protected Path path;
    protected PointF currentPoint;
    protected float strokeWidth;

    // aspectRatio and scale size the preview; toString gives the name for display.
    public static class IconSpec
    {

        int _shapeId;
        float aspectRatio;
        float _scale;
        String _name;

        public IconSpec(int i, float f, float f1, String s)
        {
            _shapeId = i;
            aspectRatio = f;
            _scale = f1;
            _name = s;
        }

        public IconSpec(int i, String s)
        {
            _shapeId = i;
            aspectRatio = 1.0F;
            _scale = 1.0F;
            _name = s;
        }

        @Override
        public String toString()
        {
            return _name;
        }
    }

    // One drawing step: draw switches on _cmd, and _params holds its coordinates.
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
        // Margin is 10% of the icon, so an 80 px icon leaves a 64 px drawing area.
        iconMargin = iconSize * 0.1F;
        strokeWidth = 2.0F;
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

    // Angle in degrees of the point (d, d1) around the centre of the rectangle, normalised to its aspect ratio
    protected float computeAngle(RectF rectf, double d, double d1)
    {
        // Each distance is scaled by the longer side over its own side, so a point on an ellipse
        // gets the angle it would have on a circle. With y pointing down, angles run clockwise
        // from the right: right-below gives 0 to 90, left-below 90 to 180, left-above 180 to 270,
        // right-above 270 to 360.
        double d2 = Math.abs(rectf.centerX() - d) * Math.max(rectf.width(), rectf.height());
        double d3 = Math.abs(rectf.centerY() - d1) * Math.max(rectf.width(), rectf.height());
        double d4 = d2 / rectf.width();
        double d5 = d3 / rectf.height();
        double d6 = Math.asin(d5 / Math.sqrt(d4 * d4 + d5 * d5)) * 180.0 / Math.PI;
        if(d > rectf.centerX())
        {
            if(d1 > rectf.centerY())
                return (float)d6;
            else
                return 360F - (float)d6;
        }
        if(d1 > rectf.centerY())
            return (float)(90D - d6) + 90F;
        else
            return (float)d6 + 180F;
    }

    @Override
    public void draw(Canvas canvas, Object obj)
    {
        // Without a loaded path table nothing is drawn, not even the background.
        if(shapePaths == null)
            return;
        paint.setColor(0x33888888);
        canvas.drawPaint(paint);
        canvas.translate(iconMargin, iconMargin);
        paint.setColor(0xffbdbdbd);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        float f6 = iconSize - 2.0F * iconMargin;
        int i = ((IconSpec)obj)._shapeId;
        float f7 = ((IconSpec)obj)._scale;
        float aspectRatio = ((IconSpec)obj).aspectRatio;
        float f1;
        boolean level;
        // The longer side keeps the full scale and the shorter side shrinks. For example, ratio 2
        // with scale 1 gives x 1 and y 0.5.
        if(aspectRatio < 1.0F)
        {
            f1 = aspectRatio * f7;
        } else
        {
            f1 = f7;
            f7 = 1.0F / aspectRatio * f7;
        }
        // Centres the scaled shape; with 64 px and a y factor of 0.5 it moves down 16 px.
        canvas.translate((f6 - f6 * f1) / 2.0F, (f6 - f6 * f7) / 2.0F);
        scaleMatrix.setScale(f1 * (f6 / 21600F), f7 * (f6 / 21600F));
        ArrayList arraylist = (ArrayList)shapePaths.get(Integer.valueOf(i));
        // An unknown shape id draws only the background.
        if(arraylist == null)
            return;
        path.reset();
        currentPoint.set(0.0F, 0.0F);
        // Command 9 marks the current sub-path as not stroked. Command 4 strokes the sub-path
        // unless it is marked, then resets it. Anything after the last 4 is never drawn.
        level = false;
        for(int j = 0; j < arraylist.size(); j++)
        {
            obj = (IconPathCommand)arraylist.get(j);
            float af[] = ((IconPathCommand) (obj))._params;
            switch(((IconPathCommand) (obj))._cmd)
            {
            default:
                break;

            case 18:
                break;

            case 0:
                currentPoint.set(af[0], af[1]);
                path.moveTo(af[0], af[1]);
                break;

            case 1:
                currentPoint.set(af[0], af[1]);
                path.lineTo(af[0], af[1]);
                break;

            case 2:
                currentPoint.set(af[4], af[5]);
                path.cubicTo(af[0], af[1], af[2], af[3], af[4], af[5]);
                break;

            case 5:
                // Relative commands still update currentPoint, because elliptic and quarter arcs
                // start from the absolute current point.
                currentPoint.set(currentPoint.x + af[0], currentPoint.y + af[1]);
                path.rMoveTo(af[0], af[1]);
                break;

            case 6:
                currentPoint.set(currentPoint.x + af[0], currentPoint.y + af[1]);
                path.rLineTo(af[0], af[1]);
                break;

            case 7:
                currentPoint.set(currentPoint.x + af[4], currentPoint.y + af[5]);
                path.rCubicTo(af[0], af[1], af[2], af[3], af[4], af[5]);
                break;

            case 3:
                path.close();
                break;

            case 4:
                if(!level)
                {
                    path.transform(scaleMatrix);
                    canvas.drawPath(path, paint);
                }
                path.reset();
                currentPoint.set(0.0F, 0.0F);
                level = false;
                break;

            case 10:
                addArcFromParams(af, false, path);
                break;

            case 11:
                addArcFromParams(af, true, path);
                break;

            case 12:
                addEllipticArc(af, false, false, path, currentPoint);
                break;

            case 13:
                addEllipticArc(af, false, true, path, currentPoint);
                break;

            case 14:
                addEllipticArc(af, true, false, path, currentPoint);
                break;

            case 15:
                addEllipticArc(af, true, true, path, currentPoint);
                break;

            case 16:
                PointF pointf = new PointF(currentPoint.x, currentPoint.y);
                currentPoint.set(af[0], af[1]);
                addQuarterArcTop(path, pointf, currentPoint);
                break;

            case 17:
                PointF pointf1 = new PointF(currentPoint.x, currentPoint.y);
                currentPoint.set(af[0], af[1]);
                addQuarterArcBottom(path, pointf1, currentPoint);
                break;

            case 9:
                level = true;
                break;
            }
        }

    }

    @Override
    public boolean enableHardwareAcceleration()
    {
        return true;
    }

    protected void addArcFromParams(float af[], boolean flag, Path path1)
    {
        // Angles are 16.16 fixed point, e.g. 5898240 / 65536 = 90 degrees. The start is normalised
        // to 0..360, and both angles are negated for Path.arcTo. Params are centre x, y and radii
        // x, y.
        float f = af[4] / 65536F;
        float f1 = af[5] / 65536F;
        f = f % 360F;
        if(f < 0.0F)
            f += 360F;
        float bounds[] = {af[0] - af[2], af[1] - af[3], af[0] + af[2], af[1] + af[3]};
        RectF rectf = new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
        path1.arcTo(rectf, -f, -f1 * 1, flag);
    }

    protected void addEllipticArc(float af[], boolean flag, boolean flag1, Path path1, PointF pointf)
    {
        // Params are the bounding box, then the start point and end point. flag picks a positive
        // sweep and flag1 is forceMoveTo. The current point becomes the end point.
        RectF rectf = new RectF(af[0], af[1], af[2], af[3]);
        float f = computeAngle(rectf, af[4], af[5]);
        float f1 = computeAngle(rectf, af[6], af[7]);
        float f2 = computeSweepAngle(f, f1, flag);
        path1.arcTo(rectf, f, f2, flag1);
        pointf.set(af[6], af[7]);
    }

    protected float computeSweepAngle(float f, float f1, boolean flag)
    {
        // A true flag gives a sweep in 0..360 and a false flag a negative one. For example, 30 to
        // 300 with false gives -(360 - 270) = -90.
        float f2 = f1 - f;
        if(f2 > 0.0F)
        {
            if(flag)
                return Math.abs(f2);
            else
                return -(360F - Math.abs(f2));
        }
        if(flag)
            return 360F - Math.abs(f2);
        else
            return -Math.abs(f2);
    }

    protected void addQuarterArcTop(Path path1, PointF pointf, PointF pointf1)
    {
        // Endpoints must differ in both x and y; otherwise only an assertion reports it.
        if(pointf.x == pointf1.x || pointf.y == pointf1.y)
            assert false;
        float sweep = 90F;
        float start = -90F;
        // The start point is the top or bottom vertex of an ellipse twice the endpoint deltas in
        // size, so the arc is one quarter of it.
        float f = Math.abs(pointf.x - pointf1.x) * 2.0F;
        float f1 = Math.abs(pointf.y - pointf1.y) * 2.0F;
        float f4;
        float f5;
        if(pointf1.x > pointf.x)
            if(pointf1.y > pointf.y)
            {
                f5 = pointf.x - f / 2.0F;
                f4 = pointf.y;
            } else
            {
                f5 = pointf.x - f / 2.0F;
                f4 = pointf.y - f1;
                start = 90F;
                sweep = -90F;
            }
        else
        if(pointf1.y > pointf.y)
        {
            f5 = pointf.x - f / 2.0F;
            f4 = pointf.y;
            sweep = -90F;
        } else
        {
            f5 = pointf.x - f / 2.0F;
            f4 = pointf.y - f1;
            start = 90F;
        }
        path1.arcTo(new RectF(f5, f4, f + f5, f1 + f4), start, sweep);
    }

    protected void addQuarterArcBottom(Path path1, PointF pointf, PointF pointf1)
    {
        if(pointf.x == pointf1.x || pointf.y == pointf1.y)
            assert false;
        float sweep = -90F;
        // Same rule as addQuarterArcTop, but the start point is the left or right vertex of the
        // ellipse.
        float f = Math.abs(pointf.x - pointf1.x) * 2.0F;
        float f1 = Math.abs(pointf.y - pointf1.y) * 2.0F;
        float f3;
        float f4;
        float f5;
        if(pointf1.x > pointf.x)
            if(pointf1.y > pointf.y)
            {
                f3 = pointf.x;
                f5 = pointf.y - f1 / 2.0F;
                f4 = 180F;
            } else
            {
                f3 = pointf.x;
                f5 = pointf.y - f1 / 2.0F;
                f4 = 180F;
                sweep = 90F;
            }
        else
        if(pointf1.y > pointf.y)
        {
            f3 = pointf.x - f;
            f5 = pointf.y - f1 / 2.0F;
            f4 = 0.0F;
            sweep = 90F;
        } else
        {
            f3 = pointf.x - f;
            f5 = pointf.y - f1 / 2.0F;
            f4 = 0.0F;
        }
        path1.arcTo(new RectF(f3, f5, f + f3, f1 + f5), f4, sweep);
    }


}
