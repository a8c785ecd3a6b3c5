/*
 * Draws arrowheads at the ends of a shape's line. drawShapeLineEnds reads the arrow settings from
 * numbered shape properties and, for each enabled end whose two path points are present, calls
 * drawLineEnds. drawLineEnds rotates the canvas about the first point so that local +x runs toward
 * the second point, dispatches on the arrow type to one of five shape builders, and then rotates
 * back. Each builder sizes the head from the stroke width and two size codes, fills it using the
 * shared arrowPath, and then clips a shared maskPath out of the canvas with Region.Op.DIFFERENCE.
 * The builders read canvas, paint and baseStrokeWidth from fields that drawLineEnds sets, so they
 * only work when called through it.
 */
package com.fenlerel.office.word.view.fill;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;

import com.fenlerel.office.pdfExport.PdfPath2;
import com.fenlerel.office.word.documentModel.graphics.Shape;
import com.fenlerel.office.word.documentModel.properties.BooleanProperty;
import com.fenlerel.office.word.documentModel.properties.IntProperty;
import com.fenlerel.office.word.view.render.OwnedTextPaint;
import com.fenlerel.office.word.view.render.PageCanvas;

/**
 * One instance reuses a single pair of paths and one bounds rectangle, resetting them on every
 * draw, so it builds one head at a time.
 */
public class LineEndPainter
{
    /**
     * Assigned on each drawLineEnds call rather than in the constructor; the builder methods draw
     * with these two fields.
     */
    protected PageCanvas canvas;
    protected OwnedTextPaint paint;
    
    /**
     * Never below 2; every head dimension is a fixed multiple of it.
     */
    protected float baseStrokeWidth;
    /**
     * arrowPath is the filled head; maskPath is the area the builders remove from the canvas clip
     * after filling.
     */
    protected PdfPath2 arrowPath;
    protected PdfPath2 maskPath;
    /**
     * Reused as the bounding box for every arcTo call.
     */
    protected RectF arcBounds;
    
    /**
     * Only allocates the reusable paths from the given canvas; the canvas and paint used for
     * drawing arrive with each drawLineEnds call.
     */
    public LineEndPainter(PageCanvas canvas)
    {
        arrowPath = canvas.createPath();
        maskPath = canvas.createPath();
        arcBounds = new RectF();
    }
    
    public void drawShapeLineEnds(Shape sh, PageCanvas canvas, OwnedTextPaint paint)
    {
        // Nothing is drawn unless property 2100 is true. The two ends are then handled
        // independently, each with its own type, width and length properties.
        BooleanProperty flip = (BooleanProperty)sh.getProperty(2100);
        if (flip.getValue()) {
            IntProperty lineStartArrow = (IntProperty)sh.getProperty(2020);
            // Type 0 means no head at this end. A nonzero type is still skipped when either path
            // point is null.
            if (lineStartArrow.getValue() != 0) {
                if (sh.getPathPoint1() != null &&
                    sh.getPathPoint2() != null)
                {
                    IntProperty lineStartArrowWidth = (IntProperty)sh.getProperty(2022);
                    IntProperty lineStartArrowLength = (IntProperty)sh.getProperty(2021);
                    // The head's tip is placed at path point 1, and its body extends toward path
                    // point 2.
                    drawLineEnds(
                        sh.getPathPoint1(),
                        sh.getPathPoint2(),
                        lineStartArrow.getValue(),
                        lineStartArrowWidth.getValue(),
                        lineStartArrowLength.getValue(), canvas, paint);
                }
            }
    
            // The second end works the same way, using properties 2003, 2005 and 2004 and path
            // points 3 and 4.
            lineStartArrow = (IntProperty)sh.getProperty(2003);
            if (lineStartArrow.getValue() != 0) {
                if (sh.getPathPoint3() != null &&
                    sh.getPathPoint4() != null)
                {
                    IntProperty lineStartArrowWidth = 
                        (IntProperty)sh.getProperty(2005);
                    IntProperty lineStartArrowLength = 
                        (IntProperty)sh.getProperty(2004);
                    drawLineEnds(
                        sh.getPathPoint3(),
                        sh.getPathPoint4(),
                        lineStartArrow.getValue(),
                        lineStartArrowWidth.getValue(),
                        lineStartArrowLength.getValue(), canvas, paint);
                }
            }
        }
    }
    
