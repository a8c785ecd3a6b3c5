/*
 * Reveals a shape through a diamond growing from the centre. Accumulated progress steps, counting
 * up to the shape's height, give the diamond's half-height, and its half-width is that times the
 * width-to-height ratio.
 */
package com.fenlerel.office.transitions;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

public class DiamondTransition extends ScaledEffect
{
    public DiamondTransition(boolean reverse)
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
        scaledState.progressSteps = newPos - oldPos + scaledState.progressSteps;

        // Past the height nothing is drawn; by then the diamond covers the rect, since at steps
        // equal to the height it reaches twice the half-size on each axis and its edges pass
        // through the rect's corners.
        if (scaledState.progressSteps > rect.height())
            return;

        int width = (int)(scaledState.progressSteps * scaledState.aspectRatio);

        drawDiamond(path, width, scaledState.progressSteps, rect);
    }

    private void drawDiamond(ClipPath path, int xOffset, int yOffset, RectF rect)
    {
        int x = (int)rect.centerX();
        int y = (int)rect.centerY();

        // Vertices run top, right, bottom, left and back to top; for a 200 by 100 rect at 40
        // steps, they lie 40 above and below and 80 left and right of the centre.
        path.moveTo(x, y - yOffset);
        path.lineTo(x + xOffset, y);
        path.lineTo(x, y + yOffset);
        path.lineTo(x - xOffset, y);
        path.lineTo(x, y - yOffset);
        path.close();

        path.setFillType(Path.FillType.WINDING);
    }

    @Override
    boolean usesShuffledOrder()
    {
        return false;
    }

}
