/*
 * Scales fromView about the center of rect over duration. Mode 1 shrinks it from full size to
 * nothing, with the next bitmap on fromView and the current one on toView. Any other mode grows it
 * from nothing, with the bitmaps swapped.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

public class ZoomAnimation extends ViewAnimation {
	private int mode;

	public ZoomAnimation(SlideAnimationImageView fromView, SlideAnimationImageView toView, Rect rect, int mode, long duration) {
		super(fromView, toView, rect, duration);
		this.mode = mode;
		this.duration = duration;
	}

	private Animation createShrinkAnimation() {
		// Pivot values are absolute pixels, using integer halves of rect's width and height.
		Animation shrink = new ScaleAnimation(1, 0, 1, 0, rect.width() / 2, rect.height() / 2);
		shrink.setDuration(duration);
		shrink.setAnimationListener(this);
		return shrink;
	}

	private Animation createGrowAnimation() {
		Animation grow = new ScaleAnimation(0, 1, 0, 1, rect.width() / 2, rect
				.height() / 2);
		grow.setDuration(duration);
		grow.setAnimationListener(this);
		return grow;
	}

	@Override
	public void start(Bitmap next, Bitmap current) {
		super.start(next, current);
		if (mode == 1) {
			setFrameBitmaps(next, current);
			Animation shrink = createShrinkAnimation();
			animationSet.addAnimation(shrink);
			this.fromView.startAnimation(animationSet);
		} else {
			setFrameBitmaps(current, next);
			Animation grow = createGrowAnimation();
			animationSet.addAnimation(grow);
			this.fromView.startAnimation(animationSet);
		}

	}

	@Override
	public void cancel() {
		// Only stops both views' animations; it does not call finish() itself.
		fromView.clearAnimation();
		toView.clearAnimation();

	}

}
