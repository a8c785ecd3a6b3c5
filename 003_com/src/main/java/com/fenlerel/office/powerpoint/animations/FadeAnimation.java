/*
 * Fades a slide with view alpha animations. In reversed mode a fade-out pass follows the first
 * one, and phase tracks progress from 0 (built) through 1 and 2 to 3 (both passes done).
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class FadeAnimation extends ViewAnimation
{
	Animation fadeOutAnimation;
	boolean reversed;
	int phase;

	FadeAnimation(SlideAnimationImageView from, SlideAnimationImageView to, long duration, Rect destBounds, boolean reverse)
	{
		super(from, to, destBounds, duration);
		
		reversed = reverse;
		
		Animation fadeAnim = new AlphaAnimation(0f, 1f);
		// Each pass takes half the duration, so 1000 ms gives 500 ms passes. Without reverse only
		// this pass runs.
		fadeAnim.setDuration(duration/2);
		fadeAnim.setAnimationListener(this);
		
		animationSet.addAnimation(fadeAnim);

		if (reversed)
		{
			fadeOutAnimation = new AlphaAnimation(1f, 0f);
			fadeOutAnimation.setDuration(duration/2);
			fadeOutAnimation.setAnimationListener(this);
		}
		
		phase = 0;
	}

	@Override
	public void start(Bitmap fromBitmap, Bitmap toBitmap)
	{
		super.start(fromBitmap, toBitmap);
		
		if (reversed)
			setFrameBitmaps(null, fromBitmap);
		else
			setFrameBitmaps(toBitmap, fromBitmap);
			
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
		if (!reversed)
			super.onAnimationEnd(animation);
		else
		{
			// Phase 1 means the fade-in just ended: toView shows currentBitmap underneath while
			// fromView fades out, and the base end handling waits for the second pass.
			if (phase == 1)
			{
				toView.setImageBitmap(currentBitmap);

				fromView.startAnimation(fadeOutAnimation);
				phase = 2;
			}
			else
			{
				super.onAnimationEnd(animation);

				phase = 3;
				fromView.setImageBitmap(currentBitmap);
			}
		}
	}
}
