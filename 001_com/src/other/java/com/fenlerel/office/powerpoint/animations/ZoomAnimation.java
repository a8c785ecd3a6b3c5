/*
 * Scales the actor view about the centre of the bounds. Mode 1 shrinks the start image to nothing.
 * Any other mode grows the final image up from nothing, with the images swapped in applyBitmaps.
 * cancel clears the animations on both views.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ZoomAnimation extends BitmapAnimation {
    private int mode;

    public ZoomAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, int mode, long duration) {
        super(actorView, backView, bounds, duration);
        this.mode = mode;
        this.duration = duration;
    }

    /**
     * ScaleAnimation takes the pivot in pixels here. It is the centre of the bounds, found with
     * integer division.
     */
    private Animation createShrink() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f,
                bounds.width() / 2, bounds.height() / 2);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setAnimationListener(this);
        return scaleAnimation;
    }

    private Animation createGrow() {
        ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                bounds.width() / 2, bounds.height() / 2);
        scaleAnimation.setDuration(duration);
        scaleAnimation.setAnimationListener(this);
        return scaleAnimation;
    }

    @Override
    public void setBitmaps(Bitmap startBitmap, Bitmap finalBitmap) {
        // In grow mode the final bitmap goes into the first slot of applyBitmaps, so the view that
        // scales up shows the final image.
        super.setBitmaps(startBitmap, finalBitmap);
        if (mode == 1) {
            applyBitmaps(startBitmap, finalBitmap);
            Animation animation = createShrink();
            animationSet.addAnimation(animation);
            actorView.startAnimation(animationSet);
        } else {
            applyBitmaps(finalBitmap, startBitmap);
            Animation animation = createGrow();
            animationSet.addAnimation(animation);
            actorView.startAnimation(animationSet);
        }
    }

    @Override
    public void cancel() {
        actorView.clearAnimation();
        backView.clearAnimation();
    }
}