    /**
     * Draws one head with its tip at pointStart, oriented along the segment toward pointEnd. The
     * canvas rotation is undone before returning, but the builder's clip change is kept.
     */
    public void drawLineEnds(PointF pointStart, PointF pointEnd,
        int arrowType, int arrowWidth, int arrowLength, PageCanvas canvas, OwnedTextPaint paint)
    {
        this.canvas = canvas;
        this.paint = paint;
        
        // The floor of 2 sets a minimum head size. For example, a 0.5 stroke still gives a small
        // triangle 2 * 16 / 8 = 4 units wide.
        baseStrokeWidth = Math.max(2, this.paint.getStrokeWidth());
        
        // rotate the canvas onto the direction from pointStart to pointEnd
        float dx = pointEnd.x - pointStart.x;
        float dy = pointEnd.y - pointStart.y;
        double rotAngle;
        // Together these branches give atan2(dy, dx) in degrees. For example, dx = 3, dy = 4 gives
        // asin(0.8) = 53.13; dx = -3, dy = 4 gives 126.87; and dx = -3, dy = -4 gives -126.87.
        if (dx > 0) {
            if (dy > 0)
                rotAngle = 180 * Math.asin(Math.abs(dy) / Math.sqrt(dx * dx + dy * dy)) / Math.PI;
            else if(dy < 0)
                rotAngle = 180 * -Math.asin(Math.abs(dy) / Math.sqrt(dx * dx + dy * dy)) / Math.PI;
            else
                rotAngle = 0;
        }
        else if (dx < 0){
            if (dy > 0)
                rotAngle = 180 - 180 * Math.asin(Math.abs(dy) / Math.sqrt(dx * dx + dy * dy)) / Math.PI;
            else if (dy < 0)
                rotAngle = -(180 - 180 * Math.asin(Math.abs(dy) / Math.sqrt(dx * dx + dy * dy)) / Math.PI);
            else
                rotAngle = 180;
        }
        else {
            // A zero-length segment has no direction, so the method returns before rotating, and
            // nothing is drawn or clipped.
            if (dy > 0)
                rotAngle = 90;
            else if (dy < 0)
                rotAngle = -90;
            else
                return;
        }
        // From here the builders work in a frame where pointStart is the tip and +x points toward
        // pointEnd, so their geometry needs no trigonometry.
        canvas.rotate((float)rotAngle, pointStart.x, pointStart.y);
        
        // Type codes outside 1 to 5 draw nothing, but the canvas is still rotated and rotated
        // back.
        switch (arrowType) {
            case 1:
                drawTriangleEnd(pointStart, pointEnd, arrowWidth, arrowLength);
                break;
            case 5:
                drawOvalEnd(pointStart, pointEnd, arrowWidth, arrowLength);
                break;
            case 2:
                drawNotchedEnd(pointStart, pointEnd, arrowWidth, arrowLength);
                break;
            case 3:
                drawDiamondEnd(pointStart, pointEnd, arrowWidth, arrowLength);
                break;
            case 4:
                drawRoundEnd(pointStart, pointEnd, arrowWidth, arrowLength);
                break;
        }
        
        // Rotating by the opposite angle about the same pivot returns later drawing to page
        // coordinates.
        canvas.rotate(-(float)rotAngle, pointStart.x, pointStart.y);
    }
    
    /**
     * Fills a solid triangle with its tip at pointStart and its base h further along the line, w
     * wide.
     */
    private void drawTriangleEnd(PointF pointStart, PointF pointEnd,
        int arrowWidth, int arrowLength)
    {
        float w;
        // Width codes 0, 1 and 2 give 2, 2.875 and 4.875 times the base width, and any other code
        // falls back to 2.875. For example, base width 2 with code 2 gives w = 9.75.
        switch (arrowWidth) {
            case 0:
                w = baseStrokeWidth * 16 / 8;
            break;
            case 1:
                w = baseStrokeWidth * 23 / 8;
            break;
            case 2:
                w = baseStrokeWidth * 39 / 8;
            break;
            default:
                w = baseStrokeWidth * 23 / 8;
        }
        float h;
        switch (arrowLength) {
            case 0:
                h = baseStrokeWidth * 16 / 8;
            break;
            case 1:
                h = baseStrokeWidth * 23 / 8;
            break;
            case 2:
                h = baseStrokeWidth * 39 / 8;
            break;
            default:
                h = baseStrokeWidth * 23 / 8;
        }
        
        arrowPath.reset();
        arrowPath.moveTo(pointStart.x, pointStart.y);
        arrowPath.lineTo(pointStart.x + h, pointStart.y - w / 2);
        arrowPath.lineTo(pointStart.x + h, pointStart.y + w / 2);
        arrowPath.close();
        
        // The mask is the head's bounding box moved 2 units backward, so it also covers a thin
        // strip behind the tip.
        maskPath.reset();
        maskPath.moveTo(pointStart.x - 2, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + h, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + h, pointStart.y + w / 2);
        maskPath.lineTo(pointStart.x - 2, pointStart.y + w / 2);
        maskPath.close();

        // The head is filled first and then clipped, so the DIFFERENCE clip only keeps later
        // drawing on this canvas out of the mask area.
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
    }

