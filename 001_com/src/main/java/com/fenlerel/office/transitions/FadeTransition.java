/*
 * Fades a shape by driving AlphaEffect with an Android AlphaAnimation from alpha 0 to 1, or from 1
 * to 0 when reversed.
 */
package com.fenlerel.office.transitions;

import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class FadeTransition extends AlphaEffect
{
    class AlphaTransition extends AlphaAnimation implements Interpolator
    {
        public AlphaTransition(float fromAlpha, float toAlpha)
        {
            super(fromAlpha, toAlpha);
        }

        @Override
        public void transform(float progress, Transformation res)
        {
            // applyTransformation sets alpha to from plus (to minus from) times progress, so
            // progress 0.25 gives 0.25, or 0.75 when reversed.
            applyTransformation(progress, res);
        }
    }

    public FadeTransition(boolean reverse)
    {
        this.reverse = reverse;

        float fromAlpha = 0;
        float toAlpha = 1;

        if (reverse)
        {
            fromAlpha = 1;
            toAlpha = 0;
        }

        interpolator = new AlphaTransition(fromAlpha, toAlpha);
    }
}
