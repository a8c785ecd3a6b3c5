/*
 * Base for transitions run by Android view animations instead of custom drawing. The constructor
 * detaches any drawer from both views, and start() records the bitmap to restore. Subclasses load
 * the two views with setFrameBitmaps and start animationSet. onAnimationEnd then puts
 * currentBitmap back on fromView and notifies the listener.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;

import com.fenlerel.util.BitmapUtils;

public abstract class ViewAnimation extends BaseAnimation implements Animation.AnimationListener {

    protected Bitmap currentBitmap;

    protected Rect rect;
    protected long duration;
    protected SlideAnimationImageView fromView;
    protected SlideAnimationImageView toView;
    protected AnimationSet animationSet;

    ViewAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect rect,
                  long duration) {
        super();

        this.fromView = from;
        this.toView = to;
        this.rect = rect;
        // Passing true makes animations added to the set share its interpolator.
        this.animationSet = new AnimationSet(true);
        this.duration = duration;
        this.fromView.setDrawer(null);
        this.toView.setDrawer(null);

    }

    @Override
    public boolean isReady() {
        // Always false, and draw() paints nothing, because the views animate themselves.
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public boolean hasEnded() {
        // An unstarted set counts as ended, so a new instance reports ended until its set begins.
        return animationSet.hasStarted() ? animationSet.hasEnded() : true;
    }

    public void finish() {
        if (this.listener != null) {
            this.listener.onAnimationFinished();
        }
    }

    @Override
    public void start(Bitmap next, Bitmap current) {

        this.currentBitmap = current;

        // With no current bitmap, next is kept so that onAnimationEnd still has something to show.
        if (this.currentBitmap == null) this.currentBitmap = next;

    }

    protected void setFrameBitmaps(Bitmap fromBitmap, Bitmap toBitmap) {

        Bitmap from = fromBitmap;

        // A missing bitmap becomes a blank RGB_565 bitmap the size of rect, so each view always
        // gets an image.
        if (from == null)
            from = BitmapUtils.createBitmap(rect.width(),
                            rect.height(), 1, Bitmap.Config.RGB_565).bitmap;

        fromView.setImageBitmap(from);

        Bitmap to = toBitmap;

        if (to == null)
            to = BitmapUtils.createBitmap(rect.width(),
                            rect.height(), 1, Bitmap.Config.RGB_565).bitmap;

        toView.setImageBitmap(to);
    }


    public void onAnimationEnd(Animation animation) {
        this.fromView.setImageBitmap(this.currentBitmap);
        finish();
    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }

}
