/*
 * Reveals a shape through a rectangle growing in from one edge. Direction 0 grows from the top and
 * 1 from the bottom, counting steps over the height; 2 grows from the left and 3 from the right,
 * counting over the width. Any other direction counts steps over the width but draws nothing.
 */
package com.fenlerel.office.transitions;

import android.graphics.Path;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

public class WipeTransition extends ScaledEffect
{
    private int direction;

    public WipeTransition(boolean reverse, int direction)
    {
        super(reverse);
        this.direction = direction;
    }

    @Override
    EffectState createState(RectF rect)
    {
        ScaledState state = new ScaledState();

        // 0 and 1 wipe vertically, the others horizontally
        if (direction == 1 || direction == 0)
        {
            state.totalSteps = (int)rect.height();
        }
        else
        {
            state.totalSteps = (int)rect.width();
        }

        state.aspectRatio = (double)rect.width() / rect.height();
        state.progressSteps = 0;

        return state;
    }

    @Override
    void drawStep(ClipPath path, int oldPos, int newPos, RectF rect, EffectState state)
    {
        ScaledState scaledState = (ScaledState)state;
        // The offset is the sum of all step deltas so far, so for a rect 200 wide at progress
        // 0.25, a left wipe covers the first 50 units.
        scaledState.progressSteps += newPos - oldPos;

        int offset = scaledState.progressSteps;

        switch (direction)
        {
            case 2: // from the left
                path.addRect(rect.left, rect.top, rect.left + offset, rect.bottom, Path.Direction.CW);
                break;

            case 1: // from the bottom
                path.addRect(rect.left, rect.bottom - offset, rect.right, rect.bottom, Path.Direction.CW);
                break;

            case 3: // from the right
                path.addRect(rect.right - offset, rect.top, rect.right, rect.bottom, Path.Direction.CW);
                break;

            case 0: // from the top
                path.addRect(rect.left, rect.top, rect.right, rect.top + offset, Path.Direction.CW);
                break;

            // Unknown directions leave the path unchanged.
            default:
                break;
        }
    }

    @Override
    boolean usesShuffledOrder()
    {
        return false;
    }
}
