/*
 * Reveals or hides a shape by drawing into a clip path as progress rises. Each apply call picks
 * the clip path and bounds, for either a letter range of a text shape or a whole shape, sets the
 * clip, and then lets the subclass draw the steps between the last recorded position and the new
 * one. Per-target state is created on the first call with nonzero progress and kept in a map, so
 * later calls draw only the increment.
 */
package com.fenlerel.office.transitions;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.Region;

import com.fenlerel.office.powerpoint.timingtree.TimingTreeHandlers;
import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;
import com.fenlerel.office.powerpoint.timingtree.ClipPath;

import java.util.HashMap;

import org.apache.poi.hslf.b.at;

public abstract class ShapeEffect extends EffectBase
{
    private boolean reverse;
    /**
     * Keyed by ShapeInfo.hashCode(), so two infos with equal hash codes share one state.
     */
    HashMap<Integer, EffectState> states;
    private Matrix rotationMatrix = new Matrix();

    abstract EffectState createState(RectF rect);
    abstract void drawStep(ClipPath path, int oldPos, int newPos, RectF rect, EffectState state);
    abstract boolean usesShuffledOrder();


    public ShapeEffect(boolean reverse)
    {
        this.reverse = reverse;
        states = new HashMap<Integer, EffectState>();
    }

    @Override
    public void apply(float progress, ShapeInfo info)
    {
        super.apply(progress, info);

        ClipPath path;
        RectF rect;

        if (info.isTextRange)
        {
            at shape = (at) info._shape;

            // Forward effects end once progress passes 0.99, without drawing the last step.
            if ((progress > 0.99f) && !reverse)
            {
                // end animation
                shape.aLh().b(info.startLetter, info.endLetter, usesShuffledOrder() ? 16 : 15, null);

                return;
            }

            // continue animation
            rect = TimingTreeHandlers.ShapeBoundsHandler.computeSelectionRect(info, shape, false);

            // Shuffled-order effects use property 16 and the others use 15, matching the end call
            // above.
            int propertyId = 15;
            if (usesShuffledOrder())
                propertyId = 16;

            path = (ClipPath) shape.aLh().T(info.startLetter, info.endLetter, propertyId);

            // A range with no stored path gets a new ClipPath, which is then stored for the next
            // call.
            if (path == null)
                path = new ClipPath();

            shape.aLh().b(info.startLetter, info.endLetter, propertyId, path);
        }
        else
        {
            if ((progress > 0.99f) && !reverse)
            {
                // end animation
                info._shape.nf();
                return;
            }

            // continue animation
            rect = info._shape.TK();
            // For a rotated shape, the bounds become the axis-aligned box around the rect turned
            // about its centre.
            if (info._shape.getRotation() != 0)
            {
                // bounds of the rotated shape
                rotationMatrix.reset();
                rotationMatrix.setRotate(info._shape.getRotation(), rect.centerX(), rect.centerY());
                rotationMatrix.mapRect(rect);
            }
            path = info._shape.aID();
        }

        path.setClipRect(rect);
        // In reverse, the drawn region is cut out of the clip rather than kept.
        if (reverse)
            path.setClipMode(Region.Op.DIFFERENCE);

        // At zero progress only the clip is set; no state is created and nothing is drawn.
        if (progress == 0)
            return;

        EffectState state = states.get(info.hashCode());
        int oldStep;

        if (state == null)
        {
            oldStep = 0;
            state = createState(rect);
            states.put(info.hashCode(), state);
        } else
        {
            oldStep = state._position;
        }

        // For example, progress 0.5 with 100 total steps gives step 50, so drawStep receives the
        // range from the previous position to 50.
        int newStep = scaleByProgress(progress, state.totalSteps);
        state._position = newStep;

        drawStep(path, oldStep, newStep, rect, state);
    }

    static class EffectState
    {
        public int _position;
        public int totalSteps;
    }

}
