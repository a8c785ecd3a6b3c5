/*
 * Slides both images together using two TranslateAnimations. fromView moves out of the bounds
 * while toView moves in from the opposite edge, both in the same direction and for the same
 * duration. setBitmaps loads the images, builds both animations and starts them. hasEnded reads
 * their state, and cancel clears them.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimation2 extends BitmapAnimation
{
    private Animation inAnimation;
    private Animation outAnimation;
    private int direction;

    public SlideAnimation2(
        AnimationImageView fromView, AnimationImageView toView,
        Rect bounds, int direction,
        long duration)
    {
        super(fromView, toView, bounds, duration);

        this.direction = direction;
        // The inherited duration field is the value both animations read in setDuration.
        this.duration = duration;
    }

    /**
     * Builds fromView's animation, which moves it from its place by a full width or height: left
     * for direction 0, up for 1, right for 2 and down for 3. Only directions 0 to 3 build an
     * animation.
     */
    private Animation createInAnimation()
    {
        TranslateAnimation animation = null;

        if (direction == 0)
        {
            animation = new TranslateAnimation(
                0, -bounds.width(),
                0, 0
            );
        }
        else if (direction == 1)
        {
            animation = new TranslateAnimation(
                0, 0,
                0, -bounds.height()
            );
        }
        else if (direction == 2)
        {
            animation = new TranslateAnimation(
                0, bounds.width(),
                0, 0
            );
        }
        else if (direction == 3)
        {
            animation = new TranslateAnimation(
                 0, 0,
                 0, bounds.height()
            );
        }

        animation.setDuration(duration);
        // This object receives the animation's start and end callbacks.
        animation.setAnimationListener(this);

        return animation;
    }

    /**
     * Builds toView's animation, which starts a full width or height away on the opposite side and
     * ends at its place. For direction 0 it enters from the right while fromView leaves to the
     * left.
     */
    private Animation createOutAnimation()
    {
        TranslateAnimation animation = null;

        if (direction == 0)
        {
            animation = new TranslateAnimation(
                 bounds.width(), 0,
                 0, 0
             );
        }
        else if (direction == 1)
        {
            animation = new TranslateAnimation(
                 0, 0,
                 bounds.height(), 0
            );
        }
        else if (direction == 2)
        {
            animation = new TranslateAnimation(
                -bounds.width(), 0,
                0, 0
            );
        }
        else if (direction == 3)
        {
            animation = new TranslateAnimation(
                 0, 0,
                 -bounds.height(), 0
            );
        }

        animation.setDuration(duration);
        animation.setAnimationListener(this);

        return animation;
    }

    @Override
    public void setBitmaps(Bitmap fromBitmap, Bitmap toBitmap)
    {
        super.setBitmaps(fromBitmap, toBitmap);

        applyBitmaps(fromBitmap, toBitmap);

        inAnimation = createInAnimation();
        outAnimation = createOutAnimation();

        fromView.startAnimation(inAnimation);
        toView.startAnimation(outAnimation);
    }

    @Override
    public boolean hasEnded()
    {
        // Before setBitmaps has built the animations, or while neither has started, the transition
        // counts as ended; once one has started, that animation's own hasEnded decides.
        boolean ended = true;

        if (inAnimation != null &&
            outAnimation != null)
        {
            if (inAnimation.hasStarted())
            {
                ended = inAnimation.hasEnded();
            }
            else if (outAnimation.hasStarted())
            {
                ended = outAnimation.hasEnded();
            }
        }

        return ended;
    }

    @Override
    public void cancel()
    {
        fromView.clearAnimation();
        toView.clearAnimation();
    }
}
