/*
 * Slides fromView off the screen by its full width, height or both, using a view
 * TranslateAnimation added to the inherited animation set. start builds the translation, passes
 * both bitmaps to setFrameBitmaps and starts the set on fromView. The instance is its own
 * listener, so when the animation ends it also clears fromView's background to transparent.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class TranslateSlideAnimation extends ViewAnimation {

    /** Slide-out direction, 0 to 7 */
    private byte direction;

    public TranslateSlideAnimation(SlideAnimationImageView view1, SlideAnimationImageView view2,
            Rect bounds, byte direction, long duration) {
        super(view1, view2, bounds, duration);
        this.direction = direction;
    }

    private TranslateAnimation createAnimation() {
        TranslateAnimation anim = null;
        // Deltas are absolute pixels taken from rect: 0 left, 1 up, 2 right, 3 down, 4 up-left, 5
        // up-right, 6 down-left, 7 down-right. For example, for 800x600, direction 4 ends at
        // (-800, -600).
        switch (direction) {
        case 0:
            anim = new TranslateAnimation(0, -rect.width(), 0, 0);
            break;
        case 1:
            anim = new TranslateAnimation(0, 0, 0, -rect.height());
            break;
        case 2:
            anim = new TranslateAnimation(0, rect.width(), 0, 0);
            break;
        case 3:
            anim = new TranslateAnimation(0, 0, 0, rect.height());
            break;
        case 4:
            anim = new TranslateAnimation(0, -rect.width(), 0, -rect.height());
            break;
        case 5:
            anim = new TranslateAnimation(0, rect.width(), 0, -rect.height());
            break;
        case 6:
            anim = new TranslateAnimation(0, -rect.width(), 0, rect.height());
            break;
        case 7:
            anim = new TranslateAnimation(0, rect.width(), 0, rect.height());
            break;
        default:
            assert false;
            break;
        }
        // duration goes straight to the Android animation, which treats it as milliseconds.
        anim.setDuration(duration);
        // Registers this instance so that onAnimationEnd below runs when the translation finishes.
        anim.setAnimationListener(this);
        return anim;
    }

    @Override
    public void start(Bitmap currentBitmap, Bitmap nextBitmap) {
        super.start(currentBitmap, nextBitmap);
        Animation translateAnim = createAnimation();
        if (translateAnim != null) {
            animationSet.addAnimation(translateAnim);
            setFrameBitmaps(currentBitmap, nextBitmap);
            fromView.startAnimation(animationSet);
        }
    }

    @Override
    public void cancel() {
        // Stops the view animation on fromView; no other state is reset here.
        fromView.clearAnimation();
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        super.onAnimationEnd(animation);
        // 0 is the fully transparent color value.
        fromView.setBackgroundColor(0);
    }
}
