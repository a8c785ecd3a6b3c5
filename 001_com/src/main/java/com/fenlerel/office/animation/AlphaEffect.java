package com.fenlerel.office.animation;

import android.view.animation.Transformation;

import com.fenlerel.office.powerpoint.timingtree.ShapeAnimation.ShapeInfo;

import org.apache.poi.hslf.model.at;

/**
 * An effect that changes the alpha of the shape, or of the letter range in text mode.
 */
public class AlphaEffect extends EffectBase
{
    interface Interpolator
    {
        void transform(float progress, Transformation res);
    }

    protected boolean reverse;
    /**
     * A subclass must set this before applyProgress is called.
     */
    protected Interpolator interpolator;
    protected Transformation transformation = new Transformation();

    @Override
    public void applyProgress(float progress, ShapeInfo info)
    {
        super.applyProgress(progress, info);

        // update current value
        interpolator.transform(progress, transformation);

        if (info.textMode)
        {
            ((at)info._shape).bpP().b(info.startLetter, info.endLetter, 13, transformation.getAlpha());
        }
        else
        {
            info._shape.setAlpha(transformation.getAlpha());
        }

    }
}
