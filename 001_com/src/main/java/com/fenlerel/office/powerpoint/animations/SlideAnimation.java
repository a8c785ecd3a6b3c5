/*
 * Moves the actor view off the bounds in one of eight directions with a translate animation added
 * to the inherited animation set. This class is its own animation listener. When the animation
 * ends it makes the actor's background transparent. cancel only clears the view animation.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class SlideAnimation extends BitmapAnimation {
    private byte direction;

    public SlideAnimation(AnimationImageView actorView, AnimationImageView backView, Rect bounds, byte dir, long duration) {
        super(actorView, backView, bounds, duration);
        this.direction = dir;
    }

    /**
     * TranslateAnimation takes pixel deltas from the view's position. Directions 0 to 3 move left,
     * up, right and down by a full width or height. Directions 4 to 7 move diagonally: up-left,
     * up-right, down-left and down-right.
     */
    private TranslateAnimation createTranslation() {
        TranslateAnimation animation = null;
        switch (direction) {
            case 0:
                animation = new TranslateAnimation(0, -bounds.width(), 0, 0);
                break;
            case 1:
                animation = new TranslateAnimation(0, 0, 0, -bounds.height());
                break;
            case 2:
                animation = new TranslateAnimation(0, bounds.width(), 0, 0);
                break;
            case 3:
                animation = new TranslateAnimation(0, 0, 0, bounds.height());
                break;
            case 4:
                animation = new TranslateAnimation(0, -bounds.width(), 0, -bounds.height());
                break;
            case 5:
                animation = new TranslateAnimation(0, bounds.width(), 0, -bounds.height());
                break;
            case 6:
                animation = new TranslateAnimation(0, -bounds.width(), 0, bounds.height());
                break;
            case 7:
                animation = new TranslateAnimation(0, bounds.width(), 0, bounds.height());
                break;
            default:
                assert false;
        }
        animation.setDuration(duration);
        animation.setAnimationListener(this);
        return animation;
    }

    @Override
    public void setBitmaps(Bitmap startBitmap, Bitmap finalBitmap) {
        super.setBitmaps(startBitmap, finalBitmap);
        TranslateAnimation animation = createTranslation();
        if (animation != null) {
            animationSet.addAnimation(animation);
            applyBitmaps(startBitmap, finalBitmap);
            actorView.startAnimation(animationSet);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        actorView.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    public void cancel() {
        actorView.clearAnimation();
    }

}
