/*
 * Reveals a shape through a cross growing from its centre: a vertical bar spanning the full height
 * and a horizontal bar spanning the full width, both widening with the accumulated progress steps,
 * which count up to the shape's height.
 */
package com.fenlerel.office.transitions;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

public class PlusTransition extends ScaledEffect
{
    public PlusTransition(boolean reverse)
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
        scaledState.progressSteps += newPos - oldPos;

        // Past the height nothing is added; the bars already cover the rect once the steps reach
        // half the height.
        if (scaledState.progressSteps > rect.height())
            return;

        // The vertical bar's half-width is the step count times the aspect ratio; for a 200 by 100
        // rect at 40 steps, the vertical bar is 160 wide and the horizontal bar 80 tall.
        int width = (int)(scaledState.progressSteps * scaledState.aspectRatio);

        drawCross(path, rect, width, scaledState.progressSteps);
    }

    private void drawCross(ClipPath path, RectF rect, int xOffset, int yOffset)
    {
        int x = (int)rect.centerX();
        int y = (int)rect.centerY();

        RectF verticalRect = new RectF(x - xOffset, rect.top, x + xOffset, rect.bottom);
        RectF horizontalRect = new RectF(rect.left, y - yOffset, rect.right, y + yOffset);

        path.addRect(verticalRect, Path.Direction.CW);
        path.addRect(horizontalRect, Path.Direction.CW);
    }

    @Override
    boolean usesShuffledOrder()
    {
        return false;
    }

}
