/*
 * Reveals a shape through an ellipse growing from its centre. createState searches once for
 * maxRadius, the half-height at which the ellipse stops growing; drawStep then grows the ellipse's
 * half-height with the accumulated steps up to that limit and scales its half-width by the aspect
 * ratio.
 */
package com.fenlerel.office.transitions;

import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.fenlerel.office.powerpoint.timingtree.ClipPath;

public class CircleTransition extends ScaledEffect
{
    private PointF ellipseRadii;

    public CircleTransition(boolean reverse)
    {
        super(reverse);
    }

    private boolean isInsideEllipse(double x, double y)
    {
        // Checks whether the rect's corner, at half-width and half-height from the centre, lies
        // within an ellipse with vertical half-axis x and horizontal half-axis y; ellipseRadii
        // holds half-height squared and half-width squared.
        return (ellipseRadii.x / (x * x) + ellipseRadii.y / (y * y)) <= 1;
    }

    private void computeRadii(RectF rect, EllipseState state)
    {
        double y = rect.height() / 2.0;
        double x = rect.width() / 2.0;

        ellipseRadii = new PointF((float)(y * y), (float)(x * x));
        state.aspectRatio = x / y;

        double max = y * 2;
        double min = y;
        double len = max - min;
        double precision = 0.001;

        // Bisects between half-height and full height, keeping the smallest passing value. For a
        // 200 by 100 rect (half-height 50, ratio 2), the test becomes 5000 / m² <= 1, so maxRadius
        // converges to about 70.71, 50 times the square root of 2, within 0.001.
        while (len > precision)
        {
            // binary search for the smallest radius whose ellipse still covers the rect
            double middle = (max + min) / 2;

            if (isInsideEllipse(middle, middle * state.aspectRatio))
            {
                state.maxRadius = middle;
                max = middle;
            }
            else
            {
                min = middle;
            }

            len = max - min;
        }
    }

    @Override
    EffectState createState(RectF rect)
    {
        EllipseState state = new EllipseState();
        state.totalSteps = (int)rect.height();
        state.aspectRatio = (double)rect.width() / rect.height();
        state.progressSteps = 0;

        computeRadii(rect, state);

        return state;
    }

    void drawEllipse(ClipPath path, RectF rect, int y, int x)
    {
        float centerX = rect.centerX();
        float centerY = rect.centerY();

        RectF smallRect = new RectF(centerX - x, centerY - y, centerX + x, centerY + y);
        path.addOval(smallRect, Path.Direction.CW);
    }

    @Override
    void drawStep(ClipPath path, int oldPos, int newPos, RectF rect, EffectState state)
    {
        EllipseState ellipseState = (EllipseState)state;

        int y = newPos - oldPos;
        ellipseState.progressSteps += y;

        // Draws nothing once the steps before this call had already passed maxRadius, which still
        // lets one call reach the full size.
        if (ellipseState.progressSteps - y > ellipseState.maxRadius)
            return;

        // The half-height is capped at maxRadius rounded up; with ratio 2 and 40 steps, the
        // ellipse has half-axes 80 and 40 around the centre.
        y = (int)Math.min(ellipseState.progressSteps, Math.ceil(ellipseState.maxRadius));
        int x = (int)(y * ellipseState.aspectRatio);

        drawEllipse(path, rect, y, x);
    }

    @Override
    boolean usesShuffledOrder()
    {
        return false;
    }

    static class EllipseState extends ScaledState
    {
        double maxRadius;
    }

}
