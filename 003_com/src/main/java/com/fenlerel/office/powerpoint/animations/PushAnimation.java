/*
 * Pushes the old slide out while the new one enters from the opposite edge. Two translate
 * animations, one on each view, run for the same duration, and direction 0 to 3 sends the outgoing
 * slide left, up, right or down.
 */
package com.fenlerel.office.powerpoint.animations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

public class PushAnimation extends ViewAnimation
{
	private int direction;
	private Animation animOut, animIn;
	
	private Animation createOutAnimation()
	{
		Animation anim = null;
		
		// The outgoing view moves a full width or height from its place. For example, direction 0
		// on an 800 px slide ends at x -800.
		if (direction == 0)
			anim = new TranslateAnimation(0, -rect.width(), 0, 0);
		else if (direction == 1)
			anim = new TranslateAnimation(0, 0, 0, -rect.height());
		else if (direction == 2)
			anim = new TranslateAnimation(0, rect.width(), 0, 0);
		else if (direction == 3)
			anim = new TranslateAnimation(0, 0, 0, rect.height());
		
		anim.setDuration(duration);
		anim.setAnimationListener(this);
		return anim;
	}

	private Animation createInAnimation()
	{
		Animation anim = null;
		
		// The incoming view starts a full span away on the opposite side and ends in place, so
		// with direction 0 it enters from x +800 as the old slide leaves to the left.
		if (direction == 0)
			anim = new TranslateAnimation(rect.width(), 0, 0, 0);
		else if (direction == 1)
			anim = new TranslateAnimation(0, 0, rect.height(), 0);
		else if (direction == 2)
			anim = new TranslateAnimation(-rect.width(), 0, 0, 0);
		else if (direction == 3)
			anim = new TranslateAnimation(0, 0, -rect.height(), 0);
		
		anim.setDuration(duration);
		anim.setAnimationListener(this);
		return anim;
	}
	
	public PushAnimation(SlideAnimationImageView from, SlideAnimationImageView to, Rect destBounds, int direction, long duration)
	{
		super(from, to, destBounds, duration);

		this.direction = direction;
		this.duration = duration;
	}

	@Override
	public void start(Bitmap fromBitmap, Bitmap toBitmap)
	{
		super.start(fromBitmap, toBitmap);
		
		setFrameBitmaps(fromBitmap, toBitmap);

		animOut = createOutAnimation();
		animIn = createInAnimation();

		fromView.startAnimation(animOut);
		toView.startAnimation(animIn);
	}

	@Override
	public boolean hasEnded()
	{
		// Before start nothing is running. After start, the outgoing animation decides once it has
		// begun, and otherwise the incoming one does.
		if (animOut == null || animIn == null)
			return true;
		
		if (animOut.hasStarted())
			return animOut.hasEnded();
		else if (animIn.hasStarted())
			return animIn.hasEnded();
		
		return true;
	}
	
	@Override
	public void cancel()
	{
		fromView.clearAnimation();
		toView.clearAnimation();
	}
}
