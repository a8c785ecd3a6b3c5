/*
 * Base for transitions that run through the View animation framework instead of drawing frames.
 * Subclasses fill the two views with bitmaps, add animations to animationSet and start them. The
 * end callback then puts the final bitmap in fromView and notifies the callback, and draw does
 * nothing.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.fenlerel.util.BitmapUtils2;

/**
 * Implementations of transitions implemented with
 * Animation API.
 */
public abstract class BitmapAnimation extends ActorBase implements Animation.AnimationListener {
    protected AnimationImageView fromView;
    protected AnimationImageView toView;
    protected Rect bounds;
    protected AnimationSet animationSet;
    protected Bitmap frameBitmap;
    protected long duration;

    BitmapAnimation(AnimationImageView fromView, AnimationImageView toView,
            Rect bounds, long duration) {
        this.fromView = fromView;
        this.toView = toView;
        this.bounds = bounds;
        animationSet = new AnimationSet(true);
        this.duration = duration;
        // Clears any actor on both views before this animation uses them.
        this.fromView.setAnimationActor(null);
        this.toView.setAnimationActor(null);
    }

    @Override
    public boolean hasEnded() {
        // A set that never started counts as ended.
        if (animationSet.hasStarted()) {
            return animationSet.hasEnded();
        } else {
            return true;
        }
    }

    /**
     * Assign given bitmaps into views.
     */
    protected void applyBitmaps(Bitmap bmpFrom, Bitmap bmpTo) {
        final Bitmap.Config config = Bitmap.Config.RGB_565;

        Bitmap bmp = bmpFrom;
        // A missing bitmap is replaced by a new RGB_565 bitmap of the bounds size, so neither view
        // is left without an image.
        if (bmp == null) {
            bmp = BitmapUtils2.create(bounds.width(), bounds.height(), 1.0f, config)._bitmap;
        }
        fromView.setImageBitmap(bmp); 
        
        bmp = bmpTo;
        if (bmp == null) {
            bmp = BitmapUtils2.create(bounds.width(), bounds.height(), 1.0f, config)._bitmap;
        }
        toView.setImageBitmap(bmp);
    }

    @Override
    public void setBitmaps(Bitmap from, Bitmap to) {
        // Keeps the bitmap to show once the animation ends: the target slide, or the source when
        // no target is given.
        frameBitmap = to;
        if (frameBitmap == null) {
            frameBitmap = from;
        }
    }

    public void onAnimationStart(Animation animation) { }
    
    public void onAnimationEnd(Animation a) {
        fromView.setImageBitmap(frameBitmap);
        notifyFinished();
    }
    
    public void notifyFinished() {
        if (callback != null) {
            callback.onComplete();
        }
    }
    
    public void onAnimationRepeat(Animation a) { }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public void draw(Canvas canvas) { }
}
