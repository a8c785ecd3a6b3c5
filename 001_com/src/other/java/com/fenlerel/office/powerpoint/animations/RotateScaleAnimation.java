/*
 * Animates fromView with one full turn and a scale from 0 to full size, both about the center of
 * the bounds and over the same duration, run together as one animation set.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class RotateScaleAnimation extends BitmapAnimation
{
    RotateScaleAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        long duration,
        Rect bounds)
    {
        super(fromView, toView, bounds, duration);

        // Pivot values here are absolute pixels, so the center is computed from the bounds size.
        Animation animationRotate = new RotateAnimation(0, 360, bounds.width() / 2, bounds.height() / 2);
        animationRotate.setDuration(duration);
        animationSet.addAnimation(animationRotate);

        Animation animationScale = new ScaleAnimation(0, 1, 0, 1, bounds.width() / 2, bounds.height() / 2);
        animationScale.setDuration(duration);
        animationSet.addAnimation(animationScale);   
    }

    @Override
    public void setBitmaps(Bitmap fromBitmap, Bitmap toBitmap)
    {
        super.setBitmaps(fromBitmap, toBitmap);

        applyBitmaps(toBitmap, fromBitmap);

        fromView.startAnimation(animationSet);
    }

    @Override
    public void cancel()
    {
        fromView.clearAnimation();
    }

}
