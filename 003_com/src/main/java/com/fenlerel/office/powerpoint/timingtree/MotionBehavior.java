/*
 * Moves a shape or a text range along a path sampled at getProgress. onEasingSet captures the
 * shape's bounds and page size and builds a PathCalculator. It builds it from the container's path
 * string when aPa() is set, and otherwise as a straight line between two stored points or from the
 * current position by an offset. apply resets a working rectangle from the captured bounds and
 * offsets it. Alternatively, for text ranges, it writes ppt_x and ppt_y through PropertyRegistry.
 */
package com.fenlerel.office.powerpoint.timingtree;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.AnimationContext;

import java.util.List;

import org.apache.poi.hslf.record.AbstractBehaviorContainer;
import org.apache.poi.hslf.record.cv;
import org.apache.poi.hslf.record.cw;
import org.apache.poi.hslf.record.cx;

public class MotionBehavior extends AbstractBehaviorNode<cw> {

    /**
     * Null until onEasingSet builds it. apply does nothing while it is null, for example when the
     * path string fails to parse.
     */
    private PathCalculator pathCalculator;
    /**
     * Every frame restarts from these bounds, so offsets never accumulate across frames.
     */
    private RectF originalBounds;
    /**
     * Scales path coordinates to the page: with a 720 by 540 page, the path point (0.5, 0.25) maps
     * to (360, 135).
     */
    private Point pathScale;
    /**
     * Reused each frame and reset from originalBounds before it is offset, so offsetTo keeps the
     * original width and height.
     */
    private RectF currentBounds = new RectF();
    private cw motionSettings;

    public MotionBehavior(long durationInMillis, AbstractBehaviorContainer<?> container, org.apache.poi.hslf.b.w shape, List<cv> modifiers, AnimationContext _context) {
        super(durationInMillis, container, shape, modifiers, _context);
    }

    @Override
    public void apply() {
        super.apply();

        if(pathCalculator == null)
            return;

        PointF point = pathCalculator.getPointAt(getProgress());
        currentBounds.set(originalBounds);

        // path motion
        if (motionSettings.aPa()) {
            // When aPe() returns 2, the path point is added to the current position. Any other
            // value places the shape at absolute scaled coordinates.
            if (motionSettings.aPe() == 2) {

                // motion relative to the current position
                if (shapeInfo.isTextRange) {
                    // Text ranges add the raw, unscaled path point to their current ppt_x and
                    // ppt_y. If either value is missing, nothing is written.
                    Float shapeX = (Float) PropertyRegistry.getValue("ppt_x", shapeInfo);
                    Float shapeY = (Float) PropertyRegistry.getValue("ppt_y", shapeInfo);

                    if (shapeX != null && shapeY != null) {
                        PropertyRegistry.setValue("ppt_x", shapeInfo, shapeX + point.x);
                        PropertyRegistry.setValue("ppt_y", shapeInfo, shapeY + point.y);
                    }
                } else {
                    // Example: left 100, page width 720 and point.x 0.1 give a new left of 172.
                    currentBounds.offsetTo(
                            originalBounds.left + pathScale.x * point.x,
                            originalBounds.top + pathScale.y * point.y);
                }
            } else {
                // absolute motion
                // the path coordinates are scaled to the screen size
                if(shapeInfo.isTextRange) {
                    PropertyRegistry.setValue("ppt_x", shapeInfo, point.x);
                    PropertyRegistry.setValue("ppt_y", shapeInfo, point.y);
                } else {
                    currentBounds.offsetTo(
                            pathScale.x * point.x,
                            pathScale.y * point.y
                    );
                }
            }
        } else {
            // Without the path flag, the path already holds absolute coordinates built in
            // onEasingSet, so the point becomes the new top-left unscaled.
            currentBounds.offsetTo(point.x, point.y);
        }

        // Text ranges move only through the properties, so the shape's bounds are updated only for
        // whole shapes.
        if(!shapeInfo.isTextRange)
            _shape.y(currentBounds);
    }

    @Override
    public void setTextRange(int column, int lastLetter) {
        super.setTextRange(column, lastLetter);
        apply();
    }

    @Override
    protected void onEasingSet() {
        // Captured here so that both the path built below and every later apply start from the
        // same bounds.
        originalBounds = _shape.TK();
        pathScale = _shape.Vy().SE().getPageSize();

        motionSettings = container.getBehaviorAtom();
        // massage the motion data into a pathCalculator object

        if(motionSettings.aPa()) {
            // path motion
            if(container instanceof cx) {
                cx tmbc = (cx) container;
                Object value = tmbc.aPg().getValue();

                if(value instanceof String) {
                    String path = (String) value;
                    try {
                        pathCalculator = new PathCalculator(path);
                    } catch (PathCalculator.ParseError parseError) {
                        parseError.printStackTrace();
                    }
                }
            }
        } else {
            // point motion
            if (motionSettings.isToSet()) {
                try {
                    // The calculator is created from an empty string, and its path then receives
                    // one line segment between the two stored points.
                    pathCalculator = new PathCalculator("");
                } catch (PathCalculator.ParseError parseError) {
                }

                // motion between two given points
                pathCalculator.getPath().moveTo(motionSettings.aPc().first, motionSettings.aPc().second);
                pathCalculator.getPath().lineTo(motionSettings.aPd().first, motionSettings.aPd().second);
            } else {
                // otherwise, the motion is relative to the current position
                try {
                    pathCalculator = new PathCalculator("");
                } catch(PathCalculator.ParseError e) {
                }
                // Relative motion runs from the original top-left to that point shifted by aPb:
                // left 50, top 80 and an offset of (20, -10) end at (70, 70).
                pathCalculator.getPath().moveTo(originalBounds.left, originalBounds.top);
                pathCalculator.getPath().lineTo(originalBounds.left + motionSettings.aPb().first, originalBounds.top + motionSettings.aPb().second);
            }
        }

        super.onEasingSet();
    }
}