    /**
     * Fills a chevron: two arms run from the tip at pointStart to round caps of diameter
     * baseStrokeWidth at the far corners of an h by w box, and they meet again at an inner vertex
     * on the axis.
     */
    private void drawOvalEnd(PointF pointStart, PointF pointEnd,
        int arrowWidth, int arrowLength)
    {
        float w;
        switch (arrowWidth) {
            case 0:
                // The codes give about 3.33, 4.44 and 5.93 times the base width, and any other
                // code gives 4.44.
                w = baseStrokeWidth * 90 / 27;
            break;
            case 1:
                w = baseStrokeWidth * 120 / 27;
            break;
            case 2:
                w = baseStrokeWidth * 160 / 27;
            break;
            default:
                w = baseStrokeWidth * 120 / 27;
        }
        float h;
        switch (arrowLength) {
            case 0:
                h = baseStrokeWidth * 90 / 27;
            break;
            case 1:
                h = baseStrokeWidth * 120 / 27;
            break;
            case 2:
                h = baseStrokeWidth * 160 / 27;
            break;
            default:
                h = baseStrokeWidth * 120 / 27;
        }

        arrowPath.reset();
        arrowPath.moveTo(pointStart.x, pointStart.y);
        // The top cap is a baseStrokeWidth square in the top far corner; the arc starts at -135
        // degrees and sweeps 180.
        arcBounds.set(pointStart.x + h - baseStrokeWidth, pointStart.y - w / 2, pointStart.x + h, pointStart.y - w / 2 + baseStrokeWidth);
        arrowPath.arcTo(arcBounds, -135, 180);

        double _h = h;
        double _w = w / 2;
        double sw = baseStrokeWidth / 2;
        // x offset of the inner vertex between the two end arcs
        double angle = Math.sqrt(_h * _h - 2 * _h * sw + sw * sw + _w * _w - 2 * sw * _w);
        angle = -(_h - sw) + angle;
        // The divisor is w/2 minus baseStrokeWidth, which is positive for every code because w/2
        // is at least 45/27 of baseStrokeWidth.
        angle = angle / (_w - 2 * sw);
        angle = Math.atan(angle);
        angle = 2 * angle;
        // Example: base width 2 with both codes 1 gives h = w = 8.89 and a square root of 8.55;
        // atan(0.27) doubled is 0.528 rad, and 2 / sin(0.528) ≈ 3.97, so the arms meet about 3.97
        // units behind the tip.
        angle = 2 * sw / Math.sin(angle);
        arrowPath.lineTo(pointStart.x + (float)angle, pointStart.y);
        // The bottom cap mirrors the top one in the bottom far corner, starting at -45 degrees.
        arcBounds.set(pointStart.x + h - baseStrokeWidth, pointStart.y + w / 2 - baseStrokeWidth, pointStart.x + h, pointStart.y + w / 2);
        arrowPath.arcTo(arcBounds, -45, 180);
        arrowPath.close();
        
        // This mask reaches only from 2 units behind the tip to the inner vertex, not to the caps.
        maskPath.reset();
        maskPath.moveTo(pointStart.x - 2, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + (float)angle, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + (float)angle, pointStart.y + w / 2);
        maskPath.lineTo(pointStart.x - 2, pointStart.y + w / 2);
        maskPath.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
    }

    private void drawNotchedEnd(PointF pointStart, PointF pointEnd,
        int arrowWidth, int arrowLength)
    {
        // Widths and lengths use the same table as the triangle.
        float w;
        switch (arrowWidth) {
            case 0:
                w = baseStrokeWidth * 16 / 8;
            break;
            case 1:
                w = baseStrokeWidth * 23 / 8;
            break;
            case 2:
                w = baseStrokeWidth * 39 / 8;
            break;
            default:
                w = baseStrokeWidth * 23 / 8;
        }
        float h;
        float d;
        // d is the notch depth: 1, 2 or 3 base widths. For example, base width 2 with code 1 gives
        // h = 5.75 and d = 4, so the notch point sits 1.75 short of the back corners.
        switch (arrowLength) {
            case 0:
                h = baseStrokeWidth * 16 / 8;
                d = baseStrokeWidth;
            break;
            case 1:
                h = baseStrokeWidth * 23 / 8;
                d = baseStrokeWidth * 2;
            break;
            case 2:
                h = baseStrokeWidth * 39 / 8;
                d = baseStrokeWidth * 3;
            break;
            default:
                h = baseStrokeWidth * 23 / 8;
                d = baseStrokeWidth * 2;
        }
        
        // The outline runs tip, top back corner, notch point on the axis, bottom back corner.
        arrowPath.reset();
        arrowPath.moveTo(pointStart.x, pointStart.y);
        arrowPath.lineTo(pointStart.x + h, pointStart.y - w / 2);
        arrowPath.lineTo(pointStart.x + d, pointStart.y);
        arrowPath.lineTo(pointStart.x + h, pointStart.y + w / 2);
        arrowPath.close();
        
        // The mask follows the same outline, including the notch, shifted 2 units backward and
        // closed along a vertical edge behind the tip.
        maskPath.reset();
        maskPath.moveTo(pointStart.x - 2, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + h, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + d, pointStart.y);
        maskPath.lineTo(pointStart.x - 2 + h, pointStart.y + w / 2);
        maskPath.lineTo(pointStart.x - 2, pointStart.y + w / 2);
        maskPath.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
    }

