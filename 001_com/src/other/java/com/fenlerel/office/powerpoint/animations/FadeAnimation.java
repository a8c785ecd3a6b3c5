/*
 * Fades between slides with AlphaAnimations on fromView, each lasting half the given duration.
 * Without reverse, a single fade-in runs and the base class handles its end. With reverse, a
 * fade-in is followed by a fade-out, chained in onAnimationEnd, and phase tracks the stage.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimation extends BitmapAnimation
{
    Animation fadeOutAnimation;
    /**
     * The value is 0 before start, 1 during the first fade, 2 during the reverse fade-out and 3
     * when done.
     */
    int phase;
    boolean reverse;

    FadeAnimation(
        AnimationImageView fromView, AnimationImageView toView,
        long duration,
        Rect bounds, boolean reverse)
    {
        super(fromView, toView, bounds, duration);

        this.reverse = reverse;

        Animation alphaAnimation = new AlphaAnimation(0, 1);
        alphaAnimation.setDuration(duration / 2);
        alphaAnimation.setAnimationListener(this);
        animationSet.addAnimation(alphaAnimation);

        if (this.reverse)
        {
            fadeOutAnimation = new AlphaAnimation(1, 0);
            fadeOutAnimation.setDuration(duration / 2);
            fadeOutAnimation.setAnimationListener(this);
        }

        phase = 0;
    }

    @Override
    public void setBitmaps(Bitmap fromBitmap, Bitmap toBitmap)
    {
        super.setBitmaps(fromBitmap, toBitmap);

        if (reverse)
        {
            applyBitmaps(null, fromBitmap);
        }
        else
        {
            applyBitmaps(toBitmap, fromBitmap);
        }

        fromView.startAnimation(animationSet);

        phase = 1;
    }

    @Override
    public void cancel()
    {
        fromView.clearAnimation();
    }

    @Override
    public void onAnimationEnd(Animation animation)
    {
        if (!reverse)
        {
            super.onAnimationEnd(animation);
        }
        else
        {
            // Phase 1 means the fade-in has just ended, so toView takes the final bitmap and
            // fromView starts fading out.
            if (phase == 1)
            {
                toView.setImageBitmap(finalBitmap);
                fromView.startAnimation(fadeOutAnimation);
                phase = 2;
            }
            else
            {
                // The fade-out has ended, so completion goes to the base handler and fromView is
                // left showing the final bitmap.
                super.onAnimationEnd(animation);
                phase = 3;
                fromView.setImageBitmap(finalBitmap);
            }
        }
    }
}
