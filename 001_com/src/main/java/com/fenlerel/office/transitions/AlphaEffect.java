/*
 * Applies an opacity effect: each apply call asks the interpolator for a Transformation at the
 * given progress and copies its alpha onto either a letter range of a text shape or the whole
 * shape.
 */
package com.fenlerel.office.transitions;

import android.view.animation.Transformation;

import com.fenlerel.office.powerpoint.timingtree.AbstractBehaviorNode.ShapeInfo;

import org.apache.poi.hslf.b.at;

public class AlphaEffect extends EffectBase
{
    interface Interpolator
    {
        void transform(float progress, Transformation res);
    }

    protected boolean reverse;
    /**
     * A subclass must set this before apply is called.
     */
    protected Interpolator interpolator;
    /**
     * Reused across calls, so each apply overwrites the previous frame's values.
     */
    protected Transformation transformation = new Transformation();

    @Override
    public void apply(float progress, ShapeInfo info)
    {
        super.apply(progress, info);

        // update current value
        interpolator.transform(progress, transformation);

        // Text ranges take the alpha only for the letters from startLetter to endLetter; other
        // shapes take it through setAlpha.
        if (info.isTextRange)
        {
            ((at)info._shape).aLh().b(info.startLetter, info.endLetter, 13, transformation.getAlpha());
        }
        else
        {
            info._shape.setAlpha(transformation.getAlpha());
        }

    }
}
