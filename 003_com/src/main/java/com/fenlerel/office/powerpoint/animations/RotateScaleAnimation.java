/*
 * Spins the slide one full turn while scaling it from nothing to full size on fromView, with both
 * animations running for the whole duration.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class RotateScaleAnimation extends ViewAnimation
{
	RotateScaleAnimation(SlideAnimationImageView from, SlideAnimationImageView to, long duration, Rect destBounds)
	{
		super(from, to, destBounds, duration);
		
		Animation anim;
		
		// The pivot is given in absolute pixels at the centre of the bounds, for example (400,
		// 300) for 800x600, so rotation and growth share that point.
		anim = new RotateAnimation(0, 360, destBounds.width()/2, destBounds.height()/2);
		anim.setDuration(duration);
		animationSet.addAnimation(anim);
		
		anim = new ScaleAnimation(0, 1, 0, 1, destBounds.width()/2, destBounds.height()/2);
		anim.setDuration(duration);
		animationSet.addAnimation(anim);
	}

	@Override
	public void start(Bitmap fromBitmap, Bitmap toBitmap)
	{
		super.start(fromBitmap, toBitmap);

		setFrameBitmaps(toBitmap, fromBitmap);
		
		fromView.startAnimation(animationSet);
	}

	@Override
	public void cancel()
	{
		fromView.clearAnimation();
	}

}
