/*
 * Reveals a shape through a rectangle growing from the centre with the shape's aspect ratio,
 * driven by progress steps that count up to the shape's height.
 */
package com.fenlerel.office.transitions;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

public class BoxTransition extends ScaledEffect
{
    public BoxTransition(boolean reverse)
    {
        super(reverse);
    }

    @Override
    EffectState createState(RectF rect)
    {
        ScaledState state = new ScaledState();
        state.totalSteps = (int)rect.height();
        state.aspectRatio = (double)rect.width() / rect.height();
        state.progressSteps = 0;

        return state;
    }

    @Override
    void drawStep(ClipPath path, int oldPos, int newPos, RectF rect, EffectState state)
    {
        ScaledState scaledState = (ScaledState)state;
        // Steps accumulate from the deltas, so the box size depends on the sum of all calls so
        // far; once past the height, nothing more is added.
        scaledState.progressSteps += newPos - oldPos;

        if (scaledState.progressSteps > rect.height())
            return;

        float centerX = rect.centerX();
        float centerY = rect.centerY();

        // Half-width and half-height come from the step count; for a 200 by 100 rect at 40 steps,
        // x = round(40 * 2 / 2 + 0.5) = 41 and y = round(40 / 2 + 0.5) = 21, where progressSteps /
        // 2 is integer division.
        int x = (int)Math.round((double)scaledState.progressSteps * scaledState.aspectRatio / 2 + 0.5);
        int y = Math.round(scaledState.progressSteps / 2 + 0.5f);

        path.addRect(centerX - x, centerY - y, centerX + x, centerY + y, Path.Direction.CW);
        path.setFillType(Path.FillType.WINDING);
    }

    @Override
    boolean usesShuffledOrder()
    {
        return false;
    }

}