    /**
     * Fills a diamond whose near vertex is at pointStart and whose far vertex is h along the axis,
     * widest (w) at h/2.
     */
    private void drawDiamondEnd(PointF pointStart, PointF pointEnd,
        int arrowWidth, int arrowLength)
    {
        float w;
        switch (arrowWidth) {
            case 0:
                // The codes give about 1.96, 2.89 and 4.85 times the base width, and any other
                // code gives 2.89.
                w = baseStrokeWidth * 53 / 27;
            break;
            case 1:
                w = baseStrokeWidth * 78 / 27;
            break;
            case 2:
                w = baseStrokeWidth * 131 / 27;
            break;
            default:
                w = baseStrokeWidth * 78 / 27;
        }
        float h;
        switch (arrowLength) {
            case 0:
                h = baseStrokeWidth * 53 / 27;
            break;
            case 1:
                h = baseStrokeWidth * 78 / 27;
            break;
            case 2:
                h = baseStrokeWidth * 131 / 27;
            break;
            default:
                h = baseStrokeWidth * 78 / 27;
        }

        arrowPath.reset();
        arrowPath.moveTo(pointStart.x, pointStart.y);
        arrowPath.lineTo(pointStart.x + h / 2, pointStart.y - w / 2);
        arrowPath.lineTo(pointStart.x + h, pointStart.y);
        arrowPath.lineTo(pointStart.x + h / 2, pointStart.y + w / 2);
        arrowPath.close();
        
        // The mask is a rectangle up to the widest point plus the diamond's far half, shifted 2
        // units back.
        maskPath.reset();
        maskPath.moveTo(pointStart.x - 2, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + h / 2, pointStart.y - w / 2);
        maskPath.lineTo(pointStart.x - 2 + h, pointStart.y);
        maskPath.lineTo(pointStart.x - 2 + h / 2, pointStart.y + w / 2);
        maskPath.lineTo(pointStart.x - 2, pointStart.y + w / 2);
        maskPath.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
    }
    
    /**
     * Fills an ellipse h long and w wide whose near edge touches pointStart; it uses the same size
     * table as the diamond.
     */
    private void drawRoundEnd(PointF pointStart, PointF pointEnd,
        int arrowWidth, int arrowLength)
    {
        float w;
        switch (arrowWidth) {
            case 0:
                w = baseStrokeWidth * 53 / 27;
            break;
            case 1:
                w = baseStrokeWidth * 78 / 27;
            break;
            case 2:
                w = baseStrokeWidth * 131 / 27;
            break;
            default:
                w = baseStrokeWidth * 78 / 27;
        }
        float h;
        switch (arrowLength) {
            case 0:
                h = baseStrokeWidth * 53 / 27;
            break;
            case 1:
                h = baseStrokeWidth * 78 / 27;
            break;
            case 2:
                h = baseStrokeWidth * 131 / 27;
            break;
            default:
                h = baseStrokeWidth * 78 / 27;
        }
        
        arrowPath.reset();
        arrowPath.moveTo(pointStart.x, pointStart.y);
        // The two 180-degree arcs over the same bounds trace the upper and lower halves, closing
        // the full ellipse.
        arcBounds.set(pointStart.x, pointStart.y - w / 2, pointStart.x + h, pointStart.y + w / 2);
        arrowPath.arcTo(arcBounds, -180, 180);
        arcBounds.set(pointStart.x, pointStart.y - w / 2, pointStart.x + h, pointStart.y + w / 2);
        arrowPath.arcTo(arcBounds, 0, 180);
        arrowPath.close();
        
        // The mask runs from 2 units behind the tip along the top edge to the arc that starts at
        // -90 degrees and sweeps -180, then back along the bottom edge.
        maskPath.reset();
        maskPath.moveTo(pointStart.x - 2, pointStart.y - w / 2);
        arcBounds.set(pointStart.x, pointStart.y - w / 2, pointStart.x + h, pointStart.y + w / 2);
        maskPath.arcTo(arcBounds, -90, -180);
        maskPath.lineTo(pointStart.x - 2, pointStart.y + w / 2);
        maskPath.close();

        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(arrowPath, paint);
        canvas.clipPath(maskPath, Region.Op.DIFFERENCE);
    }
}
