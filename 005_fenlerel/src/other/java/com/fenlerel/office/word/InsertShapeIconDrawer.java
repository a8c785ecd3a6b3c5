/*
 * Draws shape preview icons from stored lists of path commands keyed by shape id. draw fills the
 * background, insets and centres a square drawing area, and builds a scale matrix from the spec's
 * scale and aspect ratio. It then replays that shape's commands into one Path in raw shape
 * coordinates, stroking it at each end-of-shape command. The arc helpers turn arc commands into
 * Path.arcTo calls and share the current point with draw.
 */
package com.fenlerel.office.word;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenlerel.office.ui.IconDrawer;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class InsertShapeIconDrawer implements IconDrawer {

    /**
     * Replaced in the constructor by whatever the loader returns; when that is null, draw paints
     * nothing at all, not even the background.
     */
    protected HashMap<Integer, ArrayList<IconPathCommand>> pathCommands = new HashMap<Integer, ArrayList<IconPathCommand>>();
    /**
     * Paint, matrix, path and current point are reused and reset by each draw, so draw calls on
     * one instance must not overlap.
     */
    protected Paint paint;
    protected Matrix matrix;
    protected float iconSize = 80;
    /**
     * Computed once from the initial icon size: 80 * 0.1 = 8, so changing iconSize later does not
     * move it.
     */
    protected float margin = iconSize * 0.1f;
    protected Path path;
    /**
     * Set on the paint, while the matrix transforms the path, so lines stay 2 pixels wide at any
     * shape scale.
     */
    protected float strokeWidth = 2f;
    protected PointF currentPoint;

    public InsertShapeIconDrawer() {
        pathCommands = ShapeIconLoader.loadShapeIcons();
        paint = new Paint();
        paint.setAntiAlias(true);
        matrix = new Matrix();
        path = new Path();
        currentPoint = new PointF(0, 0);
    }
    
    /**
     * The translations are applied to the caller's canvas itself and remain on it after return.
     */
    @SuppressWarnings("unused")
    public void draw(Canvas canvas, Object object) {

        if (pathCommands == null)
            return;
        
        paint.setColor(0x33888888);
        canvas.drawPaint(paint);
        canvas.translate(margin, margin);
        paint.setColor(0xffbdbdbd);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        // With the defaults this is 80 - 2 * 8 = 64 pixels.
        final float COORD_SIZE = iconSize - 2 * margin;
       
        // The object must be a ShapeSpec; any other type throws ClassCastException.
        int shapeId = ((ShapeSpec) object)._shapeId;

        float scaleFactor = ((ShapeSpec) object)._scale;
        float aspectRatio = ((ShapeSpec) object).aspectRatio;
        
        float scaleY = scaleFactor;
        float scaleX = scaleFactor;
        // Only one axis shrinks. With scale 1, a ratio of 0.5 gives scaleX 0.5 and scaleY 1, and a
        // ratio of 2 gives scaleX 1 and scaleY 0.5.
        if (aspectRatio < 1)
            scaleX *= aspectRatio;
        else
            scaleY *= 1 / aspectRatio;
        
        // Center the scaled shape inside the icon
        canvas.translate((COORD_SIZE - COORD_SIZE * scaleX) / 2, (COORD_SIZE - COORD_SIZE * scaleY) / 2);

        // A raw coordinate of 21600 maps to COORD_SIZE times the axis scale, for example 64 pixels
        // at scale 1. The centring offset above for scaleX 0.5 is (64 - 32) / 2 = 16.
        matrix.setScale(scaleX * (COORD_SIZE / 21600), scaleY * (COORD_SIZE / 21600));

        ArrayList<IconPathCommand> cmd = pathCommands.get(shapeId);
        if (cmd != null) {
            path.reset();
            currentPoint.set(0, 0);
            boolean skipStroke = false;

            int cmdCount = cmd.size();
            for (int i = 0; i < cmdCount; ++i) {
                IconPathCommand command = cmd.get(i);
                final float[] params = command._params;
                switch (command._cmd) {
                    case 3: // close sub-path
                        path.close();
                        break;
                    case 4: // end of shape
                        if (!skipStroke) {
                            // Only here is the matrix applied, so earlier commands work in raw
                            // coordinates; a list that never reaches command 4 strokes nothing.
                            path.transform(matrix);
                            canvas.drawPath(path, paint);
                        }
                        // The reset starts the next shape fresh, so command 9 skips only the shape
                        // that ends at the next command 4.
                        path.reset();
                        
                        currentPoint.set(0, 0);
                        skipStroke = false;
                        break;
                    // Each absolute command stores its end point, the last x, y pair of its
                    // params, for later relative and arc commands.
                    case 1: // line
                        currentPoint.set(params[0], params[1]);
                        path.lineTo(params[0], params[1]);
                        break;
                    case 2: // cubic curve
                        currentPoint.set(params[4], params[5]);
                        path.cubicTo(params[0], params[1], params[2], params[3], params[4], params[5]);
                        break;
                    case 0: // move
                        currentPoint.set(params[0], params[1]);
                        path.moveTo(params[0], params[1]);
                        break;
                        
                    case 7: // relative cubic curve
                        // Offsets are added to the current point, mirroring what the relative Path
                        // call does.
                        currentPoint.set(currentPoint.x + params[4], currentPoint.y + params[5]);
                        path.rCubicTo(params[0], params[1], params[2], params[3], params[4], params[5]);
                        break;
                    case 6: // relative line
                        currentPoint.set(currentPoint.x + params[0], currentPoint.y + params[1]);
                        path.rLineTo(params[0], params[1]);
                        break;
                    case 5: // relative move
                        currentPoint.set(currentPoint.x + params[0], currentPoint.y + params[1]);
                        path.rMoveTo(params[0], params[1]);
                        break;
                    
                    case 11: // angle arc
                        addArc(params, true, path);
                        break;
                    case 10: // angle arc
                        addArc(params, false, path);
                        break;
                    // Codes 12 to 15 are the four combinations of the two flags given to
                    // addEllipticArc.
                    case 12: // elliptical arcs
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
                    case 16: // quarter arc up
                        // The start is copied because currentPoint is overwritten with the end
                        // before the helper reads both.
                        PointF startPoint = new PointF(currentPoint.x, currentPoint.y);
                        currentPoint.set(params[0], params[1]);
                        addQuarterArcUp(path, startPoint, currentPoint);
                        break;
                    case 17: // quarter arc down
                        PointF  stPoint = new PointF(currentPoint.x, currentPoint.y);
                        currentPoint.set(params[0], params[1]);
                        addQuarterArcDown(path, stPoint, currentPoint);
                        break;
                    case 9: // do not stroke the current shape
                        skipStroke = true;
                        break;
                    case 18: // end of shapes
                        break;
                    default:
                        break;
                }
            }
        } // cmd != null
    }

    /**
     * params 0 and 1 are the centre, 2 and 3 the radii, and 4 and 5 are the start and sweep
     * divided by 65536 to get degrees, so 5898240 gives 90. The boolean named ccw goes to arcTo as
     * forceMoveTo: true starts a new contour, false joins the arc with a line. Both angles are
     * negated before being passed to arcTo.
     */
    protected void addArc(final float[] params, boolean ccw, Path path) {
        float startAngle = params[4] / 65536f;
        float sweepAngle = params[5] / 65536f;
        // Java % keeps the sign, so -90 stays -90 here and becomes 270 below.
        startAngle = startAngle % 360f;
        // Normalize the start angle to [0, 360)
        if (startAngle < 0)
            startAngle += 360f;

        // For example, centre 10800 with radius 5400 gives bounds from 5400 to 16200 on that axis.
        float[] r = new float[] { params[0] - params[2], params[1] - params[3], params[0] + params[2],
                params[1] + params[3] };

        final float dir = 1f;
        path.arcTo(new RectF(r[0], r[1], r[2], r[3]), -startAngle, -sweepAngle * dir, ccw);
    }

    /**
     * params 0 to 3 are the ellipse bounds. Points 4,5 and 6,7 set the start and end angles only
     * through where they lie relative to the centre. The current point becomes the second point,
     * not where the drawn arc ends.
     */
    protected void addEllipticArc(final float[] params, boolean ccw, boolean forceMoveTo, Path path, PointF currentPoint) {

        float left = params[0];
        float top = params[1];
        float right = params[2];
        float bottom = params[3];
        float x1 = params[4];
        float y1 = params[5];
        float x2 = params[6];
        float y2 = params[7];

        RectF ellipseBounds = new RectF(left, top, right, bottom);
        float startAngle = computeAngle(ellipseBounds, x1, y1);
        float endAngle = computeAngle(ellipseBounds, x2, y2);
        float sweep = computeSweep(startAngle, endAngle, ccw);

        path.arcTo(ellipseBounds, startAngle, sweep, forceMoveTo);
        currentPoint.set(x2, y2);
    }

    /**
     * Returns a value in (0, 360] when ccw is true and in (-360, 0] when it is false. From 30 to
     * 120 gives 90 or -270; from 120 to 30 gives 270 or -90; equal angles give 360 or 0.
     */
    protected float computeSweep(float startAngle, float endAngle, boolean ccw) {

        float sweep = endAngle - startAngle;
        if (sweep > 0)
            sweep = ccw ? Math.abs(sweep) : (-(360 - Math.abs(sweep)));
        else
            sweep = ccw ? (360 - Math.abs(sweep)) : (-Math.abs(sweep));
        return sweep;
    }

    /**
     * Gives the point's angle in degrees, clockwise from the positive x axis with y growing
     * downward. Scaling each offset by the larger side over its own side stretches the ellipse
     * into a circle. For example, bounds 0,0,200,100 and point (150,75) give offsets 50 and 25,
     * scaled to 50 and 50; asin(50/70.7) is 45, and the point is right of and below the centre, so
     * 45 is returned.
     */
    protected float computeAngle(RectF elipseBounds, double x1, double y1) {

        double distanceX = Math.abs(elipseBounds.centerX() - x1);
        double distanceY = Math.abs(elipseBounds.centerY() - y1);
        distanceX *= Math.max(elipseBounds.width(), elipseBounds.height());
        distanceY *= Math.max(elipseBounds.width(), elipseBounds.height());

        double aValue = distanceX / elipseBounds.width();
        double bValue = distanceY / elipseBounds.height();

        // This lies in 0..90; a point at the centre makes the argument 0/0, which is NaN.
        double angle = Math.asin(bValue / Math.sqrt(aValue * aValue + bValue * bValue)) * 180 / Math.PI;

        float finalAngle = 0;
        // A point level with the centre on its right side yields 360 rather than 0.
        if (x1 > elipseBounds.centerX()) {
            if (y1 > elipseBounds.centerY())
                finalAngle = (float) angle;
            else
                finalAngle = 360 - (float) angle;
        } else {
            if (y1 > elipseBounds.centerY())
                finalAngle = 90 + (float) (90 - angle);
            else
                finalAngle = 180 + (float) angle;
        }
        return finalAngle;
    }

    /**
     * Adds a quarter of the ellipse centred at (start.x, end.y), with radii equal to the x and y
     * distances between the points. For example, start (0,0) and end (10,20) give bounds
     * (-10,0,10,40), start angle -90 and sweep 90. Equal x or y values trip the assert when
     * assertions are on.
     */
    protected void addQuarterArcUp(Path path, PointF startPoint, PointF endPoint) {

        if (startPoint.x == endPoint.x || startPoint.y == endPoint.y)
            assert (false);
        float arcWidth = Math.abs(startPoint.x - endPoint.x) * 2;
        float arcHeight = Math.abs(startPoint.y - endPoint.y) * 2;

        float startPointArc = 0;
        float sweepAngle = 0;

        float left = 0;
        float top = 0;
        if (endPoint.x > startPoint.x) {
            if (endPoint.y > startPoint.y) {
                left = startPoint.x - arcWidth / 2;
                top = startPoint.y;
                startPointArc = -90;
                sweepAngle = 90;
            } else {
                left = startPoint.x - arcWidth / 2;
                top = startPoint.y - arcHeight;
                startPointArc = 90;
                sweepAngle = -90;
            }
        } else {
            if (endPoint.y > startPoint.y) {
                left = startPoint.x - arcWidth / 2;
                top = startPoint.y;
                startPointArc = -90;
                sweepAngle = -90;
            } else {
                left = startPoint.x - arcWidth / 2;
                top = startPoint.y - arcHeight;
                startPointArc = 90;
                sweepAngle = 90;
            }
        }

        path.arcTo(new RectF(left, top, left + arcWidth, top + arcHeight), startPointArc, sweepAngle);
    }

    /**
     * Here the ellipse is centred at (end.x, start.y). For example, start (0,0) and end (10,20)
     * give bounds (0,-20,20,20), start angle 180 and sweep -90, which runs from (0,0) to (10,20).
     */
    protected void addQuarterArcDown(Path path, PointF startPoint, PointF endPoint) {

        if (startPoint.x == endPoint.x || startPoint.y == endPoint.y)
            assert (false);
        float arcWidth = Math.abs(startPoint.x - endPoint.x) * 2;
        float arcHeight = Math.abs(startPoint.y - endPoint.y) * 2;

        float startPointArc = 0;
        float sweepAngle = 0;

        float left = 0;
        float top = 0;
        if (endPoint.x > startPoint.x) {
            if (endPoint.y > startPoint.y) {
                left = startPoint.x;
                top = startPoint.y - arcHeight / 2;
                startPointArc = 180;
                sweepAngle = -90;
            } else {
                left = startPoint.x;
                top = startPoint.y - arcHeight / 2;
                startPointArc = 180;
                sweepAngle = 90;
            }
        } else {
            if (endPoint.y > startPoint.y) {
                left = startPoint.x - arcWidth;
                top = startPoint.y - arcHeight / 2;
                startPointArc = 0;
                sweepAngle = 90;
            } else {
                left = startPoint.x - arcWidth;
                top = startPoint.y - arcHeight / 2;
                startPointArc = 0;
                sweepAngle = -90;
            }
        }
        path.arcTo(new RectF(left, top, left + arcWidth, top + arcHeight), startPointArc,
                sweepAngle);
    }

    public int getIconWidth() {
        return (int) iconSize;
    }

    public int getIconHeight() {
        return (int) iconSize;
    }

    /**
     * The two-argument constructor uses ratio 1 and scale 1, which maps 21600 onto the whole
     * drawing square on both axes.
     */
    public static class ShapeSpec {

        public ShapeSpec(int shapeId, String name) {
            _shapeId = shapeId;
            aspectRatio = 1;
            _scale = 1;
            _name = name;
        }
    
        public ShapeSpec(int shapeId, float aspectRatio, float scale, String name) {
            _shapeId = shapeId;
            this.aspectRatio = aspectRatio;
            _scale = scale;
            _name = name;
        }

        @Override
        public String toString() {
            return _name;
        }
        
        int _shapeId;
        float aspectRatio;
        float _scale;
        String _name;
    }
    
    /**
     * _cmd is the code that draw switches on, and _params holds its operands, from none for a
     * close up to eight for an elliptic arc.
     */
    public final static class IconPathCommand implements Serializable {
        private static final long serialVersionUID = -7729165419493330400L;

        int _cmd;
        float[] _params;
    }
    
    public boolean enableHardwareAcceleration()
    {
        return true;
    }
}
