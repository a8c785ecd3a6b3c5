/*
 * Slides the incoming slide into place with a TranslateAnimation whose start offset comes from one
 * of eight directions and ends at zero displacement. setBitmaps puts the new bitmap in fromView,
 * adds the translation to the inherited set and starts it. The inherited onAnimationEnd then
 * reports completion.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.TranslateAnimation;

public class SlideTranslation extends BitmapAnimation {
    private byte direction;
    
    public SlideTranslation(AnimationImageView fromView, AnimationImageView toView, Rect viewRect, byte direction,
            long duration) {
        super(fromView, toView, viewRect, duration);
        this.direction = direction;
    }
    
    private TranslateAnimation createTranslation() {
        TranslateAnimation trAnimation = null;
        
        final int width = bounds.width();
        final int height = bounds.height();
        
        // Arguments are fromX, toX, fromY, toY. Direction 0 enters from the right, 1 from below, 2
        // from the left and 3 from above. Directions 4 to 7 enter from the lower-right,
        // lower-left, upper-right and upper-left corners.
        switch (direction) {
            case 0 :
                trAnimation = new TranslateAnimation(
                        width, 0, 0, 0);
                break;
            case 1 :
                trAnimation = new TranslateAnimation(
                        0, 0, height, 0);
                break; 
            case 2 :
                trAnimation = new TranslateAnimation(
                        -width, 0, 0, 0);
                break;
            case 3 :
                trAnimation = new TranslateAnimation(
                        0, 0, -height, 0);
                break; 
            case 4 :
                trAnimation = new TranslateAnimation(
                        width, 0, height, 0);
                break; 
            case 5 :
                trAnimation = new TranslateAnimation(
                        -width, 0, height, 0);
                break; 
            case 6 :
                trAnimation = new TranslateAnimation(
                        width, 0, -height, 0);
                break; 
            case 7 :
                trAnimation = new TranslateAnimation(
                        -width, 0, -height, 0);
                break; 
            default:
                assert (false);
        }
        
        trAnimation.setDuration(duration);
        // The listener is this object, so BitmapAnimation's onAnimationEnd runs when the slide
        // finishes.
        trAnimation.setAnimationListener(this);
        return trAnimation;
    }
    
    @Override
    public void setBitmaps(Bitmap from, Bitmap to) {
        super.setBitmaps(from, to);
        TranslateAnimation trAnimation = createTranslation();
        if (trAnimation != null) {
            animationSet.addAnimation(trAnimation);
            // With the arguments swapped, fromView holds the incoming bitmap and is the view that
            // moves, while toView shows the outgoing one.
            applyBitmaps(to, from);
            fromView.startAnimation(animationSet);
        }
    }
    
    public void cancel() {
        fromView.clearAnimation();
    }
}
