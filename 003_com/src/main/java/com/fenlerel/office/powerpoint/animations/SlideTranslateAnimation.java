/*
 * Slides the incoming slide in from an edge or corner with one translate animation on fromView,
 * built at start from the direction byte.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.TranslateAnimation;

public class SlideTranslateAnimation extends ViewAnimation
{
	private byte direction;
	private TranslateAnimation createTranslateAnimation()
	{
		TranslateAnimation anim = null;
		
		// Each case gives the starting offset, and all end at rest: 0 right, 1 below, 2 left, 3
		// above, 4 bottom-right, 5 bottom-left, 6 top-right, 7 top-left. For example, case 4 on
		// 800x600 starts at (+800, +600).
		switch (direction)
		{
			case 0:
				anim = new TranslateAnimation(rect.width(), 0, 0, 0);
				break;
				
			case 1:
				anim = new TranslateAnimation(0, 0, rect.height(), 0);
				break;
				
			case 2:
				anim = new TranslateAnimation(-rect.width(), 0, 0, 0);
				break;
				
			case 3:
				anim = new TranslateAnimation(0, 0, -rect.height(), 0);
				break;
				
			case 4:
				anim = new TranslateAnimation(rect.width(), 0, rect.height(), 0);
				break;
				
			case 5:
				anim = new TranslateAnimation(-rect.width(), 0, rect.height(), 0);
				break;
				
			case 6:
				anim = new TranslateAnimation(rect.width(), 0, -rect.height(), 0);
				break;
				
			case 7:
				anim = new TranslateAnimation(-rect.width(), 0, -rect.height(), 0);
				break;
				
			default:
				assert (false);
		}
		
		anim.setDuration(duration);
		// This object is the listener, so the inherited end handling runs when the slide lands.
		anim.setAnimationListener(this);
		return anim;
	}
	
	public SlideTranslateAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destBounds, byte direction, long duration)
	{
		super(from, to, destBounds, duration);

		this.direction = direction;
	}

	@Override
	public void start(Bitmap fromBitmap, Bitmap toBitmap)
	{
		super.start(fromBitmap, toBitmap);

		// Built on every start, using rect's size at that moment.
		TranslateAnimation transAnim = createTranslateAnimation();
		if (transAnim != null)
		{
			// The animation joins the inherited animationSet, which is what fromView runs.
			animationSet.addAnimation(transAnim);

			setFrameBitmaps(toBitmap, fromBitmap);
			
			fromView.startAnimation(animationSet);
		}
	}

	@Override
	public void cancel()
	{
		fromView.clearAnimation();
	}
}
